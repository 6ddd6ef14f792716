/*
 * Acts as an error-page servlet, where service handles every HTTP method. It looks for an
 * IAMSecurityException stored under its class name as a request attribute and reads the
 * container's error status code. If the IAM exception is present, its string error code selects a
 * readable message. Otherwise, any thrown exception is logged and the status code alone selects
 * the message. Both paths end in sendResponse, which keeps the container's status as the HTTP
 * status and writes a {status, message} JSON body. Unlike DSMLResponse, this body has no errorCode
 * and the reply has no request-id header.
 */
package dsml.exceptionhandler;

import com.adventnet.iam.security.IAMSecurityException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class IAMExceptionHandler extends HttpServlet
{

    private static final Logger LOGGER = Logger.getLogger(IAMExceptionHandler.class.getName());
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        final IAMSecurityException ex = (IAMSecurityException) req.getAttribute(IAMSecurityException.class.getName());
        // The container sets this attribute when dispatching to an error page; it is unboxed to
        // int in the calls below, so the servlet depends on it being present.
        final Integer statusCode = (Integer) req.getAttribute("javax.servlet.error.status_code");

        if (ex != null)
        {
            handleIAMException(resp, ex, statusCode);
        }
        else
        {
            final Throwable throwable = (Throwable) req.getAttribute("javax.servlet.error.exception");
            handleGenericException(resp, throwable, statusCode);
        }

    }

    /**
     * Only the message depends on statusCode; the status itself is passed through unchanged. For
     * example, 404 gives "URL Not Found", while an unlisted code such as 403 keeps HTTP 403 but
     * carries the message "Internal Server Error".
     */
    public static void handleGenericException(HttpServletResponse response, Throwable throwable, int statusCode)
    {
        // The exception attribute is null when the error came from a plain status such as
        // sendError, so logging is skipped in that case.
        if(throwable!=null)
        {
            LOGGER.logp(Level.SEVERE, throwable.getStackTrace()[0].getClassName(), throwable.getStackTrace()[0].getMethodName(), throwable.getMessage(), throwable);
        }
        switch (statusCode)
        {
            case 404:
                sendResponse("URL Not Found", statusCode, response);
                break;
            case 408:
                sendResponse("Request timeout", statusCode, response);
                break;
            case 413:
                sendResponse("Payload too large", statusCode, response);
                break;
            case 414:
                sendResponse("URI too large", statusCode, response);
                break;
            case 505:
                sendResponse("HTTP Version Not Supported", statusCode, response);
                break;
            default:
                sendResponse("Internal Server Error", statusCode, response);
        }
        
    }

    public static void handleIAMException(HttpServletResponse response, IAMSecurityException ex, int statusCode)
    {
        // The null check must come first because a switch on a null String throws
        // NullPointerException.
        String code = ex.getErrorCode();
        if (code != null)
        {
           
            switch (code)
            {
                case "EXTRA_PARAM_FOUND":
                    sendResponse("Extra Parameter Found : " + ex.getParameterName() + " is not allowed", statusCode, response);
                    break;
                case "URL_ACTION_PARAM_MISSING":
                    sendResponse("Action Param : " + ex.getParameterName() + " is missing", statusCode, response);
                    break;
                case "PATTERN_NOT_MATCHED":
                    sendResponse(ex.getParameterName() + " value is not in the expected pattern", statusCode, response);
                    break;
                case "UNABLE_TO_PARSE_DATA_TYPE":
                    sendResponse("Unable to parse parameter : " + ex.getParameterName(), statusCode, response);
                    break;
                case "FILE_SIZE_MORE_THAN_ALLOWED_SIZE":
                    sendResponse("File size exceeds the maximum size", statusCode, response);
                    break;
                case "INVALID_FILE_EXTENSION":
                    sendResponse(ex.getFieldName() + " file format is not allowed", statusCode, response);
                    break;
                case "UNMATCHED_FILE_CONTENT_TYPE":
                    sendResponse(ex.getFieldName() + " file content is not allowed", statusCode, response);
                    break;
                case "UPLOAD_RULE_NOT_CONFIGURED":
                    sendResponse("Field name " + ex.getFieldName() + " is not allowed", statusCode, response);
                    break;
                case "URL_RULE_NOT_CONFIGURED":
                    sendResponse("URL not configured", statusCode, response);
                    break;
                case "LESS_THAN_MIN_LENGTH":
                    sendResponse(ex.getParameterName() + " length is less than minimum length", statusCode, response);
                    break;
                case "LESS_THAN_MIN_OCCURANCE":
                    // The parameter name is null when the violation concerns an uploaded file; the
                    // message then falls back to the first entry of the file field name list.
                    final String paramName = ex.getParameterName();
                    if (paramName != null)
                    {

                        sendResponse(paramName + " less than minimum occurance", statusCode, response);
                    }
                    else
                    {

                        sendResponse(ex.getFileFieldNames().get(0) + " less than minimum occurance", statusCode, response);
                    }
                    break;
                case "MORE_THAN_MAX_LENGTH":
                    sendResponse(ex.getParameterName() + " length is max than maximum length", statusCode, response);
                    break;
                case "MORE_THAN_MAX_OCCURANCE":
                    // Same null fallback as the minimum-occurrence case, except that the field
                    // name comes from getFieldName rather than the file field name list.
                    final String name = ex.getParameterName();
                    if (name != null)
                    {

                        sendResponse(name + " max than maximum occurance", statusCode, response);
                    }
                    else
                    {

                        sendResponse(ex.getFieldName() + " max than maximum occurance", statusCode, response);
                    }
                    break;
                case "INVALID_OAUTHTOKEN":
                    sendResponse("OAuth Token is Invalid", statusCode, response);
                    break;
                case "INVALID_TICKET":
                    sendResponse("Invalid Ticket", statusCode, response);
                    break;
                case "INVALID_METHOD":
                    sendResponse("Invalid Method", statusCode, response);
                    break;
                case "INVALID_OAUTHSCOPE":
                    sendResponse("Invalid OAuthScope", statusCode, response);
                    break;
                case "OAUTHTOKEN_EXPIRED":
                    sendResponse("OAuth Token Expired", statusCode, response);
                    break;
                case "REMOTE_IP_LOCKED":
                    sendResponse("IP is locked.Try after sometime", statusCode, response);
                    break;
                case "BLACKLISTED_IP":
                    sendResponse("IP is blocked", statusCode, response);
                    break;
                default:
                    // An unlisted IAM code is sent verbatim as the message text.
                    sendResponse(code, statusCode, response);
            }
        }
        else
        {
            // A missing code cannot be mapped to a message, so it is logged and reported with the
            // generic text under the container's status.
            LOGGER.log(Level.SEVERE, "Cannot find code in IAMException!");
            sendResponse("Internal Server Error", statusCode, response);
        }
        
    }

    /**
     * code serves both as the HTTP status and as the body's status field, so the two always match.
     */
    public static void sendResponse(String message, int code, HttpServletResponse httpServletResponse)
    {
        final JSONObject response = new JSONObject();
        response.put("status", code);
        response.put("message", message);
        // The status is set here, before writeResponse obtains the writer and writes the body.
        httpServletResponse.setStatus(code);
        writeResponse(response, httpServletResponse);
        
    }

    public static void writeResponse(final JSONObject message, HttpServletResponse servletResponse)
    {
        try
        {
            servletResponse.setContentType("application/json");
            servletResponse.setCharacterEncoding("UTF-8");
            // The JSON is streamed straight into the response writer; both JSON serialization and
            // I/O failures are only logged.
            message.write(servletResponse.getWriter());
        }
        catch (JSONException | IOException e)
        {
            LOGGER.log(Level.SEVERE, "Unable write response for request", e);
        }
    }
}
