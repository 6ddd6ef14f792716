package dsml.pipeline.automl.model.explainability;

import dsml.ProcessStatus;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;
import dsml.pipeline.automl.AutoMLUtils;
import dsml.pipeline.automl.model.ExplainableModelUtils;
import dsml.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.exception.ZMLException;
import zml.lib.modelexplainability.ExplainableModel;
import zml.lib.modelexplainability.ModelExplanations;
import zml.lib.pipeline.automl.AutoMLModel;
import zml.lib.utils.common.MatrixUtils;

/**
 * Serves one explanation request: it loads a stored AutoML model, preprocesses the uploaded file
 * and checks its headers against training, then runs the requested technique.
 */
public class ModelExplainabilityHandler {
	private static final Logger LOGGER = Logger.getLogger(ModelExplainabilityHandler.class.getName());

	/**
	 * This method returns explanations of given AutoML algorithms based on the
	 * requested explainability technique
	 * 
	 * @param algorithmParameters - algorithm Parameters input
	 * @param uploadedFile        - input dataset
	 * @param explainability      - requested explainability technique
	 * @return explanation results
	 * @throws ServiceException exceptions while explaining the model for the given
	 *                          dataset and explainability
	 * @throws IOException      if the uploaded dataset could not be read
	 */
	public JSONObject getExplanations(String algorithmParameters, File uploadedFile, String explainability)
			throws ServiceException, IOException, ZMLException {

		JSONObject algorithmParams = new JSONObject(algorithmParameters);

		// The target is optional at this point, but an empty list leaves targetIndex at -1, which
		// is rejected only after preprocessing.
		JSONArray targetJSON = algorithmParams.has("targetIndex") ? algorithmParams.getJSONArray("targetIndex")
				: new JSONArray();

		if (!algorithmParams.has("dataTypeList")) {
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATATYPE_LIST,
					"DataTypeList is Missing");
		}

		if (algorithmParams.length() == 0)
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.ALGO_PARAM_MISSING,
					"Algorithm Parameters cannot be empty");

		// Exactly one algorithm entry is expected. Its key is the algorithm name and its value
		// must carry modelId.
		if (algorithmParams.getJSONObject("algorithmType").length() > 1)
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE,
					"One model explaination per request is only allowed");

		AutoMLModel autoMLModel = null;
		JSONObject algorithmType = algorithmParams.getJSONObject("algorithmType");
		Iterator<String> algorithmIterator = algorithmType.keys();
		String algorithm = algorithmIterator.next();
		if (!algorithmType.getJSONObject(algorithm).has("modelId"))
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_MODEL_ID, "Model ID cannot be empty");
		String modelID = algorithmType.getJSONObject(algorithm).getString("modelId");
		try {
			autoMLModel = StorageUtils.retrieveModel(AutoMLModel.class, modelID);
			LOGGER.log(Level.INFO,
					"Process : Model Deserialization , Status : {0} , ModelID : {1} , Algorithm : {2}",
					new Object[] { ProcessStatus.SUCCESS, modelID, algorithm });
		} catch (ServiceException e) {
			LOGGER.log(Level.INFO,
					"Process : Model Deserialization , Status : {0} , ModelID : {1} , Algorithm : {2}",
					new Object[] { ProcessStatus.FAILURE, modelID, algorithm });
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.INFO,
					"Process : Model Deserialization , Status : {0} , ModelID : {1} , Algorithm : {2}",
					new Object[] { ProcessStatus.FAILURE, modelID, algorithm });
			throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR, e.getMessage());
		}
		// The key named in the request must equal the algorithm the model was trained with.
		if (!autoMLModel.getAlgorithm().equals(algorithm))
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGORITHM_TYPE,
					"Algorithm type mismatch with training algorithm");

		ArrayList<String> headers = new ArrayList<>();
		ArrayList<Integer> numericalIndices = new ArrayList<>();
		ArrayList<Integer> categoricalIndices = new ArrayList<>();
		ArrayList<Integer> targetIndices = new ArrayList<>();
		Set<Integer> recordsRemoved = new HashSet<>();
		Map<String, Map<String, Double>> labelEncodingMap = autoMLModel.getLabelMapList();
		ArrayList<DataType> dataTypeList = ExplainableModelUtils
				.getDataTypes(algorithmParams.getJSONArray("dataTypeList"));
		BufferedReader reader = new BufferedReader(new FileReader(uploadedFile.getAbsolutePath()));
		targetIndices.addAll(Arrays.stream(ExplainableModelUtils.getTargets(targetJSON)).boxed()
				.collect(ArrayList::new, ArrayList::add, ArrayList::addAll));
		// Timing starts after the model is loaded, so timeTaken covers preprocessing and the
		// explanation only.
		long startTime = System.currentTimeMillis();

		ArrayList<double[]> removedRecordsList = new ArrayList<>();
		List<double[]> dataList = new ArrayList<>();
		double[][] data = null;
		try {
			// headers is read below, so it must hold the uploaded column names once this returns.
			data = AutoMLUtils.preProcess(reader, dataList, removedRecordsList, algorithm, headers, dataTypeList,
					numericalIndices, categoricalIndices, labelEncodingMap, new ArrayList<Object[]>(), targetIndices,
					recordsRemoved, false, null, false);
		} finally {
			reader.close();
		}
		LOGGER.log(Level.INFO,
				"Process : Data Preprocess , Status : {0} , ModelID : {1} , Algorithm : {2}",
				new Object[] { ProcessStatus.SUCCESS, modelID, algorithm });
		int targetIndex = -1;
		if (!targetIndices.isEmpty()) {
			// Only the first target index is used, and any others are ignored.
			targetIndex = targetIndices.get(0);
			ArrayList<String> verifyHeaders = new ArrayList<String>(headers);
			// targetIndex is an int, so this removes by position and not by value, leaving only
			// feature headers.
			verifyHeaders.remove(targetIndex);
			verifyHeaders = (ArrayList<String>) cleanHeaders(verifyHeaders);
			// Both lists are sorted before the pairwise comparison, so column order in the upload
			// may differ from training.
			Collections.sort(verifyHeaders);
			ArrayList<String> sortedHeaders = new ArrayList<>(cleanHeaders(autoMLModel.getHeaders()));
			Collections.sort(sortedHeaders);
			for (int eachValue = 0; eachValue < Math.min(verifyHeaders.size(), sortedHeaders.size()); eachValue++) {

				String eachHeader = verifyHeaders.get(eachValue).replace("\uFEFF", "").trim();
				String storedHeader = sortedHeaders.get(eachValue).replace("\uFEFF", "").trim();

				if (!eachHeader.equals(storedHeader))
					throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.FEATURE_MISMATCH,
							"Given headers must match with the headers used for training");
			}
			// The stored feature size counts one column more than the features. For example, a
			// feature size of 5 requires 4 non-target headers.
			if (autoMLModel.getFeatureSize() - 1 != verifyHeaders.size())
				throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.FEATURE_MISMATCH,
						"Given header size must match with the headers used for training");
		}
		LOGGER.log(Level.INFO,
				"Process : Model Explainability - {0} , Status : {1} , ModelID : {2} , Algorithm : {3}",
				new Object[] { explainability, ProcessStatus.SCHEDULED, modelID, algorithm });

		// valueOf is case-sensitive, and a name that is not an Explainability constant is refused
		// as unsupported.
		Explainability explainabilityType;
		try {
			explainabilityType = Explainability.valueOf(explainability);
		} catch (IllegalArgumentException e) {
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_EXPLAINABILITY_TYPE,
					"Unsupported explainability type specified");
		}
		JSONObject explanationResults = getExplanationResults(explainabilityType, dataTypeList,
				algorithm, autoMLModel, data, dataList, recordsRemoved, categoricalIndices, labelEncodingMap,
				targetIndex, headers);

		long endTime = System.currentTimeMillis();
		long timeTaken = endTime - startTime;
		// All three values are epoch milliseconds.
		explanationResults.put("startTime", startTime).put("endTime", endTime).put("timeTaken", timeTaken);

		LOGGER.log(Level.INFO,
				"Process : Model Explainability - {0} , Status : {1} , ModelID : {2} , Algorithm : {3} Time Stats ::: StartTime : {4} , EndTime : {5} , TotalTimeTaken : {6}",
				new Object[] { explainability, ProcessStatus.SUCCESS, modelID, algorithm, startTime, endTime, timeTaken });

		return new JSONObject().put("explainability", explanationResults);
	}

	/**
	 * Strips the byte order mark and surrounding whitespace from each header
	 */
	public static List<String> cleanHeaders(List<String> headers) {
		// A null list yields an empty list. Null entries are kept as null so positions stay
		// aligned.
		if (headers == null)
			return Collections.emptyList();

		return headers.stream().map(h -> {
			if (h == null)
				return null;
			return h.replace("\uFEFF", "").trim();
		}).collect(Collectors.toList());
	}

	/**
	 * This method 1. Builds the explainable model regarding to the algorithm, 2.
	 * Separates the target column from the pre-processed dataset 3. Returns the
	 * results of the requested explainability technique
	 * 
	 * @param explainability - requested explainability technique
	 * @param dataTypeList   - data type list of the input training dataset
	 * @param algorithm      - given algorithm of the training dataset
	 * @param autoMLModel   - autoMLModel of the given algorithm
	 * @param data           - input dataset as a two dimensional double array
	 * @param dataList       - input dataset as a list of double arrays
	 * @param recordsRemoved - removed rows (invalid rows) list
	 * @param labelEncodingMap
	 * @param targetIndex
	 * @param headers
	 * @return a JSONObject based on the requested explainability technique
	 * @throws IOException
	 * @throws ZMLException
	 * @throws ServiceException
	 */
	private JSONObject getExplanationResults(Explainability explainability, ArrayList<DataType> dataTypeList,
			String algorithm, AutoMLModel autoMLModel, double[][] data, List<double[]> dataList,
			Set<Integer> recordsRemoved, ArrayList<Integer> categoricalIndices,
			Map<String, Map<String, Double>> labelEncodingMap, int targetIndex, ArrayList<String> headers)
			throws ServiceException, ZMLException, IOException {

		ModelExplanations modelExplanations = new ModelExplanations();

		// This is a one-element array so getModel can overwrite the flag. It stays true unless
		// changed there, and it selects the regression or classification path below.
		boolean[] regression = { true };
		boolean forExplanation = true;
		ExplainableModel explainModel = ExplainableModelUtils.getModel(algorithm, autoMLModel, regression,
				forExplanation);

		double[] target = null;

		// The check runs after the model is built but before any column is dropped, because -1 is
		// not a valid column.
		if (targetIndex == -1)
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX,
					"Target Index is empty");

		// The target must be read before its column is removed. Data and headers lose the same
		// index, which keeps column i matched to header i.
		target = MatrixUtils.getColumn(data, targetIndex);
		data = MatrixUtils.removeColumn(data, targetIndex);
		headers.remove(targetIndex);
		JSONObject explainabilityResults = new JSONObject();

		switch (explainability) {
		case FEATUREIMPORTANCE:
			return featureImportance(modelExplanations, explainModel, algorithm, regression[0], data, target, headers,
					explainabilityResults);

		case INDIVIDUALEXPLANATION:
			return individualExplanation(modelExplanations, explainModel, regression[0], data, headers,
					explainabilityResults);

		case PARTIALDEPENDENCE:
			return partialDependence(modelExplanations, explainModel, regression[0], data, target, headers,
					autoMLModel.getLabelMapList(), autoMLModel.getTargetLabelMap(), explainabilityResults);

		default:
			throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_EXPLAINABILITY_TYPE,
					"Unsupported explainability type specified");
		}
	}

	/**
	 * This method 1. Calculate the shap values of the input training dataset 2.
	 * Converts the calculated shap values from double array to string array 3.
	 * Again calculate the percentage of shap values 4. Returns JSONObject
	 * 
	 * @param modelExplanations
	 * @param explainModel      - given explainModel
	 * @param regression        - whether it is a regression problem or not
	 * @param data              - input dataset as a two dimensional double array
	 * @param target            - target labels
	 * @param headers
	 * @param explainabilityResults
	 * @return a JSONObject with featureImportance results
	 * @throws ServiceException
	 * @throws ZMLException
	 */
	private JSONObject featureImportance(ModelExplanations modelExplanations, ExplainableModel explainModel,
			String algorithm, boolean regression, double[][] data, double[] target, ArrayList<String> headers,
			JSONObject explainabilityResults) throws ServiceException, ZMLException {

		JSONObject removedFeatures = new JSONObject();
		JSONObject percentageOfShapValues = new JSONObject();
		if (regression) {
			double[][] shapValues = modelExplanations.shapImportance(explainModel, data, target);
			double[] percentageOfShapValue = modelExplanations.getPercentageOfShapValues(shapValues);
			refineImportance(percentageOfShapValue, percentageOfShapValues, removedFeatures, headers);
			explainabilityResults.put("shapValues", AutoMLUtils.convertToString(shapValues))
					.put("percentageOfFeatureImportance", percentageOfShapValues)
					.put("removedFeatures", removedFeatures);
		} else {
			int length = headers.size();
			ConcurrentHashMap<String, String[][]> concurrentClassWiseValues = new ConcurrentHashMap<>();
			double[] absoluteShapValues = new double[length];
			Exception[] exception = new Exception[1];
			// Each task writes only its own array slot and its own map key, so tasks never share
			// an entry.
			IntStream.range(0, length).parallel().forEach((eachValue) -> {
				try {
					double[][] shapValues = modelExplanations.shapImportance(explainModel, data, eachValue);
					concurrentClassWiseValues.put(headers.get(eachValue), AutoMLUtils.convertToString(shapValues));
					absoluteShapValues[eachValue] = modelExplanations.getAbsoluteShapValues(shapValues);
				} catch (Exception e) {
					// A failure is kept and rethrown as a 500 after all tasks finish. If several
					// fail, only one of them is reported.
					exception[0] = e;
				}
			});
			if (exception[0] != null)
				throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
						exception[0].getMessage(), exception[0]);
			JSONObject classWiseShapValues = new JSONObject(concurrentClassWiseValues);
			double[] percentageOfShapValue = modelExplanations.getPercentageOfShapValues(absoluteShapValues);
			refineImportance(percentageOfShapValue, percentageOfShapValues, removedFeatures, headers);
			explainabilityResults.put("shapValues", classWiseShapValues);
		}
		// The classification path sets percentages and removedFeatures only here. removedFeatures
		// stays an empty object when nothing was dropped.
		return explainabilityResults.put("message", "Feature Importance success!")
				.put("percentageOfFeatureImportance", percentageOfShapValues).put("removedFeatures", removedFeatures);
	}

	/**
	 * This method 1. Calculate the Individual Conditional Explanations(ICE values)
	 * of the input training dataset 2. Returns JSONObject of explainability results
	 * 
	 * @param modelExplanations
	 * @param explainModel      - given explainModel
	 * @param regression        - whether it is a regression problem or not
	 * @param data              - input dataset as a two dimensional double array
	 * @param headers
	 * @param explainabilityResults
	 * @return a JSONObject with ICE values
	 * @throws ZMLException
	 * @throws IOException
	 */
	private JSONObject individualExplanation(ModelExplanations modelExplanations, ExplainableModel explainModel,
			boolean regression, double[][] data, ArrayList<String> headers, JSONObject explainabilityResults)
			throws ZMLException, IOException {

		Map<String, Map<String, String>> iceValues = modelExplanations.individualConditionalExplanations(explainModel,
				headers, data, regression);
		return explainabilityResults.put("message", "Individual Explanation Success!").put("iceValues", iceValues);
	}

	/**
	 * This method 1. Calculate the partial dependence values of the input training
	 * dataset 2. Convert the calculated values into a JSONObject and returns
	 * 
	 * @param modelExplanations
	 * @param explainModel        - given explainModel
	 * @param regression          - whether it is a regression problem or not
	 * @param data                - input dataset as a two dimensional double array
	 * @param target              - target labels
	 * @param headers
	 * @param labelEncodingMap
	 * @param targetLabelMap
	 * @param explainabilityResults
	 * @return a JSONObject with partialDependence values
	 * @throws ZMLException
	 */
	private JSONObject partialDependence(ModelExplanations modelExplanations, ExplainableModel explainModel,
			boolean regression, double[][] data, double[] target, ArrayList<String> headers,
			Map<String, Map<String, Double>> labelEncodingMap, Map<String, Double> targetLabelMap,
			JSONObject explainabilityResults) throws ZMLException {

		Map<String, Object> partialDependenceValuesMap = new HashMap<>();
		// Only the classification call receives the target label map.
		if (regression) {
			partialDependenceValuesMap = modelExplanations.partialDependencePlots(explainModel, headers,
					labelEncodingMap, data);
		} else {
			partialDependenceValuesMap = modelExplanations.partialDependencePlots(explainModel, headers,
					labelEncodingMap, data, targetLabelMap);
		}

		return explainabilityResults.put("message", "Partial Dependence Success!").put("partialDependenceValues",
				new JSONObject(partialDependenceValuesMap));
	}

	/**
	 * This method drops features whose importance is infinite, NaN or zero,
	 * records them in removedFeatures and puts the remaining percentages per
	 * header into percentageOfShapValues
	 * 
	 * @param percentageOfShapValue - percentage of shap values
	 * @param percentageOfShapValues
	 * @param removedFeatures
	 * @param headers
	 */
	private static void refineImportance(double[] percentageOfShapValue, JSONObject percentageOfShapValues,
			JSONObject removedFeatures, ArrayList<String> headers) {

		int index = 0;
		ArrayList<String> removedFeatureHeaders = new ArrayList<>();
		for (double value : percentageOfShapValue) {
			// Zero counts as no importance, just like NaN or infinity.
			if (Double.isInfinite(value) || Double.isNaN(value) || value == 0)
				removedFeatureHeaders.add(headers.get(index));
			index++;
		}
		if (!removedFeatureHeaders.isEmpty()) {
			removedFeatures.put("features", removedFeatureHeaders).put("reason",
					"Feature neglected - Could not compute feature importance as the algorithm overfit");
			LOGGER.log(Level.INFO, "Feature Importance : Neglected features - {0}",
					removedFeatures);
		}
		String featureHeader = "";
		for (int eachHeader = 0; eachHeader < headers.size(); eachHeader++) {
			featureHeader = headers.get(eachHeader);
			// The match is by name, so a dropped name also drops every other column that has the
			// same header.
			if (!removedFeatureHeaders.contains(featureHeader))
				percentageOfShapValues.put(headers.get(eachHeader), percentageOfShapValue[eachHeader]);
		}
	}

}
