/*
 * Writes JSON replies for the endpoint servlets. The sendResponse overloads build an error body
 * containing status, message and, depending on the overload, errorCode and zmlErrorCode, then
 * delegate to writeResponse. Each writeResponse call adds a fresh random x-aiops-request-id
 * header, sets the JSON content type and UTF-8, sets the HTTP status from the ResponseCode and
 * writes the body. Write failures are logged and swallowed inside writeResponse, so callers are
 * never told that the reply was lost.
 */
package dsml.exceptionhandler;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DSMLResponse
{
    private static final Logger LOGGER = Logger.getLogger(DSMLResponse.class.getName());

    public static void sendResponse(ResponseCode responseCode,String message, HttpServletResponse servletResponse) throws IOException
    {
        final JSONObject response = new JSONObject();
        // status repeats the HTTP status code in the body, so clients that read only the JSON
        // still see it.
        response.put("status",responseCode.getCode());
        response.put("message",message);
        writeResponse(responseCode, response, servletResponse);
    }
    public static void sendResponse(ResponseCode responseCode, int errorCode, String message, HttpServletResponse servletResponse) throws IOException
    {
        final JSONObject response = new JSONObject();
        response.put("status",responseCode.getCode());
        response.put("errorCode",errorCode);
        response.put("message",message);
        writeResponse(responseCode, response, servletResponse);
    }
    /**
     * Used for ZML failures; for example, a ZMLException in WhatIf yields errorCode 1505 plus the
     * zmlErrorCode parsed from the exception text.
     */
    public static void sendResponse(ResponseCode responseCode, int errorCode, String message, int zmlErrorCode, HttpServletResponse servletResponse) throws IOException
    {
        final JSONObject response = new JSONObject();
        response.put("status",responseCode.getCode());
        response.put("errorCode",errorCode);
        response.put("message",message);
        response.put("zmlErrorCode",zmlErrorCode);
        writeResponse(responseCode, response, servletResponse);
    }
   
    public static void writeResponse(ResponseCode responseCode,final JSONObject message, HttpServletResponse servletResponse)
    {
        try
        {
            // A new random UUID is generated per reply and is not derived from the incoming
            // request, so only the logs of that reply can link it.
            servletResponse.addHeader("x-aiops-request-id", UUID.randomUUID().toString());
            servletResponse.setContentType("application/json");
            // Encoding must be set before getWriter is called, because the servlet API ignores
            // setCharacterEncoding once the writer has been obtained.
            servletResponse.setCharacterEncoding("UTF-8");
            // Status is set before the body is written, since a response already committed by
            // writing can no longer change its status.
            servletResponse.setStatus(responseCode.getCode());
            servletResponse.getWriter().write(message.toString());
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE,"Unable write response for request",e);
        }
    }
    
    /**
     * Same sequence as the JSONObject overload, for bodies that are top-level arrays.
     */
    public static void writeResponse(ResponseCode responseCode,final JSONArray message, HttpServletResponse servletResponse)
    {
        try
        {
        	servletResponse.addHeader("x-aiops-request-id", UUID.randomUUID().toString());
            servletResponse.setContentType("application/json");
            servletResponse.setCharacterEncoding("UTF-8");
            servletResponse.setStatus(responseCode.getCode());
            servletResponse.getWriter().write(message.toString());
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE,"Unable write response for request",e);
        }
    }
}
