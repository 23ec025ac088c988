/*
 * Starts a fresh ProcMan server through ServerFixture before each test and stops it after. Each
 * test then drives the server only through ProcManClient and reads the files it writes in the
 * fixture's folder. The long first test walks one session in order: goals reaching their process
 * counts, rejected pass phrases, per-process settings, a stop with replacement, saving and
 * reloading a goal set, making a reduced set current, and stopping the server. The other tests
 * cover a server with no phrase file, processes that fail, and stopping during a replacement
 * delay.
 */
package hep.wired.jprocman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The server end to end, through ProcManClient over CORBA.
 */
public class ProcManServerTest {

    /**
     * A new fixture per test, so each test starts against a freshly started server.
     */
    private ServerFixture fixture;

    @Before
    public void start() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void stop() throws Exception {
        fixture.stop();
    }

    private String read(String path) throws Exception {
        // Paths are relative to the fixture's folder, where the server writes its logs and files.
        return Files.readString(new File(fixture.dir, path).toPath());
    }

    @Test
    public void serverKeepsGoalsAndAnswersClients() throws Exception {
        ProcManClient client = fixture.client;
        assertTrue(new File(fixture.dir, "oldlogs/1").isDirectory());
        ServerFixture.waitFor("two workers ready", () -> fixture.procs("worker", "ready").size() == 2);
        ServerFixture.waitFor("one extra ready", () -> fixture.procs("extra", "ready").size() == 1);
        assertTrue(read("logs/worker/1.txt").contains("JPMNotify setStatus(Ready: up)"));
        ProcProxy first = (ProcProxy) fixture.procs("worker", "ready").elementAt(0);
        assertEquals("up", first.getStatusDetail());
        // The complete log URL is logs/<goal>/<procId>.txt under the base URL; for procId 1 it
        // ends in /logs/worker/1.txt.
        assertEquals("http://localhost/logs/worker/" + first.getProcId() + ".txt", first.getCompleteLogURL());

        // a wrong pass phrase changes nothing and is logged
        ProcManClient intruder = new ProcManClient(client.jprocmanIOR, "wrong");
        intruder.stopProcess("worker", first.getProcId());
        intruder.setOutputLevel("worker", first.getProcId(), "verbose");
        // A fixed wait, because the checks below expect nothing to have happened, which polling
        // cannot confirm.
        Thread.sleep(1000);
        assertEquals(2, fixture.procs("worker", "ready").size());
        assertTrue(read("jprocman.log").contains("Rejected passPhrase"));

        // tune, then stop one: it is done and replaced
        client.setOutputLevel("worker", first.getProcId(), "verbose");
        // over 596 hours, whose milliseconds do not fit in an int
        client.setLogRetentionPeriod("worker", first.getProcId(), 1000);
        client.stopProcess("worker", first.getProcId());
        ServerFixture.waitFor("stopped worker done", () -> fixture.procs("worker", "done").size() == 1);
        ProcProxy done = (ProcProxy) fixture.procs("worker", "done").elementAt(0);
        // The done process keeps its procId and the verbose output level set before the stop.
        assertEquals(first.getProcId(), done.getProcId());
        assertEquals("verbose", done.getProcDef().getOutputLevel());
        ServerFixture.waitFor("replacement ready", () -> fixture.procs("worker", "ready").size() == 2);

        // saved goal sets
        GoalSet current = client.getCurrentGoalSet();
        client.setSavedGoalSet("copy", current);
        // A round trip through the server's saved goal sets: the name and stop command come back,
        // and the processes do not.
        GoalSet copy = client.getSavedGoalSet("copy");
        assertEquals("test", copy.getName());
        Goal extra = copy.findGoal("extra");
        assertEquals("kill PROCID", extra.getProcDef().getStopCommand());
        assertEquals(0, extra.getProcProxies().size());
        // A name containing ../ is refused with a RuntimeException, and no escaped.pmg appears in
        // the fixture's folder.
        assertThrows(RuntimeException.class, () -> client.setSavedGoalSet("../escaped", current));
        assertFalse(new File(fixture.dir, "escaped.pmg").exists());

        // a new current set without extra: extra goes down and its process is stopped
        copy.removeGoal(extra);
        client.setCurrentGoalSet(copy);
        ServerFixture.waitFor("extra done", () -> fixture.procs("extra", "done").size() == 1);
        // The dropped goal stays in the current set, marked down with the reason Removed from
        // service, rather than vanishing.
        Goal removed = client.getCurrentGoalSet().findGoal("extra");
        assertTrue(removed.isDown());
        assertEquals("Removed from service", removed.getOutageReason());

        try {
            client.stopProcMan();
        } catch (RuntimeException e) {
            // the server exits while answering
        }
        // waitFor returns false if the server is still running after 20 seconds; the exit value
        // must then be 0.
        assertTrue(fixture.server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, fixture.server.exitValue());
    }

    @Test
    public void withoutAPhraseFileEveryChangeIsRefused() throws Exception {
        // The @Before server is stopped first, so only one server runs before its replacement is
        // started with null.
        fixture.stop();
        fixture = new ServerFixture(null);
        ServerFixture.waitFor("two workers ready", () -> fixture.procs("worker", "ready").size() == 2);
        // Even the fixture's own client is refused.
        fixture.client.stopProcess("worker", ((ProcProxy) fixture.procs("worker", "ready").elementAt(0)).getProcId());
        Thread.sleep(1000);
        // Still two ready workers after the wait, so the stop had no effect.
        assertEquals(2, fixture.procs("worker", "ready").size());
        assertTrue(read("jprocman.log").contains("Rejected passPhrase"));
    }

    @Test
    public void failedProcessesAreLoggedWholeAndReplacedAfterADelay() throws Exception {
        ServerFixture.waitFor("unstartable replacement delayed",
                              () -> fixture.procs("unstartable", "startDelayed").size() == 1);
        ServerFixture.waitFor("flaky replacement delayed", () -> fixture.procs("flaky", "startDelayed").size() == 1);
        // The flaky process's log must end with its final line, so output up to the process's end
        // is kept.
        assertTrue(read("logs/flaky/1.txt").endsWith(" 20000\n"));
    }

    @Test
    public void stopProcManDuringAReplacementDelayStopsEveryGoal() throws Exception {
        ServerFixture.waitFor("flaky replacement delayed", () -> fixture.procs("flaky", "startDelayed").size() == 1);
        ServerFixture.waitFor("two workers ready", () -> fixture.procs("worker", "ready").size() == 2);
        // The server's descendant processes are taken before stopping, so they can still be
        // checked after the server exits.
        Object[] workers = fixture.server.descendants().toArray();
        try {
            fixture.client.stopProcMan();
        } catch (RuntimeException e) {
            // the server exits while answering
        }
        assertTrue(fixture.server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, fixture.server.exitValue());
        for (int i = 0; i < workers.length; i++) {
            ProcessHandle worker = (ProcessHandle) workers[i];
            // Each worker is polled until it is no longer alive, which lets workers end shortly
            // after the server does.
            ServerFixture.waitFor("workers stopped", () -> !worker.isAlive());
        }
    }
}
