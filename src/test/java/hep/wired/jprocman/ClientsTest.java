/*
 * Runs the console client and the two servlets against one ProcMan server, started by
 * ServerFixture before all tests and stopped after them, so the tests share its goals and
 * processes. readyWorker waits until the worker goal has two ready processes before a test relies
 * on one. The servlets run without a container: page initialises one with a fake config naming the
 * server's IOR file, then calls service with a fake request and a response whose writer collects
 * the page. The control test checks that a process survives a wrong pass phrase and is stopped by
 * the right one.
 */
package hep.wired.jprocman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * TestClient and the web pages against a running server.
 */
public class ClientsTest {

    /**
     * One server serves the whole class, so each test waits through readyWorker rather than
     * assuming the state an earlier test left behind.
     */
    private static ServerFixture fixture;

    @BeforeClass
    public static void start() throws Exception {
        fixture = new ServerFixture();
    }

    @AfterClass
    public static void stop() throws Exception {
        fixture.stop();
    }

    private ProcProxy readyWorker() throws Exception {
        // Waits for exactly two ready workers, then returns the first; after a test stops one,
        // later tests wait here until it is replaced.
        ServerFixture.waitFor("two workers ready", () -> fixture.procs("worker", "ready").size() == 2);
        return (ProcProxy) fixture.procs("worker", "ready").elementAt(0);
    }

    @Test
    public void testClientPrintsGoalSetFromHostAndPort() throws Exception {
        readyWorker();
        // The server's own IOR file is served over HTTP at /ProcManIOR on a free port (port 0), so
        // TestClient is given only host:port.
        byte[] ior = Files.readAllBytes(new File(fixture.dir, "procmanserver.ior").toPath());
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/ProcManIOR", exchange -> {
            // The length is given up front, so the body is sent with that fixed length.
            exchange.sendResponseHeaders(200, ior.length);
            exchange.getResponseBody().write(ior);
            exchange.close();
        });
        web.start();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the client's printout can be checked, and restored
        // in finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            TestClient.main(new String[] {"localhost:" + web.getAddress().getPort()});
        } finally {
            System.setOut(console);
            web.stop(0);
        }
        assertTrue(printed.toString().contains("Got goalSetWithProcs:"));
        assertTrue(printed.toString().contains("name:worker"));
        assertTrue(printed.toString().contains("status:ready"));
    }

    /** A request, response or config answering only what the servlets ask. */
    private Object fake(Class type, String method, Map params, PrintWriter out) {
        // The proxy answers getMethod, getWriter, and any method whose name ends in Parameter
        // (getParameter, getInitParameter) by looking up its first argument. Every other method
        // returns null, which works only for void or object return types; a method returning a
        // primitive would throw when called.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (proxy, m, args) ->
            m.getName().equals("getMethod") ? method
            : m.getName().equals("getWriter") ? out
            : m.getName().endsWith("Parameter") ? params.get(args[0]) : null);
    }

    private String page(HttpServlet servlet, String method, Map params) throws Exception {
        // init gets the fake config so the servlet reads procManIOR just as it would in a
        // container.
        servlet.init((ServletConfig) fake(ServletConfig.class, null,
            Map.of("procManIOR", new File(fixture.dir, "procmanserver.ior").getPath()), null));
        StringWriter page = new StringWriter();
        // HttpServlet.service dispatches on getMethod, so passing "GET" or "POST" chooses between
        // doGet and doPost.
        servlet.service((ServletRequest) fake(HttpServletRequest.class, method, params, null),
                        (ServletResponse) fake(HttpServletResponse.class, null, null, new PrintWriter(page)));
        return page.toString();
    }

    @Test
    public void statusPageShowsGoalsAndProcessesWithoutControls() throws Exception {
        ProcProxy worker = readyWorker();
        String page = page(new StatusServlet(), "GET", Map.of());
        assertTrue(page.contains("<h2>worker</h2>"));
        // The worker's procId, status ready and detail up must sit in adjacent cells, in the
        // column order the page writes.
        assertTrue(page.contains("<td>" + worker.getProcId() + "</td><td>ready</td><td>up</td>"));
        assertTrue(page.contains("href=\"http://localhost/logs/worker/"));
        // With no form on the page, no control can be posted from it.
        assertFalse(page.contains("<form"));
    }

    @Test
    public void statusPageShowsABusyIdleTimeoutAsSuch() throws Exception {
        // Waits for the idle goal's process to be done before checking how its status detail is
        // shown.
        ServerFixture.waitFor("idle worker done", () -> fixture.procs("idle", "done").size() == 1);
        assertTrue(page(new StatusServlet(), "GET", Map.of())
                   .contains("<td>done</td><td>Busy idle too long stopped by ProcMan</td>"));
    }

    @Test
    public void controlPageStopsAProcessOnlyWithThePassPhrase() throws Exception {
        ProcProxy worker = readyWorker();
        String id = "" + worker.getProcId();
        String page = page(new ControlServlet(), "POST", Map.of("action", "stopProcess", "goalName", "worker",
                                                                 "procId", id, "passPhrase", "wrong"));
        // A wrong phrase still yields the full page with its forms, not an error page.
        assertTrue(page.contains("name=\"passPhrase\""));
        // Gives the server time to act if it took the wrong phrase, before checking that the
        // worker is still ready.
        Thread.sleep(1000);
        assertEquals("ready", status(worker.getProcId()));

        page(new ControlServlet(), "POST", Map.of("action", "stopProcess", "goalName", "worker",
                                                  "procId", id, "passPhrase", ServerFixture.PHRASE));
        // with no log retention a done process is dropped at once
        ServerFixture.waitFor("worker done", () -> status(worker.getProcId()).equals("done"));
    }

    /**
     * A process the client no longer lists counts as done.
     */
    private String status(int procId) {
        ProcProxy procProxy = fixture.client.getGoalSetWithProcs().findProcProxy("worker", procId);
        return procProxy == null ? "done" : procProxy.getStatus();
    }
}
