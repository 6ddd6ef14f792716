/*
 * Loads a stored AutoML model by ID, checks the requested algorithm and the query length against
 * it, and returns a prediction for one query row as a JSONObject. For PMML models, whatIfPMML
 * pairs the query values with the model's input field names, scores them with pmml4s, and stores
 * the result under "pmmlResult". For other algorithms except maxEntropy, preProcess turns each
 * value into a double using the model's label maps, data types and headers. The explainable model
 * from ExplainableModelUtils then returns either a regression value or a class index, which
 * getTarget maps back to its label under "predictions". Validation failures raise a BAD_REQUEST
 * ServiceException.
 */
package dsml.pipeline.automl.whatif;

import dsml.ProcessStatus;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;
import dsml.pipeline.automl.model.ExplainableModelUtils;
import dsml.pipeline.automl.pmml.PmmlModel;
import dsml.utils.StorageUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pmml4s.model.Model;

import scala.Predef$;
import scala.collection.JavaConverters;

import zml.lib.exception.ZMLException;
import zml.lib.modelexplainability.ExplainableModel;
import zml.lib.pipeline.automl.AutoMLModel;

/***
 * Used to predict the result for the query/query data
 */
public class WhatIfAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(WhatIfAnalyzer.class.getName());

    /**
     * Method used to predict the result for the query data using the model.
     *
     * @param modelID    - Model ID from which the model to be loaded.
     * @param algorithm  - Algorithm used for the training.
     * @param queryList  - Only a single sample comes query data with the size of feature size.
     * @return JSONObject - Prediction Result.
     */
   public JSONObject getWhatIfAnalysis(String modelID, String algorithm, JSONArray queryList) throws ServiceException, JSONException, ZMLException {
        // Both catch blocks below throw, so code after the try runs only once retrieveModel has
        // returned.
        AutoMLModel autoMLModel = null;
        try {
            autoMLModel = StorageUtils.retrieveModel(AutoMLModel.class, modelID);
            LOGGER.log(Level.INFO, "Process : Model Deserialization , Status : {0} , ModelID : {1} , Algorithm : {2}", new Object[]{ProcessStatus.SUCCESS, modelID, algorithm});
        } catch (ServiceException e) {
            LOGGER.log(Level.INFO, "Process : Model Deserialization , Status : {0} , ModelID : {1} , Algorithm : {2}", new Object[]{ProcessStatus.FAILURE, modelID, algorithm});
            throw e;
        } catch (Exception e) {
            // Any other failure is logged the same way and wrapped as INTERNAL_SERVER_ERROR with
            // the original message, while a ServiceException is rethrown unchanged above.
            LOGGER.log(Level.INFO, "Process : Model Deserialization , Status : {0} , ModelID : {1} , Algorithm : {2}", new Object[]{ProcessStatus.FAILURE, modelID, algorithm});
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR,
                    ErrorType.INTERNAL_ERROR, e.getMessage());
        }
        // The stored algorithm must equal the requested one exactly, including case, though the
        // branches below compare case-insensitively. Non-PMML queries need one value fewer than
        // the stored feature size, so a feature size of 5 needs 4 values, while PMML queries need
        // exactly the feature size.
        if (!autoMLModel.getAlgorithm().equals(algorithm)) {
            throw new ServiceException(ResponseCode.BAD_REQUEST,
                    ErrorType.INVALID_ALGORITHM_TYPE,
                    "Algorithm type mismatch with training algorithm");
        } else if (!algorithm.equalsIgnoreCase("pmml")) {
            if (autoMLModel.getFeatureSize() - 1 != queryList.length()) {
                throw new ServiceException(ResponseCode.BAD_REQUEST,
                        ErrorType.FEATURE_MISMATCH,
                        "Given header size must match with the headers used for training");
            }
        }else if (autoMLModel.getFeatureSize() != queryList.length()) {
            throw new ServiceException(ResponseCode.BAD_REQUEST,
                    ErrorType.FEATURE_MISMATCH,
                    "Given header size must match with the headers used for training");
        }
        LOGGER.log(Level.INFO, "Process : WhatIF Analysis , Status : {0} , ModelID : {1} , Algorithm : {2}", new Object[]{ProcessStatus.SCHEDULED, modelID, algorithm});
        // Passed as a one-element array so the call can write into it; the value read after the
        // call decides between regression and classification output.
        boolean[] regression = new boolean[]{true};
        boolean forExplanation = false;
        ExplainableModel explainModel = ExplainableModelUtils.getModel(algorithm, autoMLModel, regression, forExplanation);
        JSONObject whatIFResults = new JSONObject();
        if (algorithm.equalsIgnoreCase("maxEntropy")) {
            String[][] ss = new String[][]{{queryList.getString(0)}};
        } else if(algorithm.equalsIgnoreCase("pmml")){
            PmmlModel pmmlModel = autoMLModel.getPmmlModel();
            // The input_fields list in the PMML metadata gives a second count check, which matters
            // because whatIfPMML pairs values with these names by position.
            int inputFieldCount = ((List<String>) pmmlModel.getMetaData().get("input_fields")).size();
            if (inputFieldCount != queryList.length()) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_FEATURE_COUNT,
                        "Length of the query doesnot match with the trained feature size");
            }
            // Stored as a map from each PMML output field to its value as a string.
            whatIFResults.put("pmmlResult",whatIfPMML(pmmlModel,queryList));
        }
        else {
            // preProcess reads headers and data types at the same index as each query value, so
            // the values must follow the training header order.
            double[] data = preProcess(queryList, autoMLModel.getLabelMapList(), ExplainableModelUtils.getDataTypes(autoMLModel.getDataTypeList()), autoMLModel.getHeaders());
            // Classification yields an int index that getTarget turns back into its label string,
            // or into an empty string when no label has that index.
            whatIFResults.put("predictions", regression[0] ? explainModel.regressionPrediction(data) : getTarget(autoMLModel.getTargetLabelMap(), explainModel.classificationPrediction(data)));
        }
        LOGGER.log(Level.INFO, "Process : WhatIF Analysis , Status : {0} , ModelID : {1} , Algorithm : {2}", new Object[]{ProcessStatus.SUCCESS, modelID, algorithm});
        return whatIFResults;

    }

    /**
     * pre-process the query data based on metavalues.
     *
     * @param queryList    - given query data
     * @param labelMapList - labelmap values used during training.
     * @param dataTypeList - datatype of the column.
     * @param headers      - headers used during training.
     * @return data - double array.
     * @throws ServiceException
     */
    private double[] preProcess(JSONArray queryList, Map<String, Map<String, Double>> labelMapList, ArrayList<DataType> dataTypeList, ArrayList<String> headers) throws ServiceException {
        // headers and dataTypeList are read by the same index, so each needs at least as many
        // entries as the query.
        int length = queryList.length();
        double[] data = new double[length];
        String missingValueMessage = "Given data should not contain missing value";
        boolean[] specialCharacterFlag = new boolean[length];
        String specialCharacter = "";

        for (int eachValue = 0; eachValue < length; eachValue++) {
            String header = headers.get(eachValue);
            String value = queryList.getString(eachValue);
            DataType dataType = dataTypeList.get(eachValue);
            // A null value, an empty one, or one made of a single character from this punctuation
            // class is reported as a missing value.
            if (value == null || value.isEmpty() || value.matches("[~!@#$%^&*()_+{}\\\\[\\\\]:.;,<>/?-]")) {
                throw new ServiceException(ResponseCode.BAD_REQUEST,
                        ErrorType.MISSING_VALUES,
                        missingValueMessage);
            } else if (labelMapList.containsKey(header)) {
                Map<String, Double> labelMap = labelMapList.get(header);
                if (labelMap.containsKey(value)) {
                    data[eachValue] = labelMap.get(value);
                } else {
                    // An unseen category gets the next code after the largest one, so codes
                    // {red=0.0, blue=1.0} give "green" the code 2.0, and an empty map gives 0.0.
                    // The new entry is put into the map passed in, so the same unseen value later
                    // in that map reuses the code.
                    double successiveLabelCount = labelMap.values().stream().max(Double::compareTo).orElse(-1.0) + 1;
                    labelMap.put(value, successiveLabelCount);
                    data[eachValue] = successiveLabelCount;
                }
            } else {
                try {
                    // Plain numbers, including forms such as "1e3", parse directly; anything else
                    // falls through to the cleanup below.
                    data[eachValue] = Double.parseDouble(value);
                } catch (NumberFormatException numberFormatException) {
                    Pattern pattern = Pattern.compile("\\d+");
                    Matcher matcher = pattern.matcher(value);
                    if (dataType == DataType.CURRENCY || dataType == DataType.PERCENTAGE) {
                        int firstOccurence = -1;
                        int endOccurence = -1;
                        if (!specialCharacterFlag[eachValue]) {
                            // The first find records where the first digit run starts, and the
                            // loop advances to the end of the last run. As a result,
                            // extractedVariable spans from the first digit to the last, e.g.
                            // "$1,200" gives "1,200" and "45%" gives "45".
                            if (matcher.find()) {
                                firstOccurence = matcher.start();
                                do{
                                    endOccurence = matcher.end();
                                } while(matcher.find());
                            }
                            String extractedVariable = ((firstOccurence != -1) && (endOccurence != -1)) ? value.substring(firstOccurence, endOccurence) : value;
                            // extractedVariable is used as a regex here; removing "1,200" from
                            // "$1,200" leaves "$" as the symbol.
                            specialCharacter = value.replaceAll(extractedVariable, "");
                            // "$" and "%" are the symbols of these columns, so they are the
                            // punctuation accepted as one.
                            if (!specialCharacter.matches("[~!@#^&*()_+{}\\\\[\\\\]:.;,<>/?-]")) {
                                try {
                                    // The symbol and thousands commas are removed before parsing,
                                    // so "1,200" with symbol "$" becomes 1200.0.
                                    data[eachValue] = Double.parseDouble(extractedVariable.replace(specialCharacter, "").replace(",", ""));
                                } catch (NumberFormatException exception) {
                                    throw new ServiceException(ResponseCode.BAD_REQUEST,
                                            ErrorType.MISSING_VALUES,
                                            missingValueMessage);
                                }
                                specialCharacterFlag[eachValue] = true;
                            }
                        } else {
                            data[eachValue] = Double.parseDouble(value.replace(specialCharacter, "").replace(",", ""));
                        }
                    } else {
                        // Everything but digits, dots and minus signs is dropped, so "12 kg" gives
                        // 12.0, while text with no digits becomes empty and fails the parse, which
                        // is reported as a missing value.
                        value = value.replaceAll("[^\\d.-]", "");
                        try {
                            data[eachValue] = Double.parseDouble(value);
                        } catch (NumberFormatException e) {
                            throw new ServiceException(ResponseCode.BAD_REQUEST,
                                    ErrorType.MISSING_VALUES,
                                    missingValueMessage);
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Used to get the target values from the labelMap.
     *
     * @param targetLabelMap - target LabelMap.
     * @param target         - value of the target.
     * @return key associated with that target value.
     */
    private String getTarget(Map<String, Double> targetLabelMap, int target) {
        // Linear scan that compares each stored code truncated to int, so the first entry in the
        // map's iteration order with that index wins, e.g. {"no"=0.0, "yes"=1.0} and target 1 give
        // "yes".
        for (Map.Entry<String, Double> mapSet : targetLabelMap.entrySet()) {
            if (mapSet.getValue().intValue() == target) {
                return mapSet.getKey();
            }
        }
        return "";
    }

    /**
     * Predicts the query data with the given PMML model.
     *
     * @param pmmlModel - PMML model holding the content and the input fields.
     * @param queryData - query values in the order of the input fields.
     * @return prediction values as strings, keyed by output field.
     */
    public static Map<String, String> whatIfPMML(PmmlModel pmmlModel, JSONArray queryData) {
        // The PMML text is parsed again on every call; nothing is cached between calls.
        Model model = Model.fromString(pmmlModel.getContent());

        List<String> inputFields = ((List<String>) pmmlModel.getMetaData().get("input_fields"));

        // LinkedHashMap keeps the input field order, and values keep the types JSONArray.get
        // returns for them.
        Map<String, Object> queryDataMap = new LinkedHashMap<>();
        // The caller checks that the query length equals the input field count, since a longer
        // query would index past inputFields here.
        for (int ind = 0; ind < queryData.length(); ind++) {
            queryDataMap.put(inputFields.get(ind), queryData.get(ind));
        }

        // pmml4s predict takes an immutable Scala map; conforms supplies the implicit evidence
        // that toMap requires.
        scala.collection.immutable.Map<String, Object> scalaQuery = JavaConverters.mapAsScalaMapConverter(queryDataMap).asScala().toMap(Predef$.MODULE$.conforms());
        scala.collection.immutable.Map<String, Object> prediction = model.predict(scalaQuery);

        Map<String, Object> javaPrediction = JavaConverters.mapAsJavaMap(prediction);

        // A HashMap, so the output fields come back in no particular order.
        Map<String,String> finalPredictions = new HashMap<>();

        javaPrediction.forEach((key, value)->{
            if (value == null) {
                finalPredictions.put(key, "null");
            } else if (value instanceof Double || value instanceof Float) {
                double numVal = ((Number) value).doubleValue();
                if (Double.isNaN(numVal)) {
                    finalPredictions.put(key, "Invalid Data-NAN");
                } else{
                    finalPredictions.put(key,BigDecimal.valueOf(numVal).stripTrailingZeros().toPlainString());
                }
            } else {
                // Other types use toString, and a "NaN" string gets the same marker as a NaN
                // number.
                String s = value.toString();

                finalPredictions.put(key, "NaN".equals(s) ? "Invalid Data-NAN" : s);
            }
        });

        return finalPredictions;
    }
}
