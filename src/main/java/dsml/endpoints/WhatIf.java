/*
 * Runs a what-if analysis on a trained model for POST /api/v1/automl/whatif. The model in
 * algorithmConfigs is first checked against the caller's ZUID by AutoML.validateModel. Only on
 * success are queryList and algorithmConfigs parsed as JSON. The algorithm name and modelId taken
 * from the config then go with the queries to WhatIfAnalyzer.getWhatIfAnalysis, and its result is
 * written as SUCCESS. ServiceException keeps its own codes, JSON parse errors become client
 * errors, DataAccessException becomes a database error, and ZMLException becomes BAD_REQUEST with
 * the ZML code and message parsed from its text.
 */
package dsml.endpoints;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;

import dsml.exceptionhandler.DSMLResponse;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.automl.AutoMLUtils;
import dsml.pipeline.automl.whatif.WhatIfAnalyzer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zml.lib.exception.ZMLException;

@WebServlet("/api/v1/automl/whatif")
public class WhatIf extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(WhatIf.class.getName());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        final SecurityRequestWrapper secureRequest = (SecurityRequestWrapper)request;
        final String algorithmParameters = secureRequest.getParameter("algorithmConfigs");
        final String zuid = (String) secureRequest.getAttribute("ZUID");
        try
        {
            // Validation runs before any parsing below, so an unvalidated model never has its
            // query list parsed.
            if(AutoML.validateModel(AutoML.getModelID(algorithmParameters), zuid, response))
            {
                // queryList arrives as a string and is parsed here; malformed JSON raises
                // JSONException, which the handler below reports as INVALID_INPUT_DATA.
                final JSONArray queryList = new JSONArray(secureRequest.getParameter("queryList"));
                final JSONObject algorithmType = new JSONObject(algorithmParameters).getJSONObject("algorithmType");
                // Only the first key returned by the iterator is used. For example, with
                // {"algorithmType":{"algoA":{"modelId":"m1"}}}, algorithm is "algoA" and modelID
                // is "m1".
                final String algorithm = algorithmType.keys().next();
                final String modelID = algorithmType.getJSONObject(algorithm).getString("modelId");
                final JSONObject results = new WhatIfAnalyzer().getWhatIfAnalysis(modelID, algorithm, queryList);
                DSMLResponse.writeResponse(ResponseCode.SUCCESS, results, response);
            }
        }
        catch(ServiceException e)
        {
            LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
            DSMLResponse.sendResponse(e.getResponseCode(), e.getErrorCode().getCode(), e.getMessage(),response);
        }
        catch (JSONException e)
        {
            // Malformed queryList or algorithmConfigs is the client's: 400 with INVALID_INPUT_DATA (1006).
            LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
            DSMLResponse.sendResponse(ResponseCode.BAD_REQUEST, ErrorType.INVALID_INPUT_DATA.getCode(), e.getMessage(), response);
        }
        catch (DataAccessException e)
        {
            // Persistence errors: 500 with DATABASE_ERROR (1506).
            LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
            DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR.getCode(),e.getMessage(),response);
        }
        catch (ZMLException e)
        {
            LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
            // As in the explainability endpoint, the ZML error code and message are parsed from
            // the exception's message text.
            final int zmlErrorCode = AutoMLUtils.extractZmlErrorCode(e.getMessage());
            final String zmlErrorMessage = AutoMLUtils.extractZmlErrorMessage(e.getMessage());
            DSMLResponse.sendResponse(ResponseCode.BAD_REQUEST, ErrorType.ZML_EXCEPTION.getCode(), zmlErrorMessage, zmlErrorCode, response);    
        }
    }
}
