package hep.wired.jprocman;

import java.io.Serializable;
import java.util.Vector;

/**
 * A GoalSet is an organisational set of goals (and thereby
 * indirectly their ProcProxy and ProcDef definitions).
 * It also provides a name and description text for the group,
 * and a URL for further information.
 */

public class GoalSet implements Serializable {
    private transient ProcMan procMan;
    private Vector goals;
    private String name;
    private String desc;
    private String infoURL;
    private String logURL;

    public GoalSet(ProcMan procMan, Vector goals, String name, String desc, String infoURL, String logURL, int debugLevel, boolean outputToConsole)
    {
        this.procMan = procMan;
        this.goals = goals;
        this.name = name;
        this.desc = desc;
        this.infoURL = infoURL;
        this.logURL = logURL;
        // These are static Logger fields, so each construction changes logging for the whole
        // program, not just this set.
        Logger.debugLevel = debugLevel;
        Logger.outputToConsole = outputToConsole;
    }

    public GoalSet(ProcMan procMan)
    {
        // Defaults: debug level 1 and console output on.
        this(procMan, new Vector(), "JProcMan", "JProcMan Process Manager", "http://www.lab.example/jprocman/", "http://www.lab.example/jprocman/", 1, true);
    }

    /**
     * return the ProcMan that this GoalSet is a part of.
     */
    public ProcMan getProcMan()
    {
        return procMan;
    }

    /**
     * set the ProcMan that a GoalSet is a part of.
     */
    public void setProcMan(ProcMan procMan)
    {
        this.procMan = procMan;
    }

    /**
     * return the Vector of goals defined within the goal set.
     */
    public Vector getGoals()
    {
        return goals;
    }

    /**
     * return the name of this GoalSet.
     */
    public String getName()
    {
        return name;
    }
    /**
     * set the name of this GoalSet.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * return the description text of this GoalSet.
     */
    public String getDesc()
    {
        return desc;
    }
    /**
     * set the description text of this GoalSet.
     */
    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    /**
     * return the informational URL of this GoalSet.
     */
    public String getInfoURL()
    {
        return infoURL;
    }
    /**
     * set the informational URL of this GoalSet.
     */
    public void setInfoURL(String infoURL)
    {
        this.infoURL = infoURL;
    }

    /**
     * return the log URL of this GoalSet.
     */
    public String getLogURL()
    {
        return logURL;
    }
    /**
     * set the log URL of this GoalSet.
     */
    public void setLogURL(String logURL)
    {
        this.logURL = logURL;
    }

    /**
     * return the debug level.  0: essential messages only.  1:
     * informational.  2: goal running details.
     */
    public int getDebugLevel()
    {
        return Logger.debugLevel;
    }

    /**
     * set the debug level.  0: essential messages only.  1:
     * informational.  2: goal running details.
     */
    public void setDebugLevel(int debugLevel)
    {
        // Goal uses levels above 2 to dump all proxies after each meetGoal. Levels above 0 log
        // process removals.
        Logger.debugLevel = debugLevel;
    }

    /**
     * get whether the jprocman logging messages should be output to
     * console as well as being written to jprocman.log
     */
    public boolean getOutputToConsole()
    {
        return Logger.outputToConsole;
    }

    /**
     * set whether jprocman logging messages should be output to
     * console as well as being written to jprocman.log
     */
    public void setOutputToConsole(boolean outputToConsole)
    {
        Logger.outputToConsole = outputToConsole;
    }

    /**
     * add a Goal to the current set.
     */
    public void addGoal(Goal goal)
    {
        goals.add(goal);
    }

    /**
     * remove a Goal from the current set.
     */
    public void removeGoal(Goal goal)
    {
        // Removes the first goal that equals the given one.
        goals.remove(goal);
    }

    /**
     * given a goal name, find the Goal object that matches.
     * returns null if no match.
     */
    public Goal findGoal(String goalName)
    {
        Vector goals = getGoals();

        for (int iGoal = 0; iGoal < goals.size(); iGoal++)
        {
            Goal goal = (Goal) goals.elementAt(iGoal);
            // Case-insensitive match, and the first match wins, so a later goal whose name differs
            // only in case is never found. A null goalName matches nothing. Each goal must have a
            // non-null name.
            if (goal.getName().equalsIgnoreCase(goalName))
            {
                return goal;
            }
        }
        return null;
    }

    /**
     * given a goal name and procId, find
     * the ProcProxy object that matches.
     * returns null if no match.
     */
    public ProcProxy findProcProxy(String goalName, int procId)
    {
        // procIds are unique only within a goal, so the goal is found first.
        Goal goal = findGoal(goalName);
        if (goal != null)
        {
            Vector procProxies = goal.getProcProxies();

            for (int iProxy = 0; iProxy < procProxies.size(); iProxy++)
            {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
                if (procProxy.getProcId() == procId)
                {
                    return procProxy;
                }
            }
        }
        return null;
    }

    /**
     * select a ready process with which to do some work.  returns
     * the first ready process of the named goal, or null if no
     * ready process is available.
     */
    public ProcProxy findReadyProc(String goalName)
    {
        Goal goal = findGoal(goalName);
        if (goal != null)
        {
            Vector procProxies = goal.getProcProxies();

            for (int iProxy = 0; iProxy < procProxies.size(); iProxy++)
            {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
                // Returns the first ready proxy in vector order without changing its status, so
                // two callers can get the same proxy.
                if (procProxy.getStatus().equals("ready"))
                {
                    return procProxy;
                }
            }
        }
        return null;
    }

    /**
     * Stop all goals defined for this GoalSet, such that processes are
     * killed off as the busy processes become idle.
     */
    public void stopAllGoals()
    {
        Vector goals = getGoals();
        for (int iGoal = 0; iGoal < goals.size(); iGoal++)
        {
            Goal goal = (Goal) goals.elementAt(iGoal);

            // set outage status for goal
            goal.setOutageReason("Shutting Down Process Manager");

            // set down will cause idle processes to be shut down
            goal.setDown(true);
        }
    }

    /**
     * Write the GoalSet to the log.
     */
    public void print()
    {
        Vector goals = getGoals();

        for (int iGoal = 0; iGoal < goals.size(); iGoal++)
        {
            Logger.println("  Goal: " + iGoal);
            Goal goal = (Goal) goals.elementAt(iGoal);
            goal.print();
        }
    }
}
