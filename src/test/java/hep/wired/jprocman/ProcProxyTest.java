/*
 * Checks how ProcProxy splits a command line into arguments and how its StreamHandler reacts to
 * each line a process prints. The proc helper builds a ProcProxy whose status setter writes into
 * the status field. The follow helper runs a StreamHandler over fixed text and returns what it
 * logged. Each test then checks the split arguments, the captured status, the proc id, the IOR, or
 * the log.
 */
package hep.wired.jprocman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * How a ProcProxy splits its command and follows the lines its process prints.
 */
public class ProcProxyTest {

    /**
     * Shared by all tests and written only by the overridden setter, as "status/detail"; it stays
     * "" until a status line is handled.
     */
    private String status = "";

    private ProcProxy proc(String outputLevel) {
        // The output level is passed through ProcDef; "verbose" logs ordinary lines and "normal"
        // does not.
        return new ProcProxy(null, new ProcDef("", "", outputLevel, 0), 1, "", "new", "", "", "") {
            public void setStatusSynchedThroughProcMan(String newStatus, String statusDetail) {
                status = newStatus + "/" + statusDetail;
            }
        };
    }

    private String follow(ProcProxy procProxy, String lines) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // run() is called on the current thread rather than started, so the log is complete when
        // it returns.
        procProxy.new StreamHandler(new ByteArrayInputStream(lines.getBytes()), log, "OUTPUT").run();
        return log.toString();
    }

    @Test
    public void quotedTextIsOneArgumentAndTheRestIsSplit() {
        ProcProxy procProxy = proc("normal");
        assertArrayEquals(new String[] {"sh", "-c", "echo hi", "a", "b"},
                          procProxy.convertCommandIntoCmdarry("sh -c \"echo hi\" a b"));
        assertArrayEquals(new String[] {"run", "it's here", "-a", "x \"y\""},
                          procProxy.convertCommandIntoCmdarry("run \"it's here\" -a 'x \"y\"'"));
    }

    @Test
    public void notifyLinesSetStatusProcIdAndIOR() {
        ProcProxy procProxy = proc("normal");
        String log = follow(procProxy, "JPMNotify setStatus( Busy : working (step 2))\n"
                            + "JPMNotify setProcId(42)\nJPMNotify setIOR(IOR:0001)\n"
                            + "setStatus(ready: not a notify line)\nJPMNotify setStatus(no colon)\n");
        // "Busy" comes back lowercased, and the detail keeps its inner parentheses.
        assertEquals("busy/working (step 2)", status);
        assertEquals(42, procProxy.getProcId());
        assertEquals("IOR:0001", procProxy.getIOR());
        assertEquals(false, log.contains("not a notify line"));
        assertEquals(true, log.contains("JPMNotify setStatus(no colon)"));
    }

    @Test
    public void simulatorClicksSetTheStatus() {
        JPMNotifySimulator simulator = new JPMNotifySimulator();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The simulator buttons print notify lines to System.out, so it is captured here and
        // restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            simulator.b2.doClick();
            simulator.b3.doClick();
        } finally {
            System.setOut(console);
        }
        follow(proc("normal"), printed.toString());
        assertEquals("busy/simulating process busy", status);
    }

    @Test
    public void ordinaryOutputIsLoggedOnlyWhenVerbose() {
        assertEquals(false, follow(proc("normal"), "hello\n").contains("hello"));
        assertEquals(true, follow(proc("verbose"), "hello\n").contains("hello"));
    }
}
