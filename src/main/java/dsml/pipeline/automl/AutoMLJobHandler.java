/*
 * Queues AutoML train, update and query jobs, runs them later and reports each outcome to a
 * callback address. addRequestToScheduler allocates a job ID and writes the job row through
 * addJobDetails. For training it also writes a model row through addModelDetails, then hands the
 * ID to the MLJobProcessor on a thread pool chosen from the machine spec. run(jobID) reads that
 * row back and raises its RETRY_COUNT, builds a ModelOperationsHandler from the stored configs,
 * and sets STATUS and EXECUTION_END_TIME in both tables. Every path that loaded the job row ends
 * in postCallBack, which posts either the results or an error object, trying at most three times.
 */
package dsml.pipeline.automl;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.zoho.conf.Configuration;
import com.zoho.logs.logclient.LogClientThreadLocal;

import dsml.ModelOperation;
import dsml.ProcessStatus;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.utils.AiopsAPIFactory;
import dsml.utils.DatabaseUtils;
import dsml.utils.scheduler.MLJobProcessor;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.exception.ZMLException;

/** this class is responsible for processing each job present in the db */
public class AutoMLJobHandler {

  private static final Logger LOGGER = Logger.getLogger(AutoMLJobHandler.class.getName());

  /**
   * Keys are the machineSpec strings accepted by addRequestToScheduler and values are scheduler
   * pool names. A spec not listed here, such as "4", makes the lookup return null.
   */
  private static final Map<String, String> MACHINE_SPECIFIC_THREAD_POOLS = Map.of("8",
      "DSMLSmallQueue", "16", "DSMLBriefQueue", "32", "DSMLLargeQueue", "128", "DSMLMaxQueue");

  /**
   * processes job id.
   * @param jobID job ID
   */
  public void run(long jobID) {

    // This one criteria selects the job row for every read, update and status change made in run.
    Criteria jobDetailsCriteria = new Criteria(new Column("AUTOMLJobDetails", "JOBID"), jobID, 0);

    // Both stay null until the job row is parsed or the operation finishes, and the callback logic
    // depends on that. A null jobDetails means no callback is sent, and null results means an
    // error object is sent instead.
    JSONObject jobDetails = null;
    JSONArray results = null;

    // These error fields are filled by whichever failure branch runs and are only read by
    // postCallBack when results is still null.
    String errorResponse = "";
    String errorMessage = "";
    int errorCode = 0;
    int zmlErrorCode = 0;
    long endTime = 0;
    int httpStatusCode = 0;
    boolean zmlException = false;

    try {

      Row jobRow = DatabaseUtils.getRow("AUTOMLJobDetails", jobDetailsCriteria, new String[] {
          "JOBID", "USERID", "FILECONFIGS", "METHOD", "ALGORITHMPARAMS", "MODEL_ID",
          "RETRY_COUNT", "CALLBACKURL"}).getRow("AUTOMLJobDetails");

      // The model row is matched by the MODEL_ID stored on the job row, so TRAIN jobs and jobs
      // that carry a modelId both point at the same model record.
      Criteria modelDetailsCriteria = new Criteria(new Column("AUTOMLMODELDETAILS", "MODEL_ID"),
          jobRow.get("MODEL_ID").toString(), 0);

      // The stored count is incremented before the check, so the value tested is the attempt
      // number. A fresh row stores 0 and runs as attempt 1, while a stored 3 becomes 4 and goes
      // straight to the failure branch without running.
      int retryCount = jobRow.getInt("RETRY_COUNT");
      retryCount++;

      // METHOD was written by addJobDetails from modelOperation.getName(), so this lookup restores
      // the operation that was scheduled.
      ModelOperation modelOperation = ModelOperation.getOperationType(jobRow.getString("METHOD"));
      String modelID = jobRow.get("MODEL_ID").toString();

      JSONObject algorithmParameters = new JSONObject(jobRow.getString("ALGORITHMPARAMS"));

      // The algorithm configs already hold notifyDomain, test, dataMode and machineSpec, which
      // were merged in by addRequestToScheduler. The callback step reads notifyDomain and test
      // back from here.
      jobDetails = new JSONObject().put("modelOperation", modelOperation)
          .put("fileConfigs", new JSONObject(jobRow.getString("FILECONFIGS")))
          .put("algorithmConfigs", algorithmParameters).put("modelId", modelID)
          .put("callBackURL", jobRow.getString("CALLBACKURL"));

      // Tags the log records written from here on with the model ID, so all entries for one job
      // can be filtered together.
      LogClientThreadLocal.addCustomField("teschedule", "_c_aiops_model_id", modelID);

      if (retryCount < 4) {

        // The new count is saved before the work starts. If the process dies mid-run, the next
        // pickup still sees this attempt counted and stops after three tries.
        DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "RETRY_COUNT", retryCount);
        LOGGER.log(Level.INFO, "Table : {0} , RetryCount Updated to : {1} , JobID : {2}",
            new Object[] {"AUTOMLJobDetails", retryCount, jobID});

        try {

          long startTime = System.currentTimeMillis();

          // Building the handler is the only step between startTime and endTime, so the recorded
          // duration is the time spent constructing it.
          ModelOperationsHandler modelOperationsHandler = new ModelOperationsHandler(jobID, jobDetails);

          endTime = System.currentTimeMillis();

          // The model row is marked SUCCESS before the job row. A failure in any of these updates
          // is caught below and turns the job into a FAILURE.
          DatabaseUtils.updateRow("AUTOMLMODELDETAILS", modelDetailsCriteria, "STATUS",
              ProcessStatus.SUCCESS.name());
          LOGGER.log(Level.INFO,
              "Table : {0} , ModelStatus Updated to : {1} , ModelID : {2} , JobID : {3}",
              new Object[] {"AUTOMLMODELDETAILS", ProcessStatus.SUCCESS, modelID, jobID});

          DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "STATUS",
              ProcessStatus.SUCCESS.name());
          LOGGER.log(Level.INFO, "Table : {0} , JobStatus Updated to : {1} , JobID : {2}",
              new Object[] {"AUTOMLJobDetails", ProcessStatus.SUCCESS, jobID});

          DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "EXECUTION_END_TIME",
              new Timestamp(endTime));
          LOGGER.log(Level.INFO, "Table : {0} , ExecutionEndTime Updated to : {1} , JobID : {2}",
              new Object[] {"AUTOMLJobDetails", endTime, jobID});

          LogClientThreadLocal.addCustomField("teschedule", "_c_aiops_job_status",
              String.valueOf(true));

          JSONObject timeTaken = new JSONObject().put("startTime", startTime).put("endTime", endTime)
              .put("timeTaken", endTime - startTime);
          // results is assigned only after every status update has succeeded. The timing object is
          // appended as the last element of the handler's results array, for example {startTime:
          // 1000, endTime: 4000, timeTaken: 3000}.
          results = modelOperationsHandler.getResults().put(timeTaken);

          LOGGER.log(Level.INFO,
              "JobStatus - {0} , ModelID : {1} , JobID : {2} "
                  + "\nTime Stats ::: StartTime : {3} , EndTime : {4} , TotalTimeTaken : {5}",
              new Object[] {ProcessStatus.SUCCESS, jobRow.get("MODEL_ID").toString(), jobID,
                  startTime, System.currentTimeMillis(), System.currentTimeMillis() - startTime});

        } catch (ServiceException e) {

          DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "STATUS",
              ProcessStatus.FAILURE.name());
          LOGGER.log(Level.INFO, "Table : {0} , JobStatus Updated to : {1} , JobID: {2}",
              new Object[] {"AUTOMLJobDetails", ProcessStatus.FAILURE, jobID});

          endTime = System.currentTimeMillis();

          DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "EXECUTION_END_TIME",
              new Timestamp(endTime));
          LOGGER.log(Level.INFO, "Table : {0} , ExecutionEndTime Updated to : {1} , JobID : {2}",
              new Object[] {"AUTOMLJobDetails", endTime, jobID});

          LogClientThreadLocal.addCustomField("teschedule", "_c_aiops_job_status",
              String.valueOf(false));
          // A failed TRAIN leaves no model row behind, because the row was inserted at scheduling
          // time for this job alone. UPDATE and QUERY failures keep the existing model.
          if (modelOperation.equals(ModelOperation.TRAIN)) {
            DatabaseUtils.deleteRow("AUTOMLMODELDETAILS", modelDetailsCriteria);
            LOGGER.log(Level.INFO,
                "Table : {0} , Process : Model Deletion , ModelID : {1} , JobID : {2}",
                new Object[] {"AUTOMLMODELDETAILS", modelID, jobID});
          }

          // A ServiceException already carries its HTTP status, error type and message, so they
          // are copied as they are and zmlErrorCode stays 0.
          errorResponse = e.getMessage();
          httpStatusCode = e.getResponseCode().getCode();
          errorCode = e.getErrorCode().getCode();
          errorMessage = e.getResponseCode().getResponseMessage();

          LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(),
              e.getStackTrace()[0].getMethodName(), e.getMessage(), e);

        } catch (Exception e) {

          DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "STATUS",
              ProcessStatus.FAILURE.name());
          LOGGER.log(Level.INFO, "Table : {0} , JobStatus Updated to : {1} , JobID : {2}",
              new Object[] {"AUTOMLJobDetails", ProcessStatus.FAILURE, jobID});

          endTime = System.currentTimeMillis();

          DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "EXECUTION_END_TIME",
              new Timestamp(System.currentTimeMillis()));
          LOGGER.log(Level.INFO, "Table : {0} , ExecutionEndTime Updated to : {1} , JobID : {2}",
              new Object[] {"AUTOMLJobDetails", endTime, jobID});

          LogClientThreadLocal.addCustomField("teschedule", "_c_aiops_job_status",
              String.valueOf(false));
          if (modelOperation.equals(ModelOperation.TRAIN)) {
            DatabaseUtils.deleteRow("AUTOMLMODELDETAILS", modelDetailsCriteria);
            LOGGER.log(Level.INFO,
                "Table : {0} , Process : Model Deletion , ModelID : {1} , JobID : {2}",
                new Object[] {"AUTOMLMODELDETAILS", modelID, jobID});
          }

          // ZML library failures are treated as client errors with status BAD_REQUEST. Their
          // message is parsed by AutoMLUtils into a readable text and a numeric ZML code, which is
          // sent as zmlErrorCode. Any other exception becomes INTERNAL_SERVER_ERROR, and its
          // message is then dropped from the callback because the status is 500.
          zmlException = (e instanceof ZMLException);
          httpStatusCode = zmlException
              ? ResponseCode.BAD_REQUEST.getCode()
              : ResponseCode.INTERNAL_SERVER_ERROR.getCode();
          errorResponse = zmlException ? AutoMLUtils.extractZmlErrorMessage(e.getMessage())
              : e.getMessage();
          errorMessage = zmlException
              ? ResponseCode.BAD_REQUEST.getResponseMessage()
              : ResponseCode.INTERNAL_SERVER_ERROR.getResponseMessage();
          errorCode = zmlException ? ErrorType.ZML_EXCEPTION.getCode()
              : ErrorType.INTERNAL_ERROR.getCode();
          zmlErrorCode = zmlException ? AutoMLUtils.extractZmlErrorCode(e.getMessage()) : 0;

          LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(),
              e.getStackTrace()[0].getMethodName(), e.getMessage(), e);

        }

      } else {

        // Reached when the job has already been attempted three times. The job is failed with a
        // fixed message and the operation is not run again.
        httpStatusCode = ResponseCode.MODEL_TRAINING_FAILED.getCode();
        errorCode = ErrorType.INTERNAL_ERROR.getCode();
        errorMessage = ResponseCode.MODEL_TRAINING_FAILED.getResponseMessage();
        errorResponse =
            "Model training failed due to an unknown error, preventing convergence . "
                + "Kindly contact us for further information!";
        LOGGER.log(Level.SEVERE, errorResponse);

        DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "STATUS",
            ProcessStatus.FAILURE.name());
        LOGGER.log(Level.INFO, "Table : {0} , JobStatus Updated to : {1} , JobID : {2}",
            new Object[] {"AUTOMLJobDetails", ProcessStatus.FAILURE, jobID});

        endTime = System.currentTimeMillis();

        DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "EXECUTION_END_TIME",
            new Timestamp(System.currentTimeMillis()));
        LOGGER.log(Level.INFO, "Table : {0} , ExecutionEndTime Updated to : {1} , JobID : {2}",
            new Object[] {"AUTOMLJobDetails", endTime, jobID});

        LogClientThreadLocal.addCustomField("teschedule", "_c_aiops_job_status",
            String.valueOf(false));

        // As in the failure catches, a TRAIN that exhausted its retries has its scheduled model
        // row removed.
        if (modelOperation.equals(ModelOperation.TRAIN)) {
          DatabaseUtils.deleteRow("AUTOMLMODELDETAILS", modelDetailsCriteria);
          LOGGER.log(Level.INFO,
              "Table : {0} , Process : Model Deletion , ModelID : {1} , JobID : {2}",
              new Object[] {"AUTOMLMODELDETAILS", modelID, jobID});
        }

      }

    } catch (DataAccessException | ServiceException e) {

      // Catches failures from the job row lookup or the retry-count update. It also catches
      // database errors thrown while the inner failure branches were recording their status. The
      // job is still marked FAILURE here on a best-effort basis.
      try {

        DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "STATUS",
            ProcessStatus.FAILURE.name());
        LOGGER.log(Level.INFO, "Table : {0} , JobStatus Updated to : {1} , JobID : {2}",
            new Object[] {"AUTOMLJobDetails", ProcessStatus.FAILURE, jobID});

        endTime = System.currentTimeMillis();

        DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "EXECUTION_END_TIME",
            new Timestamp(endTime));
        LOGGER.log(Level.INFO, "Table : {0} , ExecutionEndTime Updated to : {1} , JobID : {2}",
            new Object[] {"AUTOMLJobDetails", endTime, jobID});

        LogClientThreadLocal.addCustomField("teschedule", "_c_aiops_job_status",
            String.valueOf(false));

      } catch (ServiceException e1) {

        errorResponse = e1.getMessage();
        errorCode = e1.getResponseCode().getCode();
        errorMessage = e1.getResponseCode().getResponseMessage();

        LOGGER.logp(Level.SEVERE, e1.getStackTrace()[0].getClassName(),
            e1.getStackTrace()[0].getMethodName(), e1.getMessage(), e1);

      }

      // These values always replace whatever an inner branch set. The status becomes 500 with
      // DATABASE_ERROR, so the callback omits errorResponse.
      errorResponse = e.getMessage();
      httpStatusCode = ResponseCode.INTERNAL_SERVER_ERROR.getCode();
      errorCode = ErrorType.DATABASE_ERROR.getCode();
      errorMessage = ResponseCode.INTERNAL_SERVER_ERROR.getResponseMessage();

      LOGGER.logp(Level.SEVERE, e.getStackTrace()[0].getClassName(),
          e.getStackTrace()[0].getMethodName(), e.getMessage(), e);

    }

    // Without the job row there is no callback address to report the failure to.
    if (jobDetails == null) {
      return;
    }

    // jobDetails is non-null here only if the row was parsed. A DataAccessException during the
    // status updates still reaches this point and sends the error callback.
    JSONObject algorithmParameters = jobDetails.getJSONObject("algorithmConfigs");

    postCallBack(jobDetails.getString("callBackURL"), results, jobID,
        algorithmParameters.getString("notifyDomain"), errorResponse, httpStatusCode, errorCode,
        errorMessage, zmlErrorCode, zmlException, algorithmParameters.getBoolean("test"));

  }

  /**
   * Adds a request to the scheduler for processing.
   *
   * @param zuid user ID
   * @param fileConfigurations The file configurations
   * @param algorithmParameters The algorithm parameters
   * @param modelOperation The model operation to be performed
   * @param callBackURL The callback URL for notifications
   * @param machineSpec The machine specification for resource allocation
   * @param dataTransferDomain The domain for data transfer
   * @param notifyDomain The domain for notifications
   * @param isTest A flag indicating whether it's a test
   * @param updateType The data mode for processing
   * @param stagingCall A flag indicating whether it's a staging call
   * @return A JSON object containing the model ID or a status message
   * @throws ServiceException if an error occurs while processing the request
   */
  public static JSONObject addRequestToScheduler(String zuid, String fileConfigurations,
      String algorithmParameters, ModelOperation modelOperation, String callBackURL,
      String machineSpec, String dataTransferDomain, String notifyDomain, boolean isTest,
      String updateType, boolean stagingCall) throws ServiceException {

    // The DSML generators must be initialised before the JOB_ID sequence is read. A persistence
    // failure becomes a DATABASE_ERROR ServiceException, and in that case nothing is stored.
    try {
      SequenceGeneratorRepository.initGeneratorValues("DSML");
    } catch (PersistenceException e) {
      throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR,
          "Exception while accessing Database!", e);
    }

    Long jobID =
        (Long) SequenceGeneratorRepository.get("AUTOMLCUSTOMJOBIDS.JOB_ID").nextValue();

    JSONObject algorithmParams = new JSONObject(algorithmParameters);
    // The domains are stored inside the algorithm configs so that run can later read notifyDomain
    // from the persisted row.
    algorithmParams.put("dataTransferDomain", dataTransferDomain).put("notifyDomain", notifyDomain);

    JSONObject fileConfigs = new JSONObject(fileConfigurations);

    String modelID = "";

    // Only training creates a new model ID. It needs exactly one entry under algorithmType, so
    // zero or two entries fail with BAD_REQUEST before any row is written. For UPDATE and QUERY
    // the ID comes from addJobDetails.
    if (modelOperation.equals(ModelOperation.TRAIN)) {
      modelID = modelIDGenerator(algorithmParams.getJSONObject("algorithmType").length());
    }

    // dataMode, machineSpec and test are kept with the job row so that run and the callback can
    // use them. run reads test back to choose the callback form.
    algorithmParams.put("dataMode", updateType);
    algorithmParams.put("machineSpec", machineSpec);
    algorithmParams.put("test", isTest);

    addJobDetails(jobID, modelID, zuid, algorithmParams, fileConfigs, modelOperation, callBackURL);

    MLJobProcessor mlJobProcessor = AiopsAPIFactory.getJobProcessor();

    // On-premise setups, where is.onpremise is true, always use asynchThreadPool. Otherwise the
    // pool depends on machineSpec, for example "16" maps to DSMLBriefQueue.
    String threadPoolName =
        Configuration.getBoolean("is.onpremise", "false") ? "asynchThreadPool"
            : MACHINE_SPECIFIC_THREAD_POOLS.get(machineSpec);

    // The model row exists before the job can run and set it INPROGRESS.
    if (modelOperation == ModelOperation.TRAIN) {
      addModelDetails(modelID, zuid, modelOperation, jobID);
    }

    // Scheduling happens last, so the job and model rows already exist when run looks them up by
    // this job ID.
    mlJobProcessor.addSchedule(jobID, threadPoolName);

    switch (modelOperation) {

      case TRAIN:
        // Only TRAIN returns the model ID, because it is the only operation that generates one
        // here.
        return new JSONObject().put("ModelID", modelID);

      case UPDATE:
        return new JSONObject().put("message", "Update has started");

      case QUERY:
        return new JSONObject().put("message", "Query has started");

      default:
        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_MODEL_OPERATION,
            "Unsupported model operation specified");

    }

  }

  /**
   * helper method to save to AutoML Model Details Table.
   * @param modelID     model ID
   * @param zuid        user ID
   * @param modelOperation model operation
   * @throws ServiceException if the details cannot be inserted
   */
  public static void saveToModelTable(String modelID, String zuid, ModelOperation modelOperation)
      throws ServiceException {
    // A jobID of -1 tells addModelDetails that no job will run, so the model is stored directly as
    // SUCCESS.
    addModelDetails(modelID, zuid, modelOperation, -1);
  }

  /**
   * helper method to save to AutoML Model Details Table.
   * @param modelID     model ID
   * @param zuid        user ID
   * @param modelOperation model operation
   * @param jobID job ID, -1 when no job is scheduled
   * @throws ServiceException if the details cannot be inserted
   */
  protected static void addModelDetails(String modelID, String zuid, ModelOperation modelOperation,
      long jobID) throws ServiceException {

    // Models tied to a job start as SCHEDULED, and run later moves them to SUCCESS or deletes them
    // on failure.
    String status = ProcessStatus.SCHEDULED.toString();

    if (jobID == -1) {
      status = ProcessStatus.SUCCESS.toString();
    }

    Row modelDetails = new Row("AUTOMLMODELDETAILS");

    modelDetails.set("MODEL_ID", modelID);
    modelDetails.set("USERID", zuid);
    modelDetails.set("STATUS", status);

    try {

      DatabaseUtils.addRow("AUTOMLMODELDETAILS", modelDetails);
      LOGGER.log(Level.INFO,
          "Table : {0} , Process : Inserting Details into DB , ModelID : {1} , JobID : {2} "
              + ", Model Operation : {3}",
          new Object[] {"AUTOMLMODELDETAILS", modelID, jobID, modelOperation});

    } catch (MetaDataException | DataAccessException e) {
      throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR,
          String.format("Error while inserting details into DB  , Table : %s",
          "AUTOMLMODELDETAILS"), e);
    }

  }

  /**
   * helper method to save to AutoML Job Details Table.
   * @param jobID job ID
   * @param modelID     model ID
   * @param zuid         user ID
   * @param algorithmConfigs  algorithmConfigs
   * @param fileConfigs fileConfigs
   * @param modelOperation  modelOperation , train, query or update
   * @param callBackURL callBackURL
   */
  protected static void addJobDetails(Long jobID, String modelID, String zuid,
      JSONObject algorithmConfigs, JSONObject fileConfigs, ModelOperation modelOperation,
      String callBackURL) throws ServiceException {

    // Each algorithmType entry is inspected. An entry's own modelId overrides the passed model ID,
    // and when several entries exist the last one visited wins.
    Iterator<String> algorithmIterator = algorithmConfigs.getJSONObject("algorithmType").keys();

    while (algorithmIterator.hasNext()) {

      String algorithm = algorithmIterator.next();
      JSONObject algorithmParams = algorithmConfigs.getJSONObject("algorithmType").getJSONObject(algorithm);

      if (algorithmParams.has("modelId")) {
        modelID = algorithmParams.getString("modelId");
      } else if (modelOperation.equals(ModelOperation.QUERY)) {
        modelID = modelIDGenerator(1);
      }

    }

    Row row = new Row("AUTOMLJobDetails");

    row.set("JOBID", jobID);
    row.set("FILECONFIGS", fileConfigs);
    row.set("USERID", zuid);
    row.set("METHOD", modelOperation.getName());
    row.set("CALLBACKURL", callBackURL);
    row.set("ALGORITHMPARAMS", algorithmConfigs);
    row.set("MODEL_ID", modelID);
    row.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
    // The count starts at 0 so that run's first increment gives attempt 1 out of the three
    // allowed.
    row.set("RETRY_COUNT", 0);

    try {

      DatabaseUtils.addRow("AUTOMLJobDetails", row);
      LOGGER.log(Level.INFO,
          "Table : {0} , Process : Inserting Details into DB , "
              + "\nJob Details ::: ModelID : {1} , JobID : {2} "
              + "\nAlgorithmConfigs : {3}, \nFileConfigs : {4}",
          new Object[] {"AUTOMLJobDetails", modelID, jobID, algorithmConfigs.toString(),
          fileConfigs.toString()});

    } catch (MetaDataException | DataAccessException e) {
      throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATABASE_ERROR,
          "Error while accessing inserting data !", e);
    }

  }

  /**
   * generates a UUID for the model.
   * @param nOfModels number of models in modelType
   * @return model ID
   * @throws ServiceException if more or fewer than one model is requested
   */
  private static String modelIDGenerator(int nOfModels) throws ServiceException {

    String modelID = "";

    // Only a count of exactly 1 is accepted. The loop therefore runs once and returns one random
    // UUID string.
    if (nOfModels == 1) {

      for (int eachModel = 0; eachModel < nOfModels; eachModel++) {
        modelID = UUID.randomUUID().toString();
      }

    } else {
      throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE,
          "Only one model is allowed per request");
    }

    return modelID;

  }

  /**
   * Sends the job outcome to the caller. If results is null, it builds a single-element array
   * holding an error object from the given fields, then posts it with retries.
   */
  private void postCallBack(String callBackURL, JSONArray results, long jobID, String notifyDomain,
      String errorResponse, int httpStatusCode, int errorCode, String errorMessage,
      int zmlErrorCode, boolean zmlException, boolean isTest) {

    if (results == null) {

      // For status 500 the errorResponse value is null, and org.json's put removes the key instead
      // of storing null. Internal error text therefore never reaches the callback.
      JSONObject errorResult =
          new JSONObject()
              .put("status", httpStatusCode)
              .put("message", errorMessage)
              .put("errorCode", errorCode)
              .put("errorResponse", httpStatusCode == 500 ? null : errorResponse);

      // zmlErrorCode is added only for ZML failures, so other error objects carry no such key.
      if (zmlException) {
        errorResult.put("zmlErrorCode", zmlErrorCode);
      }

      results = new JSONArray().put(errorResult);

      LOGGER.log(Level.SEVERE, "JobResults ::: {0}", results);
    }

    // Test jobs post to the callback URL exactly as given and without a signature. Otherwise the
    // callback is treated as a path appended to the notify domain's asyncnotify endpoint over
    // HTTPS.
    String apiURL =
        isTest ? callBackURL : "https://" + notifyDomain
            + "/automlapi/asyncnotify" + callBackURL;

    LOGGER.log(Level.INFO,
        "Process : Post Results using callBack , Status : {0} , JobID : {1}",
        new Object[] {ProcessStatus.SCHEDULED, jobID});

    // Attempts are numbered 1 to 3, with a 3 second pause before the second and third. After the
    // third failure the method returns without further notice.
    int tryCallBack = 1;

    while (tryCallBack < 4) {

      try {

        if (tryCallBack > 1) {
          Thread.sleep(3000);
        }

        LOGGER.log(Level.INFO, "Posting Results using {0} : Attempt - {1}",
            new Object[] {isTest ? "TestcallBack" : "callBack", tryCallBack});

        URIBuilder builder = new URIBuilder(apiURL);
        HttpPost httpPost = new HttpPost(builder.build());

        if (!isTest) {
          // Only non-test calls are signed, because the test URL is not routed through the notify
          // domain.
          httpPost.setHeader("Authorization", "SystemAuth " + SecurityUtil.sign());
        }

        // The same array is re-sent on every attempt, so the receiver may see a body it has
        // already accepted if an earlier response was lost.
        httpPost.setEntity(new StringEntity(results.toString()));

        HttpClientResponseHandler<Void> responseHandler = new HttpClientResponseHandler<Void>() {
          @Override
          public Void handleResponse(final ClassicHttpResponse response)
              throws HttpException, IOException {

            int statusCode = response.getCode();
            String reasonPhrase = response.getReasonPhrase();

            // Any status other than 200 is thrown as an HttpException. It falls into the catch
            // below, which logs it and moves on to the next attempt.
            if (statusCode != 200) {

              String message =
                  String.format(
                      "Process : Post Results using callBack , Status : %s , StatusCode : %d , "
                          + "Reason : %s , JobID : %d", ProcessStatus.FAILURE, statusCode,
                      reasonPhrase, jobID);

              throw new HttpException(message);

            }

            LOGGER.log(Level.INFO,
                "Process : Post Results using callBack , Status : {0} , StatusCode : {1} "
                    + ", JobID : {2}",
                new Object[] {ProcessStatus.SUCCESS, statusCode, jobID});

            return null;

          }

        };

        AutoMLUtils.HTTP_CLIENT.execute(httpPost, responseHandler);

        // A 200 response ends the method, so the remaining attempts are skipped.
        return;

      } catch (Exception exception) {
        // Every failure is handled the same way here, whether it comes from URI building, signing,
        // the network, a non-200 status or the sleep being interrupted.
        LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
      }

      tryCallBack += 1;

    }

  }

}
