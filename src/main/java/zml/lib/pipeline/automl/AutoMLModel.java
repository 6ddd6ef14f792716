/*
 * Mutable bean holding what a training run keeps: column headers, data types and string-to-number
 * label encodings, plus a slot for each algorithm's result. Those slots include OLS regression,
 * decision tree, random forest, k-means++, k-modes and k-prototypes centroids, cluster centroids
 * and a PMML model. Callers fill the bean through setters and read it through getters, and nothing
 * here checks that the fields agree with each other or with the algorithm string. Getters return
 * the stored references, so changing a returned list or map changes the model. Setters keep the
 * passed object without copying it.
 */
package zml.lib.pipeline.automl;

import dsml.pipeline.automl.pmml.PmmlModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zml.lib.learning.decisiontree.DecisionTree;
import zml.lib.learning.randomforest.RandomForest;
import zml.lib.regression.ols.OLSRegressionResult;

public class AutoMLModel
{

	/**
	 * Each outer string key maps to an inner map from strings to doubles; the outer map starts
	 * empty rather than null.
	 */
	private Map<String,Map<String,Double>> labelMapList = new HashMap<>();
	/**
	 * Both counts default to zero until set.
	 */
	private int featureSize = 0 ;
	private int clusterSize = 0 ;
	/**
	 * Boxed and null by default, so a caller must check for null before unboxing it to a double.
	 */
	private Double gammaOfKPrototypes = null;
	/**
	 * Defaults to an empty string, not null, as does algorithm.
	 */
	private String specialCharacters = "" ;
	private String algorithm = "" ;
	/**
	 * Defaults to true, unlike the Boolean flags below, which start null.
	 */
	private boolean beforeNumeric = true;
	private Map<String, Double> targetLabelMap = new HashMap<>();
	private ArrayList<String> dataTypeList = new ArrayList<>();
	private ArrayList<String> headers = new ArrayList<>() ;
	private OLSRegressionResult olsRegression = null;
	private DecisionTree decisionTree = null;
	private RandomForest randomForest = null;
	/**
	 * The centroid lists start empty while centroidsOfCluster starts null, so the two need
	 * different checks for "not set".
	 */
	private ArrayList<double[]> kmeansppCentroids = new ArrayList<>();
	private ArrayList<double[]> numericCentroidsOfkPrototypes = new ArrayList<>();
	private ArrayList<String[]> kModesCentroids = new ArrayList<>();
	private ArrayList<String[]> categoricCentroidsOfkPrototypes = new ArrayList<>();
	private double[][] centroidsOfCluster = null;
	/**
	 * Null means the flag was never set, which is distinct from false; unboxing it while unset
	 * throws NullPointerException.
	 */
	private Boolean normalizeKMeansPP = null;
	private Boolean normalizeKPrototypes = null;
	private PmmlModel pmmlModel = null;
	private ArrayList<String> targetHeaders = new ArrayList<>() ;

	public String getSpecialCharacters() {
		return specialCharacters;
	}

	public void setSpecialCharacters(String specialCharacters) {
		this.specialCharacters = specialCharacters;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public boolean isBeforeNumeric() {
		return beforeNumeric;
	}

	public void setBeforeNumeric(boolean beforeNumeric) {
		this.beforeNumeric = beforeNumeric;
	}

	public Map<String, Double> getTargetLabelMap() {
		return targetLabelMap;
	}

	/**
	 * Like the other setters, this stores the given map itself; passing null replaces the empty
	 * default, so getTargetLabelMap then returns null.
	 */
	public void setTargetLabelMap(Map<String, Double> targetLabelMap) {
		this.targetLabelMap = targetLabelMap;
	}

	public ArrayList<String> getDataTypeList() {
		return dataTypeList;
	}

	public void setDataTypeList(ArrayList<String> dataTypeList) {
		this.dataTypeList = dataTypeList;
	}

	public ArrayList<String> getHeaders() {
		return headers;
	}

	public void setHeaders(ArrayList<String> headers) {
		this.headers = headers;
	}

	public Map<String,Map<String, Double>> getLabelMapList() {
		return labelMapList;
	}

	public void setLabelMapList(Map<String,Map<String, Double>> labelMapList) {
		this.labelMapList = labelMapList;
	}

	public int getFeatureSize() {
		return featureSize;
	}

	public void setFeatureSize(int featureSize) {
		this.featureSize = featureSize;
	}

	public OLSRegressionResult getOlsRegression() {
		return olsRegression;
	}

	public void setOlsRegression(OLSRegressionResult olsRegression) {
		this.olsRegression = olsRegression;
	}

	public DecisionTree getDecisionTree() {
		return decisionTree;
	}

	public void setDecisionTree(DecisionTree decisionTree) {
		this.decisionTree = decisionTree;
	}

	public RandomForest getRandomForest() {
		return randomForest;
	}

	public void setRandomForest(RandomForest randomForest) {
		this.randomForest = randomForest;
	}

	public ArrayList<double[]> getKmeansppCentroids() {
		return kmeansppCentroids;
	}

	public void setKmeansppCentroids(ArrayList<double[]> kmeansppCentroids) {
		this.kmeansppCentroids = kmeansppCentroids;
	}

	public Boolean getNormalizeKMeansPP() {
		return normalizeKMeansPP;
	}

	public void setNormalizeKMeansPP(Boolean normalizeKMeansPP) {
		this.normalizeKMeansPP = normalizeKMeansPP;
	}

	public ArrayList<String[]> getkModesCentroids() {
		return kModesCentroids;
	}

	public void setkModesCentroids(ArrayList<String[]> kModesCentroids) {
		this.kModesCentroids = kModesCentroids;
	}

	public ArrayList<double[]> getNumericCentroidsOfkPrototypes() {
		return numericCentroidsOfkPrototypes;
	}

	public void setNumericCentroidsOfkPrototypes(ArrayList<double[]> numericCentroidsOfkPrototypes) {
		this.numericCentroidsOfkPrototypes = numericCentroidsOfkPrototypes;
	}

	public ArrayList<String[]> getCategoricCentroidsOfkPrototypes() {
		return categoricCentroidsOfkPrototypes;
	}

	public void setCategoricCentroidsOfkPrototypes(ArrayList<String[]> categoricCentroidsOfkPrototypes) {
		this.categoricCentroidsOfkPrototypes = categoricCentroidsOfkPrototypes;
	}

	public Double getGammaOfKPrototypes() {
		return gammaOfKPrototypes;
	}

	public void setGammaOfKPrototypes(Double gammaOfKPrototypes) {
		this.gammaOfKPrototypes = gammaOfKPrototypes;
	}

	public Boolean getNormalizeKPrototypes() {
		return normalizeKPrototypes;
	}

	public void setNormalizeKPrototypes(Boolean normalizeKPrototypes) {
		this.normalizeKPrototypes = normalizeKPrototypes;
	}

	public int getClusterSize() {
		return clusterSize;
	}

	public void setClusterSize(int clusterSize) {
		this.clusterSize = clusterSize;
	}

	public double[][] getCentroidsOfCluster() {
		return centroidsOfCluster;
	}

	/**
	 * Stores the array reference as given; nothing checks that its rows match clusterSize or
	 * featureSize.
	 */
	public void setCentroidsOfCluster(double[][] centroidsOfCluster) {
		this.centroidsOfCluster = centroidsOfCluster;
	}

	public PmmlModel getPmmlModel() {
		return pmmlModel;
	}

	public void setPmmlModel(PmmlModel pmmlModel) {
		this.pmmlModel = pmmlModel;
	}

	public ArrayList<String> getTargetHeaders() {
		return targetHeaders;
	}

	public void setTargetHeaders(ArrayList<String> targetHeaders) {
		this.targetHeaders = targetHeaders;
	}

}
