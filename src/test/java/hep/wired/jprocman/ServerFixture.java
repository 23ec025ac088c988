package hep.wired.jprocman;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Starts ProcManServer as its own process in a temporary working folder holding
 * goals/test.pmg and phrase.txt, and gives a ProcManClient made from its IOR file.
 */
public class ServerFixture {

    public static final String PHRASE = "test phrase";

    public final File dir;
    public final Process server;
    public final ProcManClient client;

    public ServerFixture() throws Exception {
        this(PHRASE);
    }

    /** With a null phrase the server has no phrase.txt and the client sends an empty pass phrase. */
    public ServerFixture(String phrase) throws Exception {
        dir = Files.createTempDirectory("procman").toFile();
        new File(dir, "goals").mkdir();
        new File(dir, "logs").mkdir();
        Files.copy(getClass().getResourceAsStream("/test.pmg"), new File(dir, "goals/test.pmg").toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
        if (phrase != null) {
            Files.writeString(new File(dir, "phrase.txt").toPath(), phrase + "\n");
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                    "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true",
                                    "-cp", System.getProperty("java.class.path"),
                                    "hep.wired.jprocman.ProcManServer", "g", "test")
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.out")).start();
        File ior = new File(dir, "procmanserver.ior");
        waitFor("procmanserver.ior", () -> ior.length() > 0);
        client = new ProcManClient(ior, phrase == null ? "" : phrase);
    }

    /** Polls condition for up to 30 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the server may not answer yet
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The processes of goalName with the given status, as the server reports them. */
    public Vector procs(String goalName, String status) {
        Vector found = new Vector();
        Goal goal = client.getGoalSetWithProcs().findGoal(goalName);
        for (int i = 0; goal != null && i < goal.getProcProxies().size(); i++) {
            ProcProxy procProxy = (ProcProxy) goal.getProcProxies().elementAt(i);
            if (procProxy.getStatus().equals(status)) {
                found.add(procProxy);
            }
        }
        return found;
    }

    public void stop() throws Exception {
        // the server first, so that it replaces none of the workers stopped after it
        Object[] workers = server.descendants().toArray();
        server.destroy();
        server.waitFor();
        for (int i = 0; i < workers.length; i++) {
            ((ProcessHandle) workers[i]).destroy();
        }
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
}
