/*
 * Appends each line, prefixed with the current date, to jprocman.log, which is opened on first
 * use, and echoes it to the console when outputToConsole is set.
 */
package hep.wired.jprocman;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class Logger
{

    public static void println(String line)
    {
        if(logWriter == null)
        {
            try
            {
                logWriter = new PrintWriter(new FileOutputStream("jprocman.log"));
            }
            catch(Exception e)
            {
                System.out.println("Failed to open jprocman.log for writing");
            }
        }
        // If the file could not be opened, the open is retried on every call and the line goes to
        // the console instead, twice when outputToConsole is also true.
        if(logWriter == null)
            System.out.println(line);
        else
        {
            logWriter.println(new Date() + " " + line);
            // The writer is never closed, so each line is flushed at once.
            logWriter.flush();
        }
        if(outputToConsole)
            System.out.println(line);
    }

    public static boolean outputToConsole = true;
    /**
     * Callers log more detail when this exceeds 0, 1 or 2.
     */
    public static int debugLevel = 1;
    private static PrintWriter logWriter;

}
