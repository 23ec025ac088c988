/*
 * Answers GET requests with its own ControlServlet, set up with this servlet's config, by calling
 * update with the flags true and false; ControlServlet decides what those flags mean.
 */
package hep.wired.jprocman;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusServlet extends HttpServlet {


    ControlServlet control = null;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        control = new ControlServlet();
        control.init(config);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        control.update(request, response, true, false);
    }
}
