/*
 * Keeps the one live GoalSet that the process manager works toward, and applies changes to it. On
 * construction it moves any existing logs directory to the next free oldlogs/<n> and creates an
 * empty logs directory. meetGoals copies the requested set's header fields, adds or updates each
 * requested goal and asks it to meet itself, then marks down goals missing from the request. Saved
 * sets are read and written as goals/<name>.pmg through XMLHandler. Every public method is
 * synchronized on this object, so requests and status updates reach the goal set one at a time.
 */
package hep.wired.jprocman;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 *
 * This class implements ProcManInterface. It extends its functionality by
 * maintaining the goals (ProcDef's and Started procs).
 *
 * @see ProcManClient
 *
 */

public class ProcMan implements ProcManInterface {

  /**
   * Created once and never reassigned; meetGoals changes this object in place, so a reference from
   * getCurrentGoalSet keeps showing the live state.
   */
  private GoalSet goalSet;
  private XMLHandler xmlHandler;

  public ProcMan() {
    int nOldLogs = 1;
    goalSet = new GoalSet(this);
    xmlHandler = new XMLHandler(this);
    File oldLogFile = null;
    // find the first unused oldlogs/<n> directory
    while ( true ) {
      // Counting starts at 1 and stops at the first number with no oldlogs/<n> entry; with
      // oldlogs/1 and oldlogs/2 present, nOldLogs ends at 3.
      oldLogFile = new File("oldlogs"+System.getProperty("file.separator")+nOldLogs);
      if ( !oldLogFile.exists() ) break;
      nOldLogs++;
    }
    File logDir = new File("logs");
    if ( logDir.exists() ) {
      File oldLogsTop = new File("oldlogs");
      oldLogsTop.mkdir();
      File oldLogSave = new File("oldlogs"+System.getProperty("file.separator")+nOldLogs);
      logDir.renameTo(oldLogSave);
    }
    // After a successful move, logs no longer exists, so each start-up leaves a fresh empty logs
    // directory here.
    logDir.mkdir();
  }

  /**
   *
   * Returns the current GoalSet.
   *
   **/
  synchronized public GoalSet getCurrentGoalSet() {
    return goalSet;
  }

  /**
   *
   * Reconcile the running procs and goals with the goalSet being set.
   * Some goals/ProcDef's will be created and run and others will be
   * stopped and deleted.
   *
   **/
  synchronized public void setCurrentGoalSet(GoalSet newGoalSet) {
    meetGoals(newGoalSet);
  }

  /**
   *
   * Create a goalSet from saved form in file goals/<goalSetName>.pmg
   *
   **/
  synchronized public GoalSet getSavedGoalSet(String goalSetName) {
    GoalSet savedGoalSet = new GoalSet(this);
    try {
      BufferedReader goalSetFileReader = new BufferedReader(new FileReader(goalSetFile(goalSetName)));
      savedGoalSet = xmlHandler.getSavedGoalSet(goalSetFileReader);
    } catch ( Exception e ) {
      // Any failure reaches the caller as an unchecked exception, whether it is a missing file, a
      // name refused by goalSetFile or a parse error.
      throw new RuntimeException("Reading goalSet " + goalSetName + " failed", e);
    }
    return savedGoalSet;
  }

  /**
   *
   * Write the formatted  goalSet to file goals/<goalSetName>.pmg
   *
   **/
  synchronized public void setSavedGoalSet(String goalSetName, GoalSet goalSetToSave) {
    try {
      BufferedWriter goalSetFileWriter = new BufferedWriter(new FileWriter(goalSetFile(goalSetName)));
      xmlHandler.setSavedGoalSet(goalSetFileWriter, goalSetToSave);
    } catch ( Exception e ) {
      e.printStackTrace();
      throw new RuntimeException("Saving goalSet " + goalSetName + " failed", e);
    }
  }

  /**
   *
   * Returns the file goals/<goalSetName>.pmg, which must lie within
   * the goals directory.
   *
   **/
  private File goalSetFile(String goalSetName) throws IOException {
    File goalsDir = new File("goals");
    File file = new File(goalsDir, goalSetName + ".pmg");
    // Canonical paths resolve .. and links, so a name like ../other lands outside goals and is
    // refused. The trailing separator keeps a sibling directory such as goals2 from passing the
    // prefix test.
    String base = goalsDir.getCanonicalPath() + File.separator;
    if ( !file.getCanonicalPath().startsWith(base) ) {
      throw new IOException("Invalid goalSet name: " + goalSetName);
    }
    return file;
  }

  /**
   *
   * Modify the outputLevel of the specified process.
   *
   **/
  synchronized public void setOutputLevel(String goalName, int procId, String outputLevel) {
    ProcProxy procProxy = goalSet.findProcProxy(goalName, procId);
    // An unknown goal name or procId is ignored, and the caller gets no error.
    if ( procProxy != null ) {
      ProcDef procDef = procProxy.getProcDef();
      procDef.setOutputLevel(outputLevel);
    }
  }

  /**
   *
   * Modify the logRetentionPeriod of the specified process.
   *
   **/
  synchronized public void setLogRetentionPeriod(String goalName, int procId, int logRetentionPeriod) {
    ProcProxy procProxy = goalSet.findProcProxy(goalName, procId);
    if ( procProxy != null ) {
      ProcDef procDef = procProxy.getProcDef();
      procDef.setLogRetentionPeriod(logRetentionPeriod);
    }
  }

  /**
   *
   * Stop the specified process.
   *
   **/
  synchronized public void stopProcess(String goalName, int procId) {
    ProcProxy procProxy = goalSet.findProcProxy(goalName, procId);
    if ( Logger.debugLevel > 0 ) Logger.println("StopProcess called for goalName " +goalName+ " procId " + procId );
    if ( procProxy != null ) {
      procProxy.endJob();
    }
  }

  /**
   *
   * Stops all goals and exits JVM.
   *
   **/
  synchronized public void stopProcMan() {
    goalSet.stopAllGoals();
    // Exits the JVM while this lock is still held, so calls queued on this object do not run after
    // the goals are stopped.
    System.exit(0);
  }

  /**
   *
   * Modify GoalSet so that it is the passed in GoalSet.  New goals/ProcDef's will
   * be created and goals missing from the passed in GoalSet are marked down.
   *
   **/
  synchronized public void meetGoals(GoalSet newGoalSet) {
    goalSet.setName(newGoalSet.getName());
    goalSet.setDesc(newGoalSet.getDesc());
    goalSet.setInfoURL(newGoalSet.getInfoURL());
    goalSet.setLogURL(newGoalSet.getLogURL());
    goalSet.setDebugLevel(newGoalSet.getDebugLevel());
    goalSet.setOutputToConsole(newGoalSet.getOutputToConsole());

    Vector newGoals = newGoalSet.getGoals();
    int nNewGoals = newGoals.size();

    Vector goals = goalSet.getGoals();
    // nGoals is read before any additions, so the removal pass below checks only goals that were
    // present before this call.
    int nGoals = goals.size();

    if ( Logger.debugLevel != 0 ) Logger.println("ProcMan meeting goalSet");
    if ( Logger.debugLevel > 2 ) {
      newGoalSet.print();
    }
    for ( int iNewGoal = 0; iNewGoal < nNewGoals; iNewGoal++ ) {
      Goal newGoal = (Goal) newGoals.elementAt(iNewGoal);
      Goal goal = goalSet.findGoal(newGoal.getName());
      // A goal with a new name is taken over as it is: it is appended, then the last element is
      // linked back to the live set.
      if ( goal == null ) {
	goalSet.addGoal(newGoal);
	goal = (Goal) goalSet.getGoals().lastElement();
	goal.setGoalSet(goalSet);
      } else {
	// A goal being taken down is marked down before its settings change. A goal coming back up is
	// handled further down: it gets its new settings and outage fields first, and is marked up
	// last.
	if ( newGoal.isDown() ) {
	  goal.setDown(newGoal.isDown());
	  goal.setOutageReason(newGoal.getOutageReason()); 
	  goal.setOutageEstEndTime(newGoal.getOutageEstEndTime());
	}
	goal.setDesc(newGoal.getDesc());
	goal.setInfoURL(newGoal.getInfoURL());
	goal.setStatusMonitored(newGoal.getStatusMonitored());
	goal.setMinToKeepReady(newGoal.getMinToKeepReady());
	goal.setTrackingPeriod(newGoal.getTrackingPeriod());
	goal.setMaxBusyIdleTime(newGoal.getMaxBusyIdleTime());
	goal.setMaxProcsAllowed(newGoal.getMaxProcsAllowed());
	goal.setEstStartTime(newGoal.getEstStartTime());
	goal.setReplacementDelayTime(newGoal.getReplacementDelayTime());
	if ( !newGoal.isDown() ) {
	  goal.setOutageReason(newGoal.getOutageReason()); 
	  goal.setOutageEstEndTime(newGoal.getOutageEstEndTime());
	  goal.setDown(newGoal.isDown());
	}
	// The existing ProcDef object is kept; only its command, stop command, output level and log
	// retention period are overwritten.
	ProcDef procDef = goal.getProcDef();
	ProcDef newProcDef = newGoal.getProcDef();
	procDef.setCommand(newProcDef.getCommand());
	procDef.setStopCommand(newProcDef.getStopCommand());
	procDef.setOutputLevel(newProcDef.getOutputLevel());
	procDef.setLogRetentionPeriod(newProcDef.getLogRetentionPeriod());
      }
      // Called for every requested goal, new or existing, once its settings are in place.
      goal.meetGoal();
    }
    for ( int iGoal = 0; iGoal < nGoals; iGoal++ ) {
      Goal goal = (Goal) goals.elementAt(iGoal);
      Goal newGoal = newGoalSet.findGoal(goal.getName());
      // Goals missing from the request stay in the set and are marked down with a fixed reason.
      // They are not removed, and meetGoal is not called for them here.
      if ( newGoal == null ) {
	goal.setDown(true);
	goal.setOutageReason("Removed from service");
	goal.setOutageEstEndTime("");
      }
    }
  }

  synchronized public void setProcProxyStatus(ProcProxy procProxy, String status, String statusDetail) {
    procProxy.setStatus(status, statusDetail);
  }

}
