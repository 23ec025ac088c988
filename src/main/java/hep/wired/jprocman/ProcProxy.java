/*
 * Runs one external process for a goal and follows its life through string statuses. The short
 * constructor picks a starting status and starts ProcProxyThread. That thread may first wait out a
 * replacement delay, then launches the command split by convertCommandIntoCmdarry and copies its
 * output and error streams into a log file through two StreamHandler threads. Output lines
 * starting with JPMNotify can change the status, procId or IOR. Worker threads send status changes
 * through the ProcMan, while setStatus updates the goal and starts a ProcProxyBusyThread each time
 * the status becomes busy. After the process exits, the thread records a final status, keeps the
 * log for a retention period, deletes it and removes this proxy from its goal.
 */
package hep.wired.jprocman;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

public class ProcProxy implements Serializable {
  // Starts one process of a goal's ProcDef, logs its output and tracks its status.

  private Goal goal;
  private GoalSet goalSet;
  /**
   * Transient, so it is not serialized; it is filled only from the goal's GoalSet, and
   * setStatusSynchedThroughProcMan depends on it.
   */
  private transient ProcMan procMan;
  private ProcDef procDef;
  private ProcProxy thisProcProxy;

  private int procId;
  private String IOR;
  /**
   * Holds startDelayed, new, ready, busy, done or a failedWhile status; a JPMNotify setStatus line
   * can also set any lowercased text.
   */
  private String status;
  private String statusDetail;
  private String time;
  private String logURL;
    private transient ProcProxyThread procProxyThread;
    /**
     * Replaced each time the status becomes busy; an older watcher sees it is no longer current
     * and exits without stopping the job.
     */
    private transient ProcProxyBusyThread procProxyBusyThread;

  /**
   * Set by endJob; ProcProxyThread reads it to skip starting the process and to report done
   * instead of a failure.
   */
  private boolean intentionallyStopped=false;
  /**
   * Set only by ProcProxyBusyThread just before it calls endJob, so the final status names the
   * idle timeout.
   */
  private boolean busyIdleTooLong=false;

  /**
   * Stays null until ProcProxyThread runs exec; endJob treats null as nothing started.
   */
  private transient Process process;

  /**
   * Stores the values as given; goalSet and procMan stay null when the goal or its GoalSet is
   * null.
   */
  public ProcProxy (Goal goal, ProcDef procDef,int procId,String IOR,
		    String status,String statusDetail,
		    String time, String logURL)
  {
    this.goal=goal;
    if (goal!=null)
      {
	this.goalSet=goal.getGoalSet();
      }
    if (goalSet!=null)
      {
	this.procMan=goalSet.getProcMan();
      }
    this.procDef=procDef;
    this.procId=procId;
    this.IOR=IOR;
    this.status=status;
    this.statusDetail=statusDetail;
    this.time=time;
    this.logURL=logURL;
      thisProcProxy=this;
  }

  public ProcProxy (Goal goal,int procId)
  {
    // Status and detail start as empty strings rather than null because setStatus compares the old
    // status with equals. The log path is relative to the working directory: goal reco with procId
    // 3 gives logs/reco/3.txt.
    this(goal,(ProcDef) goal.getProcDef().clone(),procId,"","","",
	 new Date().toString(),"logs/"+goal.getName()+"/"+procId+".txt");
    // A delay flag left by a failed predecessor postpones this start; the status is set directly
    // here, not through the ProcMan.
    if (goal.delayReplacement())
      {
	setStatus("startDelayed","Waiting replacementDelayTime before starting new process");
      }
    else
      {
	if (goal.getStatusMonitored())
	  {
	    setStatus("new","New monitored process starting up");
	  }
	else
	  {
	    setStatus("ready","Unmonitored process presumed ready");
	  }
      }

      // Started only after the status is set, because run first checks for startDelayed.
      procProxyThread=new ProcProxyThread();
      procProxyThread.start();

  }

    public class ProcProxyThread extends Thread {
	
	public void run() {

	    try
		{
		    if (getStatus().equals("startDelayed"))
			{
			    try
				{
				    int replacementDelayTime=goal.getReplacementDelayTime();
				    // Minutes to milliseconds: 2 gives 120000 ms. An interrupt from endJob lands
				    // in the empty catch and ends the wait early.
				    Thread.currentThread().sleep(replacementDelayTime*60*1000);
				}
			    catch (Exception e) {}
			    // Clears the goal's flag so the next replacement is not delayed again, then moves
			    // to new or ready as the constructor would.
			    goal.setDelayReplacement(false);
			    if (goal.getStatusMonitored())
				{
				    setStatusSynchedThroughProcMan("new","New monitored process starting up");
				}
			    else
				{
				    setStatusSynchedThroughProcMan("ready","Unmonitored process presumed ready");
				}
			}

		    // A proxy stopped before its process started starts nothing, and is reported as
		    // stopped below.
		    if (!intentionallyStopped)
			{
			    // A failed exec throws here and is handled by the outer catch.
			    process = Runtime.getRuntime().exec(convertCommandIntoCmdarry(procDef.getCommand()));

			    // Makes each parent directory of the log path one level at a time: for
			    // logs/reco/3.txt it makes logs, then logs/reco, and keeps the last token as the
			    // file name; the result of mkdir is not checked.
			    StringTokenizer tokens=new StringTokenizer(getLogURL(),"/");
			    String fileSpec="";
			    while (tokens.hasMoreTokens())
				{
				    fileSpec=fileSpec + tokens.nextToken();
				    if (tokens.hasMoreTokens())
					{
					    File logDir=new File(fileSpec);
					    logDir.mkdir();
					    fileSpec=fileSpec+"/";
					}
				}

			    // Both handlers write to this one stream, each through its own PrintWriter.
			    FileOutputStream outFile = new FileOutputStream(getLogURL());

			    StreamHandler outputHandler = new StreamHandler(process.getInputStream(),outFile,"OUTPUT");
			    outputHandler.start();

			    StreamHandler errorHandler = new StreamHandler(process.getErrorStream(),outFile,"ERROR");
			    errorHandler.start();

			    process.waitFor();
			    // the handlers read what the process wrote before it exited
			    outputHandler.join();
			    errorHandler.join();

			    // Closed only after both handlers have finished writing.
			    outFile.flush();
			    outFile.close();
			}
			

		    // Order matters: a busy-idle timeout, which also stops the job through endJob, wins,
		    // then an explicit stop. Only then is the exit treated as a failure of the current
		    // status.
		    if (busyIdleTooLong)
			{
			    setStatusSynchedThroughProcMan("done","Busy idle too long stopped by ProcMan");
			}
		    else
			{
			    if (intentionallyStopped)
				{
				    setStatusSynchedThroughProcMan("done","Intentionally stopped by ProcMan");
				}
			    else
				{
				    // An exit while busy does not set the goal's replacement delay; an exit from
				    // any other state does.
				    if (getStatus().equals("busy"))
					{
					    setStatusSynchedThroughProcMan("failedWhileBusy","Failed while in use by a client");
					}
				    else
					{
					    goal.setDelayReplacement(true);
					    if (getStatus().equals("new"))
						{
						    setStatusSynchedThroughProcMan("failedWhileNew",
										   "Serious problem - Never reached ready state");
						}
					    else
						{
						    if (getStatus().equals("ready"))
							{
							    setStatusSynchedThroughProcMan("failedWhileReady","Failed while sitting in ready state");
							}
						    else
							{
							    if (getStatus().equals("startDelayed"))
                                                                {
								    setStatusSynchedThroughProcMan("failedWhileStartDelayed","Failed while sitting in startDelayed state");
								}
							    else
								{
								    // Any other status, such as one set by a JPMNotify line, is
								    // only logged and left unchanged.
								    Logger.println("ERROR: process has unrecognized status" + getStatus());
								}
							}
						}
					}
				}
			}

		    try
			{
			    int logRetentionPeriod=procDef.getLogRetentionPeriod();
			    // Hours to milliseconds, with 60L making the product a long: 24 gives 86400000 ms.
			    // The log stays that long before it is deleted and the proxy dropped.
			    Thread.currentThread().sleep(logRetentionPeriod*60L*60*1000);
			}
		    catch (Exception e) {}

		    File file=new File(getLogURL());
		    file.delete();
		    removeProcProxy();
		}
	    catch (Exception e)
		{
		    e.printStackTrace();
		    // A process that could not be started or followed is stopped, reported as failed
		    // and dropped, so that the goal starts a replacement after its delay.
		    endJob();
		    goal.setDelayReplacement(true);
		    // Only a ready status maps to failedWhileReady; every other status is reported as
		    // failedWhileNew.
		    setStatusSynchedThroughProcMan(getStatus().equals("ready") ? "failedWhileReady" : "failedWhileNew",
						   "Serious problem - "+e);
		    removeProcProxy();
		}
	}
    }

  
    /**
     * Watches one busy period and ends the job if the proxy stays busy longer than the goal's
     * maxBusyIdleTime, given in minutes.
     */
    public class ProcProxyBusyThread extends Thread {
	
	public void run() {
	    
	    int maxBusyIdleTime=goal.getMaxBusyIdleTime()*60*1000;
	    Date endTime=new Date(System.currentTimeMillis()+maxBusyIdleTime);
	    
	    // Checks once a minute, so the timeout can fire up to about a minute late; the loop stops
	    // early once the status leaves busy or a newer watcher replaces this one.
	    while ((procProxyBusyThread==this) && (status.equals("busy")) &&
		   (new Date().before(endTime)))
		{
		    try
			{
			    Thread.currentThread().sleep(60*1000);
			}
		    catch (Exception e) {}
		}
	    
	    // Only the current watcher, with the status still busy, flags the timeout and stops the
	    // job.
	    if ((status.equals("busy")) && (procProxyBusyThread==this))
		{
		    busyIdleTooLong=true;
		    endJob();
		}
	}
    }

  /**
   * Copies one process stream line by line into the shared log and acts on JPMNotify lines from
   * either stream.
   */
  public class StreamHandler extends Thread { 
    InputStream inputStream; 
    OutputStream outputStream; 
    String outputType;
    
    public void run() { 
      try { 
	PrintWriter pw = new PrintWriter(outputStream); 
	  
	// Only the OUTPUT handler writes the start header, so it appears once per log.
	if (outputType.equals("OUTPUT"))
	  {
	    pw.println(new Date()+" Log Started"); 
	    pw.flush();
	  }

	InputStreamReader inputStreamReader = new InputStreamReader(inputStream); 
	BufferedReader bufferedReader = new BufferedReader(inputStreamReader); 
	String line=null; 
	while ( (line = bufferedReader.readLine()) != null) { 
	  if(Logger.debugLevel>3) {
	    Logger.println(line); 
	  }

	  if (outputType.equals("ERROR"))
	    {
	      pw.println(new Date()+" ERROR "+line); 
	      pw.flush();
	    }
	  else
	    {
	      // Error lines are always logged; output lines are logged only when they are
	      // notifications or the output level is verbose.
	      if (line.startsWith("JPMNotify")||
		  (procDef.getOutputLevel().equals("verbose")))
		{
		  pw.println(""+new Date()+" "+line); 
		  pw.flush();
		}
	    }

	  // The value is the text between the first '(' and the last ')', trimmed: JPMNotify
	  // setStatus( Ready : serving ) gives status ready and detail serving.
	  if (line.startsWith("JPMNotify"))
	    {
	      int openingParen=line.indexOf("(");
	      int closingParen=line.lastIndexOf(")");
	      if ((openingParen!=-1)&&(closingParen!=-1))
		{
		  String newValue=line.substring(openingParen+1,closingParen);
		  newValue=newValue.trim();
		  // Checked in the order setStatus, setProcId, setIOR; a line matching none of them is
		  // ignored.
		  if (line.indexOf("setStatus(")!=-1)
		    {
		      int firstColon=newValue.indexOf(":");
		      if (firstColon!=-1)
			{
			  // Only the status is lowercased; the detail keeps its case.
			  String newStatus=newValue.substring(0,firstColon).trim().toLowerCase();
			  String newStatusDetail=newValue.substring(firstColon+1).trim();
			  setStatusSynchedThroughProcMan(newStatus,newStatusDetail);
			}
		    }
		  else
		    {
		      if (line.indexOf("setProcId(")!=-1)
			{
			  setProcId(Integer.parseInt(newValue));
			}
		      else
			{
			  if (line.indexOf("setIOR(")!=-1)
			      {
				  setIOR(newValue);
			      }
			}
		    }
		}
	    }
	} 

	if (pw!=null) {
	  pw.flush(); 
	}
      } 
      catch (IOException ioe) {  
	ioe.printStackTrace();  
      }
    } 
    
    StreamHandler(InputStream inputStream, OutputStream outputStream, String outputType) { 
      this.inputStream = inputStream; 
      this.outputStream = outputStream; 
      this.outputType=outputType;
    } 
  }
  
  /**
   * Recomputes goalSet and procMan from the new goal; procMan is transient, so after
   * deserialization it is filled only by this call.
   */
  public void setGoal(Goal goal)
  {
    this.goal=goal;
    if (goal!=null)
      {
	this.goalSet=goal.getGoalSet();
      }
    if (goalSet!=null)
      {
	this.procMan=goalSet.getProcMan();
      }
  }
  
  public ProcDef getProcDef()
  {
    return procDef;
  }

    public int getProcId()
  {
    return procId;
  }
    
    public void setProcId(int procId)
  {
    this.procId=procId;
  }

  public String getIOR()
  {
    return IOR;
  }

  public void setIOR(String IOR)
  {
    this.IOR=IOR;
  }

  /**
   * Hands the change to the ProcMan instead of calling setStatus directly; the worker threads use
   * this path.
   */
  public void setStatusSynchedThroughProcMan(String status,String statusDetail)
  {
    this.procMan.setProcProxyStatus(this,status,statusDetail);
  }

  /**
   * Records the status, the detail and the current time, then tells the goal about selected
   * transitions.
   */
  public void setStatus(String status,String statusDetail)
  {
    String oldStatus=this.status;
    this.status=status;
    this.statusDetail=statusDetail;
    this.setTime((new Date()).toString());

    // Moves into or out of busy, including a failure while busy, call adjustRecentlyBusy.
    if (((oldStatus.equals("ready"))&&(status.equals("busy")))||
	((oldStatus.equals("new"))&&(status.equals("busy")))||
	((oldStatus.equals("busy"))&&(status.equals("ready")))||
	((oldStatus.equals("busy"))&&(status.equals("failedWhileBusy")))
	)
      {
	this.goal.adjustRecentlyBusy();
      }

    // Leaving new, ready or startDelayed, or going from busy back to ready, calls meetGoal.
    if (((oldStatus.equals("new"))&&(status.equals("busy")))||
	((oldStatus.equals("new"))&&(status.equals("done")))||
	((oldStatus.equals("new"))&&(status.equals("failedWhileNew")))||
	((oldStatus.equals("ready"))&&(status.equals("busy")))||
	((oldStatus.equals("ready"))&&(status.equals("done")))||
	((oldStatus.equals("ready"))&&(status.equals("failedWhileReady")))||
	((oldStatus.equals("startDelayed"))&&(status.equals("done")))||
	((oldStatus.equals("startDelayed"))&&(status.equals("failedWhileStartDelayed")))||
	((oldStatus.equals("busy"))&&(status.equals("ready")))
	)
      {
	this.goal.meetGoal();
      }

      // Each call with busy, even busy to busy, starts a new watcher, and the previous one then
      // exits.
      if (status.equals("busy"))
	  {
	      procProxyBusyThread=new ProcProxyBusyThread();
	      procProxyBusyThread.start();
	  }

  }
  
  public String getStatus()
  {
    return status;
  }
  
  public String getStatusDetail()
  {
    return statusDetail;
  }
  
  public String getTime()
  {
    return time;
  }
  
  public void setTime(String time)
  {
    this.time=time;
  }
  
  public String getLogURL()
  {
    return logURL;
  }

  public String getCompleteLogURL()
  {
    // Prefixes the relative log path with the goal set's log URL.
    return goalSet.getLogURL()+logURL;
  }

  public void setLogURL(String logURL)
  {
    this.logURL=logURL;
  }

  /**
   * Marks the stop as intentional first, so ProcProxyThread reports done, then uses the stop
   * command or destroy.
   */
  public void endJob()
  {
    intentionallyStopped=true;
    if (process==null)
      {
	// Not started yet: run() starts nothing. An interrupt ends a replacement delay early.
	if (getStatus().equals("startDelayed"))
	  {
	    procProxyThread.interrupt();
	  }
	return;
      }
    String stopCommand=procDef.getStopCommand();
    if (stopCommand.equals(""))
      {
	if (Logger.debugLevel>0)
	  {
	    Logger.println("EndJob called with no specific stop command.  Will use process.destroy()");
	  }
	process.destroy();
      }
    else
      {
	// Replaces the first PROCID, which is six characters, with the current procId: kill PROCID
	// with procId 42 gives kill 42.
	int pos=stopCommand.indexOf("PROCID");
	if (pos!=-1)
	  {
	    String fullStopCommand=stopCommand.substring(0,pos);
	    fullStopCommand=fullStopCommand+getProcId();
	    // Skips the tail when PROCID ends the string.
	    if (pos+6<stopCommand.length())
	      {
		fullStopCommand=fullStopCommand+stopCommand.substring(pos+6);
	      }
	    stopCommand=fullStopCommand;
	  }
	try
	  {
	    if (Logger.debugLevel>0)
	      {
		Logger.println("EndJob called with stopCommand: "+stopCommand);
	      }
	    // Runs the stop command without waiting for it; the exit of the job's own process then
	    // wakes ProcProxyThread.
	    Runtime.getRuntime().exec(convertCommandIntoCmdarry(stopCommand));
	  }
	catch (Exception e)
	  {
	    e.printStackTrace(); 
	  }
      }
  }

  public void removeProcProxy()
  {
    goal.removeProcProxy(this);
  }

  public void print()
  {
    Logger.println( "        procId:"+getProcId());
    Logger.println( "        IOR:"+getIOR());
    Logger.println( "        status:"+getStatus());
    Logger.println( "        statusDetail:"+getStatusDetail());
    Logger.println( "        time:"+getTime());
    Logger.println( "        logURL:"+getLogURL());
    procDef.print();
  }

    public String[] convertCommandIntoCmdarry(String command)
    {
	// Splits a command line into arguments; text in single or double
	// quotes stays together as one argument.

	int nCmd=0;
	boolean inDoubleQuotes=false;
	boolean inSingleQuotes=false;
	// Delimiters come back as tokens. Inside quotes, the delimiter set becomes only the closing
	// quote, so spaces stay in the argument: run -f 'a b' gives run, -f and a b. An empty pair of
	// quotes gives no argument.
	StringTokenizer cst = new StringTokenizer(command," '\"",true);                
	
	while (cst.hasMoreTokens()) {
	    String token;
	    if (inSingleQuotes) {
		token = cst.nextToken("'");
	    } else if (inDoubleQuotes) {
		token = cst.nextToken("\"");
	    } else {
		token = cst.nextToken(" '\"");
	    }
	    if (token.equals("'")) inSingleQuotes = !inSingleQuotes;
	    if (token.equals("\"")) inDoubleQuotes = !inDoubleQuotes;
	    if (!(token.equals(" ")) && !(token.equals("'")) && !(token.equals("\""))) {
		nCmd++;
	    }
	}
	
	// The second pass tokenizes exactly as the first did, so it fills exactly the nCmd slots that
	// were counted.
	String [] cmdarry = new String[nCmd];
	int iCmd=0;
	inDoubleQuotes=false;
	inSingleQuotes=false;
	StringTokenizer cst1 = new StringTokenizer(command," '\"",true);                
	while (cst1.hasMoreTokens()) {
	    String token;
	    if (inSingleQuotes) {
		token = cst1.nextToken("'");
	    } else if (inDoubleQuotes) {
		token = cst1.nextToken("\"");
	    } else {
		token = cst1.nextToken(" '\"");
	    }
	    if (token.equals("'")) inSingleQuotes = !inSingleQuotes;
	    if (token.equals("\"")) inDoubleQuotes = !inDoubleQuotes;
	    if (token.equals(" ")||token.equals("'")||token.equals("\"")){
	    } else {
		cmdarry[iCmd++]=token.trim();
	    }
	}
	if (Logger.debugLevel>0)
	    {
		Logger.println(" ProcProxy parsed cmdarry");
		Logger.println (" Command:"+command);
		for (int aCmd=0;aCmd<nCmd;aCmd++)
		    {
			Logger.println (" array element:"+cmdarry[aCmd]);
		    }
	    }
        
	return cmdarry;
    }
    
}
