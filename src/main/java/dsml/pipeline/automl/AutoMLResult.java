/*
 * Collects the statistics of one AutoML profiling pass and serialises them to JSON. Each field has
 * a getter and a fluent setter that returns this. Setters store the reference they are given, and
 * getters return the live object, so a caller can fill a map either by replacing it or by mutating
 * the returned one. Two pairs of accessors are aliases: the ZerosCount and CountOfZeros methods
 * share one field, and the PercentOfZeros and PercentageOfZeros methods share another. toJSON
 * reads every field and emits a single object inside a one-element JSONArray. Several JSON keys
 * differ from the field names.
 */
package dsml.pipeline.automl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoMLResult {
    /**
     * These counters default to 0 and are always written by toJSON, so a result that was never
     * filled still reports 0 rather than leaving the key out.
     */
    private int totalFeatures = 0;
    private int totalObservations = 0;
    private int overallMissingValues = 0;
    /**
     * Written with JSONObject.put(String, double), which throws JSONException for NaN or infinity.
     * A 0/0 percentage computed upstream would therefore make toJSON fail.
     */
    private double percentageOfOverallMissingValues = 0.0;
    /**
     * When this is still null, org.json's put with a null value removes the key, so "learningType"
     * is missing from the output instead of being written as null.
     */
    private String learningType = null;
    /**
     * Stored as a raw two-dimensional array. org.json writes it as nested JSON arrays, and it is
     * left out of the output while null.
     */
    private String[][] predictivePowerScore = null;
    /**
     * Written as a JSON array in list order.
     */
    private ArrayList<String> zeroVariancedFeatures = new ArrayList<>();
    /**
     * Every map starts empty, so toJSON emits {} for any statistic that was never set rather than
     * failing. The map is copied into a new JSONObject when toJSON runs, so later edits do not
     * change JSON that was already built.
     */
    private HashMap<String, Double> featureWiseMissingValues = new HashMap<>();
    private HashMap<String, Double> percentageOfFeatureWiseMissingValues = new HashMap<>();
    private HashMap<String, Double> variance = new HashMap<>();
    private HashMap<String, Double> standardDeviation = new HashMap<>();
    private HashMap<String, Double> percentageOfDistinctValues = new HashMap<>();
    /**
     * q0 to q4 are written under the same key names as the fields.
     */
    private HashMap<String, Double> q0 = new HashMap<>();
    private HashMap<String, Double> q1 = new HashMap<>();
    private HashMap<String, Double> q2 = new HashMap<>();
    private HashMap<String, Double> q3 = new HashMap<>();
    private HashMap<String, Double> q4 = new HashMap<>();
    private HashMap<String, Double> interQuartileRange = new HashMap<>();
    private HashMap<String, Double> whiskerMarginTukeyStyle = new HashMap<>();
    private HashMap<String, Double> notchMargin = new HashMap<>();
    private HashMap<String,Double> lowerNotch = new HashMap<>();
    private HashMap<String,Double> upperNotch = new HashMap<>();
    private HashMap<String, Double> minimumValue = new HashMap<>();
    private HashMap<String, Double> maximumValue = new HashMap<>();
    private HashMap<String, Double> countOfZeros = new HashMap<>();
    private HashMap<String, Double> percentageOfZeros = new HashMap<>();
    /**
     * Written under the key "countOfDatatypes", with a lowercase t.
     */
    private HashMap<String, Integer> countOfDataTypes = new HashMap<>();
    /**
     * Mean and median hold String values, not Double, and are written under the keys "mean" and
     * "median".
     */
    private HashMap<String, String> meanOfAttributes = new HashMap<>();
    private HashMap<String, String> medianOfAttributes = new HashMap<>();
    /**
     * Has no access modifier, so other classes in this package can read or replace it without the
     * setter. Written under the key "mode".
     */
    HashMap<String, ArrayList<String>> modeOfAttributes = new HashMap<>();
    /**
     * Holds Long counts and is written under the key "countOfDistinctValues", not
     * "distinctValues".
     */
    private HashMap<String, Long> distinctValues = new HashMap<>();
    /**
     * Each value is a double array, which org.json writes as a JSON array of numbers.
     */
    private HashMap<String, double[]> outliers = new HashMap<>();
    /**
     * A HashSet, so the order of the "droppedFeatures" array in the JSON follows hash iteration
     * order, not the order of insertion.
     */
    private HashSet<String> droppedFeatures = new HashSet<>();
    /**
     * Written under the key "suggestedTargets".
     */
    private HashMap<String, ArrayList<String>> potentialTargets = new HashMap<>();
    /**
     * The inner maps become nested JSON objects when serialised.
     */
    private HashMap<String, HashMap<String, String>> correlation = new HashMap<>();
    /**
     * Written under the key "imputationOfCategoricalTarget". The numerical map below is written
     * under "imputationOfNumericalTarget".
     */
    private HashMap<String, HashMap<String, String>> categoricalTargetImputation = new HashMap<>();
    private HashMap<String, HashMap<String, String>> numericalTargetImputation = new HashMap<>();

    /**
     * The method name is singular while the field and the JSON key are plural. It returns the live
     * map.
     */
    public HashMap<String, Double> getFeatureWiseMissingValue() {
        return featureWiseMissingValues;
    }

    /**
     * Keeps the caller's map itself, so changes the caller makes to it afterwards show up in this
     * result and in later toJSON calls.
     */
    public AutoMLResult setFeatureWiseMissingValue(HashMap<String, Double> featureWiseMissingValue) {
        this.featureWiseMissingValues = featureWiseMissingValue;
        return this;
    }

    public HashMap<String, Double> getPercentageOfFeatureWiseMissingValues() {
        return percentageOfFeatureWiseMissingValues;
    }

    public AutoMLResult setPercentageOfFeatureWiseMissingValues(HashMap<String, Double> percentageOfFeatureWiseMissingValues) {
        this.percentageOfFeatureWiseMissingValues = percentageOfFeatureWiseMissingValues;
        return this;
    }

    public HashMap<String, Double> getVariance() {
        return variance;
    }

    public AutoMLResult setVariance(HashMap<String, Double> variance) {
        this.variance = variance;
        return this;
    }

    public HashMap<String, Double> getStandardDeviation() {
        return standardDeviation;
    }

    public AutoMLResult setStandardDeviation(HashMap<String, Double> standardDeviation) {
        this.standardDeviation = standardDeviation;
        return this;
    }

    public HashMap<String, Double> getPercentageOfDistinctValues() {
        return percentageOfDistinctValues;
    }

    public AutoMLResult setPercentageOfDistinctValues(HashMap<String, Double> percentageOfDistinctValues) {
        this.percentageOfDistinctValues = percentageOfDistinctValues;
        return this;
    }

    public HashMap<String, Double> getQ0() {
        return q0;
    }

    public AutoMLResult setQ0(HashMap<String, Double> q0) {
        this.q0 = q0;
        return this;
    }

    public HashMap<String, Double> getQ1() {
        return q1;
    }

    public AutoMLResult setQ1(HashMap<String, Double> q1) {
        this.q1 = q1;
        return this;
    }

    public HashMap<String, Double> getQ2() {
        return q2;
    }

    public AutoMLResult setQ2(HashMap<String, Double> q2) {
        this.q2 = q2;
        return this;
    }

    public HashMap<String, Double> getQ3() {
        return q3;
    }

    public AutoMLResult setQ3(HashMap<String, Double> q3) {
        this.q3 = q3;
        return this;
    }

    public HashMap<String, Double> getQ4() {
        return q4;
    }

    public AutoMLResult setQ4(HashMap<String, Double> q4) {
        this.q4 = q4;
        return this;
    }

    public HashMap<String, Double> getInterQuartileRange() {
        return interQuartileRange;
    }

    public AutoMLResult setInterQuartileRange(HashMap<String, Double> interQuartileRange) {
        this.interQuartileRange = interQuartileRange;
        return this;
    }

    public HashMap<String, Double> getWhiskerMarginTukeyStyle() {
        return whiskerMarginTukeyStyle;
    }

    public AutoMLResult setWhiskerMarginTukeyStyle(HashMap<String, Double> whiskerMarginTukeyStyle) {
        this.whiskerMarginTukeyStyle = whiskerMarginTukeyStyle;
        return this;
    }

    public HashMap<String, Double> getNotchMargin() {
        return notchMargin;
    }

    public AutoMLResult setNotchMargin(HashMap<String, Double> notchMargin) {
        this.notchMargin = notchMargin;
        return this;
    }

    public HashMap<String, Double> getLowerNotch() {
        return lowerNotch;
    }

    public AutoMLResult setLowerNotch(HashMap<String, Double> lowerNotch) {
        this.lowerNotch = lowerNotch;
        return this;
    }

    public HashMap<String, Double> getUpperNotch() {
        return upperNotch;
    }

    public AutoMLResult setUpperNotch(HashMap<String, Double> upperNotch) {
        this.upperNotch = upperNotch;
        return this;
    }

    public HashMap<String, Double> getMinimumValue() {
        return minimumValue;
    }

    public AutoMLResult setMinimumValue(HashMap<String, Double> minimumValue) {
        this.minimumValue = minimumValue;
        return this;
    }

    public HashMap<String, Double> getMaximumValue() {
        return maximumValue;
    }

    public AutoMLResult setMaximumValue(HashMap<String, Double> maximumValue) {
        this.maximumValue = maximumValue;
        return this;
    }

    /**
     * Reads the same field as getCountOfZeros.
     */
    public HashMap<String, Double> getZerosCount() {
        return countOfZeros;
    }

    /**
     * Writes the same field as setCountOfZeros, so whichever setter runs last decides what is
     * serialised.
     */
    public AutoMLResult setZerosCount(HashMap<String, Double> zerosCount) {
        this.countOfZeros = zerosCount;
        return this;
    }

    /**
     * Reads the same field as getPercentageOfZeros.
     */
    public HashMap<String, Double> getPercentOfZeros() {
        return percentageOfZeros;
    }

    /**
     * Writes the same field as setPercentageOfZeros. The last call of either setter wins.
     */
    public AutoMLResult setPercentOfZeros(HashMap<String, Double> percentOfZeros) {
        this.percentageOfZeros = percentOfZeros;
        return this;
    }

    public HashMap<String, String> getMeanOfAttributes() {
        return meanOfAttributes;
    }

    public AutoMLResult setMeanOfAttributes(HashMap<String, String> meanOfAttributes) {
        this.meanOfAttributes = meanOfAttributes;
        return this;
    }

    public HashMap<String, String> getMedianOfAttributes() {
        return medianOfAttributes;
    }

    public AutoMLResult setMedianOfAttributes(HashMap<String, String> medianOfAttributes) {
        this.medianOfAttributes = medianOfAttributes;
        return this;
    }

    public HashMap<String, Long> getDistinctValues() {
        return distinctValues;
    }

    public AutoMLResult setDistinctValues(HashMap<String, Long> distinctValues) {
        this.distinctValues = distinctValues;
        return this;
    }

    public HashMap<String, double[]> getOutliers() {
        return outliers;
    }

    public AutoMLResult setOutliers(HashMap<String, double[]> outliers) {
        this.outliers = outliers;
        return this;
    }

    public HashSet<String> getDroppedFeatures() {
        return droppedFeatures;
    }

    public AutoMLResult setDroppedFeatures(HashSet<String> droppedFeatures) {
        this.droppedFeatures = droppedFeatures;
        return this;
    }

    public ArrayList<String> getZeroVariancedFeatures() {
        return zeroVariancedFeatures;
    }

    public AutoMLResult setZeroVariancedFeatures(ArrayList<String> zeroVariancedFeatures) {
        this.zeroVariancedFeatures = zeroVariancedFeatures;
        return this;
    }

    public int getTotalFeatures() {
        return totalFeatures;
    }

    public AutoMLResult setTotalFeatures(int totalFeatures) {
        this.totalFeatures = totalFeatures;
        return this;
    }

    public int getTotalObservations() {
        return totalObservations;
    }

    public AutoMLResult setTotalObservations(int totalObservations) {
        this.totalObservations = totalObservations;
        return this;
    }

    public String getLearningType() {
        return learningType;
    }

    public AutoMLResult setLearningType(String learningType) {
        this.learningType = learningType;
        return this;
    }

    public HashMap<String, ArrayList<String>> getModeOfAttributes() {
        return modeOfAttributes;
    }

    public AutoMLResult setModeOfAttributes(HashMap<String, ArrayList<String>> modeOfAttributes) {
        this.modeOfAttributes = modeOfAttributes;
        return this;
    }

    public HashMap<String, ArrayList<String>> getPotentialTargets() {
        return potentialTargets;
    }

    public AutoMLResult setPotentialTargets(HashMap<String, ArrayList<String>> potentialTargets) {
        this.potentialTargets = potentialTargets;
        return this;
    }

    public HashMap<String, HashMap<String, String>> getCategoricalTargetImputation() {
        return categoricalTargetImputation;
    }

    public AutoMLResult setCategoricalTargetImputation(HashMap<String, HashMap<String, String>> categoricalTargetImputation) {
        this.categoricalTargetImputation = categoricalTargetImputation;
        return this;
    }

    public HashMap<String, HashMap<String, String>> getNumericalTargetImputation() {
        return numericalTargetImputation;
    }

    public AutoMLResult setNumericalTargetImputation(HashMap<String, HashMap<String, String>> numericalTargetImputation) {
        this.numericalTargetImputation = numericalTargetImputation;
        return this;
    }

    public String[][] getPredictivePowerScore() {
        return predictivePowerScore;
    }

    public AutoMLResult setPredictivePowerScore(String[][] predictivePowerScore) {
        this.predictivePowerScore = predictivePowerScore;
        return this;
    }

    public HashMap<String, HashMap<String, String>> getCorrelation() {
        return correlation;
    }

    public AutoMLResult setCorrelation(HashMap<String, HashMap<String, String>> correlation) {
        this.correlation = correlation;
        return this;
    }

    /**
     * Alias of getZerosCount. Both return the same map instance.
     */
    public HashMap<String, Double> getCountOfZeros() {
        return countOfZeros;
    }

    public AutoMLResult setCountOfZeros(HashMap<String, Double> countOfZeros) {
        this.countOfZeros = countOfZeros;
        return this;
    }

    /**
     * Alias of getPercentOfZeros. Both return the same map instance.
     */
    public HashMap<String, Double> getPercentageOfZeros() {
        return percentageOfZeros;
    }

    public AutoMLResult setPercentageOfZeros(HashMap<String, Double> percentageOfZeros) {
        this.percentageOfZeros = percentageOfZeros;
        return this;
    }

    public int getOverallMissingValues() {
        return overallMissingValues;
    }

    public AutoMLResult setOverallMissingValues(int overallMissingValues) {
        this.overallMissingValues = overallMissingValues;
        return this;
    }

    public double getPercentageOfOverallMissingValues() {
        return percentageOfOverallMissingValues;
    }

    public AutoMLResult setPercentageOfOverallMissingValues(double percentageOfOverallMissingValues) {
        this.percentageOfOverallMissingValues = percentageOfOverallMissingValues;
        return this;
    }

    public HashMap<String, Integer> getCountOfDataTypes() {
        return countOfDataTypes;
    }

    public AutoMLResult setCountOfDataTypes(HashMap<String, Integer> countOfDataTypes) {
        this.countOfDataTypes = countOfDataTypes;
        return this;
    }

    /**
     * Builds a new JSONObject on every call from the current field values and wraps it as the only
     * element of a JSONArray. Maps become JSON objects, collections become JSON arrays, and
     * primitive arrays are written as nested arrays. Null learningType or predictivePowerScore
     * leave their keys out.
     */
    public JSONArray toJSON(){
        // The chain fails at the first put that rejects a value, for example a non-finite
        // percentageOfOverallMissingValues, and then no JSON is returned at all.
        JSONObject jsonObject = new JSONObject().put("zeroVariancedFeatures", this.zeroVariancedFeatures)
                .put("droppedFeatures", this.droppedFeatures)
                .put("totalFeatures", this.totalFeatures)
                .put("totalObservations", this.totalObservations)
                .put("learningType", this.learningType)
                .put("overallMissingValues", this.overallMissingValues)
                .put("percentageOfOverallMissingValues",this.percentageOfOverallMissingValues)
                .put("predictivePowerScore", this.predictivePowerScore)
                .put("featureWiseMissingValues", this.featureWiseMissingValues)
                .put("percentageOfFeatureWiseMissingValues", this.percentageOfFeatureWiseMissingValues)
                .put("minimumValue", this.minimumValue)
                .put("percentageOfDistinctValues", this.percentageOfDistinctValues)
                .put("percentageOfZeros", this.percentageOfZeros)
                .put("maximumValue", this.maximumValue)
                .put("variance", this.variance)
                .put("standardDeviation", this.standardDeviation)
                .put("q0", this.q0)
                .put("q1", this.q1)
                .put("q2", this.q2)
                .put("q3", this.q3)
                .put("q4", this.q4)
                .put("interQuartileRange", this.interQuartileRange)
                .put("whiskerMarginTukeyStyle", this.whiskerMarginTukeyStyle)
                .put("notchMargin", this.notchMargin)
                .put("lowerNotch", this.lowerNotch)
                .put("upperNotch", this.upperNotch)
                .put("outliers", this.outliers)
                .put("countOfDistinctValues", this.distinctValues)
                .put("countOfZeros", this.countOfZeros)
                .put("countOfDatatypes", this.countOfDataTypes)
                .put("correlation", this.correlation)
                .put("mean", this.meanOfAttributes)
                .put("median", this.medianOfAttributes)
                .put("mode", this.modeOfAttributes)
                .put("suggestedTargets", this.potentialTargets)
                .put("imputationOfNumericalTarget", this.numericalTargetImputation)
                .put("imputationOfCategoricalTarget",this.categoricalTargetImputation);

        // Callers get a one-element array, so consumers must read index 0 to reach the object.
        return new JSONArray().put(jsonObject);
    }

}
