/*
 * Serves the on-premise API under /api/onprem/v1. A GET to /health is answered with SUCCESS. Every
 * other GET, and every POST, gets a BAD_REQUEST reply saying the endpoint was not found.
 */
package dsml.onpremise.endpoint;

import com.adventnet.iam.security.SecurityRequestWrapper;

import dsml.exceptionhandler.DSMLResponse;
import dsml.exceptionhandler.ResponseCode;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * On-premise endpoints; only the health check is served.
 */
@WebServlet("/api/onprem/v1/*")
public class OnpremController extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(OnpremController.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        // The cast expects the request to arrive wrapped in a SecurityRequestWrapper. pathInfo is
        // the part after /api/onprem/v1, so /api/onprem/v1/HEALTH also matches. A bare
        // /api/onprem/v1 has a null pathInfo and falls to the else branch.
        SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) request;
        String pathInfo = secureRequest.getPathInfo();
        if ("/health".equalsIgnoreCase(pathInfo)) {
            DSMLResponse.sendResponse(ResponseCode.SUCCESS, "service is healthy", resp);
        } else {
            DSMLResponse.sendResponse(ResponseCode.BAD_REQUEST, "Endpoint not found", resp);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        DSMLResponse.sendResponse(ResponseCode.BAD_REQUEST, "Endpoint not found", resp);
    }
}
