package hep.wired.jprocman;

import hep.wired.jprocman.corba.GoalSetAdapter;
import hep.wired.jprocman.corba.idl.ProcManServerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 *
 * This class is an interface to the ProcMan server. It stores the
 * reference to the ProcMan ProcManServer and allows the more
 * convenient method of referring directly to the ProcManClient
 * rather than to an intermediate ProcManServer.
 *
 * @see ProcManInterface
 *
 */

public class ProcManClient implements ProcManInterface {

  String jprocmanIOR;
  String passPhrase = "";
  hep.wired.jprocman.corba.idl.ProcManServer procManServerRef;
  GoalSetAdapter goalSetAdapter = new GoalSetAdapter();

  /**
   *
   * Create a ProcManClient with a prexisting ProcManServer
   *
   **/
  public ProcManClient(org.omg.CORBA.Object procManServerRef) {
    this.procManServerRef = ProcManServerHelper.narrow(procManServerRef);
  }

  /**
   *
   * Create a ProcManClient with a prexisting ProcManServer
   * and give it the passPhrase.
   *
   **/
  public ProcManClient(org.omg.CORBA.Object procManServerRef, String passPhrase) {
    this(procManServerRef);
    this.passPhrase = passPhrase;
  }

  /**
   *
   * Create a ProcManClient with a given IOR string
   *
   **/
  public ProcManClient(String jprocmanIOR) {
    this.jprocmanIOR = jprocmanIOR;
    locateProcManServer();
  }

  /**
   *
   * Create a ProcManClient with a given IOR string
   * and a passPhrase
   *
   **/
  public ProcManClient(String jprocmanIOR, String passPhrase) {
    this(jprocmanIOR);
    this.passPhrase = passPhrase;
  }

  /**
   *
   * Use the given URL to get the IOR and use it
   *
   **/
  public ProcManClient(URL jprocmanURL) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(jprocmanURL.openStream()));
      jprocmanIOR = in.readLine();
      in.close();
      locateProcManServer();
    } catch(Exception e) {
      System.out.println("ERROR : " + e) ;
      e.printStackTrace(System.out);
    }
  }

  /**
   *
   * Use the given URL to get the IOR and give the ProcManClient
   * the passPhrase.
   *
   **/
  public ProcManClient(URL jprocmanURL, String passPhrase) {
    this(jprocmanURL);
    this.passPhrase = passPhrase;
  }

  /**
   *
   * Use the given file for the IOR
   *
   **/
  public ProcManClient(File jprocmanFile) {
    try {
      BufferedReader in = new BufferedReader(new FileReader(jprocmanFile));
      jprocmanIOR = in.readLine();
      in.close();
      locateProcManServer();
    } catch(Exception e) {
      System.out.println("ERROR : " + e) ;
      e.printStackTrace(System.out);
    }
  }

  /**
   *
   * Use the given file for the IOR
   * and give the ProcManClient the passPhrase.
   *
   **/
  public ProcManClient(File jprocmanFile, String passPhrase) {
    this(jprocmanFile);
    this.passPhrase = passPhrase;
  }

  public void locateProcManServer() {
    try {
      String[] args = null;
      ORB orb = ORB.init(args, (Properties) null);
      org.omg.CORBA.Object ref = orb.string_to_object(jprocmanIOR); 
      procManServerRef = ProcManServerHelper.narrow(ref) ;
    } catch (Exception e) {
      System.out.println("ProcManClient:locateProcManServer jprocmanIOR " + jprocmanIOR);
      System.out.println("ERROR : " + e) ;
      e.printStackTrace(System.out);
    }
  }

  /**
   *
   * Get the GoalSet and ProcLists of the jprocman server.
   *
   **/
  public GoalSet getGoalSetWithProcs() {
    if ( procManServerRef == null ) return null;
    return goalSetAdapter.getFromCorba(procManServerRef.getGoalSetWithProcs());
  }

  /**
   *
   * Get the current GoalSet of the jprocman server.
   *
   **/
  public GoalSet getCurrentGoalSet() {
    if ( procManServerRef == null ) return null;
    return goalSetAdapter.getFromCorba(procManServerRef.getCurrentGoalSet());
  }

  /**
   *
   * Set the current GoalSet of the jprocman server.
   *
   **/
  public void setCurrentGoalSet(GoalSet goalSet) {
    if ( procManServerRef != null ) procManServerRef.setCurrentGoalSet(passPhrase,goalSetAdapter.putToCorba(goalSet,false));
  }

  /**
   *
   * Get a GoalSet saved on the jprocman server.
   *
   **/
  public GoalSet getSavedGoalSet(String goalSetName) {
    if ( procManServerRef == null ) return null;
    return goalSetAdapter.getFromCorba(procManServerRef.getSavedGoalSet(passPhrase,goalSetName));
  }

  /**
   *
   * Save a GoalSet on the jprocman server.
   *
   **/
  public void setSavedGoalSet(String goalSetName,GoalSet goalSet) {
    if ( procManServerRef != null ) procManServerRef.setSavedGoalSet(passPhrase,goalSetName,goalSetAdapter.putToCorba(goalSet,false));
  }

  /**
   *
   * Set the output level for a ProcDef on the jprocman server.
   *
   **/
  public void setOutputLevel(String goalName, int procId, String outputLevel) {
    if ( procManServerRef != null ) procManServerRef.setOutputLevel(passPhrase,goalName,procId,outputLevel);
  }

  /**
   *
   * Set the logRetentionPeriod for a ProcDef on the jprocman server.
   *
   **/
  public void setLogRetentionPeriod(String goalName, int procId, int logRetentionPeriod) {
    if ( procManServerRef != null ) procManServerRef.setLogRetentionPeriod(passPhrase,goalName,procId,logRetentionPeriod);
  }

  /**
   *
   * Stop a Proc on the jprocman server.
   *
   **/
  public void stopProcess(String goalName, int procId) {
    if ( procManServerRef != null ) procManServerRef.stopProcess(passPhrase,goalName,procId);
  }

  /**
   *
   * Stop the jprocman server.
   *
   **/
  public void stopProcMan() {
    if ( procManServerRef != null ) procManServerRef.stopProcMan(passPhrase);
  }

}
