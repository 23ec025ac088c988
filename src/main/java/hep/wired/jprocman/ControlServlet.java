/*
 * Serves an HTML page built from the goal set fetched through a ProcManClient, and on a POST first
 * sends the posted control to the ProcMan server. init builds the shared client from the IOR file
 * named by the procManIOR init parameter. doGet and doPost both go through update: it calls act
 * only when posting and not read-only, then fetches the goal set with its processes and writes the
 * heading, each goal via writeGoal, and the goal-set forms. Each form posts back here with a
 * hidden action, so the next POST reaches act. String values from the goal set pass through escape
 * before reaching the page.
 */
package hep.wired.jprocman;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Status and control page of a ProcMan server: shows the goal set, its goals and their
 * processes, and carries out the controls posted back to it with the pass phrase.
 */
public class ControlServlet extends HttpServlet {

    /**
     * Shared by every request and built once in init; act takes its server reference to build a
     * client for each request.
     */
    ProcManClient procManClient = null;

    /**
     * A missing procManIOR parameter gives a null path, which new File(String) rejects with a
     * NullPointerException, so init fails at once rather than on a later request.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The IOR file the ProcMan server writes, procmanserver.ior in its working folder.
        procManClient = new ProcManClient(new File(config.getInitParameter("procManIOR")));
    }

    /**
     * A GET only shows the page: act is false, so nothing is sent to the server, but the controls
     * are still written.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        update(request, response, false, false);
    }

    /**
     * A POST carries out the control the form posted, then shows the same page.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        update(request, response, false, true);
    }

    /**
     * Writes the page, with the controls unless readOnly; with act set, first carries out the
     * posted control.
     */
    public void update(HttpServletRequest request, HttpServletResponse response, boolean readOnly, boolean act)
        throws ServletException, IOException {
        // Stays null when nothing was posted or act found no known action, so no message paragraph
        // is written.
        String message = null;
        // readOnly wins over act, so a read-only page never sends a control even on a POST.
        if (act && !readOnly) {
            message = act(request);
        }
        GoalSet goalSet = null;
        // Any failure while fetching, including an unreachable server, is swallowed and leaves
        // goalSet null.
        try {
            goalSet = procManClient.getGoalSetWithProcs();
        } catch (Exception e) {
        }
        // This replaces any message from act, so the result of a posted control is not shown when
        // the page cannot be fetched afterwards.
        if (goalSet == null) {
            message = "ProcMan server not reachable";
        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        // With no goal set the page is titled JProcMan and lists no goals, but the goal-set forms
        // below are still written unless readOnly.
        String title = goalSet == null ? "JProcMan" : goalSet.getName();
        out.println("<html><head><title>" + escape(title) + "</title></head><body>");
        out.println("<h1>" + escape(title) + "</h1>");
        if (message != null) {
            out.println("<p><b>" + escape(message) + "</b></p>");
        }
        if (goalSet != null) {
            out.println("<p>" + escape(goalSet.getDesc()) + "</p>");
            out.println("<p><a href=\"" + escape(goalSet.getInfoURL()) + "\">More information</a></p>");
            Vector goals = goalSet.getGoals();
            for (int iGoal = 0; iGoal < goals.size(); iGoal++) {
                writeGoal(out, (Goal) goals.elementAt(iGoal), readOnly);
            }
        }
        // These controls act on the server as a whole, so they are written once, after all goals.
        if (!readOnly) {
            out.println("<h2>Goal sets</h2>");
            // Both goal-set forms send the text field as goalSetName, which act reads for either
            // action; stopProcMan posts only the action and the pass phrase.
            form(out, "setCurrentGoalSet", "", "Goal set name", "goalSetName", "Make current");
            form(out, "setSavedGoalSet", "", "Save current as", "goalSetName", "Save");
            form(out, "stopProcMan", "", null, null, "Stop server");
        }
        out.println("</body></html>");
        out.close();
    }

    /**
     * Writes one goal: its up or down state, its settings and ProcDef, then one table row per
     * process. The controls header and the controls cell depend on the same readOnly flag, so
     * header and rows keep the same column count.
     */
    private void writeGoal(PrintWriter out, Goal goal, boolean readOnly) {
        out.println("<h2>" + escape(goal.getName()) + "</h2>");
        out.println("<p>" + escape(goal.getDesc()) + "</p>");
        if (goal.isDown()) {
            out.println("<p>Down: " + escape(goal.getOutageReason()) + " (until "
                        + escape(goal.getOutageEstEndTime()) + ")</p>");
        } else {
            out.println("<p>Up</p>");
        }
        ProcDef procDef = goal.getProcDef();
        out.println("<p>command: " + escape(procDef.getCommand())
                    + "; stopCommand: " + escape(procDef.getStopCommand())
                    + "; statusMonitored: " + goal.getStatusMonitored()
                    + "; minToKeepReady: " + goal.getMinToKeepReady()
                    + "; trackingPeriod: " + goal.getTrackingPeriod()
                    + "; maxBusyIdleTime: " + goal.getMaxBusyIdleTime()
                    + "; maxProcsAllowed: " + goal.getMaxProcsAllowed()
                    + "; estStartTime: " + goal.getEstStartTime()
                    + "; replacementDelayTime: " + goal.getReplacementDelayTime()
                    + "; maxProcsRecentlyBusy: " + goal.getMaxProcsRecentlyBusy() + "</p>");
        out.println("<table border=\"1\"><tr><th>procId</th><th>status</th><th>status detail</th>"
                    + "<th>time</th><th>log</th>" + (readOnly ? "" : "<th>controls</th>") + "</tr>");
        Vector procProxies = goal.getProcProxies();
        for (int iProxy = 0; iProxy < procProxies.size(); iProxy++) {
            ProcProxy procProxy = (ProcProxy) procProxies.elementAt(iProxy);
            out.println("<tr><td>" + procProxy.getProcId() + "</td><td>" + escape(procProxy.getStatus())
                        + "</td><td>" + escape(procProxy.getStatusDetail()) + "</td><td>"
                        + escape(procProxy.getTime()) + "</td><td><a href=\""
                        + escape(procProxy.getCompleteLogURL()) + "\">log</a></td>");
            if (!readOnly) {
                // The per-process forms carry goalName and procId as hidden fields so act can find
                // the process; hidden escapes both values.
                String process = hidden("goalName", goal.getName()) + hidden("procId", "" + procProxy.getProcId());
                out.println("<td>");
                form(out, "stopProcess", process, null, null, "Stop");
                // The label shows the current value, so the user sees what Set will replace.
                form(out, "setOutputLevel", process, "Output level ("
                     + escape(procProxy.getProcDef().getOutputLevel()) + ")", "outputLevel", "Set");
                form(out, "setLogRetentionPeriod", process, "Log retention hours ("
                     + procProxy.getProcDef().getLogRetentionPeriod() + ")", "logRetentionPeriod", "Set");
                out.println("</td>");
            }
            out.println("</tr>");
        }
        out.println("</table>");
    }

    /**
     * Writes a form posting back to this page: the action, hidden fields, an optional text field
     * and the pass phrase.
     */
    private void form(PrintWriter out, String action, String hidden, String label, String field, String submit) {
        // hidden is inserted here as ready-made markup and label is not escaped here, so callers
        // build hidden with hidden() and escape any goal-set text inside the label.
        out.print("<form method=\"post\">" + hidden("action", action) + hidden);
        // A null field makes a button-only form such as Stop, and the label is then ignored.
        if (field != null) {
            out.print(label + " <input type=\"text\" name=\"" + field + "\"> ");
        }
        // Each form has its own pass phrase field, so every control is checked on its own post;
        // the servlet keeps no session.
        out.println("Pass phrase <input type=\"password\" name=\"passPhrase\"> <input type=\"submit\" value=\""
                    + submit + "\"></form>");
    }

    private String hidden(String name, String value) {
        // Escaping stops a value from closing the attribute: a"b is written as a&quot;b.
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    /**
     * Carries out the posted control with the posted pass phrase; returns what was done.
     */
    private String act(HttpServletRequest request) {
        String action = request.getParameter("action");
        // A missing pass phrase becomes "", so a client is still built and the server decides what
        // to make of it.
        String passPhrase = request.getParameter("passPhrase");
        String goalName = request.getParameter("goalName");
        String goalSetName = request.getParameter("goalSetName");
        // A fresh client per request carries only this request's pass phrase and shares just the
        // server reference with the client built in init.
        ProcManClient client = new ProcManClient(procManClient.procManServerRef, passPhrase == null ? "" : passPhrase);
        try {
            // procId and logRetentionPeriod go through Integer.parseInt, and a missing
            // logRetentionPeriod fails on trim; a missing or non-numeric value throws, and the
            // catch below reports it as failed.
            if ("stopProcess".equals(action)) {
                client.stopProcess(goalName, Integer.parseInt(request.getParameter("procId")));
            } else if ("setOutputLevel".equals(action)) {
                client.setOutputLevel(goalName, Integer.parseInt(request.getParameter("procId")),
                                      request.getParameter("outputLevel"));
            } else if ("setLogRetentionPeriod".equals(action)) {
                client.setLogRetentionPeriod(goalName, Integer.parseInt(request.getParameter("procId")),
                                             Integer.parseInt(request.getParameter("logRetentionPeriod").trim()));
            } else if ("setCurrentGoalSet".equals(action)) {
                // Takes two calls with the same pass phrase: the named saved set is fetched and
                // then made current.
                client.setCurrentGoalSet(client.getSavedGoalSet(goalSetName));
            } else if ("setSavedGoalSet".equals(action)) {
                // Saves the server's current set under the posted name.
                client.setSavedGoalSet(goalSetName, client.getCurrentGoalSet());
            } else if ("stopProcMan".equals(action)) {
                client.stopProcMan();
            } else {
                // An unknown or missing action sends nothing and returns null, so the page shows
                // no message.
                return null;
            }
            // Returned when the call completes without throwing; for example, a Stop gives "Sent
            // stopProcess".
            return "Sent " + action;
        } catch (Exception e) {
            // The exception's toString is shown to the user, escaped later in update.
            return action + " failed: " + e;
        }
    }

    /**
     * Null becomes "", so absent fields print empty. & is replaced first, because otherwise the &
     * of &lt; would itself become &amp;lt;. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
