/*
 * Serves ProcMan over CORBA. The constructor creates the ProcMan and reads the expected pass
 * phrase from the first line of phrase.txt. It then picks the initial goal set from a g <name>
 * argument, falls back to goals/default.pmg and then to an empty GoalSet, and applies it. Each
 * remote method logs the request, converts goal sets between CORBA and local form through
 * GoalSetAdapter and delegates to ProcMan. The two current-goal-set queries need no pass phrase.
 * The other methods, on a wrong phrase, only log and return, giving null for getSavedGoalSet.
 */
package hep.wired.jprocman;

import hep.wired.jprocman.corba.GoalSetAdapter;
import hep.wired.jprocman.corba.idl._ProcManServerImplBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 *
 * Servant class for Job Procedure Manager (ProcMan).
 *
 * @see ProcManInterface
 * @see ProcMan
 * @see ProcDef
 *
 */
class ProcManServant extends _ProcManServerImplBase {

  /**
   *
   * ProcMan implements ProcManInterface
   *
   * @see ProcManInterface
   *
   **/
  private ProcMan procMan;
  /**
   * Shared by every call to translate between the CORBA GoalSet type and the local GoalSet.
   */
  GoalSetAdapter goalSetAdapter;
  /**
   * Holds the first line of phrase.txt, or null when that file cannot be read.
   */
  private java.lang.String correctPassPhrase;

  ProcManServant(java.lang.String[] args) {

    // Creating ProcMan rotates the logs directory before anything else here runs.
    procMan = new ProcMan();
    goalSetAdapter = new GoalSetAdapter();
    try {
      BufferedReader phraseFileReader = new BufferedReader(new FileReader("phrase.txt"));
      correctPassPhrase = phraseFileReader.readLine();
      phraseFileReader.close();
    } catch( Exception e ) {
      // Without a readable pass phrase no pass phrase matches, so every change is refused.
      correctPassPhrase = null;
    }

    String initialGoalSetName = "default";

    // The loop stops once the name differs from default, so the first g, matched in any case, that
    // has a value wins. With args x G prod g test, the name becomes prod. A trailing g with no
    // value is ignored, and g default lets a later g still take effect.
    for ( int iarg = 0; iarg < args.length && initialGoalSetName.equals("default"); iarg++ ) {
      if ( args[iarg].equalsIgnoreCase("g") && iarg+1 < args.length ) initialGoalSetName = args[iarg+1];
    }

    Logger.println("Setting initial goalSet from saved goalSet: " + initialGoalSetName);
    GoalSet initialGoalSet = null;
    // The name is used as given, whereas the remote getSavedGoalSet and setSavedGoalSet lowercase
    // it first.
    File initialGoalSetFile =
      new File("goals"+System.getProperty("file.separator")
	       + initialGoalSetName
	       + ".pmg");
    if ( initialGoalSetFile.exists() ) {
      // ProcMan.getSavedGoalSet throws if the file cannot be read or parsed, and that exception
      // ends construction of the servant.
      initialGoalSet = procMan.getSavedGoalSet(initialGoalSetName);
      if ( Logger.debugLevel > 2 ) {
	Logger.println("Initial GoalSet:");
	initialGoalSet.print();
      }
    } else {
      File defaultGoalSetFile =
	new File("goals"+System.getProperty("file.separator")
		 + "default.pmg");
      if ( defaultGoalSetFile.exists() ) {
	Logger.println("Initial goalSet "+initialGoalSetName+" not found, using saved default instead.");
	initialGoalSet = procMan.getSavedGoalSet("default");
	if ( Logger.debugLevel > 2 ) initialGoalSet.print();
      } else {
	Logger.println("No default.pmg found.  Starting JProcMan with null GoalSet.");
	// With an empty set, meetGoals has no goals to add, and the fresh live set has none to mark
	// down.
	initialGoalSet = new GoalSet(null);
      }
    }
    // Runs meetGoals, so the goals in the initial set are met before this constructor returns.
    procMan.setCurrentGoalSet(initialGoalSet);
  }

  /**
   *
   * Returns the goalSet and ProcLists from the proxied ProcMan.
   *
   **/
  public hep.wired.jprocman.corba.idl.GoalSet getGoalSetWithProcs() {
    if ( Logger.debugLevel > 0 ) Logger.println("Answering getGoalSetWithProcs request");
    GoalSet currentGoalSet = procMan.getCurrentGoalSet();
    if ( Logger.debugLevel > 2 ) currentGoalSet.print();
    // Passes true to putToCorba, as getCurrentGoalSet does; saved goal sets are converted with
    // false.
    return goalSetAdapter.putToCorba(currentGoalSet,true);
  }

  /**
   *
   * Returns the goalSet from the proxied ProcMan.
   *
   **/
  public hep.wired.jprocman.corba.idl.GoalSet getCurrentGoalSet() {
    if ( Logger.debugLevel > 0 ) Logger.println("Answering getCurrentGoalSet request");
    GoalSet currentGoalSet = procMan.getCurrentGoalSet();
    if ( Logger.debugLevel > 2 ) currentGoalSet.print();
    hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet = goalSetAdapter.putToCorba(currentGoalSet,true);
    return corbaGoalSet;
  }

  /**
   *
   * Sets the goalSet for the proxied ProcMan.
   *
   **/
  public void setCurrentGoalSet(java.lang.String passPhrase, hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet) {
    if ( Logger.debugLevel > 0 ) Logger.println("Received request to set current GoalSet");
    // The comparison ignores case, so a stored phrase of secret accepts Secret or SECRET.
    if ( passPhrase.equalsIgnoreCase(correctPassPhrase) ) {
      GoalSet goalSetToSet = goalSetAdapter.getFromCorba(corbaGoalSet);
      if ( Logger.debugLevel > 2 ) goalSetToSet.print();
      procMan.setCurrentGoalSet(goalSetToSet);
    } else {
      // A rejected phrase is only logged; the caller gets no error.
      if ( Logger.debugLevel > 0 ) Logger.println("Rejected passPhrase");
    }
  }

  /**
   *
   * Returns the goalSet (no ProcLists) saved in file goals/goalSetName.pmg
   * from the proxied ProcMan.
   *
   **/
  public hep.wired.jprocman.corba.idl.GoalSet getSavedGoalSet(java.lang.String passPhrase, java.lang.String goalSetName) {
    if ( Logger.debugLevel > 0 ) Logger.println("Received request to get saved goalSet from " + goalSetName);
    hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet=null;
    if ( passPhrase.equalsIgnoreCase(correctPassPhrase) ) {
      // The name is lowercased here and when saving, so Prod and prod both map to goals/prod.pmg.
      GoalSet savedGoalSet = procMan.getSavedGoalSet(goalSetName.toLowerCase());
      if ( Logger.debugLevel > 2 ) savedGoalSet.print();
      corbaGoalSet = goalSetAdapter.putToCorba(savedGoalSet,false);
    } else {
      if ( Logger.debugLevel > 0 ) Logger.println("Rejected passPhrase");
    }
    // Stays null when the pass phrase is rejected.
    return corbaGoalSet;
  }

  /**
   *
   * Saves the goalSet to an .pmg file for the proxied ProcMan.
   *
   **/
  public void setSavedGoalSet(java.lang.String passPhrase, java.lang.String goalSetName, hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet) {
    if ( Logger.debugLevel > 0 ) Logger.println("Received request to save goalSet as " + goalSetName);
    if ( passPhrase.equalsIgnoreCase(correctPassPhrase) ) {
      GoalSet goalSetToSave = goalSetAdapter.getFromCorba(corbaGoalSet);
      if ( Logger.debugLevel > 2 ) goalSetToSave.print();
      try {
	procMan.setSavedGoalSet(goalSetName.toLowerCase(),goalSetToSave);
      } catch(Exception e) {
	Logger.println("Saving goalSet as " + goalSetName + " failed: " + e);
	// Failures from ProcMan are unchecked, so the catch can rethrow them unchanged after logging,
	// and they propagate out to the ORB.
	throw e;
      }
    } else {
      if ( Logger.debugLevel > 0 ) Logger.println("Rejected passPhrase");
    }
  }

  /**
   *
   * Sets the output level to outputLevel
   * for the Proc identified by goalName and procId.
   *
   **/
  public void setOutputLevel(java.lang.String passPhrase, java.lang.String goalName, int procId, java.lang.String outputLevel) {
    if ( Logger.debugLevel > 0 ) Logger.println("Received request to set output level for goal " + goalName + ", procId " + procId + " to " + outputLevel);
    if ( passPhrase.equalsIgnoreCase(correctPassPhrase) ) {
      try {
	procMan.setOutputLevel(goalName,procId,outputLevel);
      } catch(Exception e) {
	Logger.println("Setting output level failed: " + e);
	throw e;
      }
    } else {
      if ( Logger.debugLevel > 0 ) Logger.println("Rejected passPhrase");
    }
  }

  /**
   *
   * Sets the log file retention period for the Proc
   * identified by goalName and procId.
   *
   **/
  public void setLogRetentionPeriod(java.lang.String passPhrase, java.lang.String goalName, int procId, int logRetentionPeriod) {
    if ( Logger.debugLevel > 0 ) Logger.println("Received request to set log retention peroid for goal " + goalName + ", procId " + procId + " to " + logRetentionPeriod);
    if ( passPhrase.equalsIgnoreCase(correctPassPhrase) ) {
      try {
	procMan.setLogRetentionPeriod(goalName,procId,logRetentionPeriod);
      } catch(Exception e) {
	Logger.println("Setting log retention period failed: " + e);
	throw e;
      }
    } else {
      if ( Logger.debugLevel > 0 ) Logger.println("Rejected passPhrase");
    }
  }

  /**
   *
   * Stops the Proc identified by goalName and procId.
   *
   **/
  public void stopProcess(java.lang.String passPhrase, java.lang.String goalName, int procId) {
    if ( Logger.debugLevel > 0 ) Logger.println("Received request to stop process for goal " + goalName + ", procId " + procId);
    if ( passPhrase.equalsIgnoreCase(correctPassPhrase) ) {
      try {
	// ProcMan ignores a procId with no matching proxy, so such a call succeeds silently.
	procMan.stopProcess(goalName,procId);
      } catch(Exception e) {
	Logger.println("Stopping process failed: " + e);
	throw e;
      }
    } else {
      if ( Logger.debugLevel > 0 ) Logger.println("Rejected passPhrase");
    }
  }

  /**
   *
   * Stops all Procs being managed by the proxied ProcMan and then exits.
   *
   **/
  public void stopProcMan(java.lang.String passPhrase) {
    if ( Logger.debugLevel > 0 ) Logger.println("Received request to stop ProcMan");
    if ( passPhrase.equalsIgnoreCase(correctPassPhrase) ) {
      try {
	// When it succeeds, this call does not return, because ProcMan exits the JVM. Anything thrown
	// before that is discarded, unlike in the other methods.
	procMan.stopProcMan();
      } catch(Exception e) {
      }
    } else {
      if ( Logger.debugLevel > 0 ) Logger.println("Rejected passPhrase");
    }
  }

}
