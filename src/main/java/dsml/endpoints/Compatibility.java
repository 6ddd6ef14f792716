/*
 * Handles POST /api/v1/automl/checkCompatibility by reading the algorithmType string and the
 * dataTypeList and features JSON arrays from the request. It passes all three to
 * CheckCompatibility and writes the returned JSON object with SUCCESS. A ServiceException is
 * logged and turned into an error body carrying its own response code, numeric error code and
 * message.
 */
package dsml.endpoints;

import com.adventnet.iam.security.SecurityRequestWrapper;

import dsml.exceptionhandler.DSMLResponse;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.automl.compatibility.CheckCompatibility;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet("/api/v1/automl/checkCompatibility")
public class Compatibility extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Compatibility.class.getName());
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The cast relies on the request arriving as a SecurityRequestWrapper; any other request
		// type fails here with a ClassCastException before the try block.
		final SecurityRequestWrapper secureRequest = (SecurityRequestWrapper)request;
		final String algorithm = secureRequest.getParameter("algorithmType");
		final JSONArray dataTypeArray = secureRequest.getJSONArrayParameter("dataTypeList");
		final JSONArray featureArray = secureRequest.getJSONArrayParameter("features");
		try
		{
			final JSONObject results = new CheckCompatibility().checkCompatibility(dataTypeArray, featureArray, algorithm);
			DSMLResponse.writeResponse(ResponseCode.SUCCESS, results, response);
		}
		catch(ServiceException e)
		{
			// The class and method of the top stack frame are used as the log source, so the
			// record names where the exception was thrown rather than this servlet.
			LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
			DSMLResponse.sendResponse(e.getResponseCode(), e.getErrorCode().getCode(), e.getMessage(),response);
		}
	}
}
