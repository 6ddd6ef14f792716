/*
 * Servlet filter that sets a ZUID request attribute before passing the request down the chain, and
 * turns any error thrown further down into an internal-server-error response. The ZUID comes from
 * the signed-in IAM user when there is one, and otherwise from the iscsignature request parameter.
 * On startup, init makes sure the DSML data space is reserved through the CollaborationBean.
 */
package dsml.filter;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;

import dsml.exceptionhandler.DSMLResponse;
import dsml.exceptionhandler.ResponseCode;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class DSMLFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(DSMLFilter.class.getName());

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            if (IAMUtil.getCurrentUser() != null) {
                request.setAttribute("ZUID", IAMUtil.getCurrentUser().getZuid());
            } else {
                // Takes the text before the first hyphen and lowercases it, so a signature of
                // "AB12-xyz" gives "ab12". If the parameter is absent, this line throws and the
                // catch below handles it.
                request.setAttribute("ZUID", request.getParameter("iscsignature").split("-")[0].toLowerCase());
            }
            chain.doFilter(request, response);
        } catch (Throwable exception) {
            StackTraceElement[] stackTrace = exception.getStackTrace();
            // The top stack frame supplies the class and method that logp records as the source.
            // An exception with no frames is only logged, and no error response is written for it.
            if (stackTrace != null && stackTrace.length > 0) {
                LOGGER.logp(Level.SEVERE, stackTrace[0].getClassName(), stackTrace[0].getMethodName(), exception.getMessage(), exception);
                DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, exception.getMessage(), (HttpServletResponse) response);
            } else {
                LOGGER.log(Level.SEVERE, "Exception with no stack trace", exception);
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            Collaboration collaboration = (Collaboration) BeanUtil.lookup("CollaborationBean");
            if (!collaboration.dataSpaceExists("DSML")) {
                collaboration.reserveDataSpace("DSML");
                LOGGER.log(Level.SEVERE, "DataSpace created sucessfully");
            } else {
                LOGGER.log(Level.SEVERE, "DataSpace already exist !");
            }

        } catch (Exception e) {
            // Failures are logged and swallowed, so the filter still initialises when the data
            // space cannot be checked or reserved.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        Filter.super.init(filterConfig);
    }
}
