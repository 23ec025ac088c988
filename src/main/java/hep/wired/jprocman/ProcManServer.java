package hep.wired.jprocman;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 *
 * Main for the ProcMan server
 *
 **/


public class ProcManServer {

  /**
   *
   * Main. Instantiates ProcManServant and ORB, connects the servant,
   * writes its IOR to procmanserver.ior and waits for client requests.
   *
   **/
  public static void main( String [] args ) {
    ProcManServant jprocmanRef = new ProcManServant(args);
    try{
      ORB orb = ORB.init(args, (Properties) null);
      orb.connect(jprocmanRef);
      String ior = orb.object_to_string( jprocmanRef );

      FileOutputStream file = new FileOutputStream("procmanserver.ior") ;
      PrintStream pStream = new PrintStream(file) ;
      pStream.print(ior) ;
      pStream.close();

      Object sync = new Object();
      synchronized (sync) {sync.wait();}
    } catch (Exception e) {
      System.err.println("ERROR: " + e) ;
      e.printStackTrace(System.out);
    }
  }
}
