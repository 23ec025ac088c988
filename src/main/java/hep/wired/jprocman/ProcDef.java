package hep.wired.jprocman;

import java.io.Serializable;

/**
 * A ProcDef represents the definition of a process in the
 * sense of a particular command, with parameters given
 * in the command string.
 */

public class ProcDef implements Serializable, Cloneable {

    private String command;
    private String stopCommand;
    private String outputLevel;
    private int logRetentionPeriod;

    public ProcDef(String command, String stopCommand, String outputLevel, int logRetentionPeriod)
    {
        this.command = command;
        this.stopCommand = stopCommand;
        this.outputLevel = outputLevel;
        this.logRetentionPeriod = logRetentionPeriod;
    }

    /*
    * Clones the ProcDef to an identical value
    */
    protected Object clone()
    {
        try
        {
            // A shallow copy is enough here because the fields are Strings and an int, so the
            // clone shares nothing mutable.
            ProcDef procDef = (ProcDef) super.clone();

            return procDef;
        }
        catch (CloneNotSupportedException e)
        {
            // ProcDef implements Cloneable, so this branch is not reached in practice.
            Logger.println("ProcDef:clone failed.");
            return null;
        }
    }

    /**
     * set the command string for the process definition.
     */
    public void setCommand(String command)
    {
        this.command = command;
    }

    /**
     * retrieve the command string for the process definition.
     */
    public String getCommand()
    {
        return command;
    }

    /**
     * set the stop command string for the process definition.
     */
    public void setStopCommand(String stopCommand)
    {
        this.stopCommand = stopCommand;
    }
    public String getStopCommand()
    {
        return stopCommand;
    }

    public void setOutputLevel(String outputLevel)
    {
        this.outputLevel = outputLevel;
    }
    public String getOutputLevel()
    {
        return outputLevel;
    }

    public void setLogRetentionPeriod(int logRetentionPeriod)
    {
        this.logRetentionPeriod = logRetentionPeriod;
    }


    public int getLogRetentionPeriod()
    {
        return logRetentionPeriod;
    }

    /**
     * write this ProcDef object to the log.
     */
    public void print()
    {
        Logger.println("    command:" + getCommand());
        Logger.println("    stopCommand:" + getStopCommand());
        Logger.println("    outputLevel:" + getOutputLevel());
        Logger.println("    logRetentionPeriod:" + getLogRetentionPeriod());
    }

}
