package hep.wired.jprocman;

/**
 *
 * The operations of a process manager, carried out locally by ProcMan
 * and remotely, through the ProcMan server, by ProcManClient.
 *
 * @see ProcMan
 * @see ProcManClient
 *
 */

public interface ProcManInterface {

  /**
   *
   * Returns the current GoalSet.
   *
   **/
  public GoalSet getCurrentGoalSet();

  /**
   *
   * Makes goalSet the current GoalSet, reconciling goals and processes with it.
   *
   **/
  public void setCurrentGoalSet(GoalSet goalSet);

  /**
   *
   * Returns the GoalSet saved in goals/<goalSetName>.pmg
   *
   **/
  public GoalSet getSavedGoalSet(String goalSetName);

  /**
   *
   * Saves goalSet in goals/<goalSetName>.pmg
   *
   **/
  public void setSavedGoalSet(String goalSetName, GoalSet goalSet);

  /**
   *
   * Modify the outputLevel of the specified process.
   *
   **/
  public void setOutputLevel(String goalName, int procId, String outputLevel);

  /**
   *
   * Modify the logRetentionPeriod of the specified process.
   *
   **/
  public void setLogRetentionPeriod(String goalName, int procId, int logRetentionPeriod);

  /**
   *
   * Stop the specified process.
   *
   **/
  public void stopProcess(String goalName, int procId);

  /**
   *
   * Stops all goals and the process manager.
   *
   **/
  public void stopProcMan();

}
