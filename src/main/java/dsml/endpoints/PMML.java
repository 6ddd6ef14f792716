/*
 * Imports a PMML model uploaded as pmmlFile for the caller identified by the ZUID attribute. The
 * upload is read as text and validated by PmmlModel.fileValidator against schemas under the
 * application's WEB-INF directory, which yields a pmml4s Model. Metadata is then extracted from
 * that model, and the same PmmlModel instance saves it with the metadata, ZUID and model. The map
 * returned by saveModel is sent as the SUCCESS body. ServiceException keeps its own codes, and
 * IOException becomes INTERNAL_SERVER_ERROR with INTERNAL_ERROR (1500).
 */
package dsml.endpoints;

import com.adventnet.iam.security.SecurityRequestWrapper;

import dsml.exceptionhandler.DSMLResponse;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.automl.pmml.MetaDataExtractor;
import dsml.pipeline.automl.pmml.PmmlModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.pmml4s.model.Model;

@WebServlet("/api/v1/automl/pmmlimport")
public class PMML extends HttpServlet 
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(PMML.class.getName());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        final SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) request;
        final String zuid = (String) secureRequest.getAttribute("ZUID");
        // Declared outside the try so that the finally block can reach the upload even when a
        // later step throws.
        File pmmlFile = null;
        try 
        {
            pmmlFile = secureRequest.getMultipartParameter("pmmlFile").getUploadedFile();
            // Files.readString decodes as UTF-8 and throws an IOException subclass on malformed
            // bytes, which lands in the 500 INTERNAL_ERROR branch below.
            final String content = Files.readString(pmmlFile.toPath());
            // Resolves WEB-INF to a filesystem directory on the server; the validator receives
            // this path as its schema location.
            final String schemapath = Paths.get(getServletContext().getRealPath("/WEB-INF/")).toString();
            final PmmlModel pmml = new PmmlModel();

            final Model model = pmml.fileValidator(pmmlFile, schemapath, content);

            HashMap<String, Object> metaData = MetaDataExtractor.extractMetaData(model);

            // The content is attached only after validation and metadata extraction succeed, so a
            // file failing either step never reaches saveModel.
            pmml.setContent(content);

            final HashMap<String, Object> result = pmml.saveModel(metaData, pmml, zuid, model);
            LOGGER.log(Level.INFO, "PMML file saved successfully");
            // The HashMap result is wrapped in a JSONObject because DSMLResponse writes only
            // JSONObject or JSONArray bodies.
            DSMLResponse.writeResponse(ResponseCode.SUCCESS, new JSONObject(result), response);   
        } 
        catch (ServiceException e) 
        {
            LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
            DSMLResponse.sendResponse(e.getResponseCode(), e.getErrorCode().getCode(), e.getMessage(), response);
        }
        catch (IOException e) 
        {
            LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
            DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR.getCode(), e.getMessage(), response);
        }
        finally
        {
            // The upload is deleted whether or not the import succeeded; a failed delete is only logged.
            if (pmmlFile != null && pmmlFile.exists()) 
            {
                if (!pmmlFile.delete()) 
                {
                    LOGGER.log(Level.WARNING, "Temporary file deletion failed.");
                }
            }
        }
    }
}
