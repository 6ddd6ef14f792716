/*
 * Decides which input features cannot be used with a chosen algorithm and reports them by name in
 * a one-key JSON result. The public check first confirms that the type list and the feature list
 * line up, then converts both. Two passes then add zero-based feature positions to one shared set.
 * The first is a date-and-duration pass that applies to every algorithm, and the second is an
 * algorithm-specific pass. The set is finally mapped back to feature names to build the message.
 */
package dsml.pipeline.automl.compatibility;

import dsml.ProcessStatus;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;
import dsml.pipeline.automl.InsightsProcessor;
import dsml.pipeline.automl.model.ExplainableModelUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckCompatibility {

    private static final Logger LOGGER=Logger.getLogger(CheckCompatibility.class.getName());

    public JSONObject checkCompatibility(final JSONArray dataTypes, final JSONArray features, final String algorithm) throws ServiceException {
        // Types and features are matched by position, so a length mismatch is rejected before any
        // conversion; the later lookup of headers by index depends on this.
        if(dataTypes.length()!=features.length()) {
            throw new ServiceException(ResponseCode.BAD_REQUEST,ErrorType.INVALID_DATATYPE_LIST,"Datatype count must match the number of features");
        }
        final ArrayList<DataType> dataTypeList=ExplainableModelUtils.getDataTypes(dataTypes);

        final ArrayList<String> headers=ExplainableModelUtils.getHeaders(features);

        // A set, so a feature flagged by both passes, such as a date column under a regression
        // algorithm, is reported only once.
        final Set<Integer> inCompatibleFeatureIndices=new HashSet<>();

        LOGGER.log(Level.INFO,"Process : Compatibility checks , Status : {0} , Algorithm : {1}",new Object[]{ProcessStatus.SCHEDULED,algorithm});

        // Runs for every algorithm, including names the switch below does not list, so date and
        // duration features are always reported.
        dateAndDuration(dataTypeList,inCompatibleFeatureIndices);
        algorithmBasedCompatibility(dataTypeList,algorithm,inCompatibleFeatureIndices);

        final JSONObject compatibilityResults=new JSONObject();
        if(inCompatibleFeatureIndices.isEmpty()) {
            compatibilityResults.put("message","Compatible Features : All features are compatible for the given algorithm");
        } else {
            final ArrayList<String> inCompatibleFeatures=new ArrayList<>();
            // Names come out in the set's iteration order, which need not match feature order; two
            // flagged features named a and b print as [a, b] through the list's toString.
            for(final int index:inCompatibleFeatureIndices)
                inCompatibleFeatures.add(headers.get(index));
            compatibilityResults.put("message","Incompatible Features : "+inCompatibleFeatures);
        }

        LOGGER.log(Level.INFO,"Process : Compatibility checks , Status : {0} , Algorithm : {1}",
                                new Object[]{ProcessStatus.SUCCESS,algorithm});
        return compatibilityResults;
    }

    private void algorithmBasedCompatibility(final ArrayList<DataType> dataTypeList,final String algorithm,
            final Set<Integer> inCompatibleFeatureIndices)
    {
        int index=0;
        // There is no default branch, so an unlisted algorithm adds nothing here and only the
        // earlier date and duration flags remain.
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
                /*
                 * Date and duration features are incompatible for regression
                 */
                for(DataType dataType: dataTypeList) {
                    if(dataType==DataType.DATE||dataType==DataType.DURATION)
                        inCompatibleFeatureIndices.add(index);
                    ++index;
                }
                break;
            case "kMeansPP":
            case "xMeans":
            case "gMeans":
            case "dbScan":
                /*
                 * All numerical features should be considered for K means
                 */
                for(DataType dataType: dataTypeList) {
                    if(!InsightsProcessor.NUMERICAL_DATATYPES.contains(dataType))
                        inCompatibleFeatureIndices.add(index);
                    ++index;
                }
                break;
            case "kModes":
                /*
                 * All categorical features should be considered for K modes
                 */
                for(DataType dataType: dataTypeList) {
                    // This is the inverse of the clustering rule above: numerical features are
                    // flagged and every other type is kept.
                    if(InsightsProcessor.NUMERICAL_DATATYPES.contains(dataType))
                        inCompatibleFeatureIndices.add(index);
                    ++index;
                }
                break;
        }
    }

    private void dateAndDuration(final ArrayList<DataType> dataTypeList,final Set<Integer> inCompatibleFeatureIndices) {
        int index=0;
        for(DataType dataType: dataTypeList) {
            if(dataType==DataType.DATE||dataType==DataType.DURATION)
                inCompatibleFeatureIndices.add(index);
            ++index;
        }
    }

}
