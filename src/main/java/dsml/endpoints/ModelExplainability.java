/*
 * Handles POST /api/v1/automl/modelexplainability by first checking the model named in
 * algorithmConfigs against the caller's ZUID through AutoML.validateModel. Only when that returns
 * true does it read the explainability parameter and the uploaded queryFile and pass them, with
 * the raw config string, to ModelExplainabilityHandler.getExplanations. The result is written as
 * SUCCESS. Three failure kinds map to distinct bodies: a ServiceException keeps its own codes, a
 * DataAccessException becomes INTERNAL_SERVER_ERROR with DATABASE_ERROR (1506), and a ZMLException
 * becomes BAD_REQUEST with ZML_EXCEPTION (1505) plus the ZML code parsed from its message.
 */
package dsml.endpoints;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;

import dsml.exceptionhandler.DSMLResponse;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.automl.AutoMLUtils;
import dsml.pipeline.automl.model.explainability.ModelExplainabilityHandler;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import zml.lib.exception.ZMLException;

@WebServlet("/api/v1/automl/modelexplainability")
public class ModelExplainability extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ModelExplainability.class.getName());
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        final SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) request;
        final String algorithmParameters = secureRequest.getParameter("algorithmConfigs");
        // ZUID comes from a request attribute, set on the server side, rather than from a client
        // parameter.
        final String zuid = (String) secureRequest.getAttribute("ZUID");
        try
        {
            // validateModel is handed the response object; when it returns false, this servlet
            // writes nothing further and the upload is never read.
            if(AutoML.validateModel(AutoML.getModelID(algorithmParameters), zuid, response))
            {
                final String explainability = secureRequest.getParameter("explainability");
                final UploadedFileItem file = secureRequest.getMultipartParameter("queryFile");
                // The uploaded file is passed on as a File without being deleted here, unlike the
                // PMML import endpoint.
                final File uploadedFile = file.getUploadedFile();
                final JSONObject results = new ModelExplainabilityHandler().getExplanations(algorithmParameters, uploadedFile, explainability);
                DSMLResponse.writeResponse(ResponseCode.SUCCESS, results, response);
            }
        }
        catch(ServiceException e)
        {
        	LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
        	DSMLResponse.sendResponse(e.getResponseCode(), e.getErrorCode().getCode(), e.getMessage(),response);
        }
        catch (DataAccessException e)
        {
        	LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
        	DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR.getCode(),e.getMessage(),response);
        }
        catch (ZMLException e)
        {
        	LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
        	// The ZML error code and message are parsed out of the exception's message text rather
        	// than read from typed fields.
        	final int zmlErrorCode = AutoMLUtils.extractZmlErrorCode(e.getMessage());
        	final String zmlErrorMessage = AutoMLUtils.extractZmlErrorMessage(e.getMessage());
        	// The five-argument overload adds zmlErrorCode to the body next to the DSML error code
        	// 1505.
        	DSMLResponse.sendResponse(ResponseCode.BAD_REQUEST, ErrorType.ZML_EXCEPTION.getCode(), zmlErrorMessage, zmlErrorCode, response);	
        }
    }
}
