/*
 * Serves AutoML requests under one servlet path, where the path suffix picks the operation. Train,
 * update and query jobs are validated and handed to a scheduler, inference runs within the request
 * on an uploaded file, and deletion removes a model the caller owns. doPost resolves the operation
 * and the calling service from the request, then dispatches to one handler per operation group.
 * Each handler runs static validators that throw ServiceException on the first broken rule, and
 * turns each caught exception into an error response through DSMLResponse. The service name
 * decides which domain whitelist applies, or whether one applies at all.
 */
package dsml.endpoints;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.conf.Configuration;

import dsml.ModelOperation;
import dsml.ProcessStatus;
import dsml.ServiceName;
import dsml.exceptionhandler.DSMLResponse;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.automl.AutoMLJobHandler;
import dsml.pipeline.automl.AutoMLKeys;
import dsml.pipeline.automl.AutoMLParameters;
import dsml.pipeline.automl.AutoMLUtils;
import dsml.pipeline.automl.InsightsProcessor;
import dsml.utils.AiopsAPIFactory;
import dsml.utils.DatabaseUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered for every path below the automl prefix, and only POST is handled. The path info after
 * the prefix is what ModelOperation.fromName resolves.
 */
@WebServlet(urlPatterns =
{
        "/api/v1/automl/*"
})
public class AutoML extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(AutoML.class.getName());

    // Reads the shared parameters once, up front, and passes them to the handlers as arguments
    // instead of having each handler read the request again. The cast relies on the request
    // arriving as a SecurityRequestWrapper. Its ZUID attribute identifies the caller and is later
    // matched against the owners of models.
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) request;
        String zuid = (String) secureRequest.getAttribute("ZUID");
        String fileConfigurations = secureRequest.getParameter("fileConfigs");
        String algorithmParameters = secureRequest.getParameter("algorithmConfigs");
        String callBackURL = secureRequest.getParameter("callBackURL");
        boolean isTesting = Boolean.parseBoolean(secureRequest.getParameter("test"));
        String testCallBackURL = secureRequest.getParameter("testCallBackURL");
        // Read once per request. It defaults to false when the setting is absent and is passed on
        // to the scheduler as the staging flag.
        boolean hostedStagingSetup = Configuration.getBoolean("dsml.staging.enabled", "false");
        ModelOperation modelOperation;
        ServiceName serviceName;

        // If resolving the operation or the service name throws, the error is sent and the method
        // returns, so the code below can rely on both being set.
        try {
            modelOperation = ModelOperation.fromName(request.getPathInfo());
            // Roles are checked in order: OrgAdmin wins over APITester, and only a caller with
            // neither role has its service looked up by ZUID.
            serviceName = request.isUserInRole("OrgAdmin")
                    ? ServiceName.ZROP
                    : request.isUserInRole("APITester") ? ServiceName.API_TESTER : ServiceName.getServiceName(zuid);
        } catch (ServiceException exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            DSMLResponse.sendResponse(exception.getResponseCode(), exception.getErrorCode().getCode(), exception.getMessage(), response);
            return;
        }

        // The test callback replaces the normal one only when test is true and testCallBackURL is
        // non-empty. For example, test=true with an empty testCallBackURL keeps callBackURL.
        callBackURL = isTesting && testCallBackURL != null && !testCallBackURL.isEmpty()
                ? testCallBackURL
                : callBackURL;

        // TRAIN, UPDATE and QUERY share one scheduled path, INFER answers within this request, and
        // DELETE needs only the model ID and the caller.
        switch (modelOperation){
            case TRAIN:
            case UPDATE:
            case QUERY:
                handleSchedulerOperation(secureRequest, response, zuid, fileConfigurations, algorithmParameters, callBackURL, isTesting, serviceName, modelOperation,hostedStagingSetup);
                break;
            case INFER:
                handleInferOperation(secureRequest, response,fileConfigurations, algorithmParameters, serviceName);
                break;
            case DELETE:
                handleDeleteOperation(secureRequest, response, zuid);
                break;
        }
    }

    // Validates in a fixed order before anything is queued: domains first, then the request JSON,
    // then the existing model for every operation except TRAIN. Any broken rule ends in an error
    // response and no job is added. Malformed JSON surfaces as JSONException and is reported as an
    // internal error, not as a bad request.
    private void handleSchedulerOperation(SecurityRequestWrapper secureRequest, HttpServletResponse response, String zuid, String fileConfigurations, String algorithmParameters, String callBackURL, boolean isTesting, ServiceName serviceName, ModelOperation modelOperation, boolean stagingCall) throws IOException {
        try {
            // dataMode is read only for UPDATE; every other operation passes null.
            String dataUpdateMode=(modelOperation == ModelOperation.UPDATE )?secureRequest.getParameter("dataMode"):null;
            String machineSpec = getMachineSpec(secureRequest);
            // Both calls throw SERVICE_NAME_INVALID for a service outside the four that getDomain
            // handles, before any whitelist check runs.
            String dataTransferDomain = getDomain(secureRequest, serviceName, true);
            String notifyDomain = getDomain(secureRequest, serviceName, false);
            validateDomain(serviceName, dataTransferDomain, notifyDomain, false);
            // The flag marks QUERY. It switches the validator to require import configs and lets
            // on-the-fly algorithms go without fetch configs.
            validateParameters(fileConfigurations, algorithmParameters, modelOperation == ModelOperation.QUERY);

            // UPDATE and QUERY must target an existing model that the caller owns and that is not
            // still running. When validateModel returns false it has already written the error
            // response, so this branch only returns.
            if (modelOperation != ModelOperation.TRAIN && !validateModel(getModelID(algorithmParameters), zuid, response)) {
                return;
            }

            // The scheduler's JSON result is written back unchanged with SUCCESS.
            JSONObject result = AutoMLJobHandler.addRequestToScheduler(zuid, fileConfigurations, algorithmParameters, modelOperation, callBackURL, machineSpec, dataTransferDomain, notifyDomain, isTesting,dataUpdateMode,stagingCall);
            DSMLResponse.writeResponse(ResponseCode.SUCCESS, result, response);
        } catch (ServiceException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DSMLResponse.sendResponse(e.getResponseCode(), e.getErrorCode().getCode(), e.getMessage(), response);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR.getCode(), e.getMessage(), response);
        } catch (DataAccessException e) {

            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR.getCode(), e.getMessage(), response);
        }
    }

    // Runs inference on the uploaded queryFile and returns the insights with a timing object
    // appended. The finally block deletes the uploaded file whether inference succeeded or failed.
    private void handleInferOperation(SecurityRequestWrapper secureRequest, HttpServletResponse response, String fileConfigurations, String algorithmParameters, ServiceName serviceName) throws IOException {
        File uploadedFile = null;
        try {
            UploadedFileItem file = secureRequest.getMultipartParameter("queryFile");
            uploadedFile = file.getUploadedFile();
            // Only the path is passed on, so the file must stay on disk until getInsights returns;
            // that is why deletion waits for finally.
            String filePath = uploadedFile.getAbsolutePath();
            AutoMLParameters autoMLParameters = new AutoMLParameters();
            autoMLParameters.setFilePath(filePath);
            // Fills autoMLParameters in place from the algorithm and file configs. It must run
            // before getInsights, which reads those parameters.
            validateParameters(secureRequest,fileConfigurations, algorithmParameters, autoMLParameters, serviceName);
            long startTime = System.currentTimeMillis();
            JSONArray results = new InsightsProcessor().getInsights(autoMLParameters).toJSON();
            long endTime = System.currentTimeMillis();
            // Worked example: a startTime of 1000 and an endTime of 1250 give a timeTaken of 250,
            // all in milliseconds.
            JSONObject timeTaken = new JSONObject().put("startTime", startTime).put("endTime", endTime).put("timeTaken", endTime - startTime);
            LOGGER.log(Level.INFO, "Insights Time Taken : {0}", timeTaken);
            // results.put appends to the insights array, so clients find the timing object after
            // the last insight.
            DSMLResponse.writeResponse(ResponseCode.SUCCESS, results.put(timeTaken), response);
        } catch (ServiceException e) {
            logDetailedException(e);
            DSMLResponse.sendResponse(e.getResponseCode(), e.getErrorCode().getCode(), e.getMessage(), response);
        } catch (Exception e) {
            logDetailedException(e);
            DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR.getCode(), e.getMessage(), response);
        } finally {
            if (uploadedFile != null) {
                uploadedFile.delete();
            }
        }
    }

    // Deletes only when the stored model's USERID equals the caller's ZUID. An unknown ID and
    // another user's model both get the same MODEL_NOT_FOUND answer.
    private void handleDeleteOperation(SecurityRequestWrapper secureRequest, HttpServletResponse response, String zuid) throws IOException {
        try {
            String modelID = secureRequest.getParameter("modelId");
            if (validateModelAndUser(modelID, zuid)) {
                JSONObject result = deleteModelAndUser(modelID);
                DSMLResponse.writeResponse(ResponseCode.SUCCESS, result, response);
            } else {
                String errorMessage = "Invalid ModelID provided";
                LOGGER.log(Level.SEVERE, errorMessage);
                DSMLResponse.sendResponse(ResponseCode.MODEL_NOT_FOUND, ErrorType.INVALID_MODEL_ID.getCode(), errorMessage, response);
            }
        }  catch (ServiceException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DSMLResponse.sendResponse(e.getResponseCode(), e.getErrorCode().getCode(), e.getMessage(), response);
        }catch (DataAccessException e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            DSMLResponse.sendResponse(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR.getCode(), e.getMessage(), response);
        }
    }

    // Logs against the class and method of the top stack frame, so the record points to where the
    // exception was thrown rather than to this servlet. A stack trace can be empty, which is why
    // the plain log call serves as the fallback.
    private void logDetailedException(Exception e) {
        if (e.getStackTrace().length > 0) {
            LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(), e.getStackTrace()[0].getMethodName(), e.getMessage(), e);
        } else {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    // Removes the database row first, then the stored object named by the model ID under
    // aiops-automl-model. If the second step fails, the row is already gone. Either failure is
    // rethrown as an INTERNAL_ERROR ServiceException.
    private JSONObject deleteModelAndUser(String modelID) throws ServiceException {
        Criteria criteria = new Criteria(new Column("AUTOMLMODELDETAILS", "MODEL_ID"), modelID, 0);
        JSONObject status = new JSONObject();
        try {
            DatabaseUtils.deleteRow("AUTOMLMODELDETAILS", criteria);
            AiopsAPIFactory.getStratusUtil().deleteObject("aiops-automl-model", modelID);
            status.put("message", "Deleted Model Successfully");
            return status;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            status.put("message", "Error while deleting data !");
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage(), e);
        }
    }

    // Returns true only when a row with this MODEL_ID exists and its USERID equals the caller. A
    // missing row gives false rather than an exception.
    private static boolean validateModelAndUser(String modelID, String currentUserID) throws ServiceException, DataAccessException {
        Criteria criteria = new Criteria(new Column("AUTOMLMODELDETAILS", "MODEL_ID"), modelID, 0);
        Row modelDetails = DatabaseUtils.getRow("AUTOMLMODELDETAILS", criteria, new String[]{"MODEL_ID", "USERID"}).getRow("AUTOMLMODELDETAILS");
        return modelDetails != null && modelDetails.getString("USERID").equals(currentUserID);
    }

    // Parses the config twice: once through getAlgoType, which also rejects an empty config or a
    // missing algorithmType, and once to read the nested modelId. Example:
    // {"algorithmType":{"X":{"modelId":"m1"}}} yields "m1".
    protected static String getModelID(String algorithmParameters) throws ServiceException {
        String algorithm = getAlgoType(algorithmParameters);
        JSONObject algorithmParams = new JSONObject(algorithmParameters);
        JSONObject algorithmType = algorithmParams.getJSONObject("algorithmType");
        return algorithmType.getJSONObject(algorithm).getString("modelId");
    }

    // Returns the first key that the algorithmType object's iterator yields; with a single entry,
    // that is its only key. An empty algorithmType object makes next() throw
    // NoSuchElementException.
    private static String getAlgoType(String algorithmParameters) throws ServiceException {
        JSONObject algorithmParams = new JSONObject(algorithmParameters);
        validateAlgorithmParams(algorithmParams);
        JSONObject algorithmType = algorithmParams.getJSONObject("algorithmType");
        return algorithmType.keys().next();
    }

    // Validation for INFER, which also copies the accepted values into autoMLParameters.
    // dataTypeList is always required. The import configs and the data transfer domain are
    // demanded only when imputeMissingValues is true, and only then are they set on
    // autoMLParameters.
    private static void validateParameters(SecurityRequestWrapper secureRequest, String fileConfigurations, String algorithmParameters, AutoMLParameters autoMLParameters, ServiceName serviceName) throws ServiceException {
        JSONObject algorithmConfigs = new JSONObject(algorithmParameters);

        if (algorithmConfigs.isEmpty())
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "Algorithm configurations cannot be empty");

        checkDataTypeList(algorithmConfigs);
        // targetIndex is optional. When it is absent, an empty array is set instead, so the target
        // index stored is never null.
        JSONArray targetIndex = algorithmConfigs.has("targetIndex") ? algorithmConfigs.getJSONArray("targetIndex") : new JSONArray();
        autoMLParameters.setDataTypeList(algorithmConfigs.getJSONArray("dataTypeList")).setTargetIndex(targetIndex);

        if (algorithmConfigs.has("imputeMissingValues")) {
            boolean imputeMissingValues = algorithmConfigs.getBoolean("imputeMissingValues");
            if (imputeMissingValues) {
                // Checked before parsing, because imputing reads functionImportConfig and
                // dataImportConfig from these file configs.
                if (fileConfigurations == null || fileConfigurations.isEmpty())
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "File configurations cannot be empty when imputing missing values");

                JSONObject fileConfigs = new JSONObject(fileConfigurations);
                checkImportConfigs(fileConfigs);

                String dataTransferDomain = getDomain(secureRequest, serviceName, true);
                if (dataTransferDomain == null || dataTransferDomain.isEmpty())
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DOMAIN, "Data transfer domain cannot be empty when imputing missing values");

                // Passing infer=true skips the notify-domain check, so no notify domain is needed;
                // only the data transfer domain must pass the whitelist.
                validateDomain(serviceName, dataTransferDomain, null, true);
                // The import configs are stored as JSON strings. checkImportConfigs above
                // guarantees both objects exist and are non-empty.
                autoMLParameters.setImputeMissingValues(imputeMissingValues).setDataTransferDomain(dataTransferDomain).setFunctionImportConfig(fileConfigs.getJSONObject("functionImportConfig").toString()).setDataImportConfig(fileConfigs.getJSONObject("dataImportConfig").toString());
            }
        }
    }

    // For TRAIN and UPDATE (query false), fetch configs and dataTypeList are required. For QUERY,
    // import configs are always required; a non-on-the-fly algorithm also needs fetch configs and
    // dataTypeList, while an on-the-fly one must not carry non-empty fetch configs. Time-series
    // algorithms go through validateTimeConfigs, and every other algorithm must not send
    // timeConfigs.
    private static void validateParameters(String fileConfigs, String algorithmParams, boolean query) throws ServiceException {
        JSONObject fileConfigurations = new JSONObject(fileConfigs);
        JSONObject algorithmParameters = new JSONObject(algorithmParams);
        boolean onTheFlyAlgo = AutoMLUtils.isOnTheFlyAlgo(algorithmParameters);
        boolean isTimeSeriesAlgo = AutoMLUtils.isTimeSeriesAlgo(algorithmParameters);

        // Import configs are checked first for QUERY, so a query that lacks them fails with that
        // message even if other rules are also broken.
        if (query) {
            checkImportConfigs(fileConfigurations);
        }

        validateAlgorithmParams(algorithmParameters);

        if (!query || !onTheFlyAlgo){
            checkFetchConfigs(fileConfigurations);
            checkDataTypeList(algorithmParameters);
        }

        if (query && onTheFlyAlgo) {
            rejectFetchConfigsForOnTheFly(fileConfigurations);
        }

        if (isTimeSeriesAlgo) {
            validateTimeConfigs(fileConfigurations, query);
        } else if (fileConfigurations.has("timeConfigs")) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "Time configurations are not applicable for non-time-series algorithms");
        }
    }

    // Returns 1 if the model is usable, -1 if it is still in progress or scheduled, 0 if not found or owned by another user
    private static int validateModelStatusAndUser(String modelID, String currentUserID) throws ServiceException, DataAccessException {
        Criteria criteria = new Criteria(new Column("AUTOMLMODELDETAILS", "MODEL_ID"), modelID, 0);
        Row modelDetails = DatabaseUtils.getRow("AUTOMLMODELDETAILS", criteria, new String[]{"MODEL_ID", "USERID", "STATUS"}).getRow("AUTOMLMODELDETAILS");

        if (modelDetails != null && modelDetails.getString("USERID").equals(currentUserID)) {
            // valueOf needs STATUS to match a ProcessStatus constant name exactly and throws
            // IllegalArgumentException otherwise. Any status other than INPROGRESS or SCHEDULED
            // counts as usable.
            ProcessStatus status = ProcessStatus.valueOf(modelDetails.getString("STATUS"));
            if (status == ProcessStatus.INPROGRESS || status == ProcessStatus.SCHEDULED) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    // Writes the error response itself before returning false, so the caller must stop without
    // writing another. An empty model ID skips the lookup and returns true. Example: a status of
    // SCHEDULED gives -1, which is answered with BAD_REQUEST and the message that training is in
    // progress.
    protected static boolean validateModel(String modelID, String currentUserID, HttpServletResponse response) throws ServiceException, DataAccessException, IOException {
        if (!modelID.equals("")) {
            int validation = validateModelStatusAndUser(modelID, currentUserID);
            if (validation == 1) {
                return true;
            } else if (validation == -1) {
                String responseMessage = "Model training is in progress";
                LOGGER.log(Level.INFO, "Response Message : {0} , ModelID : {1}", new Object[]{responseMessage, modelID});
                DSMLResponse.sendResponse(ResponseCode.BAD_REQUEST, responseMessage, response);
                return false;
            } else {
                String errorMessage = "Invalid ModelID provided";
                LOGGER.log(Level.SEVERE, errorMessage);
                LOGGER.log(Level.INFO, "Response Message : {0} , ModelID : {1}", new Object[]{errorMessage, modelID});
                DSMLResponse.sendResponse(ResponseCode.MODEL_NOT_FOUND, ErrorType.INVALID_MODEL_ID.getCode(), errorMessage, response);
                return false;
            }
        }
        return true;
    }

    // Checks the data transfer domain before the notify domain, so when both are bad only the
    // first is reported. ZROP accepts any domains, even null ones, and API_TESTER is checked
    // against the analytics whitelist. A service not listed leaves both flags false and fails on
    // the data transfer domain. The method either returns true or throws.
    private static boolean validateDomain(ServiceName serviceName, String dataTransferDomain, String notifyDomain, boolean infer) throws ServiceException {
        boolean validDataTransferDomain = false;
        boolean validNotifyDomain = false;

        switch (serviceName) {
            case API_TESTER:
            case ANALYTICS:
                validDataTransferDomain = AutoMLKeys.ANALYTICS_WHITELISTED_DOMAINS.contains(dataTransferDomain);
                validNotifyDomain = infer || AutoMLKeys.ANALYTICS_WHITELISTED_DOMAINS.contains(notifyDomain);
                break;
            case ME_ANALYTICS_PLUS:
                validDataTransferDomain = AutoMLKeys.ME_ANALYTICS_PLUS_WHITELISTED_DOMAINS.contains(dataTransferDomain);
                validNotifyDomain = infer || AutoMLKeys.ME_ANALYTICS_PLUS_WHITELISTED_DOMAINS.contains(notifyDomain);
                break;
            case ZROP:
                validDataTransferDomain = true;
                validNotifyDomain = true;
                break;
        }

        if (!validDataTransferDomain) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DOMAIN, "Given Data Transfer domain is not whitelisted");
        }

        if (!validNotifyDomain) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DOMAIN, "Given Notify domain is not whitelisted");
        }

        return true;
    }

    // The flag picks between the dataTransferDomain and notifyDomain request parameters, and an
    // absent parameter yields null. Service names other than the four listed are rejected with
    // SERVICE_NAME_INVALID.
    private static String getDomain(SecurityRequestWrapper secureRequest, ServiceName serviceName, boolean dataTransferDomain) throws ServiceException {
        switch (serviceName) {
            case API_TESTER:
            case ANALYTICS:
            case ME_ANALYTICS_PLUS:
            case ZROP:
                return dataTransferDomain ? secureRequest.getParameter("dataTransferDomain") : secureRequest.getParameter("notifyDomain");
            default:
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.SERVICE_NAME_INVALID, "Invalid service name provided");
        }
    }

    // dataTypeList must exist and hold at least one element. A key that is present with an empty
    // array fails with the second message.
    private static void checkDataTypeList(JSONObject algorithmParameters) throws ServiceException {
        if (!algorithmParameters.has("dataTypeList")) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATATYPE_LIST, "DataTypeList is Missing");
        }
        JSONArray dataTypeList = algorithmParameters.getJSONArray("dataTypeList");
        if (dataTypeList == null || dataTypeList.length() == 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATATYPE_LIST, "DataTypeList cannot be empty");
        }
    }

    // Both fetch configs must be present as non-empty JSON objects. optJSONObject also returns
    // null when the value is not an object, so a string there fails as if it were missing.
    private static void checkFetchConfigs(JSONObject fileConfigurations) throws ServiceException {
        if (fileConfigurations == null || fileConfigurations.length() == 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "File configurations cannot be empty");
        }
        if (fileConfigurations.optJSONObject("dataFetchConfig") == null || fileConfigurations.getJSONObject("dataFetchConfig").length() == 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "DataFetch configuration is required");
        }
        if (fileConfigurations.optJSONObject("functionFetchConfig") == null || fileConfigurations.getJSONObject("functionFetchConfig").length() == 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "FunctionFetch configuration is required");
        }
    }

    // Presence alone is allowed: an empty dataFetchConfig or functionFetchConfig object passes,
    // and only a non-empty one is refused.
    private static void rejectFetchConfigsForOnTheFly(JSONObject fileConfigurations) throws ServiceException {
        if (fileConfigurations.has("dataFetchConfig")
                && fileConfigurations.getJSONObject("dataFetchConfig").length() > 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG,
                    "DataFetch configuration is not allowed for on-the-fly algorithms");
        }
        if (fileConfigurations.has("functionFetchConfig")
                && fileConfigurations.getJSONObject("functionFetchConfig").length() > 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG,
                    "FunctionFetch configuration is not allowed for on-the-fly algorithms");
        }
    }

    // Data import is checked before function import, and each has separate messages for missing
    // and for empty.
    private static void checkImportConfigs(JSONObject fileConfigurations) throws ServiceException {
        if (!fileConfigurations.has("dataImportConfig")) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "DataImport configuration is Missing");
        }
        if (fileConfigurations.getJSONObject("dataImportConfig") == null || fileConfigurations.getJSONObject("dataImportConfig").length() == 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "DataImport configuration cannot be empty");
        }
        if (!fileConfigurations.has("functionImportConfig")) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "FunctionImport configuration is Missing");
        }
        if (fileConfigurations.getJSONObject("functionImportConfig") == null || fileConfigurations.getJSONObject("functionImportConfig").length() == 0) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "FunctionImport configuration cannot be empty");
        }
    }

    // An absent machineSpec falls back to "16", while an empty string is passed through unchanged.
    private static String getMachineSpec(SecurityRequestWrapper secureRequest) {
        String machineSpec = secureRequest.getParameter("machineSpec");
        return machineSpec == null ? "16" : machineSpec;
    }

    // Shared by both validation paths and by getAlgoType. Only the presence of algorithmType is
    // checked here, not its contents.
    private static void validateAlgorithmParams(JSONObject algorithmParams) throws ServiceException {
        if (algorithmParams.isEmpty()) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG, "Algorithm configurations cannot be empty");
        }
        if (!algorithmParams.has("algorithmType")) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "Algorithm type is missing");
        }
    }
    // Applies only outside QUERY. Training or updating a time-series algorithm needs timeConfigs
    // with a non-empty timeIndex array, while a query skips these checks entirely.
    private static void validateTimeConfigs(JSONObject fileConfigurations, boolean query) throws ServiceException {
        if (!query){
            if(!fileConfigurations.has("timeConfigs")){
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.ALGO_PARAM_MISSING, "Parameter: timeconfigs is expected!");
            }
            JSONObject timeConfigs = fileConfigurations.getJSONObject("timeConfigs");
            if (!timeConfigs.has("timeIndex") || timeConfigs.getJSONArray("timeIndex") == null || timeConfigs.getJSONArray("timeIndex").length() == 0) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.ALGO_PARAM_MISSING, "Parameter:timeIndex is expected!");
            }
        }
    }
}
