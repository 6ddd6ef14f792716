/*
 * Runs one AutoML job from start to finish. The constructor marks the job in progress, reads the
 * operation and the configs from jobDetails, and sends the work to training, updating or querying.
 * Training and updating gather rows (for an APPEND update, the persisted rows come first), persist
 * them, then for each algorithm key preprocess the rows, train, and persist the shared model.
 * Querying loads the stored model, preprocesses the incoming or stored rows, and scores them. It
 * then writes every row back with its results through a post-processing step picked by algorithm,
 * and that step appends output columns to the headers list it is given. The only instance state is
 * the results array, which getResults exposes once the constructor returns.
 */
package dsml.pipeline.automl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;

import dsml.ModelOperation;
import dsml.ProcessStatus;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;
import dsml.pipeline.automl.model.ExplainableModelUtils;
import dsml.pipeline.automl.pmml.PmmlModel;
import dsml.utils.DatabaseUtils;
import dsml.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pmml4s.model.Model;

import zml.lib.anomaly.rpca.RPCAParameters;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.ForecastParameters;
import zml.lib.learning.decisiontree.DecisionTree;
import zml.lib.learning.randomforest.RandomForest;
import zml.lib.pipeline.automl.AutoMLModel;
import zml.lib.regression.ols.OLSRegressionResult;

/**
 * All the work happens inside the constructor, so a caller builds an instance and then reads
 * getResults. Every validation failure comes out as a ServiceException thrown from the
 * constructor, with a response code and error type chosen at the point of failure.
 */
public class ModelOperationsHandler {
    private static final Logger LOGGER = Logger.getLogger(ModelOperationsHandler.class.getName());
    /**
     * For TRAIN and UPDATE this field is replaced by the trainer's array, which holds one result
     * object per algorithm key. For QUERY the single query result object is appended to the empty
     * array, so it ends up with exactly one element.
     */
    private JSONArray results;

    // Algorithms whose data import is subject to dimension limits
    private static final Set<String> DIMENSION_LIMIT_ALGOS = Set.of(
            "randomForestRegression",
            "randomForestClassification",
            "decisionTreeRegression",
            "decisionTreeClassification",
            "regression", "classification"
    );


    /**
     * Writes the INPROGRESS status and the start time to the job row before any configuration is
     * read. A missing config key therefore fails only after those two updates have been made.
     */
    public ModelOperationsHandler(long jobID, JSONObject jobDetails) throws JSONException, Exception {
        results = new JSONArray();

        // One criteria object, matched on JOBID, serves both row updates that follow.
        Criteria jobDetailsCriteria = new Criteria(new Column("AUTOMLJobDetails", "JOBID"), jobID, 0);
        DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "STATUS", ProcessStatus.INPROGRESS.name());
        LOGGER.log(Level.INFO, "Table : {0} , JobStatus Updated to : {1} , JobID : {2}", new Object[]{"AUTOMLJobDetails", ProcessStatus.INPROGRESS, jobID});
        long startTime = System.currentTimeMillis();
        DatabaseUtils.updateRow("AUTOMLJobDetails", jobDetailsCriteria, "EXECUTION_START_TIME", new Timestamp(startTime));
        LOGGER.log(Level.INFO, "Table : {0} , ExecutionStartTime Updated to : {1} , JobID : {2}", new Object[]{"AUTOMLJobDetails", startTime, jobID});

        // The enum object itself is stored under this key, not its name. A caller that puts a
        // plain string here gets a ClassCastException instead of a ServiceException.
        ModelOperation modelOperation = (ModelOperation) jobDetails.get("modelOperation");
        JSONObject algorithmConfigurations = jobDetails.getJSONObject("algorithmConfigs");
        JSONObject fileConfigurations = jobDetails.getJSONObject("fileConfigs");

        LOGGER.log(Level.INFO, "Process : Execution Triggered , Model Operation : {0} , JobID : {1} \nAlgorithm Configurations : {2}", new Object[]{modelOperation, jobID, algorithmConfigurations});
        boolean isTimeSeriesAlgo;
        boolean isOnTheFlyAlgo;
        AutoMLParameters autoMLParameters = new AutoMLParameters();
        /*
         * Validations for AutoML Parameters
         */
        isTimeSeriesAlgo = AutoMLUtils.isTimeSeriesAlgo(algorithmConfigurations);
        isOnTheFlyAlgo = AutoMLUtils.isOnTheFlyAlgo(algorithmConfigurations);
        //dataTypeList
        if(modelOperation == ModelOperation.QUERY && isOnTheFlyAlgo){
            autoMLParameters.setDataTypeList(new JSONArray());
        }
        else{
            autoMLParameters.setDataTypeList(algorithmConfigurations.getJSONArray("dataTypeList"));
        }
        //timeConfig and targetIndex
        if (isTimeSeriesAlgo && modelOperation != ModelOperation.QUERY) {
            JSONObject timeConfigurations = fileConfigurations.getJSONObject("timeConfigs");
            autoMLParameters.setTimeConfig(timeConfigurations.toString());
            checkTimeIndex(timeConfigurations);
        } else if (!isTimeSeriesAlgo) {
            // A missing targetIndex becomes an empty array rather than an error. Algorithms that
            // need a target are rejected later in trainer by validateTargetIndexForAlgorithm.
            JSONArray targetIndex = algorithmConfigurations.has("targetIndex") ? algorithmConfigurations.getJSONArray("targetIndex") : new JSONArray();
            autoMLParameters.setTargetIndex(targetIndex);
        }

        JSONObject algorithmType = algorithmConfigurations.getJSONObject("algorithmType");
        Iterator<String> algorithmIterator = algorithmType.keys();
        // Only the first key is taken here, and only the UPDATE branch uses it, to find the
        // modelId. With more than one key, which one comes first depends on JSONObject's key
        // order. trainer still walks every key.
        String algorithm = algorithmIterator.next();

        switch (modelOperation) {
            case TRAIN:
                // Training needs dataFetchConfig, functionFetchConfig, dataTransferDomain and
                // machineSpec. getJSONObject and getString throw a JSONException when a key is
                // absent, so a missing key aborts the job here.
                autoMLParameters.setDataFetchConfig(fileConfigurations.getJSONObject("dataFetchConfig").toString())
                        .setFunctionFetchConfig(fileConfigurations.getJSONObject("functionFetchConfig").toString())
                        .setDataTransferDomain(algorithmConfigurations.getString("dataTransferDomain"))
                        .setMachineSpec(algorithmConfigurations.getString("machineSpec"));
                if (isTimeSeriesAlgo) {
                    // Copying timeConfigs into the algorithm configuration makes persistParameter
                    // store it with the model. query() reads it back from there to find the time
                    // column and date format for on-the-fly time-series queries.
                    algorithmConfigurations.put("timeConfigs", fileConfigurations.getJSONObject("timeConfigs"));
                    autoMLParameters.setTimeConfig(fileConfigurations.getJSONObject("timeConfigs").toString());
                }
                String modelID = jobDetails.getString("modelId");
                // The model row is matched on the MODEL_ID that comes from jobDetails. Only UPDATE
                // takes the id from inside the algorithm parameters instead.
                Criteria modelDetailsCriteria = new Criteria(new Column("AUTOMLMODELDETAILS", "MODEL_ID"), modelID, 0);
                try {
                    DatabaseUtils.updateRow("AUTOMLMODELDETAILS", modelDetailsCriteria, "STATUS", ProcessStatus.INPROGRESS.name());
                    LOGGER.log(Level.INFO, "Table : {0} , ModelStatus Updated to : {1} , ModelID : {2} , JobID : {3}", new Object[]{"AUTOMLMODELDETAILS", ProcessStatus.INPROGRESS, modelID, jobID});
                } catch (ServiceException e) {
                    // The log line records FAILURE, and the exception is rethrown as an internal
                    // server error with the original message. No FAILURE status is written to the
                    // table here.
                    LOGGER.log(Level.INFO, "Table : {0} , ModelStatus Updated to : {1} , ModelID : {2} , JobID : {3}", new Object[]{"AUTOMLMODELDETAILS", ProcessStatus.FAILURE, modelID, jobID});
                    throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage());
                }
                results = trainer(autoMLParameters, algorithmType, modelID, jobID, modelOperation, isTimeSeriesAlgo, isOnTheFlyAlgo);

                // Parameters are persisted only after trainer returns without throwing. This
                // stored configuration, with its dataTypeList, timeConfigs and algorithmType, is
                // what query() later reads with retrieveParameter.
                StorageUtils.persistParameter(algorithmConfigurations, modelID);
                LOGGER.log(Level.INFO, "Persisting Parameters - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{ModelOperation.TRAIN, ProcessStatus.SUCCESS, modelID, jobID});
                break;

            case QUERY:
                // On-the-fly queries take no fetch configs because no new data is imported;
                // query() reads the rows persisted at training. Only the import configs, which the
                // post-processing export uses, plus the domain and machine size are needed.
                if(isOnTheFlyAlgo){
                    autoMLParameters.setFunctionImportConfig(fileConfigurations.getJSONObject("functionImportConfig").toString())
                            .setDataImportConfig(fileConfigurations.getJSONObject("dataImportConfig").toString())
                            .setDataTransferDomain(algorithmConfigurations.getString("dataTransferDomain"))
                            .setMachineSpec(algorithmConfigurations.getString("machineSpec"));
                }
                else{
                    autoMLParameters.setDataFetchConfig(fileConfigurations.getJSONObject("dataFetchConfig").toString())
                            .setFunctionFetchConfig(fileConfigurations.getJSONObject("functionFetchConfig").toString())
                            .setFunctionImportConfig(fileConfigurations.getJSONObject("functionImportConfig").toString())
                            .setDataImportConfig(fileConfigurations.getJSONObject("dataImportConfig").toString())
                            .setDataTransferDomain(algorithmConfigurations.getString("dataTransferDomain"))
                            .setMachineSpec(algorithmConfigurations.getString("machineSpec"));
                }
                // query returns one JSONObject, which is appended as the single element of
                // results.
                results.put(query(autoMLParameters, algorithmType, jobID, modelOperation, isTimeSeriesAlgo, isOnTheFlyAlgo));
                break;

            case UPDATE:
                // Updates need the same fetch settings as training, plus dataMode. trainer
                // compares dataMode with "APPEND" to decide whether the persisted rows are kept.
                autoMLParameters.setDataFetchConfig(fileConfigurations.getJSONObject("dataFetchConfig").toString())
                        .setFunctionFetchConfig(fileConfigurations.getJSONObject("functionFetchConfig").toString())
                        .setDataTransferDomain(algorithmConfigurations.getString("dataTransferDomain"))
                        .setMachineSpec(algorithmConfigurations.getString("machineSpec"))
                        .setUpdateType(algorithmConfigurations.getString("dataMode"));
                if (isTimeSeriesAlgo) {
                    algorithmConfigurations.put("timeConfigs", fileConfigurations.getJSONObject("timeConfigs"));
                    autoMLParameters.setTimeConfig(fileConfigurations.getJSONObject("timeConfigs").toString());
                }
                // For an update the model id is read from inside the chosen algorithm's
                // parameters, not from jobDetails. An algorithm entry without modelId is rejected
                // as a bad request.
                JSONObject algorithmParams = algorithmType.getJSONObject(algorithm);
                if (algorithmParams.has("modelId")) {
                    String modelId = algorithmParams.getString("modelId");
                    results = trainer(autoMLParameters, algorithmType, modelId, jobID, modelOperation, isTimeSeriesAlgo, isOnTheFlyAlgo);
                    // The updated configuration is stored under the same model id, so later
                    // queries see the parameters from the latest update.
                    StorageUtils.persistParameter(algorithmConfigurations, modelId);
                    LOGGER.log(Level.INFO, "Persisting Parameters - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{ModelOperation.UPDATE, ProcessStatus.SUCCESS, modelId, jobID});
                } else {
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_MODEL_ID, "ModelID is required for Update");
                }
                break;

            default:
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_MODEL_OPERATION, "Unsupported model operation specified");
        }
    }

    /**
     * Returns one result object per key in algorithmParameters, in iteration order. Rows, headers,
     * index lists, label encodings and the removed-row set are created once and shared by every
     * pass of the loop. An APPEND update prepends the persisted rows, and the combined rows are
     * persisted before any algorithm runs. Each pass then validates the request, preprocesses the
     * rows, and trains and persists through executeAlgorithms.
     */
    private JSONArray trainer(AutoMLParameters parameters, JSONObject algorithmParameters, String modelID, long jobID, ModelOperation modelOperation, boolean isTimeSeriesAlgo,boolean isOnTheFlyAlgo) throws Exception {
        int timeIndex = 0;
        ArrayList<DataType> inputDataTypeList = parameters.getDataTypeList();
        ArrayList<String> importedHeaders = new ArrayList<>();
        ArrayList<String> retrievedHeaders = new ArrayList<>();
        ArrayList<String> mappedDataTypeList = new ArrayList<>();
        // These enum names are what gets compared against the datatype list stored in the model,
        // and what the forecast type check reads.
        mappedDataTypeList.addAll(inputDataTypeList.stream().map(Enum::name).collect(Collectors.toList()));
        ArrayList<Integer> numericalIndices = new ArrayList<>();
        ArrayList<Integer> categoricalIndices = new ArrayList<>();
        ArrayList<Integer> targetIndices = new ArrayList<>();
        ArrayList<Integer> timeIndices = new ArrayList<>();
        Map<String, Map<String, Double>> labelEncodingMap = new HashMap<>();
        // One entry per column. When present, an entry is read as a String symbol at position 0
        // and a Boolean at position 1 that says whether the symbol comes before the number.
        // executeAlgorithms and the formatters rely on that shape.
        ArrayList<Object[]> specialCharacters = new ArrayList<>();
        List<double[]> tempDataList = new ArrayList<>();
        JSONArray trainingResults = new JSONArray();
        // Declared outside the algorithm loop, so preProcess receives the same set on every pass.
        Set<Integer> removedRecordIndices = new HashSet<>();
        // Training starts from an empty model. An update replaces it with the stored model, and
        // executeAlgorithms then overwrites its algorithm, sizes, types and encodings before
        // persisting it.
        AutoMLModel autoMLModel = new AutoMLModel();
        // machineSpec must be an integer string. Anything else throws NumberFormatException before
        // any data work begins.
        int machineSize = Integer.parseInt(parameters.getMachineSpec());
        
        if (isTimeSeriesAlgo) {
            validateForeCastDataTypeList(mappedDataTypeList);        
        } 

        Iterator<String> algorithmIterator = algorithmParameters.keys();
        // The do-while below calls next() before it checks for more keys, so an empty
        // algorithmType has to be rejected here.
        if (!algorithmIterator.hasNext()) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "AlgorithmType cannot be empty");
        }

        boolean append = true;
        //        Data retrieval
        List<String> importedInputData = new ArrayList<>();
        if (modelOperation.equals(ModelOperation.UPDATE)) {
            // Any dataMode other than exactly "APPEND" drops the persisted rows, so only the newly
            // imported rows are trained on and persisted.
            append = parameters.getUpdateType().equals("APPEND");
            List<String> retrievedInputData = null;
            if (append) {
                // try-with-resources closes the stored stream even when reading fails.
                try (InputStream storedDataInputStream = StorageUtils.retrieveData(modelID)) {
                    LOGGER.log(Level.INFO, "Process : Retrieve Persisted Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.SUCCESS, modelID, jobID});
                    retrievedInputData = convertInputStreamToList(storedDataInputStream);
                } catch (ServiceException e) {
                    LOGGER.log(Level.INFO, "Process : Persist Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                    throw e;
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Process : Retrieve Persisted Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INTERNAL_ERROR, e.getMessage());
                }
                importedInputData.addAll(retrievedInputData);
            }
            try {
                // The stored model is loaded for every update, including replace-mode ones. Its
                // headers, datatypes and algorithm are needed for the checks that follow.
                autoMLModel = StorageUtils.retrieveModel(AutoMLModel.class, modelID);
                retrievedHeaders.addAll(autoMLModel.getHeaders());
                LOGGER.log(Level.INFO, "Process : Model Deserialization - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.SUCCESS, modelID, jobID});
            } catch (ServiceException e) {
                LOGGER.log(Level.INFO, "Process : Model Deserialization - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Process : Model Deserialization - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage());
            }
            // The comparison is positional, so the same types in a different order fail. For
            // example, [NUMBER, DATE] against a stored [DATE, NUMBER] is rejected.
            if (!mappedDataTypeList.equals(autoMLModel.getDataTypeList()))
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.DATATYPE_MISMATCH, "Update datatype list must match trained datatype list");
        }

        //        Data Import
        ImportResult importResult = null;
        
        // Check if any of the provided algorithm keys are in our list of constrained ones
        boolean useDimensionLimits = algorithmParameters.keySet().stream()
                .anyMatch(DIMENSION_LIMIT_ALGOS::contains);

        // importedHeaders goes in empty and is read afterwards as the imported column names. This
        // call passes true where query() passes false, and dimension limits apply when any
        // algorithm key is in DIMENSION_LIMIT_ALGOS.
        importResult = AutoMLUtils.importData(parameters.getDataTransferDomain(),
                parameters.getDataFetchConfig(), parameters.getFunctionFetchConfig(), jobID, importedHeaders, true, machineSize, useDimensionLimits);
        // The new rows are appended after any persisted ones, so on an APPEND update the older
        // rows keep their positions at the front.
        importedInputData.addAll(importResult.getListOfData());
        LOGGER.log(Level.INFO, "Process : Data Import, Status : {0} , JobID : {1}", new Object[]{ProcessStatus.SUCCESS, jobID});

        //        Data Persisting
        try {
            // The full combined list is persisted before training. A later APPEND update, or an
            // on-the-fly query, reads exactly these lines back through retrieveData.
            StorageUtils.persistData(importedInputData, modelID);
            LOGGER.log(Level.INFO, "Process : Persist Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}, DataSize:{4}", new Object[]{modelOperation, ProcessStatus.SUCCESS, modelID, jobID, importedInputData.size()});
        } catch (ServiceException e) {
            LOGGER.log(Level.INFO, "Process : Persist Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Process : Persist Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage());
        }

        // The target indices come from parameters and are shared by every algorithm in the loop.
        if (parameters.getTargetIndex() != null && parameters.getTargetIndex().length != 0) {
            targetIndices.addAll(Arrays.stream(parameters.getTargetIndex()).boxed().collect(ArrayList::new, ArrayList::add, ArrayList::addAll));
        }
        // Only the first entry of timeIndex is used. constructor's checkTimeIndex has already
        // required the array to be non-empty and all digits.
        if (isTimeSeriesAlgo) {
            JSONObject timeConfigs = new JSONObject(parameters.getTimeConfig());
            JSONArray timeIndexParam = timeConfigs.getJSONArray("timeIndex");
            timeIndices.add(timeIndexParam.getInt(0));
        }
        String dateFormat = null;
        //        Pre-Processing
        //            Algorithms iteration
        do {
            // Recreated on each pass, so each algorithm only sees the rows that its own
            // preprocessing removed.
            ArrayList<double[]> removedRecordsList = new ArrayList<>();
            String algorithm = algorithmIterator.next();

            // PMML models can only be queried. Naming pmml in a training or update request fails
            // when its key is reached, after any earlier keys have already trained and persisted.
            if (algorithm.equals("pmml")) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "PMML format is not supported for training/updating models");
            }
            
            boolean isNoTargetAlgo = AutoMLUtils.isNoTargetAlgo(algorithm);
            
            // These two algorithms bypass both the time-index check and the target-index check
            // below.
            boolean skipValidation = (algorithm.equals("adjustedBoxPlot") || algorithm.equals("robustPCA"));
                        
            if (!skipValidation && isNoTargetAlgo) {
                // The time index is validated before it is read, so timeIndices.get(0) cannot fail
                // here. dateFormat stays null unless the time column is typed DATE.
                dateFormat = validateTimeIndexForNoTargetAlgo(timeIndices, mappedDataTypeList, parameters.getTimeConfig());
                timeIndex = timeIndices.get(0);
            }

            if (!skipValidation && !isNoTargetAlgo) {
                // Clustering algorithms must come without target indices, and all other algorithms
                // must have at least one.
                validateTargetIndexForAlgorithm(algorithm, targetIndices);
            }

            if (modelOperation.equals(ModelOperation.UPDATE)) {
                // For updates, each algorithm key must match the stored model's algorithm, and the
                // imported headers must match the stored columns or headers.
                validateHeadersForUpdate(algorithm, isOnTheFlyAlgo, autoMLModel, modelID, importedHeaders, retrievedHeaders);
            }

            JSONObject algorithmParams = algorithmParameters.getJSONObject(algorithm);
            LOGGER.log(Level.INFO, "Process : Model Operation - {0} , Status : {1} , Algorithm : {2} , ModelID : {3} , JobID : {4}", new Object[]{modelOperation, ProcessStatus.SCHEDULED, algorithm, modelID, jobID});
            // The false argument selects training mode (query() passes true), and the target
            // indices are passed in. The returned matrix and the tempDataList rows both feed
            // executeAlgorithms.
            double[][] data = AutoMLUtils.preProcess(importedInputData, tempDataList, removedRecordsList, algorithm, importedHeaders, inputDataTypeList,
                    numericalIndices, categoricalIndices, labelEncodingMap, specialCharacters, targetIndices, removedRecordIndices,
                    false, isTimeSeriesAlgo, timeIndex, dateFormat,machineSize);

            //                Algorithm Execution
            trainingResults.put(executeAlgorithms(algorithm, tempDataList, data, removedRecordIndices, modelID, importedHeaders, mappedDataTypeList,
                    targetIndices, numericalIndices, categoricalIndices, labelEncodingMap, specialCharacters, algorithmParams, autoMLModel));
            LOGGER.log(Level.INFO, "Process : Model Operation - {0} , Status : {1} , Algorithm : {2} , ModelID : {3} , JobID : {4}", new Object[]{modelOperation, ProcessStatus.SUCCESS, algorithm, modelID, jobID});
        } while (algorithmIterator.hasNext());

        // When any pass throws, the results of earlier passes are discarded, but the models they
        // persisted remain stored.
        return trainingResults;
    }


    /**
     * Scores rows against a stored model, or, for hierarchical and dbScan without a modelId, runs
     * without one. Rows come from a fresh import, or for on-the-fly algorithms from the data
     * persisted at training. Preprocessing happens before the switch (PMML is converted
     * separately), and headers and feature counts are checked against the stored model. After
     * scoring, one post-processing routine chosen by algorithm merges results with the rows and
     * exports them, and the returned JSON holds the per-algorithm output.
     */
    private JSONObject query(AutoMLParameters parameters, JSONObject algorithmParameters, long jobID, ModelOperation modelOperation, boolean isTimeSeriesAlgo, boolean isOnTheFlyAlgo) throws Exception {
        ArrayList<String> outputArrFields = new ArrayList<>();
        ArrayList<DataType> dataTypeList = parameters.getDataTypeList();
        ArrayList<String> headers = new ArrayList<>();
        JSONArray dataStringType = new JSONArray();
        for(DataType dtype : dataTypeList){
            dataStringType.put(dtype.name());
        }
        int timeIndex = 0;
        JSONObject storedAlgoParams = new JSONObject();
        boolean epochConversion = false;
        Model pmml4sModel = null;
        PmmlModel pmmlModel = null;
        List<Integer> invalidLabelRecords = null;
        ArrayList<ArrayList<String>> pmmlQueryResults = new ArrayList<>();
        JSONObject resultJSON = new JSONObject();
        List<double[]> dataList = new ArrayList<>();
        ArrayList<String> queryResults = new ArrayList<>();
        Set<Integer> removedRecordIndices = new HashSet<>();
        ArrayList<Integer> numericalIndices = new ArrayList<>();
        ArrayList<Integer> categoricalIndices = new ArrayList<>();
        Map<String, Map<String, Double>> labelEncodingMap = new HashMap<>();
        ArrayList<Object[]> specialCharacters = new ArrayList<>();
        boolean hasModelID = false;
        double[][] data = null;
        String dateFormat = null;
        ArrayList<double[]> removedRecordsList = new ArrayList<>();
        AutoMLModel autoMLModel = new AutoMLModel();
        List<Map<String, Object>> pmmlQueryData = null;
        // Only the first key of algorithmType is queried. Any other keys are ignored.
        String algorithm = algorithmParameters.keys().next();
        JSONObject algorithmParams=algorithmParameters.getJSONObject(algorithm);
        boolean isPMML = algorithm.equals("pmml");
        // Parsed the same way as in trainer, so a non-numeric machineSpec throws
        // NumberFormatException.
        int machineSize = Integer.parseInt(parameters.getMachineSpec());
        String modelID;

        // With a modelId, the stored model supplies the label encodings and must have been trained
        // with the same algorithm. hasModelID turns on the header and feature-size checks further
        // down.
        if (algorithmParams.has("modelId")) {
            modelID = algorithmParams.getString("modelId");
            try {
                autoMLModel = StorageUtils.retrieveModel(AutoMLModel.class, modelID);
                LOGGER.log(Level.INFO, "Process : Model Deserialization - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.SUCCESS, modelID, jobID});
            } catch (ServiceException e) {
                LOGGER.log(Level.INFO, "Process : Model Deserialization - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Process : Model Deserialization - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage());
            }
            labelEncodingMap = autoMLModel.getLabelMapList();
            if(!autoMLModel.getAlgorithm().equals(algorithm)){
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "Algorithm type mismatch with training algorithm");
            }
            hasModelID = true;


        } else if(algorithm.equals("hierarchical") || algorithm.equals("dbScan")){
            // hierarchical and dbScan may run without a modelId. They keep the empty default
            // model, and the header and feature-size checks are skipped.
            modelID = "";
        } else {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_MODEL_ID, "ModelID is required for Query!");
        }

        List<String> importedInput = null;

        if(isOnTheFlyAlgo){
            // The stored algorithm configuration itself, as persistParameter wrote it.
            storedAlgoParams = StorageUtils.retrieveParameter(modelID);
            // The constructor gave on-the-fly queries an empty type list, so after this loop the
            // list holds exactly the stored types in stored order.
            JSONArray storedDataTypeList = storedAlgoParams.getJSONArray("dataTypeList");
            for(Object eachType: storedDataTypeList){
                // DataType.valueOf throws IllegalArgumentException for a stored name that is not
                // an enum constant.
                dataTypeList.add(DataType.valueOf(String.valueOf(eachType)));
            }
            LOGGER.log(Level.INFO, "Fetching Parameters, Status : Success , ModelID: {0},  JobID: {1} ", new Object[]{modelID, jobID});
        }

        ImportResult importResult = null;

        if (!isOnTheFlyAlgo) {
            // Non-on-the-fly queries import fresh rows, and headers goes in empty to be read
            // afterwards as the column names. Both booleans are false here, unlike trainer's call.
            importResult = AutoMLUtils.importData(parameters.getDataTransferDomain(),
                    parameters.getDataFetchConfig(), parameters.getFunctionFetchConfig(), jobID, headers, false, machineSize, false);
            importedInput = importResult.getListOfData();
        }
        else {
            if (isTimeSeriesAlgo) {
                // The time column position and date format come from the timeConfigs that TRAIN
                // and UPDATE copied into the persisted parameters. The date format is read only
                // when that column is typed DATE, which also switches on epochConversion for the
                // post-processing step.
                timeIndex = storedAlgoParams.getJSONObject("timeConfigs").getJSONArray("timeIndex").getInt(0);
                epochConversion = dataTypeList.get(timeIndex) == DataType.DATE;
                if (epochConversion) {
                    JSONObject timeConfigs = storedAlgoParams.getJSONObject("timeConfigs");
                    dateFormat = timeConfigs.getJSONArray("dateFormat").getString(0);

                }
            }
            // The stream is closed in the finally block, whether the read succeeds or fails.
            InputStream storedDataInputStream = null;
            try{
                storedDataInputStream = StorageUtils.retrieveData(modelID);
                LOGGER.log(Level.INFO, "Process : Retrieve Persisted Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.SUCCESS, modelID, jobID});
                importedInput = convertInputStreamToList(storedDataInputStream);

            } catch (ServiceException e) {
                LOGGER.log(Level.INFO, "Process : Retrieve Persisted Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                throw e;
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "Process : Retrieve Persisted Data - {0} , Status : {1} , ModelID : {2} , JobID : {3}", new Object[]{modelOperation, ProcessStatus.FAILURE, modelID, jobID});
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.FILE_OPERATION_FAILED, e.getMessage(), e);
            } finally{
                if (storedDataInputStream != null) {
                    storedDataInputStream.close();
                }
            }
        }
        LOGGER.log(Level.INFO, "Process : Data Import, Status : {0} , JobID : {1}", new Object[]{ProcessStatus.SUCCESS, jobID});
        ArrayList<String> storedHeaders = autoMLModel.getHeaders();
        // With no fresh import, on-the-fly queries take their column names from the model. The
        // same list object is then extended by post-processing.
        if(isOnTheFlyAlgo){ headers = storedHeaders;}
        HashMap<String, Object> pmmlMeta = null;
        if (isPMML) {
            // The PMML path reads rows from importResult, turns each one into a map keyed by
            // header, and notes which rows hold values outside the model's allowed field values.
            // The model is rebuilt from its stored PMML text with pmml4s.
            pmmlQueryData = AutoMLUtils.convertToScalaMap(importResult.getListOfData(), headers);
            pmmlModel = autoMLModel.getPmmlModel();
            pmmlMeta = pmmlModel.getMetaData();
            invalidLabelRecords = validatePmmlQueryData(pmmlQueryData, pmmlMeta);
            pmml4sModel = Model.fromString(pmmlModel.getContent());
            ArrayList<String> modelInputTypeList = (ArrayList<String>) pmmlMeta.get("input_field_types");
            JSONArray modelInputTypes = new JSONArray(modelInputTypeList);
            Iterator<Object> iter = modelInputTypes.iterator();
            ObjectMapper objectMapper = new ObjectMapper();
            // Both type lists are sorted before comparing, so column order is ignored but counts
            // must agree. For example, query [NUMBER, DATE] matches model [DATE, NUMBER], while
            // [NUMBER, NUMBER] does not match [NUMBER, DATE].
            List<String> queryTypeList = Arrays.asList(objectMapper.readValue(dataStringType.toString(), String[].class));
            List<String> modelTypeList = Arrays.asList(objectMapper.readValue(modelInputTypes.toString(), String[].class));
            queryTypeList.sort(String::compareTo);
            modelTypeList.sort(String::compareTo);
            if (!queryTypeList.equals(modelTypeList)) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATATYPE_LIST, "Invalid datatype format");
            }
            // Every type name in the model's input field list has to parse as a DataType constant.
            while(iter.hasNext()){
                if(!EnumSet.allOf(DataType.class).contains(DataType.valueOf(String.valueOf(iter.next())))){
                    LOGGER.log(Level.INFO, "Process : Model ParamsCheck  , Status: Failure , ModelID: {0} , JobID :{1}" , new Object[]{modelID, jobID});
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE,"Invalid datatype list");
                }
            }

        } else {
            boolean queryMode = true;
            // queryMode is true and no target indices are passed, so preProcess treats every
            // column as a feature. Rows it drops are recorded in removedRecordIndices and
            // removedRecordsList for post-processing.
            data = AutoMLUtils.preProcess(importedInput, dataList, removedRecordsList, algorithm, headers, dataTypeList,
                    numericalIndices, categoricalIndices, labelEncodingMap, specialCharacters, null, removedRecordIndices,
                    queryMode, isTimeSeriesAlgo, timeIndex, dateFormat,machineSize);
        }

        if (hasModelID) {
            for (int eachValue = 0; eachValue < Math.min(headers.size(), storedHeaders.size()); eachValue++) {
                String eachHeader = headers.get(eachValue).replace("\uFEFF", "").trim();
                String storedHeader = storedHeaders.get(eachValue).replace("\uFEFF", "").trim();

                if(!eachHeader.equals(storedHeader)) {
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.FEATURE_MISMATCH, "Given headers must match with the headers used for training");
                }
            }
            int expectedFeatureSize;
            // featureSize is the header count saved at training. Algorithms for which
            // usesFullFeatureSize returns false expect one column fewer at query time: a model
            // trained on 5 headers takes 4 here.
            boolean usesFullFeatureSize = AutoMLUtils.usesFullFeatureSize(algorithm, isPMML, isTimeSeriesAlgo);
            if(usesFullFeatureSize) {
                if(isPMML){
                    // PMML output field names are read only on this branch. When they are not
                    // read, postProcessPmml receives an empty list and adds no output columns.
                    outputArrFields = (ArrayList<String>)  pmmlMeta.get("output_fields");
                }
                expectedFeatureSize = autoMLModel.getFeatureSize();
            }
            else{
                expectedFeatureSize = autoMLModel.getFeatureSize() - 1;
            }
            if (expectedFeatureSize != headers.size()) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.FEATURE_MISMATCH, "Given header size must match with the headers used for training");
            }
        }

        Algorithms algorithms = new Algorithms();
        LOGGER.log(Level.INFO, "Process : Model Operation - {0} , Status : {1} , Algorithm : {2} , ModelID : {3} , JobID : {4}",
                new Object[]{modelOperation, ProcessStatus.SCHEDULED, algorithm, modelID, jobID});
        // The clustering flag decides whether the generic post-process names the appended column
        // "Cluster Results" or "Predictions".
        boolean clustering = false;
        String[][] dataMatrix = null;

        //        Query and Validations
        //            Algorithms Iteration
        switch (algorithm) {
            case "olsRegression":
                OLSRegressionResult olsRegression = autoMLModel.getOlsRegression();
                // Regression and tree queries pass the model's stored target symbol and its
                // before-number flag, so predictions can be formatted like the target values seen
                // at training.
                queryResults.addAll( algorithms.queryOLSModel(olsRegression, data, autoMLModel.getSpecialCharacters(), autoMLModel.isBeforeNumeric(), resultJSON));
                break;
            case "decisionTreeRegression":
                DecisionTree decisionTreeRegression = autoMLModel.getDecisionTree();
                queryResults.addAll(algorithms.queryDecisionTreeModel(data, decisionTreeRegression, autoMLModel.getSpecialCharacters(), autoMLModel.isBeforeNumeric(), true, autoMLModel.getTargetLabelMap(), resultJSON));
                break;
            case "randomForestRegression":
            case "regression":
                RandomForest randomForestRegression = autoMLModel.getRandomForest();
                queryResults.addAll(algorithms.queryRandomForestModel(data, randomForestRegression, true, autoMLModel.getSpecialCharacters(), autoMLModel.isBeforeNumeric(), autoMLModel.getTargetLabelMap(), resultJSON));
                break;
            case "decisionTreeClassification":
                DecisionTree decisionTreeClassification = autoMLModel.getDecisionTree();
                queryResults.addAll(algorithms.queryDecisionTreeModel(data, decisionTreeClassification, autoMLModel.getSpecialCharacters(), autoMLModel.isBeforeNumeric(), false, autoMLModel.getTargetLabelMap(), resultJSON));
                break;
            case "randomForestClassification":
            case "classification":
                RandomForest randomForestClassification = autoMLModel.getRandomForest();
                queryResults.addAll(algorithms.queryRandomForestModel(data, randomForestClassification, false, autoMLModel.getSpecialCharacters(), autoMLModel.isBeforeNumeric(),  autoMLModel.getTargetLabelMap(), resultJSON));
                break;
            case "kMeansPP":
                clustering = true;
                ArrayList<double[]> kMeansPPCentroids = autoMLModel.getKmeansppCentroids();
                // When reading the stored normalization flag throws, k-means++ defaults to
                // normalizing (true). kPrototypes below defaults to false.
                Boolean normalizeKMeansPP = null;
                try {
                    normalizeKMeansPP = autoMLModel.getNormalizeKMeansPP();
                } catch (Exception e) {
                    normalizeKMeansPP = true;
                }
                queryResults.addAll(algorithms.queryKmeansPP(kMeansPPCentroids, normalizeKMeansPP, data, resultJSON));
                break;
            case "kModes":
                clustering = true;
                ArrayList<String[]> kModes = autoMLModel.getkModesCentroids();
                // kModes and kPrototypes work on a string matrix rebuilt from the preprocessed
                // rows, with label encodings applied, rather than on the numeric matrix.
                dataMatrix = AutoMLUtils.createMatrix(dataList, null, removedRecordIndices, categoricalIndices, labelEncodingMap, headers);
                queryResults.addAll(algorithms.queryKModes(kModes, dataMatrix, resultJSON));
                break;
            case "kPrototypes":
                clustering = true;
                ArrayList<String[]> categoricalCentroidsOfKprototypes = autoMLModel.getCategoricCentroidsOfkPrototypes();
                ArrayList<double[]> numericCentroidsOfKprototypes = autoMLModel.getNumericCentroidsOfkPrototypes();
                dataMatrix = AutoMLUtils.createMatrix(dataList, null, removedRecordIndices, categoricalIndices, labelEncodingMap, headers);
                Boolean normalizeKprotoTypes = null;
                try {
                    normalizeKprotoTypes = autoMLModel.getNormalizeKPrototypes();
                } catch (Exception e) {
                    normalizeKprotoTypes = false;
                }

                queryResults.addAll(algorithms.queryKPrototypes(categoricalCentroidsOfKprototypes, numericCentroidsOfKprototypes,
                        autoMLModel.getGammaOfKPrototypes(), normalizeKprotoTypes, dataMatrix, numericalIndices, categoricalIndices,
                        resultJSON));
                break;
            case "hierarchical":
                boolean isNumericData = false;
                clustering = true;
                dataMatrix = AutoMLUtils.createMatrix(dataList, null, removedRecordIndices, categoricalIndices, labelEncodingMap, headers);
                if (!numericalIndices.isEmpty()) {
                    isNumericData = true;
                }
                // modelID may be the empty string here, since hierarchical can run without a
                // stored model.
                queryResults.addAll(algorithms.queryHierarchical(modelID, dataMatrix, headers, algorithmParams, resultJSON, isNumericData));
                break;
            case "dbScan":
                clustering = true;
                queryResults.addAll(algorithms.queryDBScan(modelID, data, headers, algorithmParams, resultJSON));
                break;
            case "pmml":
                // Whether a PMML result counts as clustering is decided by the loaded model, not
                // by the algorithm name.
                clustering = pmml4sModel.isClustering();
                pmmlQueryResults.addAll(algorithms.queryPMMLModel(pmml4sModel, pmmlQueryData, resultJSON, outputArrFields));
                break;
            case "etsForecast" :
            case "stlForecast":
            case "arimaForecast":
            case "regressionForecast":
            case "ensembleForecast" :
            case "blend1Forecast" :
            case "blend2Forecast":
            case "levelShiftForecast" :
                AutoMLUtils.validateDataNotNull(data);
                // Forecast settings come from the stored algorithmType, so these cases depend on
                // storedAlgoParams having been loaded on the on-the-fly path.
                ForecastParameters foreCastParams = algorithms.validateUnivariateForeCastParams(storedAlgoParams.getJSONObject("algorithmType").getJSONObject(algorithm), algorithm);
                int uvfDataLen = data.length;
                ArrayList<Long> timestamps = new ArrayList<>(uvfDataLen);
                ArrayList<Double> seriesData = new ArrayList<>(uvfDataLen);
                // Univariate data has two columns, and the value is in whichever one is not the
                // time column. For example, timeIndex 0 gives value column 1, and timeIndex 1
                // gives value column 0.
                int uvfValueIndex = 1 - timeIndex;
                for (double[] row : data) {
                    // Time values are held as doubles in the matrix, and the cast to long drops
                    // any fractional part.
                    timestamps.add((long) row[timeIndex]);
                    seriesData.add(row[uvfValueIndex]);
                }
                algorithms.queryUnivariateForecast(foreCastParams, timestamps, seriesData, resultJSON, epochConversion);
                break;
            case "vectorAutoRegression" :

                AutoMLUtils.validateDataNotNull(data);
                ForecastParameters mvForeCastParams = algorithms.validateVARParams(storedAlgoParams.getJSONObject("algorithmType").getJSONObject("vectorAutoRegression"));
                int varDataLen = data.length;
                int varColCount = data[0].length;
                ArrayList<Long> mvTimestamps = new ArrayList<>(varDataLen);
                for (double[] row : data) {
                    mvTimestamps.add((long) row[timeIndex]);
                }
                ArrayList<ArrayList<Double>> mvSeriesData = new ArrayList<>(varColCount - 1);
                // Every column except the time column becomes its own series, in column order. For
                // example, with 4 columns and timeIndex 1, the series come from columns 0, 2 and
                // 3.
                for (int outInd = 0; outInd < varColCount; outInd++) {
                    if (outInd != timeIndex) {
                        ArrayList<Double> rowSeriesData = new ArrayList<>(varDataLen);
                        for (int ind = 0; ind < varDataLen; ind++) {
                            rowSeriesData.add(data[ind][outInd]);
                        }
                        mvSeriesData.add(rowSeriesData);
                    }
                }
                algorithms.queryVARModel(mvForeCastParams, mvTimestamps, mvSeriesData, resultJSON);
                break;
            case "vectorAutoRegressionX":
                AutoMLUtils.validateDataNotNull(data);
                JSONObject varxConfig = storedAlgoParams.getJSONObject("algorithmType").getJSONObject("vectorAutoRegressionX");
                ForecastParameters varxForecastParams = algorithms.validateVARXParams(varxConfig);
                int varxDataLen = data.length;
                int varxColCount = data[0].length;
                // exogenousIndices are column positions in the preprocessed matrix. Marked columns
                // go to pastExo and the rest to the series. For example, with 4 columns, timeIndex
                // 0 and exogenous [3], the series are columns 1 and 2 and pastExo holds column 3.
                // No future exogenous values are passed.
                JSONArray exoIndexArray = varxConfig.getJSONArray("exogenousIndices");
                int exoVars = exoIndexArray.length();
                boolean[] isExogenous = new boolean[varxColCount];
                for(int i=0; i<exoVars; i++) {
                    isExogenous[exoIndexArray.getInt(i)] = true;
                }
                ArrayList<Long> varxTimestamps = new ArrayList<>(varxDataLen);
                ArrayList<ArrayList<Double>> varxSeriesData  = new ArrayList<>();
                ArrayList<ArrayList<Double>> pastExo  = new ArrayList<>();
                for(int col=0; col<varxColCount; col++) {
                    if(col == timeIndex) {
                        for(int row=0; row<varxDataLen; row++) {
                            varxTimestamps.add((long) data[row][col]);
                        }
                    } else {
                        ArrayList<Double> column = new ArrayList<>(varxDataLen);
                        for(int row=0; row<varxDataLen; row++) {
                            column.add(data[row][col]);
                        }
                        if(isExogenous[col]) {
                            pastExo.add(column);
                        } else {
                            varxSeriesData.add(column);
                        }
                    }
                }
                algorithms.queryVARXModel(varxForecastParams, varxTimestamps, varxSeriesData, pastExo, null, resultJSON);
                break;
            case "robustPCA" :
                AutoMLUtils.validateDataNotNull(data);
                RPCAParameters rpcaParams = algorithms.validateRPCAParams(storedAlgoParams.getJSONObject("algorithmType").getJSONObject("robustPCA"));
                // Robust PCA queries read only the first column of each preprocessed row.
                int rpcaValueIndex = 0;
                ArrayList<Double> anomalyData = new ArrayList<>();
                for (double[] row : data) {
                    anomalyData.add(row[rpcaValueIndex]);
                }
                algorithms.queryRobustPCA(rpcaParams, anomalyData, resultJSON);
                break;

            case "adjustedBoxPlot" :
                AutoMLUtils.validateDataNotNull(data);
                // Adjusted box plot also takes column 0 only. postProcessABPResults tests the same
                // column of each written row against the outliers.
                double[] abpData = new double[data.length];

                for (int i = 0; i < data.length; i++) {
                    abpData[i] = data[i][0];
                }
                algorithms.queryABPAnomaly(abpData, resultJSON);
                break;
            default:
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "Unsupported algorithm type specified");
        }
        LOGGER.log(Level.INFO, "Process : Model Operation - {0} , Status : {1} , Algorithm : {2} , ModelID : {3} , JobID : {4}",
                new Object[]{modelOperation, ProcessStatus.SUCCESS, algorithm, modelID, jobID});

        //        Post-Processing
        if (data != null) {
            // When a numeric matrix exists, it is rebuilt as strings, with labels restored, for
            // the generic post-process. This replaces any matrix built inside the switch.
            dataMatrix = AutoMLUtils.createMatrix(null, data, removedRecordIndices, categoricalIndices, labelEncodingMap, headers);
        }
        boolean isUnivariateForecast = AutoMLUtils.isUnivariateForecastAlgorithm(algorithm);
        if (isPMML) {
            // Each post-processing routine exports its own rows. Every branch except the generic
            // one also appends its own output column headers.
            postProcessPmml(outputArrFields, pmmlQueryResults, importedInput, removedRecordIndices, invalidLabelRecords, headers, modelID, parameters.getDataTransferDomain(), parameters.getDataImportConfig(), parameters.getFunctionImportConfig(), jobID, resultJSON);
        }
        else if (isUnivariateForecast) {
            postProcessUVFResults(importedInput, resultJSON, removedRecordIndices, removedRecordsList, headers, parameters.getDataTransferDomain(), parameters.getDataImportConfig(), parameters.getFunctionImportConfig(), jobID, epochConversion, timeIndex);
        }
        else if (algorithm.equals("vectorAutoRegression")) {
            postProcessVARResults(importedInput, resultJSON, headers, parameters.getDataTransferDomain(), parameters.getDataImportConfig(), parameters.getFunctionImportConfig(), jobID, epochConversion, timeIndex,false);
        }
        else if(algorithm.equals("vectorAutoRegressionX")) {
            postProcessVARResults(importedInput, resultJSON, headers, parameters.getDataTransferDomain(), parameters.getDataImportConfig(), parameters.getFunctionImportConfig(), jobID, epochConversion, timeIndex, true);
        }
        else if(algorithm.equals("robustPCA")) {
            postProcessRPCAResults(importedInput, removedRecordIndices, removedRecordsList, headers, categoricalIndices, labelEncodingMap, parameters.getDataTransferDomain(), parameters.getDataImportConfig(), parameters.getFunctionImportConfig(), jobID, resultJSON);
        }
        else if(algorithm.equals("adjustedBoxPlot")) {
            postProcessABPResults(importedInput, removedRecordIndices, removedRecordsList, headers, categoricalIndices, labelEncodingMap, parameters.getDataTransferDomain(), parameters.getDataImportConfig(), parameters.getFunctionImportConfig(), jobID, resultJSON);
        }
        else {
            // The generic path adds one result column. postProcess writes it as the last cell of
            // each row, left empty for removed rows.
            headers.add(clustering ? "Cluster Results" : "Predictions");
            postProcess(dataMatrix, queryResults, removedRecordIndices, removedRecordsList, headers, categoricalIndices, labelEncodingMap, specialCharacters, parameters.getDataTransferDomain(), parameters.getDataImportConfig(), parameters.getFunctionImportConfig(), jobID);
        }

        return resultJSON;
    }

    /**
     * Fills the shared model with the algorithm name, header count, datatype names and label
     * encodings, then trains the algorithm picked by the switch and persists the model under
     * modelID. Supervised and anomaly or forecast algorithms use the first switch, and clustering
     * algorithms use the second, each with its own datatype rules. The returned JSON is the
     * training summary from the algorithm call.
     */
    private JSONObject executeAlgorithms(String algorithm, List<double[]> dataList, double[][] data, Set<Integer> recordsRemoved, String modelID, ArrayList<String> headers,
                                         ArrayList<String> storableDataTypeList, ArrayList<Integer> targetIndices, ArrayList<Integer> numericalIndices,
                                         ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodingMap, ArrayList<Object[]> specialCharacters,
                                         JSONObject algorithmParams, AutoMLModel serializeModel) throws ServiceException, ZMLException {

        JSONObject algorithmResults = new JSONObject();
        Algorithms algorithms = new Algorithms();
        String[][] dataMatrix = null;
        serializeModel.setAlgorithm(algorithm);
        // This header count is the featureSize that query() later compares against the query
        // header count.
        serializeModel.setFeatureSize(headers.size());
        serializeModel.setDataTypeList(storableDataTypeList);
        serializeModel.setLabelMapList(labelEncodingMap);
        int target = -1;

        if (!(ExplainableModelUtils.checkClustering(algorithm))) {
            if (!AutoMLUtils.isNoTargetAlgo(algorithm)) {
                // Only the first target index is used. When preprocessing recorded a symbol for
                // that column, the symbol and its placement are stored in the model, so query()
                // can reapply them to predictions.
                target = targetIndices.get(0);
                if (specialCharacters.get(target) != null) {
                    Object[] specialCharacterOccurences = specialCharacters.get(target);
                    serializeModel.setSpecialCharacters((String) specialCharacterOccurences[0]);
                    serializeModel.setBeforeNumeric((Boolean) specialCharacterOccurences[1]);

                }
            }
            switch (algorithm) {
                case "olsRegression":
                    // checkForTarget gets false for supervised algorithms and true for every
                    // clustering case below.
                    AutoMLUtils.checkForTarget(targetIndices, false);
                    algorithmResults = algorithms.trainOLSModel(modelID, data, headers, target, algorithmParams, serializeModel);
                    break;
                case "decisionTreeRegression":
                    AutoMLUtils.checkForTarget(targetIndices, false);
                    algorithmResults = algorithms.trainDecisionTreeModel(modelID, data, headers, target, algorithmParams, true, serializeModel);
                    break;
                case "randomForestRegression":
                case "regression":
                    AutoMLUtils.checkForTarget(targetIndices, false);
                    algorithmResults = algorithms.trainRandomForestModel(modelID, data, headers, target, algorithmParams, true, serializeModel);
                    break;
                case "decisionTreeClassification":
                    AutoMLUtils.checkForTarget(targetIndices, false);
                    // Classification keeps the target column's label encoding, looked up by its
                    // header, so queries can turn predicted codes back into labels.
                    serializeModel.setTargetLabelMap(labelEncodingMap.get(headers.get(target)));
                    algorithmResults = algorithms.trainDecisionTreeModel(modelID, data, headers, target, algorithmParams, false, serializeModel);
                    break;
                case "randomForestClassification":
                case "classification":
                    AutoMLUtils.checkForTarget(targetIndices, false);
                    serializeModel.setTargetLabelMap(labelEncodingMap.get(headers.get(target)));
                    algorithmResults = algorithms.trainRandomForestModel(modelID, data, headers, target, algorithmParams, false, serializeModel);
                    break;
                case "etsForecast" :
                case "stlForecast" :
                case "arimaForecast" :
                case "regressionForecast" :
                case "ensembleForecast" :
                case "blend1Forecast" :
                case "blend2Forecast" :
                case "levelShiftForecast" :
                    algorithmResults = algorithms.trainUnivariateForeCastModel(modelID, headers, algorithmParams, serializeModel, algorithm);
                    break;
                case "vectorAutoRegression":
                    algorithmResults = algorithms.trainVARModel(modelID, headers, algorithmParams, serializeModel);
                    break;
                case "vectorAutoRegressionX" :
                    algorithmResults = algorithms.trainVARXModel(modelID, headers, algorithmParams, serializeModel);
                    break;
                case "robustPCA":
                    // Robust PCA and the adjusted box plot reject any categorical column.
                    if(!categoricalIndices.isEmpty()) {
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "RobustPCA can be performed only on numerical datatype");
                    }
                    algorithmResults = algorithms.trainRobustPCAModel(modelID, headers, algorithmParams, serializeModel);
                    break;
                case "adjustedBoxPlot":
                    if(!categoricalIndices.isEmpty()) {
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "Adjusted BoxPlot can be performed only on numerical datatype");
                    }
                    algorithmResults = algorithms.trainAdjustedBoxPlot(modelID, headers, serializeModel);
                    break;
                default:
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "Unsupported algorithm type specified");
            }
        } else {
            switch (algorithm) {
                case "kMeansPP":
                    AutoMLUtils.checkForTarget(targetIndices, true);
                    if (!categoricalIndices.isEmpty()) {
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "Given clustering algorithm can be performed only on numerical datatype");
                    }
                    algorithmResults = algorithms.trainKMeansPP(modelID, data, headers, algorithmParams, serializeModel);
                    break;
                case "kModes":
                    AutoMLUtils.checkForTarget(targetIndices, true);
                    if (!numericalIndices.isEmpty()) {
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "Given clustering algorithm can be performed only on categorical datatype");
                    }
                    dataMatrix = AutoMLUtils.createMatrix(dataList, null, recordsRemoved, categoricalIndices, labelEncodingMap, headers);
                    algorithmResults = algorithms.trainKModes(modelID, dataMatrix, headers, algorithmParams, categoricalIndices, labelEncodingMap, serializeModel);
                    break;
                case "kPrototypes":
                    AutoMLUtils.checkForTarget(targetIndices, true);
                    // kPrototypes needs at least one numeric and one categorical column. If either
                    // kind is missing, it is rejected.
                    if (!numericalIndices.isEmpty() && !categoricalIndices.isEmpty()) {
                        dataMatrix = AutoMLUtils.createMatrix(dataList, null, recordsRemoved, categoricalIndices, labelEncodingMap, headers);
                        algorithmResults = algorithms.trainKPrototypes(modelID, dataMatrix, headers, algorithmParams, numericalIndices, categoricalIndices, labelEncodingMap, serializeModel);
                    } else
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "Given clustering algorithm can be performed only on mixed datatypes");
                    break;
                case "dbScan":
                    if (!categoricalIndices.isEmpty()) {
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "Given clustering algorithm can be performed only on numerical datatype");
                    }
                    AutoMLUtils.checkForTarget(targetIndices, true);
                    algorithmResults = algorithms.trainDBScan(modelID, headers, algorithmParams, serializeModel);
                    break;
                case "hierarchical": {
                    boolean isNumericData = false;
                    // Hierarchical clustering needs exactly one kind of column. All-numeric or
                    // all-categorical passes, while a mix of both, or neither, makes the two
                    // isEmpty results equal and is rejected.
                    if (categoricalIndices.isEmpty() == numericalIndices.isEmpty()) {
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "Given clustering algorithm can't be performed on mixed datatype");
                    }
                    if (!numericalIndices.isEmpty()) {
                        isNumericData = true;
                    }
                    AutoMLUtils.checkForTarget(targetIndices, true);
                    algorithmResults = algorithms.trainHierarchical(modelID, headers, algorithmParams, serializeModel, isNumericData);
                    break;
                }
                default:
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "Unsupported algorithm type specified");
            }
        }

        try {
            // The same model object is persisted after each algorithm pass under one modelID. A
            // persistence failure stops the remaining passes in trainer.
            StorageUtils.persistModel(serializeModel, modelID);
            LOGGER.log(Level.INFO, "Process : Model Serialization , Status : {0} , Algorithm : {1} , ModelID : {2}", new Object[]{ProcessStatus.SUCCESS, algorithm, modelID});
        } catch (ServiceException e) {
            LOGGER.log(Level.INFO, "Process : Model Serialization , Status : {0} , Algorithm : {1} , ModelID : {2}", new Object[]{ProcessStatus.FAILURE, algorithm, modelID});
            throw e;
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Process : Model Serialization , Status : {0} , Algorithm : {1} , ModelID : {2}", new Object[]{ProcessStatus.FAILURE, algorithm, modelID});
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage());
        }

        return algorithmResults;
    }

    /**
     * Builds the export for a PMML query. Each input CSV line is padded or cut to the input header
     * count, and that row's PMML outputs are appended to it. Removed rows are blanked and rows
     * with invalid labels are marked before merging. The output field names become extra headers,
     * and the result lists are also returned under pmmlResult.
     */
    private void postProcessPmml(ArrayList<String> outputArrFields, ArrayList<ArrayList<String>> pmmlQueryResults,
                                 List<String> inputCsvLines, Set<Integer> removedRecordIndices,
                                 List<Integer> invalidLabelIndices, ArrayList<String> headers,
                                 String modelId, String dataTransferDomain, String dataImportConfig,
                                 String functionImportConfig, long jobId, JSONObject outputJson) throws Exception {
        // Parse the output fields from JSON
        JSONArray outputFields = new JSONArray(outputArrFields);
        int outputSize = outputFields.length();

        // Overwrite invalid and to-be-removed rows
        applyRowOverwrites(pmmlQueryResults, removedRecordIndices, outputSize, " ");
        // This runs after the blanking of removed rows, so a row that is both removed and invalid
        // ends up as "Invalid Feature".
        applyRowOverwrites(pmmlQueryResults, invalidLabelIndices, outputSize, "Invalid Feature");

        // Build headers for output
        List<String> outputHeaders = IntStream.range(0, outputSize).mapToObj(outputFields::getString).collect(Collectors.toList());
        // The input header count is captured before the output names are appended, because it
        // fixes how many CSV cells each row keeps.
        int inputHeaderCount = headers.size();
        headers.addAll(outputHeaders);

        // Convert input CSV lines to list of string arrays using Apache Commons CSV
        List<String[]> listOfData = new ArrayList<>();
        listOfData.add(headers.toArray(new String[0]));
        // The lines are joined and parsed with Commons CSV, so quoted fields that contain commas
        // stay as single cells. Short records are padded with "", and cells past the input header
        // count are dropped.
        String csvContent = String.join("\n", inputCsvLines);
        try (CSVParser parser = CSVParser.parse(csvContent, CSVFormat.DEFAULT)) {

            int rowIndex = 0;
            for (CSVRecord record : parser) {
                String[] inputRow = new String[inputHeaderCount];
                for (int i = 0; i < inputHeaderCount; i++) {
                    inputRow[i] = i < record.size() ? record.get(i) : "";
                }
                // Results are matched to records by position, so pmmlQueryResults needs one entry
                // for each parsed record.
                ArrayList<String> pmmlResults = pmmlQueryResults.get(rowIndex);
                String[] combinedRow = new String[inputHeaderCount + pmmlResults.size()];
                System.arraycopy(inputRow, 0, combinedRow, 0, inputHeaderCount);
                for (int j = 0; j < pmmlResults.size(); j++) {
                    combinedRow[inputHeaderCount + j] = pmmlResults.get(j);
                }
                listOfData.add(combinedRow);
                rowIndex++;
            }
        }

        outputJson.put("pmmlResult", pmmlQueryResults);
        //Data Size Validation
        int expectedSize = inputCsvLines.size() + 1;
        // The export must hold the header plus one row per input line. If the parser yields a
        // different record count, for example when a quoted field spans two lines, this check
        // fails.
        if (listOfData.size() != expectedSize) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.EXPORT_DATA_SIZE_MISMATCH,
                    "Data size mismatch: expected " + expectedSize + " rows but got " + listOfData.size());
        }

        LOGGER.log(Level.INFO, "Process - Writing results to file, Status: Success, Algorithm:{0}, ModelID:{1}, JobID:{2}",
                new Object[]{"PMML", modelId, jobId});

        AutoMLUtils.exportData(listOfData, headers, dataTransferDomain, dataImportConfig, functionImportConfig, jobId);
    }

    /**
     * Replaces each listed row with its own copy of outputFieldCount fill values. For example,
     * count 2 with " " gives [" ", " "]. Null or empty indices leave the results untouched, and an
     * index outside the list throws.
     */
    private void applyRowOverwrites(List<ArrayList<String>> results, Collection<Integer> indices, int outputFieldCount,
                                    String fillValue) {
        if (indices == null || indices.isEmpty()) return;

        List<Integer> sorted = new ArrayList<>(indices);
        Collections.sort(sorted);
        List<String> replacementRow = Collections.nCopies(outputFieldCount, fillValue);
        for (Integer idx : sorted) {
            results.set(idx, new ArrayList<>(replacementRow));
        }
    }

    /**
     * Puts kept and removed rows back in their original order. Kept rows carry their query result
     * in the last column, and removed rows have their values decoded and the result left blank.
     * Three cursors walk the kept matrix, the removed rows and the results independently.
     */
    private void postProcess(String[][] data, ArrayList<String> queryResults, Set<Integer> recordsRemoved, ArrayList<double[]> removedRecordsList, ArrayList<String> headers, ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodingMap, ArrayList<Object[]> specialCharacterMap, String dataTransferDomain, String dataImportConfig, String functionImportConfig, long jobID) throws Exception {

        List<String[]> listOfData = new ArrayList<>();
        // The column count is taken from the first kept row, so at least one kept row must exist.
        int nCols = data[0].length;
        // The original row count is the number of kept rows plus the number of removed rows.
        int nRows = data.length + recordsRemoved.size();
        int[] indices = {0, 0, 0}; // dataMatrixIndex, removedRecordIndex, queryResultIndex
        Set<Integer> categoricalIndexSet = new HashSet<>(categoricalIndices);

        try {
            listOfData.add(headers.toArray(new String[0]));
            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                String[] outputRow = new String[nCols + 1];

                // Example: 3 original rows with row 1 removed. Row 0 takes data[0] and result 0,
                // row 1 takes removed row 0 with a blank result, and row 2 takes data[1] and
                // result 1.
                if (recordsRemoved.contains(eachRow)) {
                    processRemovedRow(outputRow, removedRecordsList.get(indices[1]), nCols, categoricalIndexSet, labelEncodingMap, specialCharacterMap, headers);
                    indices[1]++;
                } else {
                    processDataRow(outputRow, data[indices[0]], nCols, categoricalIndexSet, specialCharacterMap, queryResults.get(indices[2]));
                    indices[0]++;
                    indices[2]++;
                }
                listOfData.add(outputRow);
            }
        } catch (Exception e) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage(), e);
        }
        //Data Size Validation
        int expectedSize = nRows + 1;
        if (listOfData.size() != expectedSize) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.EXPORT_DATA_SIZE_MISMATCH,
                    "Data size mismatch: expected " + expectedSize + " rows but got " + listOfData.size());
        }

        AutoMLUtils.exportData(listOfData, headers, dataTransferDomain, dataImportConfig, functionImportConfig, jobID);
    }

    /**
     * Removed rows are still numeric, so categorical codes are turned back into labels through
     * that column's encoding, looked up by header. Numeric cells get their symbol reapplied.
     */
    private void processRemovedRow(String[] outputRow, double[] removedDataRow, int nCols, Set<Integer> categoricalIndexSet, Map<String, Map<String, Double>> labelEncodingMap, ArrayList<Object[]> specialCharacterMap, ArrayList<String> headers) {
        for (int eachValue = 0; eachValue < nCols; eachValue++) {
            if (categoricalIndexSet.contains(eachValue)) {
                outputRow[eachValue] = decodeCategoricalValue(removedDataRow[eachValue], labelEncodingMap.get(headers.get(eachValue)));
            } else {
                outputRow[eachValue] = formatNumericValue(removedDataRow[eachValue], specialCharacterMap.get(eachValue));
            }
        }
        outputRow[nCols] = "";
    }

    private void processDataRow(String[] outputRow, String[] rowOfData, int nCols, Set<Integer> categoricalIndexSet, ArrayList<Object[]> specialCharacterMap, String queryResult) {
        for (int eachValue = 0; eachValue < nCols; eachValue++) {
            if (categoricalIndexSet.contains(eachValue)) {
                outputRow[eachValue] = rowOfData[eachValue];
            } else {
                outputRow[eachValue] = formatStringNumericValue(rowOfData[eachValue], specialCharacterMap.get(eachValue));
            }
        }
        outputRow[nCols] = queryResult;
    }

    /**
     * A linear search for the label whose code equals the value exactly. A value with no matching
     * code becomes an empty string.
     */
    private String decodeCategoricalValue(double encodedValue, Map<String, Double> labelMap) {
        for (Map.Entry<String, Double> mapSet : labelMap.entrySet()) {
            if (encodedValue == mapSet.getValue())
                return mapSet.getKey();
        }
        return "";
    }

    /**
     * NaN becomes an empty cell. Otherwise the stored symbol is placed by its flag: "$" with true
     * turns 12.5 into "$12.5", and "%" with false turns it into "12.5%".
     */
    private String formatNumericValue(double value, Object[] specialCharacterOccurences) {
        if (Double.isNaN(value)) return "";
        if (specialCharacterOccurences != null) {
            String specialCharacter = (String) specialCharacterOccurences[0];
            String valueStr = String.valueOf(value);
            return ((Boolean) specialCharacterOccurences[1]) ? specialCharacter + valueStr : valueStr + specialCharacter;
        }
        return String.valueOf(value);
    }

    private String formatStringNumericValue(String value, Object[] specialCharacterOccurences) {
        // The string must parse as a double, and a non-numeric cell throws NumberFormatException.
        // When a symbol is added, the original text is kept as it is.
        if (Double.isNaN(Double.parseDouble(value))) return "";
        if (specialCharacterOccurences != null) {
            String specialCharacter = (String) specialCharacterOccurences[0];
            return ((Boolean) specialCharacterOccurences[1]) ? specialCharacter + value : value + specialCharacter;
        }
        return value;
    }

    /**
     * Column 0 is always written with String.valueOf, so a NaN there shows as "NaN". Other columns
     * decode categorical codes through the reverse map, or become blank for NaN. Returns the next
     * free cell index.
     */
    private int processRemovedRowRPCA(String[] outputRow, double[] removedDataRow, int nCols, Set<Integer> categoricalIndicesSet, Map<String, Map<Double, String>> reverseLabelMap, ArrayList<String> headers) {
        int indIter = 0;
        for (int eachValue = 0; eachValue < nCols; eachValue++) {
            if (eachValue == 0) {
                outputRow[indIter] = String.valueOf(removedDataRow[eachValue]);
            } else if (categoricalIndicesSet.contains(eachValue)) {
                Map<Double, String> reverseMap = reverseLabelMap.get(headers.get(eachValue));
                String value = (reverseMap != null) ? reverseMap.get(removedDataRow[eachValue]) : null;
                outputRow[indIter] = (value == null) ? "" : value;
            } else {
                outputRow[indIter] = Double.isNaN(removedDataRow[eachValue]) ? "" : String.valueOf(removedDataRow[eachValue]);
            }
            indIter++;
        }
        return indIter;
    }

    /**
     * Does the same as the RPCA variant, but every numeric column, column 0 included, turns NaN
     * into an empty cell.
     */
    private int processRemovedRowABP(String[] outputRow, double[] removedDataRow, int nCols, Set<Integer> categoricalIndicesSet, Map<String, Map<Double, String>> reverseLabelMap, ArrayList<String> headers) {
        int indIter = 0;
        for (int eachValue = 0; eachValue < nCols; eachValue++) {
            if (categoricalIndicesSet.contains(eachValue)) {
                Map<Double, String> reverseMap = reverseLabelMap.get(headers.get(eachValue));
                String value = (reverseMap != null) ? reverseMap.get(removedDataRow[eachValue]) : null;
                outputRow[indIter] = (value == null) ? "" : value;
            } else {
                outputRow[indIter] = Double.isNaN(removedDataRow[eachValue]) ? "" : String.valueOf(removedDataRow[eachValue]);
            }
            indIter++;
        }
        return indIter;
    }

    /**
     * eachRow is the position in the original order, counting removed rows, and it is used to look
     * up both the anomaly set and the explanation object. Anomalies get "Yes" and the Expected
     * value, and other rows get "No" and a blank.
     */
    private int processDataRowRPCA(String[] outputRow, String[] rowOfData, int nCols, int eachRow, Set<Integer> anomalySet, JSONObject explanationObj) {
        int indIter = 0;

        for (int eachValue = 0; eachValue < nCols; eachValue++) {
            outputRow[indIter] = rowOfData[eachValue];
            indIter++;
        }

        if (anomalySet.contains(eachRow)) {
            outputRow[indIter] = "Yes";
            indIter++;
            outputRow[indIter] = String.valueOf(explanationObj.getJSONObject(String.valueOf(eachRow)).getDouble("Expected"));
            indIter++;
        } else {
            outputRow[indIter] = "No";
            indIter++;
            outputRow[indIter] = "";
            indIter++;
        }
        return indIter;
    }

    private int processDataRowABP(String[] outputRow, String[] rowOfData, int nCols, int valueIndex,
                                  Set<String> outlierSet) {
        int indIter = 0;
        for (int eachValue = 0; eachValue < nCols; eachValue++) {
            outputRow[indIter] = rowOfData[eachValue];
            indIter++;
        }
        boolean isAnomaly = outlierSet.contains(rowOfData[valueIndex]);
        outputRow[indIter] = (isAnomaly) ? "Yes" : "No";
        indIter++;
        return indIter;
    }

    /**
     * These are the keys of the predictionMargins JSON. Their order matches the predictionMargin_
     * headers appended in postProcessUVFResults.
     */
    private static final String[] MARGIN_KEYS = {"70.0", "75.0", "80.0", "85.0", "90.0", "95.0", "99.0"};

    /**
     * index is a forecast position, so every cached margin array needs at least index+1 values.
     */
    private String[] extractPredictionMargins(int index, JSONArray[] cachedMarginArrays) {
        String[] margins = new String[MARGIN_KEYS.length];
        for (int i = 0; i < MARGIN_KEYS.length; i++) {
            margins[i] = String.valueOf(cachedMarginArrays[i].getDouble(index));
        }
        return margins;
    }

    /**
     * Writes every imported line as an "Actual" row with blank margins, followed by one
     * "Forecasted" row per forecast timestamp in time order, with its value and seven margin
     * cells. A Type column and seven margin headers are appended first. Removed rows are filled
     * from their stored numeric values.
     */
    private void postProcessUVFResults(List<String> data, JSONObject queryResults, Set<Integer> recordsRemoved, ArrayList<double[]> removedRecordsList, ArrayList<String> headers, String dataTransferDomain, String dataImportConfig, String functionImportConfig, long jobID, boolean epochConversion, int timeStampIndex) throws Exception {
        headers.add("Type");
        headers.addAll(List.of("predictionMargin_70", "predictionMargin_75", "predictionMargin_80", "predictionMargin_85", "predictionMargin_90", "predictionMargin_95", "predictionMargin_99"));
        JSONObject forecastResult = queryResults.getJSONObject("forecastResults").getJSONObject("forecast");
        JSONObject predMargins = queryResults.getJSONObject("forecastResults").getJSONObject("predictionMargins");

        JSONArray[] cachedMarginArrays = new JSONArray[MARGIN_KEYS.length];
        for (int i = 0; i < MARGIN_KEYS.length; i++) {
            cachedMarginArrays[i] = predMargins.getJSONArray(MARGIN_KEYS[i]);
        }

        List<String[]> listOfData;
        try {
            List<String> epochList = new ArrayList<>(forecastResult.keySet());

            if (epochConversion) {
                // Date keys are sorted as date-times in this fixed pattern, and other keys as
                // epoch numbers. Parsing as numbers puts "900" before "1700", where a string sort
                // would not.
                epochList.sort(Comparator.comparing(dt -> LocalDateTime.parse(dt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))));
            } else {
                epochList.sort(Comparator.comparingLong(Long::parseLong));
            }

            // The column count comes from splitting the first line on commas, without CSV quoting.
            int nCols = data.get(0).split(",").length;
            // Every imported row is written back, the removed ones included.
            int nRows = data.size();
            // For example, 10 imported lines and 3 forecast keys give 13 data rows after the
            // header.
            int totalRows = nRows + epochList.size();

            int removedRecordsIndex = 0;
            listOfData = new ArrayList<>(totalRows + 1);
            listOfData.add(headers.toArray(new String[0]));

            for (int rowIndex = 0; rowIndex < totalRows; rowIndex++) {
                // Eight extra cells hold the Type label and the seven prediction margins.
                String[] outputRow = new String[nCols + 8];
                int indIter = 0;

                if (rowIndex >= nRows) {
                    int forecastIndex = rowIndex - nRows;
                    String timeKey = epochList.get(forecastIndex);
                    String value = String.valueOf(forecastResult.getDouble(timeKey));
                    // Forecast rows hold only the time and the value, in the order set by
                    // timeStampIndex, so this layout assumes two input columns.
                    indIter = populateUVFForecastRow(outputRow, indIter, timeStampIndex, timeKey, value);
                    outputRow[indIter] = "Forecasted";
                    indIter++;
                    String[] margins = extractPredictionMargins(forecastIndex, cachedMarginArrays);
                    indIter = populateMargins(outputRow, indIter, margins);
                } else {
                    boolean isRemovedRecord = recordsRemoved.contains(rowIndex);
                    List<String> rowData = getRowData(rowIndex, recordsRemoved, removedRecordsList, removedRecordsIndex, data);
                    // Removed rows are consumed in order, so this cursor only advances when a
                    // removed row has been written.
                    removedRecordsIndex += isRemovedRecord ? 1 : 0;
                    indIter = populateRowData(outputRow, indIter, rowData, nCols);
                    outputRow[indIter] = "Actual";
                    indIter++;
                    indIter = populateEmptyMargins(outputRow, indIter, MARGIN_KEYS.length);
                }
                listOfData.add(outputRow);
            }
        } catch (Exception e) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage(), e);
        }
        AutoMLUtils.exportData(listOfData, headers, dataTransferDomain, dataImportConfig, functionImportConfig, jobID);
    }

    /**
     * A time index of 0 writes time then value. Any other index writes value then time.
     */
    private int populateUVFForecastRow(String[] outputRow, int indIter, int timeStampIndex, String timeKey, String value) {
        if (timeStampIndex == 0) {
            outputRow[indIter] = timeKey;
            indIter++;
            outputRow[indIter] = value;
            indIter++;
        } else {
            outputRow[indIter] = value;
            indIter++;
            outputRow[indIter] = timeKey;
            indIter++;

        }
        return indIter;
    }

    private int populateMargins(String[] outputRow, int indIter, String[] margins) {
        for (String margin : margins) {
            outputRow[indIter] = margin;
            indIter++;
        }
        return indIter;
    }

    private int populateRowData(String[] outputRow, int indIter, List<String> rowData, int nCols) {
        for (int i = 0; i < nCols; i++) {
            outputRow[indIter] = rowData.get(i);
            indIter++;
        }
        return indIter;
    }

    /**
     * removedRecordsIndex is passed by value, so the caller is the one that advances it after each
     * removed row.
     */
    private List<String> getRowData(int rowIndex, Set<Integer> recordsRemoved, ArrayList<double[]> removedRecordsList, int removedRecordsIndex, List<String> data) {
        if (recordsRemoved.contains(rowIndex)) {
            return convertDoubleArrayToStringList(removedRecordsList.get(removedRecordsIndex));
        }
        return Arrays.asList(data.get(rowIndex).split(","));
    }

    private int populateEmptyMargins(String[] outputRow, int indIter, int count) {
        for (int i = 0; i < count; i++) {
            outputRow[indIter] = "";
            indIter++;
        }
        return indIter;
    }

    /**
     * Merges the imported lines, marked "Actual", with the forecast steps from epochTimeMap,
     * marked "Forecasted". It appends a Type header and one margin header per forecast feature,
     * named after that feature's input column. Each forecast row holds the time, the feature
     * values, blank exogenous cells for VARX, and one list of margins per feature. It also
     * replaces epochTimeMap in the results with entries keyed by converted time.
     */
    private void postProcessVARResults(List<String> data, JSONObject queryResults, ArrayList<String> headers, String dataTransferDomain, String dataImportConfig, String functionImportConfig, long jobID, boolean epochConversion, int timeStampIndex, boolean exogenousAllowed) throws Exception {
        int epochIter = 0;
        JSONArray forecastResult = queryResults.getJSONArray("forecastResults");
        int noOfFeatures = forecastResult.length();
        // The number of forecast steps is the length of the first feature's first margin array.
        // All features are assumed to share that length.
        int noOfForecasts = forecastResult
                .getJSONObject(0)
                .getJSONObject("predictionMargins")
                .getJSONArray(MARGIN_KEYS[0])
                .length();

        List<ArrayList<String>> marginRows = new ArrayList<>(noOfFeatures * noOfForecasts);

        for (int i = 0; i < noOfFeatures; i++) {
            JSONObject predictionMargins = forecastResult.getJSONObject(i).getJSONObject("predictionMargins");

            // Cache each margin array as JSONArray
            JSONArray[] cachedArrays = new JSONArray[MARGIN_KEYS.length];
            for (int k = 0; k < MARGIN_KEYS.length; k++) {
                cachedArrays[k] = predictionMargins.getJSONArray(MARGIN_KEYS[k]);
            }

            for (int j = 0; j < noOfForecasts; j++) {

                ArrayList<String> predRow = new ArrayList<>(MARGIN_KEYS.length);
                for (int k = 0; k < MARGIN_KEYS.length; k++) {
                    predRow.add(String.valueOf(cachedArrays[k].getDouble(j)));
                }
                marginRows.add(predRow);
            }
        }
        headers.add("Type");
        // headLen is the number of input headers, since Type has just been appended.
        int headLen = headers.size() - 1;
        for (int i = 0; i < noOfFeatures; i++) {
            // The time column is skipped when naming features. For example, headers [t, a, b] with
            // timeIndex 0 give predictionMargin_a and predictionMargin_b.
            int headerIndex = (i >= timeStampIndex) ? i + 1 : i;
            headers.add("predictionMargin_" + headers.get(headerIndex));
        }

        JSONArray epochTimeMap = queryResults.getJSONArray("epochTimeMap");
        // One row per imported line, plus one per epochTimeMap entry.
        int totLen = data.size() + epochTimeMap.length();
        int totalCols = headers.size();
        List<String[]> listOfData = new ArrayList<>(totLen + 1);
        listOfData.add(headers.toArray(new String[0]));

        JSONObject changedMap = new JSONObject();

        for (int eachRow = 0; eachRow < totLen; eachRow++) {
            String[] outputRow = new String[totalCols];
            int indIter = 0;

            if (eachRow < data.size()) {
                // Actual rows are split on plain commas, and every cell after Type stays blank.
                String[] rowData = data.get(eachRow).split(",");
                for (int i = 0; i < rowData.length; i++) {
                    outputRow[indIter] = rowData[i];
                    indIter++;
                }
                outputRow[indIter] = "Actual";
                indIter++;
                for (; indIter < totalCols; indIter++) {
                    outputRow[indIter] = "";
                }
            } else {
                JSONObject epochTimeEntry = epochTimeMap.getJSONObject(epochIter);
                // Each entry has a single key, the epoch time, whose array holds that step's
                // forecast values.
                String epochTime = epochTimeEntry.keys().next();
                JSONArray valuesArray = epochTimeEntry.getJSONArray(epochTime);

                int arrayLen = valuesArray.length();
                List<String> forecastValues = new ArrayList<>(arrayLen);
                for (int i = 0; i < arrayLen; i++) {
                    forecastValues.add(String.valueOf(valuesArray.getDouble(i)));
                }
                JSONArray forecastValuesJson = new JSONArray(forecastValues);

                String timeValue;
                if (epochConversion) {
                    // With a DATE time column, the epoch is converted for display, and the rebuilt
                    // map is keyed by the converted text.
                    timeValue = AutoMLUtils.epochToDate(epochTime);
                    changedMap.put(timeValue, forecastValuesJson);
                } else {
                    timeValue = epochTime;
                    changedMap.put(epochTime, forecastValuesJson);
                }

                // Only the first noOfFeatures values are written into the row, with the time
                // inserted at its column.
                List<String> valuesForPopulate = forecastValues.subList(0, Math.min(noOfFeatures, forecastValues.size()));
                indIter = populateForecastValues(outputRow, valuesForPopulate, indIter, timeStampIndex, timeValue);
                if (exogenousAllowed) {
                    // The exogenous columns are the input columns that are neither forecast
                    // features nor the time column. For example, 5 input headers and 2 features
                    // give 2 blank cells.
                    int exoCount = headLen - noOfFeatures - 1;
                    for (int i = 0; i < exoCount; i++) {
                        outputRow[indIter] = "";
                        indIter++;
                    }
                }
                outputRow[indIter] = "Forecasted";
                indIter++;
                // Walks the block layout of marginRows. Feature i's forecast j sits at i*noOfForecasts
                // + j, and each pass adds noOfForecasts, so the loop picks forecast
                // epochIter from every feature in turn. Example: 2 features, 3 forecasts,
                // epochIter 1 reads indices 1 and 4. Each cell is one feature's seven margins,
                // written through List.toString as "[a, b, ...]".
                for (int i = epochIter; i < marginRows.size(); i += noOfForecasts) {
                    outputRow[indIter] = marginRows.get(i).toString();
                    indIter++;
                }
                epochIter++;
            }
            listOfData.add(outputRow);
        }

        // The epoch-keyed map in the returned JSON is replaced by the map keyed by converted time.
        queryResults.put("epochTimeMap", changedMap);

        AutoMLUtils.exportData(listOfData, headers, dataTransferDomain, dataImportConfig, functionImportConfig, jobID);
    }

    /**
     * Places the time value at its original column among the feature values. For example,
     * timeIndex 1 with values [a, b] gives [a, t, b]. With timeIndex 2, the check after the loop
     * appends it to give [a, b, t].
     */
    private int populateForecastValues(String[] outputRow, List<String> forecastValues, int indIter, int timeStampIndex, String timeValue) {
        for (int i = 0; i < forecastValues.size(); i++) {
            if (indIter == timeStampIndex) {
                outputRow[indIter] = timeValue;
                indIter++;
            }
            outputRow[indIter] = forecastValues.get(i);
            indIter++;
        }
        if (indIter == timeStampIndex) {
            outputRow[indIter] = timeValue;
            indIter++;
        }
        return indIter;
    }

    /**
     * Turns each column's label-to-code map into a code-to-label map. When two labels share a
     * code, the label put last wins.
     */
    private Map<String, Map<Double, String>> buildReverseLabelMap(Map<String, Map<String, Double>> labelEncodingMap) {
        Map<String, Map<Double, String>> reverseLabelMap = new HashMap<>();

        for (Map.Entry<String, Map<String, Double>> entry : labelEncodingMap.entrySet()) {
            Map<Double, String> reverseMap = new HashMap<>();
            for (Map.Entry<String, Double> e : entry.getValue().entrySet()) {
                reverseMap.put(e.getValue(), e.getKey());
            }
            reverseLabelMap.put(entry.getKey(), reverseMap);
        }

        return reverseLabelMap;
    }

    /**
     * Writes each row in original order, with an anomaly flag and an expected value taken from the
     * RPCA result. Removed rows are rebuilt from their numeric values and get blank anomaly cells.
     * Anomaly indices and explanation keys refer to row positions that include removed rows.
     */
    private void postProcessRPCAResults(List<String> data, Set<Integer> recordsRemoved, ArrayList<double[]> removedRecordsList, ArrayList<String> headers, ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodingMap, String dataTransferDomain, String dataImportConfig, String functionImportConfig, long jobID, JSONObject resultJSON) throws Exception {
        JSONArray anomalyList = resultJSON.getJSONObject("anomalies").getJSONArray("anomaly");
        headers.add("anomaly");
        headers.add("expectedValue");
        List<String[]> listOfData = null;
        Set<Integer> categoricalIndicesSet = new HashSet<>(categoricalIndices);
        int nRows = 0;
        try {
            int nCols = data.get(0).split(",").length;
            nRows = data.size() + recordsRemoved.size();
            int totalCols = nCols + 2;

            // Build anomaly set
            Set<Integer> anomalySet = new HashSet<>();
            // The anomaly entries are row positions, read as integers for the lookup.
            for (int i = 0; i < anomalyList.length(); i++) {
                anomalySet.add(anomalyList.getInt(i));
            }

            Map<String, Map<Double, String>> reverseLabelMap = buildReverseLabelMap(labelEncodingMap);

            JSONObject explanationObj = resultJSON.getJSONObject("anomalies").getJSONObject("explanation");

            listOfData = new ArrayList<>(nRows + 1);
            listOfData.add(headers.toArray(new String[0]));

            int dataMatrixIndex = 0;
            int removedRecordsIndex = 0;

            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                String[] outputRow = new String[totalCols];              
                int indIter = 0;

                if (recordsRemoved.contains(eachRow)) {
                    double[] removedDataRow = removedRecordsList.get(removedRecordsIndex);
                    removedRecordsIndex++;
                    indIter = processRemovedRowRPCA(outputRow, removedDataRow, nCols, categoricalIndicesSet, reverseLabelMap, headers);
                    // Removed rows get blank anomaly and expectedValue cells.
                    outputRow[indIter] = "";
                    indIter++;
                    outputRow[indIter] = "";
                    indIter++;
                } else {
                    String[] rowOfData = data.get(dataMatrixIndex).split(",");
                    dataMatrixIndex++;
                    indIter = processDataRowRPCA(outputRow, rowOfData, nCols, eachRow, anomalySet, explanationObj);
                }
                listOfData.add(outputRow);
            }
        } catch (Exception e) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage(), e);
        }
        //Data size Validation
        int expectedSize = nRows + 1;
        // The header row plus one row per counted row. The row loop always produces exactly this
        // many when it completes.
        if (listOfData.size() != expectedSize) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.EXPORT_DATA_SIZE_MISMATCH,
                    "Data size mismatch: expected " + expectedSize + " rows but got " + listOfData.size());
        }
        AutoMLUtils.exportData(listOfData, headers, dataTransferDomain, dataImportConfig, functionImportConfig, jobID);
    }

    /**
     * Writes each row in original order with a Yes or No anomaly cell, found by matching column 0
     * against the outlier values. Removed rows are decoded from their numeric values and left
     * blank.
     */
    private void postProcessABPResults(List<String> data, Set<Integer> recordsRemoved, ArrayList<double[]> removedRecordsList, ArrayList<String> headers, ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodingMap, String dataTransferDomain, String dataImportConfig, String functionImportConfig, long jobID, JSONObject resultJSON) throws Exception {
        // The outliers come as a JSON array stored in string form, so they are parsed before use.
        JSONArray anomalyList = new JSONArray(resultJSON.getJSONObject("anomalies").getString("outliers"));

        // Build outlier string set
        Set<String> outlierSet = new HashSet<>();
        for (int i = 0; i < anomalyList.length(); i++) {
            outlierSet.add(String.valueOf(anomalyList.get(i)));
        }

        headers.add("anomaly");

        List<String[]> listOfData = null;
        Set<Integer> categoricalIndicesSet = new HashSet<>(categoricalIndices);

        try {
            int nCols = data.get(0).split(",").length;
            int nRows = data.size() + recordsRemoved.size();
            int totalCols = nCols + 1;

            Map<String, Map<Double, String>> reverseLabelMap = buildReverseLabelMap(labelEncodingMap);

            listOfData = new ArrayList<>(nRows + 1);
            listOfData.add(headers.toArray(new String[0]));

            int dataMatrixIndex = 0;
            int removedRecordsIndex = 0;
            // Column 0 is the column that query() handed to the box-plot computation.
            int valueIndex = 0;

            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                String[] outputRow = new String[totalCols];
                int indIter = 0;

                if (recordsRemoved.contains(eachRow)) {
                    double[] removedDataRow = removedRecordsList.get(removedRecordsIndex);
                    removedRecordsIndex++;
                    indIter = processRemovedRowABP(outputRow, removedDataRow, nCols, categoricalIndicesSet, reverseLabelMap, headers);
                    outputRow[indIter] = "";
                    indIter++;
                } else {
                    String[] rowOfData = data.get(dataMatrixIndex).split(",");
                    dataMatrixIndex++;
                    indIter = processDataRowABP(outputRow, rowOfData, nCols, valueIndex, outlierSet);
                }
                listOfData.add(outputRow);
            }
        } catch (Exception e) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage(), e);
        }
        //Data Size Validation
        int expectedSize = data.size() + recordsRemoved.size() + 1;
        if (listOfData.size() != expectedSize) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.EXPORT_DATA_SIZE_MISMATCH,
                    "Data size mismatch: expected " + expectedSize + " rows but got " + listOfData.size());
        }
        AutoMLUtils.exportData(listOfData, headers, dataTransferDomain, dataImportConfig, functionImportConfig, jobID);
    }

    public JSONArray getResults() {
        return results;
    }

    public void setResults(JSONArray results) {
        this.results = results;
    }
    /**
     * Reads every line, using the platform default charset since no charset is given. Closing the
     * reader also closes the stream.
     */
    private static List<String> convertInputStreamToList(InputStream inputStream) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    /**
     * Returns the positions of records holding a value outside the allowed list of a field listed
     * in the metadata. Each record is flagged at most once, at its first bad field. Blank values
     * and fields without an allowed list are skipped. For example, allowed [red, blue] flags
     * "green" and accepts "".
     */
    private List<Integer> validatePmmlQueryData(List<Map<String, Object>> scalaQueryData, HashMap<String, Object> pmmlMetaData)
            throws ServiceException {
        List<Integer> invalidRecords = new ArrayList<>();

        Object dataFieldMeta = pmmlMetaData.get("data_field_values");
        Map<String, List<String>> allowedValuesByField = new HashMap<>();

        // Only a JSONObject is read here. Any other shape of the metadata leaves allowedValuesByField empty, so
        // no record is flagged.
        if (dataFieldMeta instanceof JSONObject) {
            JSONObject dataFieldValues = (JSONObject) dataFieldMeta;
            for (String key : dataFieldValues.keySet()) {

                Object value = dataFieldValues.get(key);
                if (value instanceof JSONArray) {
                    JSONArray arr = (JSONArray) value;
                    int arrLen = 0;
                    if (arr != null) {
                        arrLen = arr.length();
                    }
                    List<String> metaValList = new ArrayList<>();
                    for (int ind = 0; ind < arrLen; ind++) {
                        metaValList.add(arr.getString(ind));
                    }
                    allowedValuesByField.put(key, metaValList);
                } else if (value instanceof List<?>) {
                    List<?> list = (List<?>) value;
                    List<String> safeList = list.stream().map(Object::toString).collect(Collectors.toList());
                    allowedValuesByField.put(key, safeList);
                }
            }
        }

        Set<String> metaKeys = allowedValuesByField.keySet();

        int ind = 0;
        for (Map<String, Object> eachMap : scalaQueryData) {
            for (Map.Entry<String, Object> entry : eachMap.entrySet()) {
                String key = entry.getKey();
                if (!metaKeys.contains(key)) {
                    continue;
                }
                Object val = entry.getValue();
                List<String> metaVal = allowedValuesByField.get(key);
                // Membership is checked against the untrimmed value, while only the blank test
                // strips it. So " red" with allowed [red] is flagged.
                if (!String.valueOf(val).strip().isEmpty() && !metaVal.contains(String.valueOf(val))) {
                    invalidRecords.add(ind);
                    break;
                }
            }
            ind++;
        }
        return invalidRecords;

    }
    /**
     * Time-series training accepts only numeric-like types and DATE, and the first unsupported
     * name is reported.
     */
    private void validateForeCastDataTypeList(List<String> storableDataTypeList) throws ServiceException{
        List<String> supportedDataTypes = new ArrayList<>(Arrays.asList(DataType.NUMBER.name(), DataType.POSITIVE_NUMBER.name(), DataType.DECIMAL.name(), DataType.PERCENTAGE.name(), DataType.CURRENCY.name(), DataType.DATE.name()));
        for(String eachDataType : storableDataTypeList) {
            if(!supportedDataTypes.contains(eachDataType)) {
                throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INVALID_DATATYPE_LIST,"Unsupported DataType:"+ eachDataType +" in DataTypeList !");
            }
        }
    }
    /**
     * Returns the date format when the time column is typed DATE, and null otherwise. It rejects a
     * missing time index, an index at or past the type list length, and a DATE column without a
     * dateFormat. Only the first dateFormat entry is used and validated.
     */
    private String validateTimeIndexForNoTargetAlgo(ArrayList<Integer> timeIndices, ArrayList<String> mappedDataTypeList, String timeConfigStr) throws ServiceException {
        if(timeIndices.isEmpty()) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TIME_CONFIG, "TimeIndices are needed for the algorithm execution");
        }
                
        int timeIndex = timeIndices.get(0);
        
        if(timeIndex >= mappedDataTypeList.size()) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TIME_CONFIG, "Invalid TimeIndex provided");
        }

        if(DataType.DATE.name().equals(mappedDataTypeList.get(timeIndex))) {
            JSONObject timeConfigs = new JSONObject(timeConfigStr);
            if(!timeConfigs.has("dateFormat")) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TIME_CONFIG, "DateFormat is needed for the algorithm execution");
            }
            
            String dateFormat = timeConfigs.getJSONArray("dateFormat").getString(0);
            AutoMLUtils.validateDateFormat(dateFormat);
            return dateFormat;
        }
        return null;
    }

    /**
     * Clustering algorithms must come without target indices, and all others need at least one.
     * Whether any index is in range is not checked here.
     */
    private void validateTargetIndexForAlgorithm(String algorithm, ArrayList<Integer> targetIndices) throws ServiceException {
        boolean isClustering = ExplainableModelUtils.checkClustering(algorithm);
        boolean hasTargetIndices = !targetIndices.isEmpty();

        if(isClustering && hasTargetIndices) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX, "Target Index is not required for this algorithm");
        }

        if(!isClustering && !hasTargetIndices) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX, "Target Index is required for this algorithm");
        }
    }

    /**
     * Non-clustering algorithms that are not on-the-fly compare the headers against the columns in
     * the job's stored fetch config. The others compare them against the headers saved in the
     * model. Either way, the stored algorithm must match.
     */
    private void validateHeadersForUpdate(String algorithm, boolean isOnTheFlyAlgo, AutoMLModel autoMLModel, String modelID, ArrayList<String> importedHeaders, ArrayList<String> retrievedHeaders) throws ServiceException {
        boolean isClustering = ExplainableModelUtils.checkClustering(algorithm);
        boolean useStoredColumns = !isOnTheFlyAlgo && !isClustering;

        if (useStoredColumns) {
            validateColumnsFromDb(autoMLModel, modelID, importedHeaders);
        } else {
            validateRetrievedHeaders(retrievedHeaders, importedHeaders);
        }
        if (!autoMLModel.getAlgorithm().equals(algorithm)) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE, "Algorithm type mismatch with training algorithm");
        }
    }

    private void validateColumnsFromDb(AutoMLModel autoMLModel, String modelID, ArrayList<String> importedHeaders) throws ServiceException {
        // A model that records target headers skips the column comparison completely.
        if (autoMLModel.getTargetHeaders() != null) {
            return;
        }

        ArrayList<String> storedColumns = getColumnsFromJobDetails(modelID);
        // The stored columns must exist, be non-empty, and equal the imported headers in order. A
        // null from getColumnsFromJobDetails is therefore treated as a mismatch.
        boolean columnsMatch = storedColumns != null && !storedColumns.isEmpty()
                && storedColumns.size() == importedHeaders.size() && storedColumns.equals(importedHeaders);

        if (!columnsMatch) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.FEATURE_MISMATCH, "Given headers must match with the columns used for training");
        }
    }

    private void validateRetrievedHeaders(ArrayList<String> retrievedHeaders, ArrayList<String> importedHeaders) throws ServiceException {
        // Headers must match exactly in order, with no trimming or byte-order-mark handling,
        // unlike the query-time comparison.
        boolean headersMatch = retrievedHeaders.size() == importedHeaders.size() && retrievedHeaders.equals(importedHeaders);

        if (!headersMatch) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.FEATURE_MISMATCH, "Given headers must match with the headers used for training");
        }
    }

    /**
     * Uses String.valueOf, so a NaN becomes "NaN" and whole numbers keep ".0". For example, 3
     * becomes "3.0".
     */
    private List<String> convertDoubleArrayToStringList(double[] array) {
        List<String> result = new ArrayList<>();
        for (double value : array) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /**
     * timeIndex must be present and non-empty, and every element's string form must be all digits.
     * For example, 2 and "3" pass, while -1, 1.5 and "a" are rejected.
     */
    private void checkTimeIndex(JSONObject timeConfigs) throws ServiceException {
        if (timeConfigs.has("timeIndex")) {
            JSONArray timeIndex = timeConfigs.getJSONArray("timeIndex");

            if (timeIndex == null || timeIndex.length() == 0) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX,
                        "TimeStampIndex cannot be null");
            }

            int len = timeIndex.length();
            for (int i = 0; i < len; i++) {
                String value = String.valueOf(timeIndex.get(i));
                if (!value.matches("\\d+")) { // allows only digits (0, 1, 2, ...)
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX,
                            "The TimeStampIndex must be an Integer");
                }
            }
        } else {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_CONFIG,
                    "TimeIndex is missing in Configurations");
        }
    }

    /**
     * Reads the FILECONFIGS text of the job row with this model id and returns
     * dataFetchConfig.columns. It returns null when the row, the text, the config or the columns
     * key is missing. Any exception, including a JSON parse error, is logged and rethrown as
     * TABLE_READ_FAILED.
     */
    private ArrayList<String> getColumnsFromJobDetails(String modelID) throws ServiceException {
        try {
            Criteria jobCriteria = new Criteria(
                    new Column("AUTOMLJobDetails", "MODEL_ID"),
                    modelID,
                    0);

            DataObject dataObject = DatabaseUtils.getRow("AUTOMLJobDetails", jobCriteria,
                    new String[]{"FILECONFIGS"});

            Row jobRow = dataObject.getRow("AUTOMLJobDetails");
            if (jobRow == null) {
                LOGGER.log(Level.WARNING, "No job details found for ModelID: {0}", new Object[]{modelID});
                return null;
            }

            String fileConfigsStr = jobRow.getString("FILECONFIGS");
            if (fileConfigsStr == null || fileConfigsStr.isEmpty()) {
                return null;
            }

            JSONObject fileConfigs = new JSONObject(fileConfigsStr);

            if (!fileConfigs.has("dataFetchConfig")) {
                return null;
            }

            JSONObject dataFetchConfig = fileConfigs.getJSONObject("dataFetchConfig");

            if (!dataFetchConfig.has("columns")) {
                return null;
            }

            JSONArray columnsArray = dataFetchConfig.getJSONArray("columns");
            ArrayList<String> columns = new ArrayList<>();

            for (int i = 0; i < columnsArray.length(); i++) {
                columns.add(columnsArray.getString(i));
            }

            LOGGER.log(Level.INFO, "Retrieved {0} columns from job details for ModelID: {1}",
                    new Object[]{columns.size(), modelID});

            return columns;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("Error retrieving columns from job details for ModelID:%s", modelID), e);
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.TABLE_READ_FAILED,
                    "Error Fetching Stored Columns from Job Details Table for header validation");
        }
    }
}
