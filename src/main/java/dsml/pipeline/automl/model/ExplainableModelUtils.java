/*
 * Static helpers shared by the AutoML explanation and performance code. They map an algorithm name
 * to the trained model inside an AutoMLModel, classify names as regression or clustering, run
 * predictions, and provide small numeric routines for error distributions and confusion matrices.
 * The name-based helpers work from fixed string lists, so a name absent from a list falls to each
 * method's default: an exception, false, an empty array or null, depending on the method. The
 * conversion helpers turn JSON arrays or stored strings into DataType lists, headers and integer
 * targets, which the compatibility check reads by position.
 */
package dsml.pipeline.automl.model;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;
import dsml.pipeline.automl.InsightsProcessor;
import dsml.pipeline.automl.model.performance.PerformanceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.json.JSONArray;

import zml.lib.exception.ZMLException;
import zml.lib.modelexplainability.ExplainableModel;
import zml.lib.pipeline.automl.AutoMLModel;

public class ExplainableModelUtils {

    /**
     * regression is a one-element out-parameter that only the classification cases write, setting
     * it to false; every other path leaves the caller's value, so its meaning on return depends on
     * how the caller initialised it. forExplanation matters only for pmml, where it turns the PMML
     * model into a rejection.
     */
    public static ExplainableModel getModel(final String algorithm,final AutoMLModel autoMLModel,final boolean[] regression,
            final boolean forExplanation) throws ServiceException
    {
        final ExplainableModel explainableModel;
        switch(algorithm) {
            case "olsRegression":
                explainableModel=autoMLModel.getOlsRegression();
                break;
            case "decisionTreeRegression":
                explainableModel=autoMLModel.getDecisionTree();
                break;
            case "regression":
            case "randomForestRegression":
                explainableModel=autoMLModel.getRandomForest();
                break;
            case "decisionTreeClassification":
                explainableModel=autoMLModel.getDecisionTree();
                regression[0]=false;
                break;
            case "randomForestClassification":
            case "classification":
                explainableModel=autoMLModel.getRandomForest();
                regression[0]=false;
                break;
            case "pmml":
                if(forExplanation)
                    throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INVALID_ALGORITHM_TYPE,"Analysis is not supported for PMML Models");
                explainableModel=autoMLModel.getPmmlModel();
                break;
            // Only the names listed above have a model here; other regression names that
            // checkRegression accepts, such as lassoRegression, end in this rejection.
            default:
                throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INVALID_ALGORITHM_TYPE,"Analysis is not supported for the given algorithm");
        }

        return explainableModel;
    }

    /**
     * The returned flag says whether the regression form of the chart or metric applies, not
     * whether the type is supported; unsupported combinations throw instead. Clustering names are
     * rejected before the type is looked at, and any other non-regression name counts as
     * classification. For such a name, confusion matrix returns false, while error distribution
     * and scatter plot throw. Metrics never throws here and simply returns checkRegression.
     */
    public static boolean isPerformanceTypeSupported(final String algorithm,final PerformanceType performanceType)
            throws ServiceException
    {
        if(checkClustering(algorithm))
            throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INCOMPATIBLE_ALGORITHM,"Model Performance cannot be generated for clustering algorithms!");

        switch(performanceType) {
            case CONFUSION_MATRIX:
                if(checkRegression(algorithm))
                    throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INCOMPATIBLE_ALGORITHM,"Confusion Matrix can only be generated for classification algorithms");

                return false;
            case ERROR_DISTRIBUTION:
                if(!checkRegression(algorithm))
                    throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INCOMPATIBLE_ALGORITHM,"Error Distribution can only be generated for regression algorithms");

                return true;
            case METRICS:
                return checkRegression(algorithm);
            case SCATTER_PLOT:
                if(!checkRegression(algorithm))
                    throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INCOMPATIBLE_ALGORITHM,"Scatter Plot can only be generated for regression algorithms");

                return true;
            default:
                throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INVALID_PERFORMANCE_TYPE,"Unsupported PerformanceType specified");
        }
    }

    /**
     * Holds the same nine names as the regression case of the compatibility check; matching is
     * exact and case sensitive, so any other spelling returns false.
     */
    public static boolean checkRegression(final String algorithm) {
        switch(algorithm) {
            case "olsRegression":
            case "decisionTreeRegression":
            case "randomForestRegression":
            case "regression":
            case "lassoRegression":
            case "ridgeRegression":
            case "svmRegressor":
            case "gradientBoostingRegression":
            case "xgBoostRegression":
                return true;
            default:
                return false;
        }
    }

    public static boolean checkClustering(final String algorithm) {
        switch(algorithm) {
            case "kMeansPP":
            case "kModes":
            case "kPrototypes":
            case "xMeans":
            case "gMeans":
            case "hierarchical":
            case "dbScan":
            case "clustering":
                return true;
            default:
                return false;
        }
    }

    /**
     * Only three names have a regression predictor. Any other name, including regression names
     * accepted by checkRegression, yields an empty array rather than an error, and the
     * classification helper below follows the same pattern.
     */
    public static double[] getRegressionPrediction(final String algorithm,final AutoMLModel autoMLModel,final double[][] data)
            throws ZMLException
    {
        switch(algorithm) {
            case "olsRegression":
                return autoMLModel.getOlsRegression().regressionPrediction(data);
            case "decisionTreeRegression":
                return autoMLModel.getDecisionTree().regressionPrediction(data);
            case "regression":
            case "randomForestRegression":
                return autoMLModel.getRandomForest().regressionPrediction(data);
            default:
                return new double[0];
        }
    }

    public static int[] getClassificationPrediction(final String algorithm,final AutoMLModel autoMLModel,final double[][] data)
            throws ZMLException
    {
        switch(algorithm) {
            case "decisionTreeClassification":
                return autoMLModel.getDecisionTree().classificationPrediction(data);
            case "randomForestClassification":
            case "classification":
                return autoMLModel.getRandomForest().classificationPrediction(data);
            default:
                return new int[0];
        }
    }

    /**
     * Unlike the two prediction helpers, this returns null rather than an empty array for unlisted
     * names.
     */
    public static double[][] getClassificationProbabilities(final String algorithm,final AutoMLModel autoMLModel,
            final double[][] data) throws ZMLException
    {
        switch(algorithm) {
            case "randomForestClassification":
            case "classification":
                return autoMLModel.getRandomForest().getPredictionProbability(data);
            case "decisionTreeClassification":
                return autoMLModel.getDecisionTree().getPredictionProbability(data);
            default:
                return null;
        }
    }

    public static double[] winsorization(final double[] errors) {
        final int total=errors.length;
        // About 5% of the values are clipped at each end. With 100 errors the position is 5, so
        // the bounds are errors[4] and errors[94]; 10 errors give round(0.5) = 1, and fewer than
        // 10 errors take position 1 too.
        int clippingPosition=Math.round((total*5.0f)/100); // 5 is lower percentile
        if(clippingPosition==0)
            clippingPosition=1;
        // Arrays.sort reorders the caller's array in place, so after the call errors is sorted,
        // and the result comes back in ascending order rather than the caller's original order.
        Arrays.sort(errors);
        final double minClipValue=errors[clippingPosition-1];
        // Both bounds come from the sorted array itself. With 100 distinct values, errors[0..3]
        // are raised to errors[4] and errors[95..99] are lowered to errors[94], so the lower tail
        // clips four values and the upper tail five.
        final double maxClipValue=errors[(total-clippingPosition)-1];
        /*
         * Once the clipping positions are identified, winsorized values are defined
         */
        final double[] winsorizedData=new double[total];
        for(int eachElement=0;eachElement<total;eachElement++) {
            if(errors[eachElement]<minClipValue)
                winsorizedData[eachElement]=minClipValue;
            else if(errors[eachElement]>maxClipValue)
                winsorizedData[eachElement]=maxClipValue;
            else
                winsorizedData[eachElement]=errors[eachElement];
        }

        return winsorizedData;
    }

    public static double getPercentile(final double[] sortedData,int percentile) {
        // Expects sorted data such as winsorization output. With 20 values and percentile 50 the
        // position is round(10.0) = 10, the eleventh value. A position past the end, as for
        // percentile 100, gives the last value.
        final int position=Math.round(((float)sortedData.length*percentile)/100.0f);
        // Math.min guards only the upper end; a percentile of 0 gives position 0, the smallest
        // value.
        return sortedData[Math.min(position, sortedData.length-1)];
    }

    /**
     * Builds a new array and leaves the input unchanged; a mean of 2 with errors [1, 4] gives [-1,
     * 2].
     */
    public static double[] meanCenterError(double mean,final double[] errors) {
        final double[] meanCenteredError=new double[errors.length];
        for(int eachError=0;eachError<errors.length;eachError++)
            meanCenteredError[eachError]=errors[eachError]-mean;

        return meanCenteredError;
    }

    /**
     * Converts stored names one by one with DataType.valueOf, keeping their order, so position i
     * in the result describes feature i.
     */
    public static ArrayList<DataType> getDataTypes(final ArrayList<String> storedDataTypeList) {
        final ArrayList<DataType> dataTypeList=new ArrayList<>();
        for(int eachDataType=0;eachDataType<storedDataTypeList.size();eachDataType++)
            dataTypeList.add(DataType.valueOf(storedDataTypeList.get(eachDataType)));
        return dataTypeList;
    }

    /**
     * Replace each integer in the array by one less than it. This is useful to produce a zero based values from a one-based
     * values which is useful for confusion matrix generation.
     *
     * @param input
     * @return the same array, modified in place, with each original value replaced by one less than it.
     */
    public static int[] preProcessForConfusionMatrix(final int[] input) {
        for(int eachValue=0;eachValue<input.length;eachValue++)
            input[eachValue]-=1;
        return input;
    }

    /**
     * Dimensions come from the first row, so the input is treated as rectangular with at least one
     * row. A 2x3 matrix becomes 3x2, with element [i][j] moved to [j][i].
     */
    public static int[][] transpose(final int[][] matrix) {
        final int nOfFeatures=matrix[0].length;
        final int nOfSamples=matrix.length;

        final int[][] transposedMatrix=new int[nOfFeatures][nOfSamples];
        for(int eachSample=0;eachSample<nOfSamples;eachSample++)
            for(int eachFeature=0;eachFeature<nOfFeatures;eachFeature++)
                transposedMatrix[eachFeature][eachSample]=matrix[eachSample][eachFeature];

        return transposedMatrix;
    }

    /**
     * Converts each row to whole percentages of that row's own total. Row [3, 1] sums to 4 and
     * gives [75, 25], while row [1, 1, 1] gives [33, 33, 33], so rounding can leave a row short of
     * 100. Because the sum is a double, a row summing to zero divides 0 by 0.0 and gives NaN,
     * which Math.round turns into 0.
     */
    public static int[][] calculatePercentage(final int[][] confusionMatrix) {
        final int nOfFeatures=confusionMatrix[0].length;
        final int nOfSamples=confusionMatrix.length;

        int[][] percentageConfusionMatrix=new int[nOfSamples][nOfFeatures];
        double sum=0,percentage=0;

        for(int eachRow=0;eachRow<nOfSamples;eachRow++) {
            sum=ExplainableModelUtils.sum(confusionMatrix[eachRow]);
            for(int eachElement=0;eachElement<nOfFeatures;eachElement++) {
                percentage=(confusionMatrix[eachRow][eachElement]/sum)*100.0;
                percentageConfusionMatrix[eachRow][eachElement]=(int)Math.round(percentage);
            }
        }

        return percentageConfusionMatrix;
    }

    /**
     * For each element in the array sum values in the corresponding row.
     *
     * @param input
     * @return an array whose each element in that position holds the sum of values in each row of the input array at that index.
     */
    public static int[] sumRow(final int[][] input) {
        final int length=input.length;
        final int[] sum=new int[length];
        for(int eachValue=0;eachValue<length;eachValue++)
            sum[eachValue]=ExplainableModelUtils.sum(input[eachValue]);

        return sum;
    }

    public static int sum(final int[] array) {
        return IntStream.of(array).sum();
    }

    /**
     * For each element in the input array, sum values column wise.
     *
     * @param input
     * @return an array that has element count matching the column count of the input array. Each element in this position holds
     * the sum of values in the corresponding column of the input array.
     */
    public static int[] sumColumn(final int[][] input) {
        int sum=0;
        // The column count comes from the first row, so every row is read up to that length.
        final int nOfFeatures=input[0].length;
        final int nOfSamples=input.length;

        final int[] columnSum=new int[nOfFeatures];
        for(int eachFeature=0;eachFeature<nOfFeatures;eachFeature++) {
            sum=0;
            for(int eachSample=0;eachSample<nOfSamples;eachSample++)
                sum+=input[eachSample][eachFeature];

            columnSum[eachFeature]=sum;
        }

        return columnSum;
    }

    /**
     * Produces one flag per feature with the target left out, so the result has one entry fewer
     * than the list; true marks a non-numerical type. With four types and targetIndex 2, entries
     * 0, 1 and 3 fill result positions 0, 1 and 2.
     */
    public static boolean[] convertDataTypesToBoolean(final ArrayList<DataType> dataTypeList,final int targetIndex) {
        final int size=dataTypeList.size();
        int index=0;
        final boolean[] dataTypes=new boolean[size-1];
        for(int eachType=0;eachType<size;eachType++) {
            final DataType dataType=dataTypeList.get(eachType);
            if(eachType==targetIndex)
                continue;
            dataTypes[index]=!InsightsProcessor.NUMERICAL_DATATYPES.contains(dataType);
            index++;
        }
        return dataTypes;
    }

    public static ArrayList<DataType> getDataTypes(final JSONArray dataTypes) {
        final ArrayList<DataType> dataTypeList=new ArrayList<>();
        for(final Object value:dataTypes)
            dataTypeList.add(DataType.valueOf(String.valueOf(value)));
        return dataTypeList;
    }

    public static int[] getTargets(final JSONArray targets) {
        int index=0;
        final int[] targetValues=new int[targets.length()];
        for(final Object value:targets) {
            // Each element is parsed through its string form, so both 3 and "3" become 3; text
            // that is not an integer throws NumberFormatException.
            targetValues[index]=Integer.parseInt(value.toString());
            index++;
        }
        return targetValues;
    }

    public static ArrayList<String> getHeaders(final JSONArray features) {
        final ArrayList<String> featureList=new ArrayList<>();
        // Elements keep their array order, so header i lines up with data type i in the
        // compatibility check.
        for(final Object value:features)
            featureList.add(String.valueOf(value));
        return featureList;
    }

}
