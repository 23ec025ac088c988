package hep.wired.jprocman;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * The Goal defines a process group using an ProcDef definition, and
 * a set of ProcProxy peer objects (one for each process in the
 * group).  It also contains administrative settings which affect the
 * operation of the group, such as an status monitoring flag, minimum
 * number of processes to keep ready, settings for reaction to busy
 * processes, and so on.
 */

public class Goal implements Serializable, Cloneable
{
    // definition
    private transient ProcMan procMan;
    private GoalSet goalSet;
    private Vector procProxies;
    private ProcDef procDef;
    private String name;
    private String desc;
    private String infoURL;
    private boolean isDown;
    private String outageReason;
    private String outageEstEndTime;
    private boolean statusMonitored;
    private int minToKeepReady;
    private int trackingPeriod;
    private int maxBusyIdleTime;
    private int maxProcsAllowed;
    private int estStartTime;
    private int replacementDelayTime;
    private int maxProcsRecentlyBusy;

    // runtime
    private int procId = 1;

    /**
     * Busy counts with timestamps, one appended per adjustRecentlyBusy call; adjustRecentlyBusy
     * drops entries older than trackingPeriod minutes.
     */
    private Vector activityRecords = new Vector();
    /**
     * Snapshot of the busy count at one moment, used to find the peak over the tracking period.
     */
    private class ActivityRecord implements Serializable
    {
        int nBusy;
        Date timeOfChange;
        public int getNBusy()
        {
            return nBusy;
        }
        public Date getTimeOfChange()
        {
            return timeOfChange;
        }
        public ActivityRecord(int nBusy, Date timeOfChange)
	    {
	        this.nBusy = nBusy;
	        this.timeOfChange = timeOfChange;
	    }
    }

    // process replacement
    private boolean delayReplacement = false;

    /**
     * Only the thread held here is current. Assigning a newer one makes an older thread stop
     * waiting at its next wake-up, but that older thread still runs adjustRecentlyBusy and
     * meetGoal once.
     */
    private transient volatile DelayedMeetGoalThread delayedMeetGoalThread;
    public class DelayedMeetGoalThread extends Thread
    {
        public void run()
        {
            // wait for the tracking period, or until superseded by a newer thread
            int delayTime = getTrackingPeriod() * 60000;
            // trackingPeriod is in minutes, so a period of 5 gives 300000 ms. With a period of 0
            // the loop is skipped and the goal is re-evaluated at once.
            Date endTime = new Date(System.currentTimeMillis() + delayTime);
            while(delayedMeetGoalThread == this && new Date().before(endTime))
            {
                try
                {
                    // Sleeps in one-minute steps and ignores interrupts, so the end time or being
                    // superseded is noticed up to a minute late.
                    Thread.sleep(1000 * 60);
                }
                catch (Exception e)
                {
                }
            }

            // through ProcMan, like every other change of the goal and its processes
            synchronized (procMan)
            {
                // readjust max number recently busy
                adjustRecentlyBusy();

                // restore goal
                meetGoal();
            }
        }
    }

    /**
     * Create a new goal.
     */
    public Goal(GoalSet goalSet, Vector procProxies, ProcDef procDef, String name, String desc, String infoURL,
                boolean isDown, String outageReason, String outageEstEndTime, boolean statusMonitored,
                int minToKeepReady, int trackingPeriod, int maxBusyIdleTime, int maxProcsAllowed, int estStartTime,
                int replacementDelayTime, int maxProcsRecentlyBusy)
    {
        // procMan is taken from the goal set only when one is given. With a null set procMan stays
        // null, and setDown will not call meetGoal.
        this.goalSet = goalSet;
        if (goalSet != null)
        {
            procMan = goalSet.getProcMan();
        }

        // The vector is stored as passed, not copied. It must be non-null for addProcProxy,
        // meetGoal and removeProcProxy.
        this.procProxies = procProxies;

        this.procDef = procDef;

        this.name = name;
        this.desc = desc;
        this.infoURL = infoURL;

        this.isDown = isDown;
        this.outageReason = outageReason;
        this.outageEstEndTime = outageEstEndTime;
        this.statusMonitored = statusMonitored;
        this.minToKeepReady = minToKeepReady;
        this.trackingPeriod = trackingPeriod;
        this.maxBusyIdleTime = maxBusyIdleTime;
        this.maxProcsAllowed = maxProcsAllowed;
        this.estStartTime = estStartTime;
        this.replacementDelayTime = replacementDelayTime;
        this.maxProcsRecentlyBusy = maxProcsRecentlyBusy;
    }

    /*
    * Clones the goal as an independent copy of the definition of
    * the original goal.  The goal definition is cloned, but runtime
    * features are not cloned (eg process proxies are an empty vector).
    * The name and description are prefixed with "copy of ".
    */
    protected Object clone()
    {
        try
        {
            // Shallow copy: goalSet, procMan, delayedMeetGoalThread and the procId counter
            // carry over from the original. Only procProxies, activityRecords and procDef are
            // replaced below.
            Goal goal = (Goal) super.clone();

            // runtime features are new; as though newly defined
            goal.procProxies = new Vector();
            goal.activityRecords = new Vector();

            // clone definition details
            goal.procDef = (ProcDef) procDef.clone();

            // "Analysis" becomes "copy of Analysis". A null name or desc becomes "copy of null".
            goal.name = "copy of " + goal.name;
            goal.desc = "copy of " + goal.desc;

            // return the goal clone
            return goal;
        }
        catch (CloneNotSupportedException e)
        {
            // Goal implements Cloneable, so this branch is not reached in practice.
            Logger.println("Goal:clone failed.");
            return null;
        }
    }

    /**
     * Update the goal set that the goal is a member of.
     */
    public void setGoalSet(GoalSet goalSet)
    {
        this.goalSet = goalSet;
        if (goalSet != null)
        {
            procMan = goalSet.getProcMan();
        }
    }

    /**
     * Return the goal set that this goal is a member of.
     */
    public GoalSet getGoalSet()
    {
        return goalSet;
    }

    /**
     * Get the Vector of process proxies.
     */
    public Vector getProcProxies()
    {
        return procProxies;
    }

    /**
     * get the ProcDef process definition.
     */
    public ProcDef getProcDef()
    {
        return procDef;
    }

    /**
     * set the name of the goal.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * retrieve the name of the goal.
     */
    public String getName()
    {
        return name;
    }

    /**
     * set the description of the goal.
     */
    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    /**
     * retrieve the description of the goal.
     */
    public String getDesc()
    {
        return desc;
    }

    /**
     * set the informational URL for the goal.
     */
    public void setInfoURL(String infoURL)
    {
        this.infoURL = infoURL;
    }

    /**
     * retrieve the informational URL for the goal.
     */
    public String getInfoURL()
    {
        return infoURL;
    }

    /**
     * check if the goal is in "down" state, in which case no new
     * processes should be started or kept ready, even if other
     * settings would imply that these requirements should be met.
     */
    public boolean isDown()
    {
        return isDown;
    }

    /**
     * set the status of the goal to "down".  This means that new
     * processes should not be started, and that processes will be
     * removed so that no ready processes are kept idle.
     */
    public void setDown(boolean isDown)
    {
        // meetGoal runs only once the goal has a ProcMan, which comes from its goal set.
        this.isDown = isDown;
        if (procMan != null)
        {
            meetGoal();
        }
    }

    /**
     * get the reason that the goal is currently down.
     */
    public String getOutageReason()
    {
        return outageReason;
    }

    /**
     * set the reason that the goal should be down.
     */
    public void setOutageReason(String outageReason)
    {
        this.outageReason = outageReason;
    }

    /**
     * get the estimated time at which the goal will no longer be down.
     */
    public String getOutageEstEndTime()
    {
        return outageEstEndTime;
    }

    /**
     * set the estimated time at which the goal will no longer be down.
     */
    public void setOutageEstEndTime(String outageEstEndTime)
    {
        this.outageEstEndTime = outageEstEndTime;
    }

    /**
     * set whether status monitoring will be performed.
     */
    public void setStatusMonitored(boolean statusMonitored)
    {
        this.statusMonitored = statusMonitored;
    }

    /**
     * check whether status monitoring will be performed.
     */
    public boolean getStatusMonitored()
    {
        return statusMonitored;
    }

    /**
     * set the minimum number of processes that should be in ready
     * status at all times.
     */
    public void setMinToKeepReady(int minToKeepReady)
    {
        this.minToKeepReady = minToKeepReady;
    }

    /**
     * get the minimum number of processes that should be in ready
     * status at all times.
     */
    public int getMinToKeepReady()
    {
        return minToKeepReady;
    }

    /**
     * set the time period, in minutes, across which recent busy
     * activity is tracked.
     */
    public void setTrackingPeriod(int trackingPeriod)
    {
        this.trackingPeriod = trackingPeriod;
    }

    /**
     * get the time period, in minutes, across which busy activity
     * is tracked.
     */
    public int getTrackingPeriod()
    {
        return trackingPeriod;
    }

    /**
     * set the maximum busy idle time.
     */
    public void setMaxBusyIdleTime(int maxBusyIdleTime)
    {
        this.maxBusyIdleTime = maxBusyIdleTime;
    }
    public int getMaxBusyIdleTime()
    {
        return maxBusyIdleTime;
    }

    /**
     * The maximum number of processes allowed.  Includes all
     * processes (new, ready, busy).
     */
    public void setMaxProcsAllowed(int maxProcsAllowed)
    {
        this.maxProcsAllowed = maxProcsAllowed;
    }
    public int getMaxProcsAllowed()
    {
        return maxProcsAllowed;
    }

    /**
     * set the estimated start time of a process.
     */
    public void setEstStartTime(int estStartTime)
    {
        this.estStartTime = estStartTime;
    }
    public int getEstStartTime()
    {
        return estStartTime;
    }

    /**
     * set the delay before replacement processes are created.
     */
    public void setReplacementDelayTime(int replacementDelayTime)
    {
        this.replacementDelayTime = replacementDelayTime;
    }
    public int getReplacementDelayTime()
    {
        return replacementDelayTime;
    }

    /**
     * check the maximum number of busy processes that we have
     * had in the last trackingPeriod minutes.
     */
    public int getMaxProcsRecentlyBusy()
    {
        return maxProcsRecentlyBusy;
    }

    /**
     * set the maximum number of busy processes that we have
     * had in the last trackingPeriod minutes.
     */
    public void setMaxProcsRecentlyBusy(int maxProcsRecentlyBusy)
    {
        this.maxProcsRecentlyBusy = maxProcsRecentlyBusy;
    }

    /**
     * add a new process proxy to this goal.
     */
    public void addProcProxy()
    {
        // Ids start at 1 and only increase, so they are unique within this goal and never reused
        // after a removal.
        procProxies.add(new ProcProxy(this, procId++));
    }

    /**
     * Remove a proc proxy from this goal.
     */
    public void removeProcProxy(ProcProxy procProxy)
    {
        procProxies.remove(procProxy);

        // did we just empty a disused group?
        // if so, remove the group too
        if ((procProxies.isEmpty()) && (isDown()) && (getOutageReason().equals("Removed from service")))
        {
            if (Logger.debugLevel > 0)
            {
                Logger.println("ProcMan removing disused group " + getName());
            }
            // Requires a non-null goalSet.
            goalSet.removeGoal(this);
        }
    }

    /**
     * checks whether replacement processes should be delayed.
     */
    public boolean delayReplacement()
    {
        return delayReplacement;
    }

    /**
     * set whether replacement processes should be delayed.
     */
    public void setDelayReplacement(boolean delayReplacement)
    {
        this.delayReplacement = delayReplacement;
    }

    /*
    * evaluate a goal and make changes to the ProcProxy Vector
    * so that we have the correct number of processes running
    * and monitored.  Does nothing if no changes are required.
    */
    public void meetGoal()
    {
        // Statuses other than these four are counted nowhere, so such proxies neither fill nor
        // block the target.
        int nNew = 0;
        int nStartDelayed = 0;
        int nReady = 0;
        int nBusy = 0;
        for (int iProxy = 0; iProxy < procProxies.size(); iProxy++)
        {
            ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
            String proxyStatus = procProxy.getStatus();

            if (proxyStatus.equals("startDelayed"))
                nStartDelayed++;
            if (proxyStatus.equals("new"))
                nNew++;
            if (proxyStatus.equals("ready"))
                nReady++;
            if (proxyStatus.equals("busy"))
                nBusy++;
        }

        // number currently running or ready to run
        // note startDelayed status assumed to indicate process
        // is ready to be started immediately (new) after the
        // specified delay
        int nNewOrReady = nStartDelayed + nNew + nReady;

        // we know how many processes are running and ready
        // we can now say how many should be running and ready
        int nNewOrReadyShouldBe;
        // Example: 4 recently busy, 3 busy now, 2 to keep ready gives a target of 3. The target
        // can go negative when more are busy than the recent peak plus the minimum; every idle
        // process is then removable.
        if (isDown)
        {
            // no ready processes allowed in down state
            nNewOrReadyShouldBe = 0;
        }
        else
        {
            // full complement of ready processes, plus any recently busy
            nNewOrReadyShouldBe = maxProcsRecentlyBusy - nBusy + minToKeepReady;
        }

        // We decide on the number of new or ready processes that should
        // be in place.  But there should be no more than maxProcsAllowed.
        int nMaxNew = maxProcsAllowed - nBusy;
        // Example: 5 allowed minus 3 busy caps the target at 2. The cap also applies when down, so
        // busy processes above the maximum make the target negative.
        if (nNewOrReadyShouldBe > nMaxNew)
        {
            nNewOrReadyShouldBe = nMaxNew;
        }

        if (Logger.debugLevel > 1)
        {
            Logger.println("Group " + name + " meeting goal:");
            Logger.println("  nNew: " + nNew);
            Logger.println("  nReady: " + nReady);
            Logger.println("  nBusy: " + nBusy);
            Logger.println("  maxProcsRecentlyBusy: " + maxProcsRecentlyBusy);
            Logger.println("  minToKeepReady: " + minToKeepReady);
            Logger.println("  nNewOrReadyShouldBe: " + nNewOrReadyShouldBe);
        }

        // too few: start more.  too many: kill some,
        // start delayed first, then new, then ready.
        if (nNewOrReady < nNewOrReadyShouldBe)
        {
            // need to start processes
            for ( ; nNewOrReady < nNewOrReadyShouldBe; nNewOrReady++)
            {
                // The counter is advanced here rather than recounted, so each iteration adds
                // exactly one proxy.
                addProcProxy();
            }
        }
        else if (nNewOrReady > nNewOrReadyShouldBe)
        {
            // too many ready processes exist
            int nToDelete = nNewOrReady - nNewOrReadyShouldBe;
            // Removal order is startDelayed, then new, then ready, so ready processes are kept
            // longest. Busy processes are never ended here. Each pass stops when nToDelete is
            // reached or candidates run out.
            int nDeleted = 0;

            // first pass, remove start-delayed
            for (int iProxy = 0; (iProxy < procProxies.size()) && (nDeleted < nToDelete); iProxy++)
            {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
                if (procProxy.getStatus().equals("startDelayed"))
                {
                    if (Logger.debugLevel > 0)
                    {
                        Logger.println("MeetGoal removing excess process, goalName " + name + " procId " + procProxy.getProcId());
                    }
                    procProxy.endJob();
		            nDeleted++;
                }
            }
            // second pass, remove new
            for (int iProxy = 0; (iProxy < procProxies.size()) && (nDeleted < nToDelete); iProxy++)
            {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
                if (procProxy.getStatus().equals("new"))
                {
                    if (Logger.debugLevel > 0)
                    {
                        Logger.println("MeetGoal removing excess process, goalName " + name + " procId " + procProxy.getProcId());
                    }
                    procProxy.endJob();
		            nDeleted++;
                }
            }

            // third pass, remove ready
            for (int iProxy = 0; (iProxy < procProxies.size()) && (nDeleted < nToDelete); iProxy++)
            {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
                if (procProxy.getStatus().equals("ready"))
                {
                    if (Logger.debugLevel > 0)
                    {
                        Logger.println("MeetGoal removing excess process, goalName " + name + " procId " + procProxy.getProcId());
                    }
                    procProxy.endJob();
		            nDeleted++;
                }
            }
        }

        if (Logger.debugLevel > 2)
        {
            Logger.println("ProcProxies after meeting goal:");
            print();
        }
    }

    /*
    * examine how many processes have been busy very recently,
    * so that we know how many processes need to be kept around,
    * to prevent a regrowing number of busy jobs.
    */
    public void adjustRecentlyBusy()
    {
        // examine processes and count the current busy count
        int nBusy = 0;
        for (int iProxy = 0; iProxy < procProxies.size(); iProxy++)
        {
            ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
            String proxyStatus = procProxy.getStatus();

            if (proxyStatus.equals("busy"))
                nBusy++;
        }

        // if the busy count has dropped, re-evaluate the goal
        // once the tracking period is over.
        if (nBusy < maxProcsRecentlyBusy)
        {
            delayedMeetGoalThread = new DelayedMeetGoalThread();
            delayedMeetGoalThread.start();
        }

        // set current busy count as the new max-recently-busy
        maxProcsRecentlyBusy = nBusy;

        // track max busy over last trackingPeriod minutes
        // first, purge old records from vector
        for (int iRecord = 0; iRecord < activityRecords.size(); /**/)
        {
            ActivityRecord activityRecord = (ActivityRecord) activityRecords.elementAt(iRecord);

            // is this record more than trackingPeriod minutes old?
            long millisSinceChange = System.currentTimeMillis() - activityRecord.getTimeOfChange().getTime();
            // Integer division truncates: a record 9 min 59 s old counts as 9 minutes and is kept
            // when the period is 10.
            long minutesSinceChange = millisSinceChange / (1000 * 60);
            if (minutesSinceChange < trackingPeriod)
            {
                // this record was set within the last trackingPeriod minutes
                // check it for an activity level
                if (activityRecord.getNBusy() > maxProcsRecentlyBusy)
                {
                    maxProcsRecentlyBusy = activityRecord.getNBusy();
                }

                // next!
                iRecord++;
            }
            else
            {
                // this record is too old; delete it
                activityRecords.remove(activityRecord);
            }
        }

        // last, add the most recent count to the records vector
        activityRecords.add(new ActivityRecord(nBusy, new Date()));
    }

    /**
     * write a Goal to the log
     */
    public void print()
    {
        Logger.println("    name:" + getName());
        Logger.println("    desc:" + getDesc());
        Logger.println("    infoURL:" + getInfoURL());
        Logger.println("    isDown:" + isDown());
        Logger.println("    outageReason:" + getOutageReason());
        Logger.println("    outageEstEndTime:" + getOutageEstEndTime());
        Logger.println("    statusMonitored:" + getStatusMonitored());
        Logger.println("    minToKeepReady:" + getMinToKeepReady());
        Logger.println("    trackingPeriod:" + getTrackingPeriod());
        Logger.println("    maxBusyIdleTime:" + getMaxBusyIdleTime());
        Logger.println("    maxProcsAllowed:" + getMaxProcsAllowed());
        Logger.println("    estStartTime:" + getEstStartTime());
        Logger.println("    replacementDelayTime:" + getReplacementDelayTime());
        Logger.println("    maxProcsRecentlyBusy:" + getMaxProcsRecentlyBusy());

        // print the procDef
        getProcDef().print();

        // print all the running process info
        for (int iProxy = 0; iProxy < procProxies.size(); iProxy++)
        {
            Logger.println("      ProcProxy number:" + iProxy);
            ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
            procProxy.print();
        }
    }
}
