/*
 * Copies a GoalSet field by field into the CORBA structs and back, going down through each goal,
 * its ProcDef and, when asked, its processes. putToCorba turns the goal and process Vectors into
 * arrays and passes every string through notNull; getFromCorba rebuilds Vectors, attaching each
 * goal to the new GoalSet and each ProcProxy to its goal. Both directions list the same fields in
 * the same order, so a field added to the idl structs needs both methods changed.
 */
package hep.wired.jprocman.corba;

import hep.wired.jprocman.Goal;
import hep.wired.jprocman.GoalSet;
import hep.wired.jprocman.ProcDef;
import hep.wired.jprocman.ProcProxy;

import java.util.Vector;

/**
 *
 * Converts a GoalSet, with its goals, ProcDef's and processes, to and
 * from the structs of the CORBA interface.
 *
 * @see hep.wired.jprocman.corba.idl.ProcManServer
 *
 */

public class GoalSetAdapter {

  /**
   *
   * Makes a GoalSet from its CORBA form. The GoalSet has no ProcMan; its
   * processes are ProcProxy's that start nothing.
   *
   **/
  public GoalSet getFromCorba(hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet) {
    // The rebuilt set has no ProcMan, and strings that were null before crossing come back as "",
    // not null.
    GoalSet goalSet = new GoalSet(null, new Vector(), corbaGoalSet.name, corbaGoalSet.desc,
				  corbaGoalSet.infoURL, corbaGoalSet.logURL,
				  corbaGoalSet.debugLevel, corbaGoalSet.outputToConsole);
    for ( int iGoal = 0; iGoal < corbaGoalSet.goals.length; iGoal++ ) {
      hep.wired.jprocman.corba.idl.Goal corbaGoal = corbaGoalSet.goals[iGoal];
      // Each goal gets a fresh Vector, filled from procProxies below before the goal is added to
      // the set.
      Goal goal = new Goal(goalSet, new Vector(), getFromCorba(corbaGoal.procDef),
			   corbaGoal.name, corbaGoal.desc, corbaGoal.infoURL,
			   corbaGoal.isDown, corbaGoal.outageReason, corbaGoal.outageEstEndTime,
			   corbaGoal.statusMonitored, corbaGoal.minToKeepReady, corbaGoal.trackingPeriod,
			   corbaGoal.maxBusyIdleTime, corbaGoal.maxProcsAllowed, corbaGoal.estStartTime,
			   corbaGoal.replacementDelayTime, corbaGoal.maxProcsRecentlyBusy);
      // An empty procProxies array, as sent when withProcs was false, leaves the goal with no
      // processes.
      for ( int iProxy = 0; iProxy < corbaGoal.procProxies.length; iProxy++ ) {
	hep.wired.jprocman.corba.idl.ProcProxy corbaProcProxy = corbaGoal.procProxies[iProxy];
	// Each process keeps its own ProcDef copy, so per-process output level and log retention cross
	// separately from the goal's.
	goal.getProcProxies().add(new ProcProxy(goal, getFromCorba(corbaProcProxy.procDef),
						corbaProcProxy.procId, corbaProcProxy.IOR,
						corbaProcProxy.status, corbaProcProxy.statusDetail,
						corbaProcProxy.time, corbaProcProxy.logURL));
      }
      goalSet.addGoal(goal);
    }
    return goalSet;
  }

  /**
   *
   * Makes the CORBA form of a GoalSet, with its processes when withProcs
   * is set.
   *
   **/
  public hep.wired.jprocman.corba.idl.GoalSet putToCorba(GoalSet goalSet, boolean withProcs) {
    // toArray takes the goals once, so the loop reads a fixed array rather than the Vector itself.
    Object[] goals = goalSet.getGoals().toArray();
    hep.wired.jprocman.corba.idl.Goal[] corbaGoals = new hep.wired.jprocman.corba.idl.Goal[goals.length];
    for ( int iGoal = 0; iGoal < goals.length; iGoal++ ) {
      Goal goal = (Goal) goals[iGoal];
      // Without withProcs each goal crosses with an empty array, never a null one.
      Object[] procProxies = withProcs ? goal.getProcProxies().toArray() : new Object[0];
      hep.wired.jprocman.corba.idl.ProcProxy[] corbaProcProxies =
	new hep.wired.jprocman.corba.idl.ProcProxy[procProxies.length];
      for ( int iProxy = 0; iProxy < procProxies.length; iProxy++ ) {
	ProcProxy procProxy = (ProcProxy) procProxies[iProxy];
	corbaProcProxies[iProxy] =
	  new hep.wired.jprocman.corba.idl.ProcProxy(procProxy.getProcId(), notNull(procProxy.getIOR()),
						     notNull(procProxy.getStatus()),
						     notNull(procProxy.getStatusDetail()),
						     notNull(procProxy.getTime()), notNull(procProxy.getLogURL()),
						     putToCorba(procProxy.getProcDef()));
      }
      // Goal fields follow the idl constructor's order: ProcDef and processes first, then the
      // goal's own settings.
      corbaGoals[iGoal] =
	new hep.wired.jprocman.corba.idl.Goal(putToCorba(goal.getProcDef()), corbaProcProxies,
					      notNull(goal.getName()), notNull(goal.getDesc()),
					      notNull(goal.getInfoURL()), goal.isDown(),
					      notNull(goal.getOutageReason()), notNull(goal.getOutageEstEndTime()),
					      goal.getStatusMonitored(), goal.getMinToKeepReady(),
					      goal.getTrackingPeriod(), goal.getMaxBusyIdleTime(),
					      goal.getMaxProcsAllowed(), goal.getEstStartTime(),
					      goal.getReplacementDelayTime(), goal.getMaxProcsRecentlyBusy());
    }
    return new hep.wired.jprocman.corba.idl.GoalSet(corbaGoals, notNull(goalSet.getName()),
						    notNull(goalSet.getDesc()), notNull(goalSet.getInfoURL()),
						    notNull(goalSet.getLogURL()), goalSet.getDebugLevel(),
						    goalSet.getOutputToConsole());
  }

  private ProcDef getFromCorba(hep.wired.jprocman.corba.idl.ProcDef corbaProcDef) {
    return new ProcDef(corbaProcDef.command, corbaProcDef.stopCommand,
		       corbaProcDef.outputLevel, corbaProcDef.logRetentionPeriod);
  }

  private hep.wired.jprocman.corba.idl.ProcDef putToCorba(ProcDef procDef) {
    return new hep.wired.jprocman.corba.idl.ProcDef(notNull(procDef.getCommand()),
						    notNull(procDef.getStopCommand()),
						    notNull(procDef.getOutputLevel()),
						    procDef.getLogRetentionPeriod());
  }

  /**
   *
   * A CORBA string can't be null: a null String crosses as "".
   *
   **/
  private String notNull(String string) {
    return string == null ? "" : string;
  }

}
