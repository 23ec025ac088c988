/*
 * Tests Goal.meetGoal on goals built in memory. The anonymous Goal subclass makes addProcProxy add
 * a ProcProxy with status new instead of starting anything. The subclass in proc records status
 * plus procId in ended when endJob is called. count runs meetGoal once and returns how many
 * processes remain, so additions show in the count and ended processes show in ended. The last two
 * tests cover the busy peak of a clone and serialising a goal after adjustRecentlyBusy.
 */
package hep.wired.jprocman;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The target Goal.meetGoal keeps and the order in which it removes processes.
 */
public class GoalTest {

    /**
     * JUnit makes a new test instance per method, so this list starts empty in each test.
     */
    private final Vector ended = new Vector();

    /** A goal whose added processes start nothing: each is counted as "new". */
    private Goal goal(boolean isDown, int minToKeepReady, int maxProcsAllowed, int maxProcsRecentlyBusy,
                      String... statuses) {
        // Arguments follow Goal's constructor order: isDown, outage reason and end time,
        // statusMonitored true, minToKeepReady, trackingPeriod 0, maxBusyIdleTime 0,
        // maxProcsAllowed, estStartTime 0, replacementDelayTime 0, maxProcsRecentlyBusy.
        Goal goal = new Goal(null, new Vector(), new ProcDef("worker", "", "normal", 0), "worker", "", "",
                             isDown, "", "", true, minToKeepReady, 0, 0, maxProcsAllowed, 0, 0,
                             maxProcsRecentlyBusy) {
            public void addProcProxy() {
                getProcProxies().add(proc(this, "new"));
            }
        };
        for (int i = 0; i < statuses.length; i++) {
            goal.getProcProxies().add(proc(goal, statuses[i]));
        }
        return goal;
    }

    /** A process that records being ended instead of stopping anything. */
    private ProcProxy proc(Goal goal, String status) {
        // procId is the list size plus one, so processes are numbered in the order they are added:
        // statuses ready, busy, new give ready1, busy2, new3, and added processes continue the
        // count.
        return new ProcProxy(goal, goal.getProcDef(), goal.getProcProxies().size() + 1, "", status, "", "", "") {
            public void endJob() {
                ended.add(getStatus() + getProcId());
            }
        };
    }

    private int count(Goal goal) {
        goal.meetGoal();
        return goal.getProcProxies().size();
    }

    @Test
    public void targetIsMinToKeepReadyPlusRecentlyBusyCappedByMaxProcsAllowed() {
        // With no processes and no busy history, two new processes are added to reach
        // minToKeepReady.
        assertEquals(2, count(goal(false, 2, 10, 0)));
        // 4 recently busy, 3 busy now, 2 to keep ready: 3 new or ready beside the busy ones
        assertEquals(3 + 3, count(goal(false, 2, 10, 4, "busy", "busy", "busy", "ready")));
        // 5 allowed, 3 busy: only 2 more
        assertEquals(3 + 2, count(goal(false, 2, 5, 4, "busy", "busy", "busy")));
        // Reaching the target only adds processes and never ends one.
        assertEquals(0, ended.size());
    }

    @Test
    public void downGoalKeepsNothingReady() {
        Goal goal = goal(true, 2, 10, 0, "ready", "busy", "ready");
        // All three processes stay in the list; both ready ones (procIds 1 and 3) are ended, and
        // the busy one is left alone.
        assertEquals(3, count(goal));
        assertEquals("[ready1, ready3]", ended.toString());
    }

    @Test
    public void removesStartDelayedThenNewThenReadyAndNeverBusy() {
        Goal goal = goal(false, 1, 10, 1, "ready", "busy", "new", "ready", "startDelayed");
        goal.meetGoal();
        // Of five processes, the startDelayed one is ended first, then the new one, then the first
        // ready one; busy2 and ready4 are left.
        assertEquals("[startDelayed5, new3, ready1]", ended.toString());
    }

    @Test
    public void aCloneTracksItsOwnBusyPeak() {
        Goal goal = goal(false, 0, 10, 0, "busy", "busy");
        // With a tracking period set, adjustRecentlyBusy records the two busy processes, so the
        // original's peak is 2.
        goal.setTrackingPeriod(10);
        goal.adjustRecentlyBusy();
        Goal copy = (Goal) goal.clone();
        // Resetting the copy's peak and adjusting it again must give 0 on the copy and leave 2 on
        // the original.
        copy.setMaxProcsRecentlyBusy(0);
        copy.adjustRecentlyBusy();
        assertEquals(0, copy.getMaxProcsRecentlyBusy());
        assertEquals(2, goal.getMaxProcsRecentlyBusy());
    }

    @Test
    public void aGoalWithBusyRecordsSerializes() throws Exception {
        // trackingPeriod is 10, so adjustRecentlyBusy keeps a record. writeObject throws
        // NotSerializableException if any object reached from the goal is not serializable.
        Goal goal = new Goal(null, new Vector(), new ProcDef("worker", "", "normal", 0), "worker", "", "", false,
                             "", "", true, 0, 10, 0, 0, 0, 0, 0);
        goal.adjustRecentlyBusy();
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(goal);
    }
}
