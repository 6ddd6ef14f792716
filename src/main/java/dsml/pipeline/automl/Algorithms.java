/*
 * Connects AutoML requests to the library's regression, tree, clustering, forecasting and anomaly
 * routines. Train methods that take a target index first split the target column off the data.
 * Each train method copies the options it recognises from the user's JSON onto the algorithm,
 * stores what later queries need (fitted model, centroids, headers, flags) in the AutoMLModel, and
 * returns a JSON summary. Hierarchical, DBSCAN, forecast and anomaly train methods fit nothing:
 * they only check options and store headers, and the real run happens in the matching query
 * method. Query methods write their predictions or labels into a caller-supplied JSON object and
 * also return them. The k-means++, k-modes and k-prototypes queries label a row "outliers" when
 * its nearest centroid is farther away than a limit built from the distances between centroids.
 */
package dsml.pipeline.automl;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pmml4s.model.Model;

import scala.Predef$;
import scala.collection.JavaConverters;

import zml.lib.anomaly.adjustedboxplot.ABPResult;
import zml.lib.anomaly.adjustedboxplot.AdjustedBoxPlot;
import zml.lib.anomaly.rpca.OutlierDetector;
import zml.lib.anomaly.rpca.RPCAParameters;
import zml.lib.clustering.dbscan.DBSCAN;
import zml.lib.clustering.hierarchical.ClusteredData;
import zml.lib.clustering.hierarchical.HierarchicalClustering;
import zml.lib.clustering.hierarchical.HierarchicalClusteringResult;
import zml.lib.clustering.kmeansPP.Cluster;
import zml.lib.clustering.kmeansPP.KMeansPP;
import zml.lib.clustering.kmeansPP.KMeansPPResult;
import zml.lib.clustering.kmeansPP.PerformanceMetrics;
import zml.lib.clustering.kmodes.CategoricalCluster;
import zml.lib.clustering.kmodes.KModes;
import zml.lib.clustering.kmodes.KModesResult;
import zml.lib.clustering.kprototypes.KPrototypeResult;
import zml.lib.clustering.kprototypes.KPrototypes;
import zml.lib.clustering.kprototypes.MixedCluster;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.arima.ARIMAControls;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.ets.ETSModel;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.multivariate.MultivariateForecast;
import zml.lib.forecast.multivariate.MultivariateForecastHandler;
import zml.lib.forecast.stl.STLModel;
import zml.lib.forecast.univariate.UnivariateForecast;
import zml.lib.forecast.univariate.UnivariateForecastHandler;
import zml.lib.learning.decisiontree.DecisionTree;
import zml.lib.learning.decisiontree.TargetType;
import zml.lib.learning.randomforest.RandomForest;
import zml.lib.learning.randomforest.RandomForestClassification;
import zml.lib.learning.randomforest.RandomForestRegression;
import zml.lib.pipeline.automl.AutoMLModel;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.regression.ols.OLSException;
import zml.lib.regression.ols.OLSRegressionResult;
import zml.lib.scaler.minmax.MinMaxScaler;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * Class to represent all the ML/Stats Algorithms which are implemented from ZMLCore and currently supported in AutoML
 */

public class Algorithms
{
    /**
     * Each set lists the option names a method looks for in the user's JSON; other keys are
     * ignored. Set.of builds an immutable set whose iteration order is unspecified, so the loops
     * below apply options in no fixed order. That is harmless as long as each key drives its own
     * setter.
     */
    private static final Set<String> OLS_PARAM_KEYS = Set.of("degree", "intercept", "allowAlternateModel", "regressionModels");
    private static final Set<String> RANDOM_FOREST_PARAM_KEYS = Set.of("minimumSampleSplit", "maximumDepth", "numberOfTrees");
    private static final Set<String> VAR_PARAM_KEYS = Set.of("forecast", "optimalLag", "maxLag");
    private static final Set<String> RPCA_PARAM_KEYS = Set.of("leastSeason", "recentPoints", "forceDiff", "filterAnomaliesBelow", "filterLowerAnomaliesBelow", "filterUpperAnomaliesBelow");
    /**
     * forecastModel is listed here but has no case in the switch of
     * validateUnivariateForeCastParams. That method sets the model from the algorithm name before
     * its option loop runs.
     */
    private static final Set<String> UNIVARIATE_FORECAST_PARAM_KEYS = Set.of("forecast", "frequency", "validateFrequency", "forecastModel", "reportAsType", "suppressNegatives", "upperBound", "lowerBound", "configuration");
    private static final Set<String> LASSO_PARAM_KEYS = Set.of("tolerance", "shrinkage", "maximumIterations");
    private static final Set<String> SVR_PARAM_KEYS = Set.of("epsilon", "softMargin", "tolerance");
    private static final Set<String> RIDGE_PARAM_KEYS = Set.of("shrinkages", "shrinkage", "sampleWeights", "generalisedPenalty");
    /**
     * For numericalData only the key's presence matters. Its value is never read; the caller's
     * isNumericData flag is applied instead.
     */
    private static final Set<String> HIERARCHICAL_PARAM_KEYS = Set.of("linkageCriterion", "dissimilarityMeasure", "numericalData");
    private static final Set<String> LOGISTIC_PARAM_KEYS = Set.of("lambda", "tolerance", "maximumIterations");
    private static final Set<String> XMEANS_PARAM_KEYS = Set.of("tolerance", "maximumIterations", "kMax");
    private static final Set<String> DECISION_TREE_PARAM_KEYS = Set.of("minimumSampleSplit", "maximumDepth");
    private static final Set<String> LDA_PARAM_KEYS = Set.of("prioriProbability", "tolerance");
    private static final Set<String> DBSCAN_PARAM_KEYS = Set.of("minimumPoints", "epsilon");
    /**
     * Upper bound on the length of the exogenousIndices array that validateVARXParams accepts:
     * three entries pass and a fourth is rejected with BAD_REQUEST.
     */
    private static final int MAX_EXOGENOUS_VARS_ALLOWED = 3;

    /**
     * Method spawns calling of OLSRegression algorithm from ZMLCore. Configuration parameters are prepared and calls
     * OLS Regression
     *
     * @param modelID       user's ModelID
     * @param data          numerical pre-processed data
     * @param headers       headers from training data
     * @param targetIndex   target index of fed dataset ( AutoML supports single target scenarios only)
     * @param serializeModel An Object to store the Trained Model
     * @return Regression Coefficients
     */
    protected JSONObject trainOLSModel(String modelID, double[][] data, ArrayList<String> headers,
            int targetIndex, JSONObject algorithmParams, AutoMLModel serializeModel)
            throws ParameterException, InputDataException, OLSException
    {
        // The target column is read before removeColumn drops it, so its values are kept.
        // Reassigning data only changes this method's local reference to the feature-only matrix.
        double[] targetArray = MatrixUtils.getColumn(data, targetIndex);
        data = MatrixUtils.removeColumn(data, targetIndex);
        OLSRegressionResult olsResult;
        JSONArray regressionModels;
        FitOLSRegression fitOLS = new FitOLSRegression();
        // Each option present in algorithmParams is pushed onto the fitter before fit runs. getInt
        // and getBoolean throw JSONException when the stored value cannot be read as that type, so
        // a wrongly typed option fails before any fitting work.
        for (String key : OLS_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "degree":
                        fitOLS.setDegree(algorithmParams.getInt(key));
                        break;
                    case "intercept":
                        fitOLS.setNoIntercept(algorithmParams.getBoolean(key));
                        break;
                    case "allowAlternateModel":
                        fitOLS.setAllowAlternativeModel(algorithmParams.getBoolean(key));
                        break;
                    case "regressionModels":
                        // Model names become enum constants through valueOf, which throws
                        // IllegalArgumentException for an unknown name. The LinkedHashSet keeps
                        // the user's order and drops repeats, so a list naming one model twice
                        // keeps it once, at its first position.
                        regressionModels = algorithmParams.getJSONArray(key);
                        LinkedHashSet<ModelDesign.RegressionModel> models = new LinkedHashSet<>();
                        for (int eachModel = 0; eachModel < regressionModels.length(); eachModel++) {
                            models.add(ModelDesign.RegressionModel.valueOf(regressionModels.getString(eachModel)));
                        }
                        fitOLS.setRegressionModels(models);
                        break;
                }

            }
        }
        // Fitting uses the target vector and the feature matrix. If it throws, the header list has
        // not been changed yet, because the header edits come after this call.
        olsResult = fitOLS.fit(targetArray, data);
        //Model Serialization-start
        String target = headers.get(targetIndex);
        // ArrayList.remove(int) removes by position, so the target's name leaves the caller's own
        // list. From here on, headers holds only feature names, in the same order as the columns
        // of data. targetIndex must be valid for both the matrix and the header list.
        headers.remove(targetIndex);
        ArrayList<String> targHeaders = new ArrayList<>();
        targHeaders.add(target);
        serializeModel.setTargetHeaders(targHeaders);
        serializeModel.setOlsRegression(olsResult);
        // Most metrics in the summary go through String.valueOf because org.json's put rejects NaN
        // and infinite doubles with a JSONException. As text, a NaN R-squared is reported as "NaN"
        // instead of breaking the whole response.
        serializeModel.setHeaders(headers);
        //Model Serialization-end
        return new JSONObject()
                .put("message", "OLS Regression Algorithm successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("target", target)
                .put("degree", olsResult.getDegree())
                .put("intercept", olsResult.isNoIntercept())
                .put("accuracy", String.valueOf(olsResult.getAccuracy()))
                .put("adjustedRSquared", String.valueOf(olsResult.getAdjustedRSquared()))
                .put("ciAroundCoefficients", AutoMLUtils.convertMapToString(olsResult.getCIAroundCoefficients()))
                .put("coefficients", AutoMLUtils.convertToString(olsResult.getCoefficients()))
                .put("coefficientStdErrors", AutoMLUtils.convertToString(olsResult.getCoefficientStdErrors()))
                .put("correctedAdjustedRSquared", String.valueOf(olsResult.getCorrectedAdjustedRSquared()))
                .put("correctedDegreesOfFreedom", String.valueOf(olsResult.getCorrectedDegreesOfFreedom()))
                .put("correctedDegreesOfFreedomTotal", olsResult.getCorrectedDegreesOfFreedomTotal())
                .put("correctedRMSE", String.valueOf(olsResult.getCorrectedRMSE()))
                .put("degreesOfFreedomForError", olsResult.getDegreesOfFreedomForError())
                .put("fStatistic", String.valueOf(olsResult.getFStatistic()))
                .put("mse", String.valueOf(olsResult.getMSE()))
                .put("pValue", String.valueOf(olsResult.getPValue()))
                .put("regressionModel", String.valueOf(olsResult.getRegressionModel()))
                .put("removals", olsResult.getRemovals())
                .put("residuals", AutoMLUtils.convertToString(olsResult.getResiduals()))
                .put("residualStandardError", String.valueOf(olsResult.getResidualStdError()))
                .put("residualStandardDeviation", String.valueOf(olsResult.getResidualStdev()))
                .put("rmse", String.valueOf(olsResult.getRMSE()))
                .put("rSquared", String.valueOf(olsResult.getRSquared()))
                .put("sampleSize", olsResult.getSampleSize())
                .put("tMultipliers", AutoMLUtils.convertMapToString(olsResult.getTMultipliers()))
                .put("tValues", AutoMLUtils.convertToString(olsResult.getTValues()))
                .put("xMeans", AutoMLUtils.convertToString(olsResult.getXMeans()))
                .put("xssAboutMean", AutoMLUtils.convertToString(olsResult.getXSSAboutMean()))
                .put("yseAboutEstimates", String.valueOf(olsResult.getYSEAboutEstimates()));
    }

    /**
     * Method implements query function for Multiple Linear Regression. Runs the prediction on the given model and
     * results are populated to ResultsJSON
     *
     * @param queryData           query data
     */
    protected List<String> queryOLSModel(OLSRegressionResult olsRegressionResult, double[][] queryData,
            String specialCharacters, boolean beforeNumeric, JSONObject results)
            throws InputDataException
    {
        double[] queryResults = olsRegressionResult.regressionPrediction(queryData);
        // decodeRegPredictions turns the raw numbers into display strings. It uses the special
        // characters and the before-numeric flag recorded for the target's encoding, so values
        // come back in the same decorated form as the training target.
        ArrayList<String> predictions =
                AutoMLUtils.decodeRegPredictions(queryResults, specialCharacters, beforeNumeric);
        // The caller's results object is filled in place and the same list is returned, so callers
        // can read the predictions from either.
        results.put("predictions", predictions);
        return predictions;
    }

    /**
     * Method spawns calling of DecisionTree classification/regression algorithm from ZMLCore. Configuration parameters
     * are prepared and calls DecisionTree classification/regression
     *
     * @param modelID       user's ModelID
     * @param data          numerical pre-processed data
     * @param headers       headers from training data
     * @param targetIndex   target index of fed dataset ( AutoML supports single target scenarios only)
     * @param algorithmParams {@link JSONObject} containing algorithm parameters if given by user
     * @param regression    is it regression
     * @param serializeModel An Object to store the Trained Model
     * @return Decision tree model
     */
    protected JSONObject trainDecisionTreeModel(String modelID, double[][] data, ArrayList<String> headers,
            int targetIndex, JSONObject algorithmParams, boolean regression, AutoMLModel serializeModel)
            throws ZMLException
    {
        // Same split as in trainOLSModel: the target column is read first, then removed from the
        // feature matrix.
        double[] targetArray = MatrixUtils.getColumn(data, targetIndex);
        data = MatrixUtils.removeColumn(data, targetIndex);
        // Regression fits a CONTINUOUS target. Otherwise the numeric class codes are fitted as an
        // ORDINAL target, and queryDecisionTreeModel later maps predicted codes back through
        // targetLabelMap.
        TargetType targetType = regression ? TargetType.CONTINUOUS : TargetType.ORDINAL;
        DecisionTree decisionTree = new DecisionTree();
        // Only minimumSampleSplit and maximumDepth are read. The if/else pair covers every key of
        // DECISION_TREE_PARAM_KEYS, and both are read with getInt.
        for (String key : DECISION_TREE_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                if ("minimumSampleSplit".equals(key)) {
                    decisionTree.setMinSamplesSplit(algorithmParams.getInt(key));
                } else if ("maximumDepth".equals(key)) {
                    decisionTree.setMaxDepth(algorithmParams.getInt(key));
                }
            }
        }
        // fit runs after all options are set. Options left unset keep the tree's own defaults,
        // which the summary reports back through the getters.
        decisionTree.fit(data, targetArray, targetType);
        //Model Serialization-start
        String target = headers.get(targetIndex);
        // Removes the target by position from the caller's list. Because this runs after fitting,
        // a failed fit leaves the headers intact.
        headers.remove(targetIndex);
        ArrayList<String> targHeaders = new ArrayList<>();
        targHeaders.add(target);
        serializeModel.setTargetHeaders(targHeaders);
        serializeModel.setDecisionTree(decisionTree);
        serializeModel.setHeaders(headers);
        //Model Serialization-end
        return new JSONObject()
                .put("message", regression ? "DecisionTree Regression Algorithm successful" :
                        "DecisionTree Classification Algorithm successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("target", target)
                .put("minimumSampleSplit", decisionTree.getMinSamplesSplit())
                .put("maximumDepth", decisionTree.getMaxDepth())
                .put(regression ? "rmse" : "classificationAccuracy",
                        regression ? String.valueOf(decisionTree.getRegressionRMSE())
                                : String.valueOf(decisionTree.getClassificationAccuracy()));
    }

    /**
     * Method implements query function for decision tree classification/regression and populates the predictions
     *
     * @param queryData           query data
     * @param decisionTree        decision tree model
     * @param regression          whether invocation of decision tree is through regression endPoint
     * @param specialCharacters   special characters used for categorical encoding
     * @param beforeNumeric       if categorical encoding replaces prefix/suffix before string
     * @param targetLabelMap      label map for classification
     * @param results             json result
     */
    protected List<String> queryDecisionTreeModel(double[][] queryData, DecisionTree decisionTree,
            String specialCharacters, boolean beforeNumeric, boolean regression,
            Map<String, Double> targetLabelMap, JSONObject results)
            throws ZMLException
    {
        // Each query value is decoded by path. For regression it is formatted as a number with the
        // target's prefix or suffix characters. For classification it goes to
        // decodeClassPredictions together with targetLabelMap, which holds label-to-code pairs
        // used to recover class names.
        double[] queryResults = decisionTree.query(queryData);
        ArrayList<String> predictions = regression ?
                AutoMLUtils.decodeRegPredictions(queryResults, specialCharacters, beforeNumeric) :
                AutoMLUtils.decodeClassPredictions(queryResults, targetLabelMap);
        results.put("predictions", predictions);
        return predictions;
    }

    /**
     * Method spawns calling of Random Forest classification/regression algorithm from ZMLCore. Configuration
     * parameters are prepared and calls Random Forest classification/regression
     *
     * @param modelID       user's ModelID
     * @param data          numerical pre-processed data
     * @param headers       headers from training data
     * @param targetIndex   target index of fed dataset ( AutoML supports single target scenarios only)
     * @param algorithmParams {@link JSONObject} containing algorithm parameters if given by user
     * @param regression    whether invocation is through regression endpoint or classification
     * @param serializeModel An Object to store the Trained Model
     * @return Random forest model
     */
    protected JSONObject trainRandomForestModel(String modelID, double[][] data, ArrayList<String> headers,
            int targetIndex, JSONObject algorithmParams, boolean regression, AutoMLModel serializeModel)
            throws ZMLException
    {
        // Same split of target and features as in the other supervised train methods.
        double[] targetArray = MatrixUtils.getColumn(data, targetIndex);
        data = MatrixUtils.removeColumn(data, targetIndex);
        // The flag picks the concrete subclass once. Both subclasses share the RandomForest
        // setters and getters used below, so only the summary's metric names depend on the flag
        // afterwards.
        RandomForest forest = regression ? new RandomForestRegression() : new RandomForestClassification();

        // minimumSampleSplit, maximumDepth and numberOfTrees are all read with getInt. A value
        // such as 50.9 is truncated to 50 by org.json, and non-numeric text throws JSONException.
        for (String key : RANDOM_FOREST_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "minimumSampleSplit":
                        forest.setMinSamplesSplit(algorithmParams.getInt(key));
                        break;
                    case "maximumDepth":
                        forest.setMaxDepth(algorithmParams.getInt(key));
                        break;
                    case "numberOfTrees":
                        forest.setnTrees(algorithmParams.getInt(key));
                        break;
                }
            }
        }
        // Trees are grown only after every option has been applied. The training and out-of-bag
        // metrics read below come from this fit.
        forest.fit(data, targetArray);
        //Model Serialization-start
        String target = headers.get(targetIndex);
        // Removes by position from the caller's header list after fitting, so the summary and the
        // serialized headers list features only.
        headers.remove(targetIndex);
        ArrayList<String> targHeaders = new ArrayList<>();
        targHeaders.add(target);
        serializeModel.setTargetHeaders(targHeaders);
        serializeModel.setRandomForest(forest);
        serializeModel.setHeaders(headers);
        //Model Serialization-end
        JSONObject results = new JSONObject()
                .put("modelId", modelID)
                .put("features", headers)
                .put("target", target)
                .put("minimumSampleSplit", forest.getMinSamplesSplit())
                .put("maximumDepth", forest.getMaxDepth())
                .put("numberOfTrees", forest.getnTrees());
        // Regression reports RMSE and out-of-bag RMSE, classification reports accuracy and
        // out-of-bag accuracy. All are sent as text so a NaN metric cannot make org.json throw.
        if (regression) {
            results.put("message", "Regression Algorithm successful")
                    .put("rmse", String.valueOf(forest.getRegressionRMSE()))
                    .put("outOfBagRegressionRMSE", String.valueOf(forest.getOutOfBagregressionRMSE()));
        } else {
            results.put("message", "Classification Algorithm successful")
                    .put("classificationAccuracy",
                            String.valueOf(forest.getClassificationAccuracy()))
                    .put("outOfBagClassificationAccuracy",
                            String.valueOf(forest.getOutOfBagClassificationAccuracy()));
        }
        return results;
    }

    /**
     * Method implements query function for random forest and populates the predictions
     *
     * @param queryData           query data
     * @param randomForest        random forest model
     * @param regression          whether invocation of random forest is through regression endPoint
     * @param specialCharacters   special characters used for categorical encoding
     * @param beforeNumeric       if categorical encoding replaces prefix/suffix before string
     * @param targetLabelMap      label map for classification
     * @param results             json result
     */
    protected List<String> queryRandomForestModel(double[][] queryData, RandomForest randomForest,
            boolean regression, String specialCharacters, boolean beforeNumeric,
            Map<String, Double> targetLabelMap, JSONObject results)
            throws ZMLException
    {
        // Works like queryDecisionTreeModel: one numeric output per query row, decoded as a number
        // for regression or through targetLabelMap for classification, then stored under
        // "predictions".
        double[] queryResults = randomForest.query(queryData);
        ArrayList<String> predictions = regression ?
                AutoMLUtils.decodeRegPredictions(queryResults, specialCharacters, beforeNumeric) :
                AutoMLUtils.decodeClassPredictions(queryResults, targetLabelMap);
        results.put("predictions", predictions);
        return predictions;
    }

    /**
     * Method spawns calling of KMeans Plus Plus clustering algorithm from ZMLCore. Configuration parameters are
     * prepared and calls KMeans Plus Plus clustering
     *
     * @param modelID       user's ModelID
     * @param data          numerical pre-processed data
     * @param headers       headers from training data
     * @param algorithmParams {@link JSONObject} containing algorithm parameters if given by user
     * @param serializeModel An Object to store the Trained Model
     * @return KMeans Plus Plus clusters
     */
    protected JSONObject trainKMeansPP(String modelID, double[][] data, ArrayList<String> headers,
            JSONObject algorithmParams, AutoMLModel serializeModel)
            throws ZMLException, ServiceException
    {
        // The eight option names are checked in list order and each present one goes to its
        // setter. performanceIndicator must name a PerformanceIndicator constant exactly, or
        // valueOf throws IllegalArgumentException.
        KMeansPP kMeansPP = new KMeansPP();
        for (String key : Arrays.asList("clustersCount", "kMax", "iterations", "normalize",
                "orderClustersByDistance", "calculatePerformanceMetrics", "chIndexBasedOptimalK",
                "performanceIndicator")) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "clustersCount":
                        kMeansPP.setClustersCount(algorithmParams.getInt(key));
                        break;
                    case "kMax":
                        kMeansPP.setkMax(algorithmParams.getInt(key));
                        break;
                    case "iterations":
                        kMeansPP.setIterations(algorithmParams.getInt(key));
                        break;
                    case "normalize":
                        kMeansPP.setNormalize(algorithmParams.getBoolean(key));
                        break;
                    case "orderClustersByDistance":
                        kMeansPP.setOrderClustersByDistance(algorithmParams.getBoolean(key));
                        break;
                    case "calculatePerformanceMetrics":
                        kMeansPP.setCalculatePerformanceMetrics(algorithmParams.getBoolean(key));
                        break;
                    case "chIndexBasedOptimalK":
                        kMeansPP.setChIndexBasedOptimalK(algorithmParams.getBoolean(key));
                        break;
                    case "performanceIndicator":
                        kMeansPP.setPerformanceIndicator(
                                PerformanceMetrics.PerformanceIndicator.valueOf(algorithmParams.getString(key)));
                        break;
                }
            }
        }
        // getScaleBasedCluster performs the clustering. The result also records whether scaling
        // was applied; that flag is saved so queryKmeansPP knows whether to min-max scale query
        // rows.
        KMeansPPResult scaleBased = kMeansPP.getScaleBasedCluster(data);
        //Model Serialization-Start
        ArrayList<Cluster> clusters = scaleBased.getCluster();
        ArrayList<double[]> centroids = new ArrayList<>();
        ArrayList<HashSet<Integer>> indexOfClusters = new ArrayList<>();
        // Centroids are collected in cluster order. That order fixes the 1-based labels
        // queryKmeansPP returns: the first centroid here becomes label "1".
        for (Cluster eachCluster : clusters) {
            centroids.add(eachCluster.getCentroid());
            indexOfClusters.add(eachCluster.getIndex());
        }
        // A cluster without a centroid could not be used to assign query rows. Training therefore
        // stops with an internal error before anything is stored in serializeModel.
        if (centroids.contains(null)) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
                    "Error while training model !");
        }
        // Per-feature F statistics go to refineANOVA. It fills removedFeatures in place and
        // returns importance percentages for the features it keeps.
        double[] anova = scaleBased.getFstatisticsPerVariable();
        JSONObject removedFeatures = new JSONObject();
        Map<String, Double> percentageOfFeatureImportance =
                refineANOVA(anova, headers, removedFeatures);
        serializeModel.setHeaders(headers);
        serializeModel.setKmeansppCentroids(centroids);
        // Only the centroids, headers and normalization flag are saved. They are all the query
        // side needs to assign new rows by distance.
        serializeModel.setNormalizeKMeansPP(scaleBased.getNormalize());
        //Model Serialization-end
        return new JSONObject()
                .put("message", "Clustering successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("clusters", scaleBased.getCluster())
                .put("clusterIndexWithRespectToData", scaleBased.getClusterIndexWrtData())
                .put("outliers", scaleBased.getOutliers())
                .put("silhouetteScore", String.valueOf(scaleBased.getSilhouetteScore()))
                .put("calinkskiHarabaszIndex", String.valueOf(scaleBased.getChIndex()))
                .put("davisBouldinIndex", String.valueOf(scaleBased.getDbIndex()))
                .put("consolidatedAnova", String.valueOf(scaleBased.getConsolidatedFstatistics()))
                .put("fCritical", String.valueOf(scaleBased.getfCritical()))
                .put("consolidatedSSWithin", String.valueOf(scaleBased.getConsolidatedSSWithin()))
                .put("consolidatedSSBetween", String.valueOf(scaleBased.getConsolidatedSSBetween()))
                .put("consolidatedpValue", String.valueOf(scaleBased.getConsolidatedpValue()))
                .put("dfBetweenClusters", scaleBased.getDfBetwennCluster())
                .put("dfWithinClusters", scaleBased.getDfWithinClusters())
                .put("totalIterations", scaleBased.getTotalIterations())
                .put("anova", AutoMLUtils.convertToString(scaleBased.getFstatisticsPerVariable()))
                .put("pValuePerVariable", AutoMLUtils.convertToString(scaleBased.getpValuePerVariable()))
                .put("betweenSumOfSquares",
                        AutoMLUtils.convertToString(scaleBased.getBetweenSumOfSquares()))
                .put("withinSumOfSquares",
                        AutoMLUtils.convertToString(scaleBased.getWithinSumOfSquares()))
                .put("percentageOfFeatureImportance", percentageOfFeatureImportance)
                .put("removedFeatures", removedFeatures);
    }

    /**
     * Method implements query function for kmeans clustering
     *
     * @param kmeansPPCentroids         kmeans++ centroids for query data to classify
     * @param normalize                 whether data is normalized or not
     * @param queryData                 query data
     */
    protected ArrayList<String> queryKmeansPP(ArrayList<double[]> kmeansPPCentroids, Boolean normalize,
            double[][] queryData, JSONObject results)
            throws InputDataException
    {
        // queryData must hold at least one row, since the feature count is taken from its first
        // row. An empty batch throws ArrayIndexOutOfBoundsException here.
        int nOfFeatures = queryData[0].length;
        int nOfSamples = queryData.length;
        double[][] scaledData = new double[nOfSamples][nOfFeatures];
        // When the model was trained with normalization, each query column is min-max scaled on
        // its own. The scaler is built from that same column of the query batch, so a row's scaled
        // values depend on the other rows sent in the same request.
        if (normalize) {
            for (int eachFeature = 0; eachFeature < nOfFeatures; eachFeature++) {
                double[] scaleFeature = MatrixUtils.getColumn(queryData, eachFeature);
                MinMaxScaler minMax = new MinMaxScaler(scaleFeature);
                scaledData = MatrixUtils.setColumn(scaledData, minMax.transform(scaleFeature), eachFeature);
            }
        } else {
            // Without normalization the query matrix is used as is; scaledData then refers to the
            // caller's array.
            scaledData = queryData;
        }

        ArrayList<String> clusterResults = new ArrayList<>();

        /*Each data point is assigned to the closest centroid by Euclidean distance. If that minimum distance is
         * greater than the limit derived from the distances between centroids (their average for fewer than four
         * centroids, otherwise their mid mean), the data point is classified as outlier.
         */
        EuclideanDistance distance = new EuclideanDistance();
        ArrayList<Double> centroidDistances = new ArrayList<>();
        ArrayList<Double> distancesToCentroids = new ArrayList<>();
        Double minimum = 0.0;
        ArrayList<double[]> clusterCentroids = kmeansPPCentroids;
        // Every unordered pair of centroids is measured once, because the inner loop starts after
        // the outer index. With k centroids this gives k(k-1)/2 distances: 3 for k = 3, 6 for k =
        // 4.
        for (int centroid = 0; centroid < clusterCentroids.size(); centroid++) {
            for (int eachCentroid = centroid + 1; eachCentroid < clusterCentroids.size(); eachCentroid++) {
                if (centroid != eachCentroid) {
                    centroidDistances.add(distance.compute(clusterCentroids.get(centroid),
                            clusterCentroids.get(eachCentroid)));
                }
            }
        }
        double clusterLimit = 0;
        // Below four centroids the limit is the plain average. Example: pairwise distances 2, 4
        // and 6 give 12 / 3 = 4. With a single centroid the list is empty and the division gives
        // 0.0 / 0 = NaN; every comparison with NaN is false, so no row is then marked as an
        // outlier.
        if (clusterCentroids.size() < 4) {
            double total = 0;
            for (Double centroidDistance : centroidDistances) {
                total += centroidDistance;
            }
            clusterLimit = total / centroidDistances.size();
        } else {
            double[] distances = centroidDistances.stream().mapToDouble(Double::doubleValue).toArray();
            // From four centroids upward, MathUtils.midMean over the pairwise distances sets the
            // limit instead of the plain average.
            clusterLimit = MathUtils.midMean(distances);
        }
        // Each row gets its Euclidean distance to every centroid. The list is recreated per row so
        // earlier rows' distances do not carry over.
        for (int eachData = 0; eachData < scaledData.length; eachData++) {
            distancesToCentroids = new ArrayList<>();
            for (int centroidIndex = 0; centroidIndex < clusterCentroids.size(); centroidIndex++) {
                distancesToCentroids.add(distance.compute(scaledData[eachData], clusterCentroids.get(centroidIndex)));
            }
            // Collections.min finds the smallest distance and indexOf its first position, so ties
            // go to the lower-numbered centroid. Labels are 1-based: with a limit of 4, a row 3
            // away from the second centroid gets "2", while a row whose nearest centroid is 5 away
            // gets "outliers". A distance exactly equal to the limit still joins its cluster.
            minimum = Collections.min(distancesToCentroids);
            if (minimum > clusterLimit) {
                clusterResults.add("outliers");
            } else {
                clusterResults.add(String.valueOf(distancesToCentroids.indexOf(minimum) + 1));
            }
        }
        results.put("clusterResults", clusterResults);
        return clusterResults;
    }

    /**
     * Method spawns calling of KModes clustering algorithm from ZMLCore. Configuration parameters are prepared and
     * calls KModes clustering
     *
     * @param modelID          user's ModelID
     * @param data             pre-processed data
     * @param headers          headers from training data
     * @param algorithmParams    {@link JSONObject} containing algorithm parameters if given by user
     * @param categoricalIndices categorical(string) columns index from the training data
     * @param labelEncodeMap   dictionary containing mapping of original string data
     * @param serializeModel      An Object to store the Trained Model
     * @return KModes clusters
     */
    protected JSONObject trainKModes(String modelID, String[][] data, ArrayList<String> headers,
            JSONObject algorithmParams,
            ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodeMap,
            AutoMLModel serializeModel)
            throws ZMLException, ServiceException
    {
        // The four option names are checked in list order. dissimilarityMeasure must match a
        // KModes.DissimilarityMeasure constant exactly, or valueOf throws
        // IllegalArgumentException.
        KModes kModes = new KModes();
        for (String key : Arrays.asList("clustersCount", "minimumClusterCount", "maximumClusterCount",
                "dissimilarityMeasure")) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "clustersCount":
                        kModes.setClustersCount(algorithmParams.getInt(key));
                        break;
                    case "minimumClusterCount":
                        kModes.setMinimumClusterCount(algorithmParams.getInt(key));
                        break;
                    case "maximumClusterCount":
                        kModes.setMaxClusters(algorithmParams.getInt(key));
                        break;
                    case "dissimilarityMeasure":
                        kModes.setDissimilarityMeasure(
                                KModes.DissimilarityMeasure.valueOf(algorithmParams.getString(key)));
                        break;
                }
            }
        }
        // k-modes runs directly on the string matrix; no numeric encoding is applied in this
        // method.
        KModesResult kModesClusters = kModes.getClusters(data);
        //Model Serialization-start
        ArrayList<CategoricalCluster> categoricalClusters = kModesClusters.getCategoricalCluster();
        ArrayList<String[]> centroidsOfKmodes = new ArrayList<>();
        ArrayList<HashSet<Integer>> indexOfClusters = new ArrayList<>();
        // Each cluster's centroid (a row of mode strings) and its row indices are kept at the same
        // list position. The row sets feed the chi-square step, and the centroid order fixes the
        // labels queryKModes returns.
        for (CategoricalCluster eachCluster : categoricalClusters) {
            centroidsOfKmodes.add(eachCluster.getCentroid());
            indexOfClusters.add(eachCluster.getIndex());
        }
        // A cluster without a centroid cannot take part in later queries, so training ends with an
        // internal error before serialization.
        if (centroidsOfKmodes.contains(null)) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
                    "Error while training model!");
        }
        // One chi-square value per categorical column, computed from how that column's values are
        // spread across the clusters' row sets.
        double[] chiSquareStatistic =
                chiSquareStatistic(data, categoricalIndices, headers, indexOfClusters, labelEncodeMap);
        // Each statistic is divided by the sum and scaled to percent: statistics 2, 6 and 12 sum
        // to 20 and give 10%, 30% and 60%. The i-th statistic is paired with headers.get(i), which
        // names the right column when categoricalIndices lists columns 0, 1, 2 and so on, in
        // order.
        double total = MathUtils.sum(chiSquareStatistic);
        double percentage = 0;
        Map<String, Double> percentageOfFeatureImportance = new HashMap<>();
        for (int eachValue = 0; eachValue < chiSquareStatistic.length; eachValue++) {
            percentage = (chiSquareStatistic[eachValue] / total) * 100;
            percentageOfFeatureImportance.put(headers.get(eachValue), percentage);
        }
        //Model Serialization-end
        serializeModel.setHeaders(headers);
        // The mode centroids are stored so that queryKModes can assign new rows by dissimilarity;
        // the clustered row sets are only reported, not saved.
        serializeModel.setkModesCentroids(centroidsOfKmodes);
        return new JSONObject()
                .put("message", "Clustering successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("purity", String.valueOf(kModesClusters.getPurity()))
                .put("optimalClusterCount", kModesClusters.getOptimalClusterCount())
                .put("purityPerCluster", AutoMLUtils.convertToString(
                        kModesClusters.getPurityPerCluster()))
                .put("clusterIndexWithRespectToData", kModesClusters.getClusterWrtDataIndex())
                .put("centroidsOfClusters", centroidsOfKmodes)
                .put("clusteredData", indexOfClusters)
                .put("chiSquareStatistic", AutoMLUtils.convertToString(chiSquareStatistic))
                .put("percentageOfFeatureImportance", percentageOfFeatureImportance);
    }

    /**
     * Method implements query function for kmodes clustering
     *
     * @param kModesCentroids  kmodes centroids for query data to classify
     * @param data      query data
     * @param results   JsonObject to hold results
     */
    protected ArrayList<String> queryKModes(ArrayList<String[]> kModesCentroids, String[][] data, JSONObject results)
            throws InputDataException
    {
        ArrayList<String> clusterResults = new ArrayList<>();
        ArrayList<String[]> clusterCentroids = kModesCentroids;
        // Same assignment scheme as queryKmeansPP, with the integer count from
        // KModes.getBinaryDissimilarityMeasure in place of Euclidean distance. The centroid pairs
        // are again visited once each.
        ArrayList<Integer> centroidDistances = new ArrayList<>();
        ArrayList<Integer> distancesToCentroids = new ArrayList<>();
        for (int centroid = 0; centroid < clusterCentroids.size(); centroid++) {
            for (int eachCentroid = centroid + 1; eachCentroid < clusterCentroids.size(); eachCentroid++) {
                if (centroid != eachCentroid) {
                    centroidDistances.add(KModes.getBinaryDissimilarityMeasure(
                            clusterCentroids.get(centroid), clusterCentroids.get(eachCentroid)));
                }
            }
        }
        double clusterLimit = 0;
        // The average is taken in double. Dissimilarities 1, 2 and 2 give a limit of 5 / 3 ≈ 1.67,
        // so a row whose best count is 2 becomes an outlier while a row at 1 joins a cluster. With
        // one centroid the pair list is empty, the limit is NaN, and every row is assigned to
        // cluster "1".
        if (clusterCentroids.size() < 4) {
            double total = 0;
            for (Integer centroidDistance : centroidDistances) {
                total += centroidDistance;
            }
            clusterLimit = total / centroidDistances.size();
        } else {
            double[] distances = centroidDistances.stream().mapToDouble(Integer::doubleValue).toArray();
            clusterLimit = MathUtils.midMean(distances);
        }
        Integer minimum = 0;
        for (int eachData = 0; eachData < data.length; eachData++) {
            distancesToCentroids = new ArrayList<>();
            for (int centroidIndex = 0; centroidIndex < clusterCentroids.size(); centroidIndex++) {
                distancesToCentroids.add(KModes.getBinaryDissimilarityMeasure(data[eachData],
                        clusterCentroids.get(centroidIndex)));
            }
            // minimum is an Integer. Comparing it with the double limit unboxes it, and indexOf
            // matches by Integer equality, so the first centroid with the lowest count wins a tie.
            minimum = Collections.min(distancesToCentroids);
            if (minimum > clusterLimit) {
                clusterResults.add("outliers");
            } else {
                clusterResults.add(String.valueOf(distancesToCentroids.indexOf(minimum) + 1));
            }
        }
        results.put("clusterResults", clusterResults);
        return clusterResults;
    }

    /**
     * Method spawns calling of KPrototypes clustering algorithm from ZMLCore. Configuration parameters are prepared and
     * calls KPrototypes clustering
     *
     * @param modelID             user's ModelID
     * @param data                pre-processed data
     * @param headers             headers from training data
     * @param algorithmParams       {@link JSONObject} containing algorithm parameters if given by user
     * @param categoricalIndices    categorical(string) columns index from the training data
     * @param labelEncodingMap    dictionary containing mapping of original string data
     * @param serializeModel         An Object to store the Trained Model
     * @return KPrototypes clusters
     */
    protected JSONObject trainKPrototypes(String modelID, String[][] data, ArrayList<String> headers,
            JSONObject algorithmParams, ArrayList<Integer> numericalIndices,
            ArrayList<Integer> categoricalIndices,
            Map<String, Map<String, Double>> labelEncodingMap, AutoMLModel serializeModel)
            throws ZMLException, ServiceException
    {
        // The constructor receives the whole string matrix together with the numeric and
        // categorical column positions as int arrays. The options set below are applied before fit
        // is called.
        KPrototypes kPrototypes = new KPrototypes(data,
                numericalIndices.stream().mapToInt(Integer::intValue).toArray(),
                categoricalIndices.stream().mapToInt(Integer::intValue).toArray());
        // Nine option names are checked in list order. gamma is read as a double; the gamma
        // actually used is read back through getGamma after fitting and stored.
        // performanceIndicator and initializationMethod must match their enum constants exactly,
        // or valueOf throws.
        for (String key : Arrays.asList("clustersCount", "kMax", "iterations", "chIndexBasedOptimalK",
                "calculateSilhouetteCoefficient", "normalize", "gamma", "performanceIndicator",
                "initializationMethod")) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "clustersCount":
                        kPrototypes.setClusterCount(algorithmParams.getInt(key));
                        break;
                    case "kMax":
                        kPrototypes.setkMax(algorithmParams.getInt(key));
                        break;
                    case "iterations":
                        kPrototypes.setIterations(algorithmParams.getInt(key));
                        break;
                    case "chIndexBasedOptimalK":
                        kPrototypes.setChIndexBasedOptimalK(algorithmParams.getBoolean(key));
                        break;
                    case "normalize":
                        kPrototypes.setNormalize(algorithmParams.getBoolean(key));
                        break;
                    case "gamma":
                        kPrototypes.setGamma(algorithmParams.getDouble(key));
                        break;
                    case "performanceIndicator":
                        kPrototypes.setPerformanceIndicator(
                                zml.lib.clustering.kprototypes.PerformanceMetrics.PerformanceIndicator
                                        .valueOf(algorithmParams.getString(key)));
                        break;
                    case "initializationMethod":
                        kPrototypes.setInitializationMethod(KPrototypes.InitializationMethod
                                .valueOf(algorithmParams.getString(key)));
                        break;
                }
            }
        }
        // fit runs on the data and indices given to the constructor. The options above must be set
        // before this call to take effect.
        KPrototypeResult kPrototypesResult = kPrototypes.fit();
        //Model Serialization-Start
        ArrayList<MixedCluster> clusters = kPrototypesResult.getCluster();
        ArrayList<String[]> categoricCentroidsOfkPrototypes = new ArrayList<>();
        ArrayList<double[]> numericCentroidsOfkPrototypes = new ArrayList<>();
        ArrayList<HashSet<Integer>> indexOfClusters = new ArrayList<>();
        // Each cluster supplies a categorical centroid, a numeric centroid and its row indices at
        // the same list position. That lets the query side pair the two centroid halves by index.
        for (MixedCluster eachCluster : clusters) {
            categoricCentroidsOfkPrototypes.add(eachCluster.getCategoricalCentroid());
            numericCentroidsOfkPrototypes.add(eachCluster.getNumericCentroid());
            indexOfClusters.add(eachCluster.getIndices());
        }
        // If either half of any centroid is missing, no usable prototype exists, so training stops
        // with an internal error before serialization.
        if (categoricCentroidsOfkPrototypes.contains(null) || numericCentroidsOfkPrototypes.contains(null)) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
                    "Error while training model!");
        }
        // getfStatistics holds one F value per numeric column, in numericalIndices order.
        // chiSquareStatistic holds one value per categorical column, in categoricalIndices order.
        double[] anova = kPrototypesResult.getfStatistics();
        double[] chiSquareStatistic =
                chiSquareStatistic(data, categoricalIndices, headers, indexOfClusters, labelEncodingMap); 
        ArrayList<String> removedFeatureHeaders = new ArrayList<>();
        int index = 0;
        int numericalIndex = 0;
        double anovaSum = 0.0;
        // A numeric column whose F value is infinite, NaN or zero is left out of the importance
        // map. index walks anova and numericalIndices in step to find that column's header. The
        // other values add up to anovaSum: F values 4, 0 and 6 drop the middle column and give
        // anovaSum = 10.
        for (double fValue : anova) {
            if (Double.isInfinite(fValue) || Double.isNaN(fValue) || fValue == 0.0) {
                numericalIndex = numericalIndices.get(index);
                removedFeatureHeaders.add(headers.get(numericalIndex));
            } else {
                anovaSum += fValue;
            }
            index++;
        }
        JSONObject removedFeatures = new JSONObject();
        Map<String, Double> percentageOfFeatureImportance = new HashMap<>();
        if (!removedFeatureHeaders.isEmpty()) {
            removedFeatures.put("features", removedFeatureHeaders).put("reason",
                    "Feature neglected : It has either zero variance or only a negligible difference in values");
        }
        double chiSquareSum = MathUtils.sum(chiSquareStatistic);
        double percentage = 0.0;
        String featureHeader = "";
        double value = 0.0;
        double total = 0.0;
        boolean isCategorical = false;
        int anovaIndex = 0;
        int chiSquareIndex = 0;
        // Sets give constant-time membership tests inside the per-header loop.
        Set<Integer> categoricalIndexSet = new HashSet<>(categoricalIndices);
        Set<String> removedFeatureSet = new HashSet<>(removedFeatureHeaders);
        // Walks every header in column order. Categorical columns take the next chi-square value
        // and numeric columns the next F value, through two separate cursors. The cursors line up
        // with the arrays only when both index lists are in ascending column order. Each group is
        // measured against its own sum, so numeric and categorical percentages each add up to
        // about 100% separately; with the F values above, the kept numeric columns get 40% and
        // 60%.
        for (int eachFeature = 0; eachFeature < headers.size(); eachFeature++) {
            featureHeader = headers.get(eachFeature);
            if (!removedFeatureSet.contains(featureHeader)) {
                isCategorical = categoricalIndexSet.contains(eachFeature);
                if (isCategorical) {
                    value = chiSquareStatistic[chiSquareIndex];
                    chiSquareIndex++;
                } else {
                    value = anova[anovaIndex];
                    anovaIndex++;
                }
                total = isCategorical ? chiSquareSum : anovaSum;
                // A zero or negative group sum yields 0% instead of a division by zero.
                percentage = total > 0.0 ? (value / total) * 100 : 0.0;
                percentageOfFeatureImportance.put(featureHeader, percentage);
            } else if (!categoricalIndexSet.contains(eachFeature)) {
                // A removed numeric feature still has its F value in anova, so it is stepped over.
                anovaIndex++;
            }
        }
        serializeModel.setHeaders(headers);
        // queryKPrototypes takes gamma, the normalization flag and both centroid lists as
        // arguments, which is why all four are saved with the headers.
        serializeModel.setGammaOfKPrototypes(kPrototypes.getGamma());
        serializeModel.setNumericCentroidsOfkPrototypes(numericCentroidsOfkPrototypes);
        serializeModel.setCategoricCentroidsOfkPrototypes(categoricCentroidsOfkPrototypes);
        serializeModel.setNormalizeKPrototypes(kPrototypesResult.getNormalize());
        //Model Serialization-end
        return new JSONObject()
                .put("message", "Clustering successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("silhouetteScore", String.valueOf(kPrototypesResult.getSilhouetteScore()))
                .put("calinkskiHarabaszIndex", String.valueOf(kPrototypesResult.getChIndex()))
                .put("davisBouldinIndex", String.valueOf(kPrototypesResult.getDbIndex()))
                .put("purity", String.valueOf(kPrototypesResult.getPurity()))
                .put("purityPercentagePercluster", AutoMLUtils.convertToString(kPrototypesResult
                        .getPurityPercentagePercluster()))
                .put("clusterIndexWithRespectToData", kPrototypesResult.getClusterIndexWrtData())
                .put("categoricCentroidsOfkPrototypes", categoricCentroidsOfkPrototypes)
                .put("numericCentroidsOfkPrototypes", numericCentroidsOfkPrototypes)
                .put("clusteredData", indexOfClusters)
                .put("anova", AutoMLUtils.convertToString(anova))
                .put("chiSquareStatistic", AutoMLUtils.convertToString(chiSquareStatistic))
                .put("percentageOfFeatureImportance", percentageOfFeatureImportance)
                .put("removedFeatures", removedFeatures);
    }

    /**
     * Method implements query function for k-prototype clustering
     *
     * @param categoricCentroidsOfkPrototypes  categorical centroid for k-prototypes
     * @param numericCentroidsOfkPrototypes    numeric centroid for k-prototypes
     * @param gamma                            gamma value
     * @param normalize                        whether data is normalized or not
     * @param data                             query data
     * @param numericalIndices                 numeric columns index from the training data
     * @param categoricalIndices               categorical(string) columns index from the training data
     */
    protected ArrayList<String> queryKPrototypes(ArrayList<String[]> categoricCentroidsOfkPrototypes,
            ArrayList<double[]> numericCentroidsOfkPrototypes, Double gamma, Boolean normalize,
            String[][] data, ArrayList<Integer> numericalIndices, ArrayList<Integer> categoricalIndices,
            JSONObject results)
            throws InputDataException
    {
        ArrayList<String> clusterResults = new ArrayList<>();
        // The index lists become int arrays for the per-row copy loops below. Their lengths fix
        // the widths of the numeric and categorical parts of each row.
        int[] numericalIndex = numericalIndices.stream().mapToInt(Integer::intValue).toArray();
        int[] categoricalIndex = categoricalIndices.stream().mapToInt(Integer::intValue).toArray();
        int numericIndexLength = numericalIndex.length;
        int categoricalIndexLength = categoricalIndex.length;
        ArrayList<Double> centroidDistances = new ArrayList<>();
        ArrayList<Double> distancesToCentroids = new ArrayList<>();
        BasicStatistics basicStatistics = null;
        double meanOfStandardDeviation = 0.0;

        // The mean of the numeric columns' standard deviations is computed from the query batch
        // itself and passed to every prototype distance. Each cell is parsed with
        // Double.parseDouble, so non-numeric text in a numeric column throws
        // NumberFormatException. Column deviations 2.0 and 4.0 give 3.0. With no numeric columns
        // the value stays 0.0.
        if (numericIndexLength != 0) {
            for (int eachNumericIndex : numericalIndices) {
                basicStatistics =
                        new BasicStatistics(Arrays.stream(AutoMLUtils.getColumn(data, eachNumericIndex))
                                .mapToDouble(Double::parseDouble).toArray());
                meanOfStandardDeviation += basicStatistics.getStandardDeviation();
            }
            meanOfStandardDeviation = meanOfStandardDeviation / numericIndexLength;
        }
        // Distances between prototypes combine the numeric and categorical centroid halves found
        // at the same list position, using the same gamma and mean deviation as the row distances
        // below. k prototypes give k(k-1)/2 values.
        for (int centroid = 0; centroid < numericCentroidsOfkPrototypes.size(); centroid++) {
            for (int eachCentroid = centroid + 1; eachCentroid < numericCentroidsOfkPrototypes
                    .size(); eachCentroid++) {
                if (centroid != eachCentroid) {
                    centroidDistances.add(KPrototypes.getPrototypeDistance(
                            numericCentroidsOfkPrototypes.get(centroid),
                            categoricCentroidsOfkPrototypes.get(centroid),
                            numericCentroidsOfkPrototypes.get(eachCentroid),
                            categoricCentroidsOfkPrototypes.get(eachCentroid),
                            meanOfStandardDeviation, gamma));
                }
            }
        }
        double clusterLimit = 0;
        // Same limit rule as the other clustering queries: the average below four prototypes, the
        // midmean from four upward. With a single prototype the limit becomes NaN and no row is an
        // outlier.
        if (numericCentroidsOfkPrototypes.size() < 4) {
            double total = 0;
            for (Double centroidDistance : centroidDistances) {
                total += centroidDistance;
            }
            clusterLimit = total / centroidDistances.size();
        } else {
            double[] distances = centroidDistances.stream().mapToDouble(Double::doubleValue).toArray();
            clusterLimit = MathUtils.midMean(distances);
        }
        Double minimum = 0.0;
        int population = data.length;
        double[][] numericData = new double[population][numericIndexLength];
        String eachRowData[];
        String[][] categoricalData = new String[population][categoricalIndexLength];
        String categoricalValues[] = null;
        double numericValues[] = null;
        // Each row is split into a numeric vector and a categorical vector following the index
        // lists. Position j of numericValues comes from column numericalIndex[j], and likewise for
        // the categorical part.
        for (int eachData = 0; eachData < population; eachData++) {
            eachRowData = data[eachData];
            numericValues = new double[numericIndexLength];
            categoricalValues = new String[categoricalIndexLength];
            for (int eachValue = 0; eachValue < numericIndexLength; eachValue++) {
                numericValues[eachValue] =
                        Double.parseDouble(eachRowData[numericalIndex[eachValue]]);
            }
            for (int eachValue = 0; eachValue < categoricalIndexLength; eachValue++) {
                categoricalValues[eachValue] = eachRowData[categoricalIndex[eachValue]];
            }
            numericData[eachData] = numericValues;
            categoricalData[eachData] = categoricalValues;
        }
        // Normalization rescales each numeric column across the query rows with a fresh
        // MinMaxScaler. The transposed copy supplies whole columns, and scaled values are written
        // back cell by cell. numericData[0] requires at least one row.
        if (normalize) {
            MinMaxScaler minMaxScaler = null;
            double[][] transposedMatrix = MatrixUtils.transpose(numericData);
            double[] series = null;
            double[] scaledNumericData = null;
            for (int eachIndex = 0; eachIndex < numericData[0].length; eachIndex++) {
                series = transposedMatrix[eachIndex];
                minMaxScaler = new MinMaxScaler(series);
                scaledNumericData = minMaxScaler.transform(series);
                for (int eachData = 0; eachData < numericData.length; eachData++) {
                    numericData[eachData][eachIndex] = scaledNumericData[eachData];
                }
            }
        }
        // Each row goes to the nearest prototype with a 1-based label, or "outliers" when its
        // smallest distance exceeds the limit. Ties go to the lower-numbered prototype.
        for (int eachData = 0; eachData < population; eachData++) {
            distancesToCentroids = new ArrayList<>();
            for (int centroidIndex = 0; centroidIndex < numericCentroidsOfkPrototypes.size(); centroidIndex++) {
                distancesToCentroids.add(KPrototypes.getPrototypeDistance(numericData[eachData],
                        categoricalData[eachData], numericCentroidsOfkPrototypes.get(centroidIndex),
                        categoricCentroidsOfkPrototypes.get(centroidIndex), meanOfStandardDeviation,
                        gamma));
            }
            minimum = Collections.min(distancesToCentroids);
            if (minimum > clusterLimit) {
                clusterResults.add("outliers");
            } else {
                clusterResults.add(String.valueOf(distancesToCentroids.indexOf(minimum) + 1));
            }
        }
        results.put("clusterResults", clusterResults);
        return clusterResults;
    }

    /**
     * Method validates the parameters of Hierarchical clustering from ZMLCore and stores the headers of the model
     *
     * @param modelID             user's ModelID
     * @param headers             headers from training data
     * @param algorithmParams       {@link JSONObject} containing algorithm parameters if given by user
     * @param serializeModel         An Object to store the Trained Model
     * @param isNumericData       to check if the data is numeric
     * @return training summary
     */
    protected JSONObject trainHierarchical(String modelID, ArrayList<String> headers,
            JSONObject algorithmParams, AutoMLModel serializeModel, boolean isNumericData)
            throws InputDataException, ServiceException
    {

        // The clustering object built here only receives the options, so that badly typed or
        // unknown values fail at training time. It is never fitted or stored; only the headers
        // are.
        HierarchicalClustering hierarchical = new HierarchicalClustering();
        for (String key : HIERARCHICAL_PARAM_KEYS) {
            if (!algorithmParams.has(key)) {
                continue;
            }

            // linkageCriterion must match a LinkageCriterion constant exactly, otherwise valueOf
            // throws IllegalArgumentException.
            if ("linkageCriterion".equals(key)) {
                hierarchical.setLinkageCriterion(
                        HierarchicalClustering.LinkageCriterion.valueOf(algorithmParams.getString(key)));
            } else if ("numericalData".equals(key)) {
                hierarchical.setNumeric(isNumericData);
            } else if ("dissimilarityMeasure".equals(key)) {
                // Any dissimilarity measure given for numeric data is rejected with BAD_REQUEST by
                // validateAndSetDissimilarityMeasure.
                validateAndSetDissimilarityMeasure(hierarchical, algorithmParams.getString(key), isNumericData);
            }
        }

        serializeModel.setHeaders(headers);
        return new JSONObject()
                .put("message", "Hierarchical Clustering successful")
                .put("modelId", modelID)
                .put("features", headers);
    }

    /**
     * Method implements query function for Hierarchical clustering
     *
     * @param modelID           user's ModelID
     * @param data              query data
     * @param results           JsonObject to hold results
     * @param headers           headers of the training data
     * @param algorithmParams     {@link JSONObject} of parameters for Hierarchical clustering
     * @return hierarchical clustered results
     */
    protected List<String> queryHierarchical(String modelID, String[][] data, ArrayList<String> headers,
            JSONObject algorithmParams, JSONObject results, boolean isNumericData)
            throws InputDataException, ServiceException
    {
        // Clustering happens here, on the query rows, with options rebuilt from algorithmParams.
        // No fitted state from training is used.
        HierarchicalClustering hierarchical = new HierarchicalClustering();
        for (String key : HIERARCHICAL_PARAM_KEYS) {
            if (!algorithmParams.has(key)) {
                continue;
            }

            if ("linkageCriterion".equals(key)) {
                hierarchical.setLinkageCriterion(
                        HierarchicalClustering.LinkageCriterion.valueOf(algorithmParams.getString(key)));
            } else if ("dissimilarityMeasure".equals(key)) {
                // Here the measure is applied as given; the numeric-data check runs only in
                // trainHierarchical.
                hierarchical.setDissimilarityMeasure(
                        HierarchicalClustering.DissimilarityMeasure.valueOf(algorithmParams.getString(key)));
            } else if ("numericalData".equals(key)) {
                hierarchical.setNumeric(isNumericData);
            }
        }
        // fit clusters the string matrix given with the query, and the result carries both the
        // per-entry ClusteredData list and the chosen labels.
        HierarchicalClusteringResult hierarchicalClusterResult = hierarchical.fit(data);
        ArrayList<ClusteredData> clusteredData = hierarchicalClusterResult.getClusterData();

        // A missing list, or a list with a null entry, is reported as an internal error instead of
        // failing later while its fields are read.
        if (clusteredData == null || clusteredData.contains(null)) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
                    "Error while querying model!");
        }
        ArrayList<Double> clusteredDistance = new ArrayList<>();
        ArrayList<String> clusterDunnIndex = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<Integer>>> clusterData = new ArrayList<>();
        // Distance, Dunn index and member indices are copied from each ClusteredData entry into
        // parallel lists, so position i in each list refers to the same entry.
        for (int eachResult = 0; eachResult < clusteredData.size(); eachResult++) {
            clusteredDistance.add(clusteredData.get(eachResult).getClusteredDistance());
            clusterDunnIndex.add(String.valueOf(clusteredData.get(eachResult).getDunnIndex()));
            clusterData.add(clusteredData.get(eachResult).getClusterIndices());
        }
        int[] clusterResults = hierarchicalClusterResult.getClusterResults();
        // Numbers go out as text, and clusteredDistances is the List.toString form, such as "[0.5,
        // 1.2]". The int label array is stored as is under "clusterResults".
        results.put("optimalClusteredDistance",
                        String.valueOf(hierarchicalClusterResult.getOptimalClusteredDistance()))
                .put("optimalDunnIndex", String.valueOf(hierarchicalClusterResult.getDunnIndex()))
                .put("optimalClusterIndices", hierarchicalClusterResult.getOptimalClusterIndices())
                .put("clusterResults", clusterResults)
                .put("clusteredDistances", clusteredDistance.toString())
                .put("clusteredDunnIndex", clusterDunnIndex)
                .put("clusteredData", clusterData);

        // The int labels are returned as strings, matching the List<String> type of the other
        // query methods.
        return Arrays.stream(clusterResults)
                .mapToObj(String::valueOf)
                .collect(Collectors.toList());
    }

    /**
     * Method validates the parameters of DBSCAN clustering from ZMLCore and stores the headers of the model
     *
     * @param modelID             user's ModelID
     * @param headers             headers from training data
     * @param algorithmParams       {@link JSONObject} containing algorithm parameters if given by user
     * @param serializeModel         An Object to store the Trained Model
     * @return training summary
     */
    protected JSONObject trainDBScan(String modelID, ArrayList<String> headers, JSONObject algorithmParams,
            AutoMLModel serializeModel)
            throws ZMLException, ServiceException
    {
        // Options are set on a DBSCAN that is then discarded, so getInt and getDouble fail on
        // badly typed values during training. Only the headers are stored.
        DBSCAN dbScan = new DBSCAN();
        for (String key : DBSCAN_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                if ("minimumPoints".equals(key)) {
                    dbScan.setMinPts(algorithmParams.getInt(key));
                } else if ("epsilon".equals(key)) {
                    dbScan.setEps(algorithmParams.getDouble(key));
                }
            }
        }
        serializeModel.setHeaders(headers);
        return new JSONObject()
                .put("message", "DBSCAN Clustering successful")
                .put("modelId", modelID)
                .put("features", headers);
    }

    /**
     * Method spawns calling of DBSCAN clustering algorithm from ZMLCore. Configuration parameters are prepared and
     * calls DBSCAN clustering
     *
     * @param modelID           user's ModelID
     * @param data              query data
     * @param results           JsonObject to hold results
     * @param headers             headers from training data
     * @param algorithmParams       {@link JSONObject} containing algorithm parameters if given by user
     * @return DBSCAN clustered results
     */
    protected List<String> queryDBScan(String modelID, double[][] data, ArrayList<String> headers,
            JSONObject algorithmParams, JSONObject results)
            throws ZMLException, ServiceException
    {
        // DBSCAN runs on the query matrix itself with minPts and eps taken from algorithmParams.
        // Options left unset keep the library defaults.
        DBSCAN dbScan = new DBSCAN();
        int[] clusterResults;
        for (String key : DBSCAN_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                if ("minimumPoints".equals(key)) {
                    dbScan.setMinPts(algorithmParams.getInt(key));
                } else if ("epsilon".equals(key)) {
                    dbScan.setEps(algorithmParams.getDouble(key));
                }
            }
        }
        dbScan.cluster(data);
        ArrayList<ArrayList<double[]>> clusters = dbScan.getClusters();
        // Null clusters after cluster() are reported as an internal error before labels are read.
        if (clusters == null) {
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
                    "Error while querying model!");
        }
        clusterResults = dbScan.getClusterLabels();
        // Clusters and the int label array go in as they are; outliers are stored as their
        // toString text.
        results.put("clusters", clusters)
                .put("clusterResults", clusterResults)
                .put("outliers", dbScan.getOutliers().toString());

        return Arrays.stream(clusterResults)
                .mapToObj(String::valueOf)
                .collect(Collectors.toList());
    }

    /**
     * Removing unwanted fields from generated anova values and returns a map consisting of remaining features and
     * its percentage of feature importance.
     *
     * @param anova anova values
     * @param headers headers of the training data
     * @param removedFeatures JSONObject that holds the list of removed features.
     *
     * @return This function returns the refined anova values as a mapping of feature headers with its percentage of
     * feature importance.
     */
    private Map<String, Double> refineANOVA(double[] anova, ArrayList<String> headers,
            JSONObject removedFeatures)
    {
        Map<String, Double> percentageOfFeatureImportance = new HashMap<>();
        // A null F array yields an empty map and leaves removedFeatures untouched.
        if (anova == null) {
            return percentageOfFeatureImportance;
        }
        int index = 0;
        double anovaSum = 0.0;
        ArrayList<String> removedFeatureHeaders = new ArrayList<>();
        // anova[i] belongs to headers.get(i). An infinite, NaN or zero value marks that feature as
        // removed and keeps it out of anovaSum.
        for (double fValue : anova) {
            if (Double.isInfinite(fValue) || Double.isNaN(fValue) || fValue == 0.0) {
                removedFeatureHeaders.add(headers.get(index));
            } else {
                anovaSum += fValue;
            }
            index++;
        }
        // removedFeatures is filled only when something was dropped, so otherwise it stays an
        // empty object in the response.
        if (!removedFeatureHeaders.isEmpty()) {
            removedFeatures.put("features", removedFeatureHeaders).put("reason",
                    "Feature neglected : It has either zero variance or only a negligible difference in values");
        }
        double percentage = 0.0;
        String featureHeader = "";
        // Example: F values 4, 0 and 6 for features a, b and c drop b, give anovaSum 10, and map a
        // to 40% and c to 60%. When nothing positive is summed, every kept feature maps to 0%.
        for (int eachValue = 0; eachValue < headers.size(); eachValue++) {
            featureHeader = headers.get(eachValue);
            if (!removedFeatureHeaders.contains(featureHeader)) {
                percentage = anovaSum > 0.0 ? (anova[eachValue] / anovaSum) * 100 : 0.0;
                percentageOfFeatureImportance.put(featureHeader, percentage);
            }
        }
        return percentageOfFeatureImportance;
    }

    /**
     * Calculating the chiSquare statistics for the categorical columns separately. It is performed for the data
     * separated to the cluster and is performed only for categorical data. It is to know the importance of each
     * categorical column in determining the clusters for each data.
     *
     * @param data input augmented data
     * @param categoricalIndices categorical columns index from the training data
     * @param headers headers of the training data
     * @param indexOfClusters rows of data respective to each cluster
     * @param labelEncodingMap label encoding values that is generated in preprocessing
     *
     * @return This function returns a double array of chiSquare statistics for the dataset
     */
    private double[] chiSquareStatistic(String[][] data, ArrayList<Integer> categoricalIndices,
            ArrayList<String> headers, ArrayList<HashSet<Integer>> indexOfClusters,
            Map<String, Map<String, Double>> labelEncodingMap)
            throws InputDataException
    {
        HashSet<Integer> clusterRowIndices = new HashSet<>();
        double grandTotal = 0.0;
        double chiSquare = 0.0;
        double squareOfDiff = 0.0;
        double orgFreq = 0.0;
        double expFreq = 0.0;
        // One statistic per entry of categoricalIndices, stored in that order.
        double[] chiSquareStatistic = new double[categoricalIndices.size()];
        Map<String, Double> labelMap = new HashMap<>();
        int uniqueValueLength = 0;
        int nOfClusters = indexOfClusters.size();
        int categoricalIndex = 0;
        String[][] subMatrix;
        String[] column;
        for (int eachFeature = 0; eachFeature < categoricalIndices.size(); eachFeature++) {
            categoricalIndex = categoricalIndices.get(eachFeature);
            // A column's possible values come from the label-encoding map stored under its header.
            // A data value missing from that map is not counted in any cell.
            labelMap = labelEncodingMap.get(headers.get(categoricalIndex));
            uniqueValueLength = labelMap.size();
            Object[] uniqueValues = labelMap.keySet().toArray();
            // Contingency table for one column: rows are its distinct values, columns are
            // clusters, cells hold counts.
            double[][] originalFrequencies = new double[uniqueValueLength][nOfClusters];
            double[][] expectedFrequencies = new double[uniqueValueLength][nOfClusters];
            double[] uniqueValueWiseSum = new double[uniqueValueLength];
            double[] clusterWiseSum = new double[nOfClusters];
            // For each cluster, its rows are cut out, the categorical column is read, and the
            // count of each distinct value goes into originalFrequencies. A cluster with no rows
            // leaves its column of the table at zero.
            for (int eachCluster = 0; eachCluster < nOfClusters; eachCluster++) {
                clusterRowIndices = indexOfClusters.get(eachCluster);
                subMatrix = AutoMLUtils.getSubMatrix(data, clusterRowIndices);
                column = AutoMLUtils.getColumn(subMatrix, categoricalIndex);
                for (int eachUniqueValue = 0; eachUniqueValue < uniqueValueLength; eachUniqueValue++) {
                    int count = 0;
                    for (int eachValue = 0; eachValue < column.length; eachValue++) {
                        if (column[eachValue].equals(uniqueValues[eachUniqueValue])) {
                            count++;
                        }
                        originalFrequencies[eachUniqueValue][eachCluster] = count;
                    }
                }
            }
            // Calculating the expected frequency
            for (int eachValue = 0; eachValue < originalFrequencies.length; eachValue++) {
                // Row sums give how often each value occurs across all clusters.
                uniqueValueWiseSum[eachValue] = MathUtils.sum(originalFrequencies[eachValue]);
            }
            // Transposing turns cluster columns into rows, so summing each row gives the number of
            // counted values per cluster.
            double[][] transposedFrequencies = MatrixUtils.transpose(originalFrequencies);
            for (int eachValue = 0; eachValue < transposedFrequencies.length; eachValue++) {
                clusterWiseSum[eachValue] = MathUtils.sum(transposedFrequencies[eachValue]);
            }
            grandTotal = MathUtils.sum(clusterWiseSum);
            // The expected count under independence is valueSum × clusterSum / grandTotal.
            // Example: two clusters with counts 3 and 1 for two values in the first and 1 and 3 in
            // the second give every sum 4, grandTotal 8, and each expected count 4 × 4 / 8 = 2.
            for (int eachUniqueSum = 0; eachUniqueSum < uniqueValueWiseSum.length; eachUniqueSum++) {
                for (int eachClusterSum = 0; eachClusterSum < clusterWiseSum.length; eachClusterSum++) {
                    expectedFrequencies[eachUniqueSum][eachClusterSum] =
                            (uniqueValueWiseSum[eachUniqueSum] * clusterWiseSum[eachClusterSum]) /
                                    grandTotal;
                }
            }
            // chiSquare restarts at zero for each column and adds (observed − expected)² /
            // expected over every cell. In the example each cell adds 1 / 2 = 0.5, so the
            // statistic is 2.0. An expected count of zero turns that cell's term into 0 / 0 = NaN.
            chiSquare = 0.0;
            for (int eachRow = 0; eachRow < originalFrequencies.length; eachRow++) {
                for (int eachValue = 0; eachValue < originalFrequencies[0].length; eachValue++) {
                    orgFreq = originalFrequencies[eachRow][eachValue];
                    expFreq = expectedFrequencies[eachRow][eachValue];
                    squareOfDiff = Math.pow(orgFreq - expFreq, 2);
                    chiSquare += squareOfDiff / expFreq;
                }
            }
            chiSquareStatistic[eachFeature] = chiSquare;
        }
        return chiSquareStatistic;
    }

    /**
     * Invokes the query function of PMMLModel and fetches the values of the requested output columns
     *
     * @param pmmlModel           Model object received from PMML module of ZMLCore
     * @param inputData           array list of maps containing query data
     * @param resultJson          JSON Result
     * @param outputArrFields     field names of output column(s)
     * @return query predictions
     */
    protected List<ArrayList<String>> queryPMMLModel(Model pmmlModel,
            List<Map<String, Object>> inputData,
            JSONObject resultJson, ArrayList<String> outputArrFields)
    {
        List<ArrayList<String>> pmmlResults = new ArrayList<>();
        // Each input map is converted to an immutable Scala map because pmml4s's Model.predict
        // takes and returns Scala maps. The prediction comes back wrapped as a Java map view.
        for (Map<String, Object> record : inputData) {
            scala.collection.immutable.Map<String, Object> scalaRecord =
                    JavaConverters.mapAsScalaMapConverter(record).asScala().toMap(Predef$.MODULE$.conforms());
            scala.collection.immutable.Map<String, Object> scalaPrediction =
                    pmmlModel.predict(scalaRecord);
            Map<String, Object> javaPrediction =
                    JavaConverters.mapAsJavaMap(scalaPrediction);

            // Values are read in outputArrFields order, so each inner list lines up with the
            // requested fields. A field missing from the prediction becomes the text "null".
            List<String> formattedValues = outputArrFields.stream()
                    .map(field -> {
                        Object value = javaPrediction.get(field);
                        if (value == null) {
                            return "null";
                        } else if (value instanceof Double || value instanceof Float) {
                            double numVal = ((Number) value).doubleValue();
                            // NaN is mapped to a marker string and an infinite value, which
                            // BigDecimal.valueOf refuses, to "Infinity" or "-Infinity". A finite
                            // value keeps plain notation: 1.0E7 becomes "10000000" and 2.50
                            // becomes "2.5".
                            if (Double.isNaN(numVal)) {
                                return "Invalid Data-NAN";
                            }
                            if (Double.isInfinite(numVal)) {
                                return String.valueOf(numVal);
                            }
                            // plain notation without trailing zeros
                            return BigDecimal.valueOf(numVal).stripTrailingZeros().toPlainString();
                        } else {
                            // Non-floating values use their string form. Text equal to "NaN" gets
                            // the same marker as a floating NaN, so both kinds of NaN read the
                            // same to callers.
                            String s = String.valueOf(value);
                            return "NaN".equals(s) ? "Invalid Data-NAN" : s;
                        }
                    }).collect(Collectors.toList());
            // Each row's values are copied into an ArrayList to fit the declared element type.
            pmmlResults.add(new ArrayList<>(formattedValues));
        }
        // All rows go under "pmmlResult" in input order, and the same list is returned.
        resultJson.put("pmmlResult", pmmlResults);
        return pmmlResults;
    }

    /**
     * Method validates the parameters of the Univariate ForeCast algorithm from ZMLCore and stores the headers of
     * the model
     *
     * @param modelID             user's ModelID
     * @param headers             headers from training data
     * @param algorithmParams       {@link JSONObject} containing algorithm parameters if given by user
     * @return training summary
     */
    protected JSONObject trainUnivariateForeCastModel(String modelID, ArrayList<String> headers,
            JSONObject algorithmParams, AutoMLModel serializeModel, String algoName)
            throws JSONException, ZMLException, ServiceException
    {
        // Called for its checks: an unknown model name or a wrongly typed option throws here,
        // before headers are stored. It also writes the model name chosen from algoName into
        // algorithmParams.
        validateUnivariateForeCastParams(algorithmParams, algoName);
        // Model Serialization-start
        serializeModel.setHeaders(headers);
        ArrayList<String> targHeaders = new ArrayList<>();
        // The target list is a separate list holding every header, so later changes to one list do
        // not affect the other.
        targHeaders.addAll(headers);
        serializeModel.setTargetHeaders(targHeaders);
        return new JSONObject()
                .put("message", algoName + " successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("target", headers);
    }

    /**
     * Method validates the parameters of the VAR ForeCast algorithm from ZMLCore and stores the headers of the model
     *
     * @param modelID             user's ModelID
     * @param headers             headers from training data
     * @param algorithmParams       {@link JSONObject} containing algorithm parameters if given by user
     * @return training summary
     */
    public JSONObject trainVARModel(String modelID, ArrayList<String> headers, JSONObject algorithmParams,
            AutoMLModel serializeModel)
            throws JSONException, ZMLException, ServiceException
    {
        // A wrongly typed forecast, optimalLag or maxLag value throws JSONException here, stopping
        // training before headers are stored.
        validateVARParams(algorithmParams);
        // Model Serialization-start
        serializeModel.setHeaders(headers);
        ArrayList<String> targHeaders = new ArrayList<>();
        targHeaders.addAll(headers);
        serializeModel.setTargetHeaders(targHeaders);
        return new JSONObject()
                .put("message", "VectorAutoRegression successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("target", headers);
    }

    /**
     * Method validates the parameters of the VARX ForeCast algorithm from ZMLCore and stores the headers of the model
     *
     * @param modelID             user's ModelID
     * @param headers             headers from training data
     * @param algorithmParams       {@link JSONObject} containing algorithm parameters if given by user
     * @return training summary
     */
    public JSONObject trainVARXModel(String modelID, ArrayList<String> headers, JSONObject algorithmParams,
            AutoMLModel serializeModel)
            throws JSONException, ZMLException, ServiceException
    {
        // On top of the VAR checks, an exogenousIndices array with at most three entries is
        // required before headers are stored.
        validateVARXParams(algorithmParams);
        // Model Serialization-start
        serializeModel.setHeaders(headers);
        ArrayList<String> targHeaders = new ArrayList<>();
        targHeaders.addAll(headers);
        serializeModel.setTargetHeaders(targHeaders);
        return new JSONObject()
                .put("message", "VectorAutoRegressionX successful")
                .put("modelId", modelID)
                .put("features", headers)
                .put("target", headers);
    }

    /**
     * Method to train Robust Principle Component Analysis Model
     *
     * @param modelID         user's ModelID
     * @param headers         headers from training data
     * @param algorithmParams {@link JSONObject} containing algorithm parameters if given by user
     * @return {@link JSONObject} containing the training summary
     */
    public JSONObject trainRobustPCAModel(String modelID, ArrayList<String> headers,
            JSONObject algorithmParams, AutoMLModel serializeModel)
            throws JSONException, ZMLException, ServiceException
    {
        // A wrongly typed RPCA option throws here before the headers are stored; nothing else is
        // kept from training.
        validateRPCAParams(algorithmParams);
        // Model Serialization-start
        serializeModel.setHeaders(headers);
        return new JSONObject()
                .put("message", "RobustPCA algorithm successful")
                .put("modelId", modelID)
                .put("features", headers);
    }

    /**
     * Method stores the headers of the Adjusted Box Plot model.
     *
     * @param modelID       user's ModelID
     * @param headers       headers from training data
     * @return training summary
     */
    public JSONObject trainAdjustedBoxPlot(String modelID, ArrayList<String> headers,
            AutoMLModel serializeModel)
            throws JSONException, ZMLException, ServiceException
    {
        // Model Serialization-start
        serializeModel.setHeaders(headers);
        // No options are read for the adjusted box plot; the summary only echoes the model id and
        // headers.
        return new JSONObject()
                .put("message", "AdjustedBoxPlot  successful")
                .put("modelId", modelID)
                .put("features", headers);
    }

    /**
     * Builds ForecastParameters for VAR: the univariate model flag is switched off, then forecast,
     * optimalLag and maxLag are copied when present. All three are read with getInt, so a numeric
     * 2.7 becomes 2 and non-numeric text throws JSONException.
     */
    protected ForecastParameters validateVARParams(JSONObject algorithmParams)
            throws JSONException, ZMLException
    {
        ForecastParameters parameters = new ForecastParameters();
        parameters.setAllowUnivariateModel(false);

        for (String key : VAR_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "optimalLag":
                        parameters.setOptimalLag(algorithmParams.getInt(key));
                        break;
                    case "maxLag":
                        parameters.setMaxLag(algorithmParams.getInt(key));
                        break;
                    case "forecast":
                        parameters.setForecast(algorithmParams.getInt(key));
                        break;
                }

            }
        }
        return parameters;
    }

    /**
     * Reuses the VAR checks, then requires an exogenousIndices array of at most
     * MAX_EXOGENOUS_VARS_ALLOWED entries. The entries themselves are not inspected, and an empty
     * array passes.
     */
    protected ForecastParameters validateVARXParams(JSONObject algorithmParams)
            throws JSONException, ServiceException, ZMLException
    {
        ForecastParameters forecastParams = validateVARParams(algorithmParams);

        // A missing key is reported as ALGO_PARAM_MISSING; a value that is not an array makes
        // getJSONArray below throw JSONException.
        if (!algorithmParams.has("exogenousIndices")) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.ALGO_PARAM_MISSING,
                    "Exogenous indices are required for VARX model");
        }

        // Validate maximum number of exogenous variables
        JSONArray exoIndicesArray = algorithmParams.getJSONArray("exogenousIndices");
        // Example: four indices exceed the limit of three and give BAD_REQUEST, while three pass.
        if (exoIndicesArray.length() > MAX_EXOGENOUS_VARS_ALLOWED) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGO_PARAM_INPUT,
                    "Maximum " + MAX_EXOGENOUS_VARS_ALLOWED + " exogenous variables are allowed for VARX model");
        }
        return forecastParams;
    }

    /**
     * Builds single-series ForecastParameters. The model comes from the algorithm name through
     * AutoMLUtils.findForecastModel and is written into algorithmParams, replacing any user value,
     * so the caller's JSON is changed.
     */
    protected ForecastParameters validateUnivariateForeCastParams(JSONObject algorithmParams, String algorithmName)
            throws JSONException, ServiceException, ZMLException
    {
        algorithmParams.put("forecastModel", AutoMLUtils.findForecastModel(algorithmName));
        ForecastParameters parameters = new ForecastParameters();
        ForecastModel[] fModels = new ForecastModel[1];
        String model = algorithmParams.getString("forecastModel");
        // valueOf throws IllegalArgumentException if the name written above is not a ForecastModel
        // constant.
        fModels[0] = ForecastModel.valueOf(model);
        parameters.setForecastModels(fModels);
        for (String key : UNIVARIATE_FORECAST_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "forecast":
                        parameters.setForecast(algorithmParams.getInt(key));
                        break;
                    case "frequency":
                        // Frequencies and validation flags go in one-element arrays because only
                        // one series is forecast, matching columnsToForecast = 1 in
                        // populateConfigurations.
                        int[] frequencies = new int[1];
                        frequencies[0] = algorithmParams.getInt(key);
                        parameters.setFrequencies(frequencies);
                        break;
                    case "validateFrequency":
                        boolean[] valFrequencies = new boolean[1];
                        valFrequencies[0] = algorithmParams.getBoolean(key);
                        parameters.setValidateFrequencies(valFrequencies);
                        break;
                    case "reportAsType":
                        // reportAsType is mapped by setReportAsType, where any text other than
                        // COUNT or PERCENTAGE means report as integer.
                        setReportAsType(parameters, algorithmParams.getString(key));
                        break;
                    case "suppressNegatives":
                        parameters.setAsCount(algorithmParams.getBoolean(key));
                        break;
                    case "upperBound":
                        parameters.setUpperBound(algorithmParams.getDouble(key));
                        break;
                    case "lowerBound":
                        parameters.setLowerBound(algorithmParams.getDouble(key));
                        break;
                    case "configuration":
                        // This case reads getForecastModels, which was set before the loop, so
                        // populateConfigurations always finds the model to switch on.
                        parameters = populateConfigurations(algorithmParams.getJSONObject(key), parameters);
                        break;
                }

            }
        }
        return parameters;
    }

    /**
     * Copies the six RPCA options when present. Every numeric option, the filter thresholds
     * included, is read with getInt, and forceDiff with getBoolean.
     */
    protected RPCAParameters validateRPCAParams(JSONObject algorithmParams)
            throws JSONException, ZMLException
    {
        RPCAParameters parameters = new RPCAParameters();
        for (String key : RPCA_PARAM_KEYS) {
            if (algorithmParams.has(key)) {
                switch (key) {
                    case "leastSeason":
                        parameters.setLeastSeason(algorithmParams.getInt(key));
                        break;
                    case "recentPoints":
                        parameters.setRecentPoints(algorithmParams.getInt(key));
                        break;
                    case "forceDiff":
                        parameters.setForceDiff(algorithmParams.getBoolean(key));
                        break;
                    case "filterAnomaliesBelow":
                        parameters.setFilterAnomaliesBelow(algorithmParams.getInt(key));
                        break;
                    case "filterLowerAnomaliesBelow":
                        parameters.setFilterLowerAnomaliesBelow(algorithmParams.getInt(key));
                        break;
                    case "filterUpperAnomaliesBelow":
                        parameters.setFilterUpperAnomaliesBelow(algorithmParams.getInt(key));
                        break;
                }
            }
        }
        return parameters;
    }

    /**
     * Applies model-specific settings for the single forecast column and returns the same
     * parameters object. The switch reads getForecastModels()[0], so the forecast models must be
     * set first. A model without a case leaves parameters unchanged, and a null configurations
     * object returns at once.
     */
    protected static ForecastParameters populateConfigurations(JSONObject configurations,
            ForecastParameters parameters)
            throws ServiceException, JSONException, ZMLException
    {
        // Fixed at one column, so the loop runs once, for index 0, and every array built below has
        // length one.
        int columnsToForecast = 1;
        if (configurations == null) {
            return parameters;
        }
        for (int eachModelIndex = 0; eachModelIndex < columnsToForecast; eachModelIndex++) {
            switch (parameters.getForecastModels()[eachModelIndex]) {
                case STL_MODELS:
                    // If STL_MODEL is absent the array is still set, holding null for the column.
                    STLModel[] stlModels = new STLModel[columnsToForecast];

                    //If no corresponding relation given for present column, leave present column
                    if (configurations.has("STL_MODEL")) {
                        stlModels[eachModelIndex] = STLModel.valueOf(
                                configurations.getString("STL_MODEL"));
                    }
                    parameters.setSTLModels(stlModels);
                    break;
                case ETS_MODELS:
                    // Each smoothing coefficient and dampeningCoefficient is read with getDouble
                    // only when present; absent ones keep ETSParameters defaults.
                    ETSParameters[] etsParamsToSet = new ETSParameters[columnsToForecast];

                    //set ets parameters. If no corresponding relation given for present column, leave present column
                    ETSParameters eachEtsParameters = new ETSParameters();
                    if (configurations.has("LEVEL_SMOOTHING_COEFFICIENT")) {
                        eachEtsParameters.setLevelSmoothingCoefficient(configurations
                                .getDouble("LEVEL_SMOOTHING_COEFFICIENT"));
                    }
                    if (configurations.has("TREND_SMOOTHING_COEFFICIENT")) {
                        eachEtsParameters.setTrendSmoothingCoefficient(configurations
                                .getDouble("TREND_SMOOTHING_COEFFICIENT"));
                    }
                    if (configurations.has("SEASONAL_SMOOTHING_COEFFICIENT")) {
                        eachEtsParameters.setSeasonalSmoothingCoefficient(configurations
                                .getDouble("SEASONAL_SMOOTHING_COEFFICIENT"));
                    }
                    if (configurations.has("dampeningCoefficient")) {
                        eachEtsParameters.setDampeningCoefficient(configurations
                                .getDouble("dampeningCoefficient"));
                    }
                    if (configurations.has("ETS_MODEL")) {
                        // ETS_MODEL must be a JSON array; parseETSModels turns any bad entry into
                        // BAD_REQUEST.
                        ETSModel[] etsModels = parseETSModels(configurations.getJSONArray("ETS_MODEL"));
                        eachEtsParameters.setModels(etsModels);
                    }
                    etsParamsToSet[eachModelIndex] = eachEtsParameters;
                    parameters.setETSParameters(etsParamsToSet);
                    break;
                case ARIMA_MODELS:
                    // Two control groups are read: exact orders and maximum orders. Each
                    // ARIMAControls is attached only when at least one of its three keys is
                    // present, so an empty group leaves that part of ARIMAParameters at its
                    // default.
                    ARIMAParameters[] arimaParamsToSet = new ARIMAParameters[columnsToForecast];
                    ARIMAParameters eachArimaParameters;
                    ARIMAControls eachArimaControls;
                    boolean setFlag;
                    eachArimaParameters = new ARIMAParameters();
                    eachArimaControls = new ARIMAControls();
                    setFlag = false;
                    if (configurations.has("orderForDifferencing")) {
                        eachArimaControls.setOrderForDifferencing(configurations.getInt("orderForDifferencing"));
                        setFlag = true;
                    }
                    if (configurations.has("orderForAutoregression")) {
                        eachArimaControls.setOrderForAutoRegression(configurations.getInt("orderForAutoregression"));
                        setFlag = true;
                    }
                    if (configurations.has("orderForMovingAverage")) {
                        eachArimaControls.setOrderForMovingAverage(configurations.getInt("orderForMovingAverage"));
                        setFlag = true;
                    }
                    if (setFlag) {
                        eachArimaParameters.setSimpleARIMAControls(eachArimaControls);
                    }
                    //If autoarima parameter given by user, else use default from zml specifications
                    eachArimaControls = new ARIMAControls();
                    // A fresh controls object and a reset flag keep the exact orders from carrying
                    // over into the maximum-order group.
                    setFlag = false;

                    if (configurations.has("maxOrderForDifferencing")) {
                        eachArimaControls.setOrderForDifferencing(configurations.getInt("maxOrderForDifferencing"));
                        setFlag = true;
                    }
                    if (configurations.has("maxOrderForAutoregression")) {
                        eachArimaControls.setOrderForAutoRegression(configurations.getInt("maxOrderForAutoregression"));
                        setFlag = true;
                    }
                    if (configurations.has("maxOrderForMovingAverage")) {
                        eachArimaControls.setOrderForMovingAverage(configurations.getInt("maxOrderForMovingAverage"));
                        setFlag = true;
                    }
                    if (setFlag) {
                        eachArimaParameters.setMaxSimpleARIMAControls(eachArimaControls);
                    }
                    if (configurations.has("useConstant")) {
                        eachArimaParameters.setUseConstant(configurations.getBoolean("useConstant"));
                    }
                    if (configurations.has("useLog")) {
                        eachArimaParameters.setUseLog(configurations.getBoolean("useLog"));
                    }
                    arimaParamsToSet[eachModelIndex] = eachArimaParameters;
                    parameters.setARIMAParameters(arimaParamsToSet);
                    break;
                case REGRESSION_MODELS:
                    // Regression settings travel as a FitOLSRegression holding the intercept flag,
                    // degree and model list. parseRegressionModels turns the names into an ordered
                    // set without duplicates.
                    FitOLSRegression[] regressionParamsToSet = new FitOLSRegression[columnsToForecast];
                    FitOLSRegression eachRegressionParameters;
                    LinkedHashSet<ModelDesign.RegressionModel> eachRModelsSet;
                    JSONArray eachRModelsStrings;
                    eachRegressionParameters = new FitOLSRegression();
                    if (configurations.has("isNoIntercept")) {
                        eachRegressionParameters.setNoIntercept(
                                configurations.getBoolean("isNoIntercept"));
                    }
                    if (configurations.has("degree")) {
                        eachRegressionParameters.setDegree(configurations.getInt("degree"));
                    }

                    if (configurations.has("REGRESSION_MODELS")) {
                        eachRModelsStrings = configurations.getJSONArray("REGRESSION_MODELS");
                        eachRModelsSet = parseRegressionModels(eachRModelsStrings);
                        eachRegressionParameters.setRegressionModels(eachRModelsSet);
                    }
                    regressionParamsToSet[eachModelIndex] = eachRegressionParameters;
                    parameters.setRegressionParameters(regressionParamsToSet);
            }
        }
        return parameters;
    }

    /**
     * Runs the univariate forecast and stores its map under "forecastResults". The cast assumes
     * the handler returns a UnivariateForecast and throws ClassCastException otherwise.
     */
    protected void queryUnivariateForecast(ForecastParameters foreCastParams,
            ArrayList<Long> timestamps, ArrayList<Double> seriesData, JSONObject resultJSON,
            boolean epochConversion)
            throws ZMLException, ServiceException
    {
        // Forecast handler forecasts the future values using the given parameters and returns them as a map

        HashMap<String, Object> forecastResults =
                ((UnivariateForecast) new UnivariateForecastHandler().forecast(timestamps, seriesData,
                        foreCastParams)).toMap();

        // Keys of the "forecast" map are epoch strings, each turned into date text by
        // AutoMLUtils.epochToDate. If two epochs give the same text, only one of their values
        // survives in the new map, which replaces the old one under "forecast".
        if (epochConversion) {
            @SuppressWarnings("unchecked")
            HashMap<String, Double> eachForecast = (HashMap<String, Double>) forecastResults.get(
                    "forecast");
            HashMap<String, Double> convertResult = new HashMap<>(eachForecast.size());
            String convertedEpoch;
            for (Map.Entry<String, Double> entry : eachForecast.entrySet()) {
                convertedEpoch = AutoMLUtils.epochToDate(entry.getKey());
                convertResult.put(convertedEpoch, entry.getValue());
            }
            forecastResults.put("forecast", convertResult);
        }
        resultJSON.put("forecastResults", new JSONObject(forecastResults));
    }

    protected void queryVARModel(ForecastParameters foreCastParams, ArrayList<Long> timestamps,
            ArrayList<ArrayList<Double>> seriesData, JSONObject resultJSON)
            throws ZMLException
    {
        // Forecasts every series together, then stores the result map and the forecast-versus-time
        // map under separate keys.
        MultivariateForecast handlerRes = (MultivariateForecast) new MultivariateForecastHandler()
                .forecast(timestamps, seriesData, foreCastParams);
        resultJSON.put("forecastResults", handlerRes.toMap());
        resultJSON.put("epochTimeMap", handlerRes.getForecastVsTime());
    }

    protected void queryVARXModel(ForecastParameters foreCastParams, ArrayList<Long> timestamps,
            ArrayList<ArrayList<Double>> seriesData, ArrayList<ArrayList<Double>> pastExogenousVariables,
            ArrayList<ArrayList<Double>> futureExogenousVariables, JSONObject resultJSON)
            throws ZMLException
    {
        // Same as queryVARModel, with the past and future exogenous series passed through to the
        // handler unchanged.
        MultivariateForecast handlerRes = (MultivariateForecast) new MultivariateForecastHandler()
                .forecast(timestamps, seriesData, pastExogenousVariables, futureExogenousVariables, foreCastParams);
        resultJSON.put("forecastResults", handlerRes.toMap());
        resultJSON.put("epochTimeMap", handlerRes.getForecastVsTime());
    }

    protected void queryRobustPCA(RPCAParameters rpcaParameters, ArrayList<Double> anomalyData,
            JSONObject resultJSON)
            throws ZMLException, ServiceException
    {
        // detectOutlier must run before the getters, which read what that call found; a new
        // detector per call keeps results from separate queries apart.
        OutlierDetector outlierDetector = new OutlierDetector();
        outlierDetector.detectOutlier(anomalyData, rpcaParameters);
        JSONObject anomalyResults = new JSONObject();
        anomalyResults.put("anomaly", outlierDetector.getAnomalies());
        anomalyResults.put("explanation", outlierDetector.getExplanation());
        anomalyResults.put("lowerAnomaly", outlierDetector.getLowerAnomalies());
        anomalyResults.put("upperAnomaly", outlierDetector.getUpperAnomalies());
        resultJSON.put("anomalies", anomalyResults);
    }

    protected void queryABPAnomaly(double[] abpData, JSONObject resultJSON)
            throws ZMLException, ServiceException
    {
        // Copies the medcouple, quartiles, interquartile range, fences and notches into
        // "anomalies". Outliers go out as Arrays.toString text.
        ABPResult queryResult = new AdjustedBoxPlot().adjustedBoxPlot(abpData, true);
        JSONObject anomalyResults = new JSONObject();
        anomalyResults.put("medcouple", queryResult.getMedcouple());
        anomalyResults.put("q1", queryResult.getQ1());
        anomalyResults.put("q2", queryResult.getQ2());
        anomalyResults.put("q3", queryResult.getQ3());
        anomalyResults.put("IQR", queryResult.getInterQuartileRange());
        anomalyResults.put("lowerFence", queryResult.getLowerFence());
        anomalyResults.put("upperFence", queryResult.getUpperFence());
        anomalyResults.put("notchMargin", queryResult.getNotchMargin());
        anomalyResults.put("lowerNotch", queryResult.getLowerNotch());
        anomalyResults.put("upperNotch", queryResult.getUpperNotch());
        anomalyResults.put("outliers", Arrays.toString(queryResult.getOutliers()));
        resultJSON.put("anomalies", anomalyResults);
    }

    /**
     * Rejects any dissimilarity measure for numeric data with BAD_REQUEST. Otherwise the name must
     * match a DissimilarityMeasure constant or valueOf throws IllegalArgumentException.
     */
    private static void validateAndSetDissimilarityMeasure(HierarchicalClustering hierarchical,
            String dissimilarityMeasure,
            boolean isNumericData) throws ServiceException
    {
        if (isNumericData) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGO_PARAM_INPUT,
                    "Dissimilarity measure provided is not applicable for numerical " + "data in hierarchical clustering.");
        }
        hierarchical.setDissimilarityMeasure(HierarchicalClustering.DissimilarityMeasure.valueOf(dissimilarityMeasure));
    }

    /**
     * Matching is exact and case-sensitive: "COUNT" and "PERCENTAGE" set their own flags, and any
     * other text, "count" included, sets report-as-integer. Each call sets exactly one flag.
     */
    private static void setReportAsType(ForecastParameters parameters, String reportType)
    {
        if ("COUNT".equals(reportType)) {
            parameters.setAsCount(true);
        } else if ("PERCENTAGE".equals(reportType)) {
            parameters.setAsPercentage(true);
        } else {
            parameters.setReportAsInteger(true);
        }
    }

    /**
     * Converts each array entry to an ETSModel. A non-string entry or unknown name is rethrown as
     * BAD_REQUEST with the cause attached. An empty array gives an empty model array.
     */
    private static ETSModel[] parseETSModels(JSONArray etsModelsStrings) throws ServiceException
    {
        int modelsCount = etsModelsStrings.length();
        ETSModel[] etsModels = new ETSModel[modelsCount];
        int eachIndex = 0;

        while (eachIndex < etsModels.length) {
            try {
                etsModels[eachIndex] = ETSModel.valueOf(etsModelsStrings.getString(eachIndex));
                eachIndex++;
            } catch (Exception e) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_ALGO_PARAM_INPUT,
                        " Invalid ETS_MODEL value given ! ", e);
            }
        }
        return etsModels;
    }

    /**
     * Unknown names throw IllegalArgumentException from valueOf, not a ServiceException.
     * Duplicates collapse and first-seen order is kept.
     */
    private static LinkedHashSet<ModelDesign.RegressionModel> parseRegressionModels(JSONArray rModelsStrings)
    {
        LinkedHashSet<ModelDesign.RegressionModel> rModelsSet = new LinkedHashSet<>();
        for (int ind = 0; ind < rModelsStrings.length(); ind++) {
            rModelsSet.add(ModelDesign.RegressionModel.valueOf(rModelsStrings.getString(ind)));
        }
        return rModelsSet;
    }

}
