/*
 * Command-line client that connects to a ProcMan and prints its goal set with processes. The pass
 * phrase is the first line of phrase.txt, or empty if reading fails. The first argument is a file
 * path when it has no colon and a URL otherwise.
 */
package hep.wired.jprocman;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;

public class TestClient {

  public static void main (String args[])
  {
    try
      {
	ProcManClient procManClient;
        String passPhrase;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("phrase.txt"));
            passPhrase = reader.readLine();
            reader.close();
            
        } catch (Exception e2) {
            System.out.println("phrase.txt file missing or empty.");
            System.out.println("Client will be able to show state but not control it.");
            passPhrase = "";
        }
        // With no argument, args[0] throws, and the outer catch prints the error.
        if (args[0].indexOf(":")==-1)
          {
            File procManFile=new File(args[0]);
            procManClient=new ProcManClient(procManFile,passPhrase);            
          }
        else
          {
            if (args[0].indexOf("http")==-1)
              {
                args[0]="http://"+args[0]+"/ProcManIOR";
              }
            URL procManURL=new URL(args[0]);
            procManClient=new ProcManClient(procManURL,passPhrase);            
          }

 	GoalSet goalSet=procManClient.getGoalSetWithProcs();
        
	System.out.println("Got goalSetWithProcs:");
	goalSet.print();
      }
    catch (Exception e)
      {
	System.out.println("ERROR : "+e); 
        e.printStackTrace(System.out);
      }
  }
    
}
