/*
 * Runs the PCMCI causal-discovery search from the zml library on a numeric matrix and turns its
 * significant links into a map from each child variable to its parent variables. The search runs
 * with fixed settings: lag 1 only, at most one conditioning variable, and alpha 0.5. After the
 * search, links are flattened into parallel lists of [child, parent] pairs and link values.
 * strongLinks then keeps either every pair or only the one with the largest value, depending on
 * emptyTarget.
 */
package dsml.pipeline.automl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zml.lib.causalai.conditionalindependence.ConditionalIndependenceTest;
import zml.lib.causalai.conditionalindependence.PartialCorrelation;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.pcmci.LinkAssumptions;
import zml.lib.causalai.discovery.pcmci.PCMCI;
import zml.lib.causalai.discovery.pcmci.PCMCIParameters;
import zml.lib.causalai.discovery.pcmci.SignificantLink;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.MatrixUtils;

public class CausalDiscovery {

    /**
     * The data is filtered on NaN, wrapped in a DataFrame and tested with partial correlation,
     * with no link assumptions. All the tuning values are fixed here, so callers cannot change
     * them.
     */
    protected HashMap<String, ArrayList<String>> PCMCI(double[][] data, boolean emptyTarget) throws ZMLException {

        double[][] pcmciData = MatrixUtils.removeRowsWith(data,Double.NaN);
        DataFrame dataFrame = DataFrame.of(pcmciData,true,null);
        LinkAssumptions linkAssumptions = null;
        ConditionalIndependenceTest condIndTest = new PartialCorrelation();
        PCMCI pcmci = new PCMCI(dataFrame, condIndTest, linkAssumptions).setThreads(-1);
        PCMCIParameters parameters = new PCMCIParameters();
        parameters.setMinLag(1);
        parameters.setMaxLag(1);
        parameters.setMaxParentConditions(1);
        parameters.setMaxChildConditions(1);
        parameters.setMaxConditions(1);
        parameters.setMaxCombinations(1);
        parameters.setAlpha(0.5);
        parameters.setValueAbsThreshold(0.0);
        pcmci.runPCMCI(parameters);
        // Cyclic links are dropped after runPCMCI and before the links are read, so the grouped
        // result reflects that pruning. Reading first would include those links.
        pcmci.discardCyclicLinks();
        Map<String, List<SignificantLink>> pcmciResults = pcmci.getChildGroupedLinks(); // final results

        // Index i of featuresAndTargets belongs with index i of causalStrength. Each pair holds
        // the child at position 0 and the parent at position 1, which is the layout
        // addParentToTarget relies on.
        ArrayList<ArrayList<String>> featuresAndTargets = new ArrayList<>();
        ArrayList<Double> causalStrength  = new ArrayList<>();
        for(String target : pcmciResults.keySet()){
            List<SignificantLink> listOfFeatures = pcmciResults.get(target);
            if(!listOfFeatures.isEmpty()){
                for(int eachFeature = 0; eachFeature < listOfFeatures.size(); eachFeature++){
                    ArrayList<String> targetFeatureList = new ArrayList<>();
                    SignificantLink significantLink = listOfFeatures.get(eachFeature);
                    targetFeatureList.add(target);
                    targetFeatureList.add(significantLink.getParent());
                    causalStrength.add(significantLink.getValue());
                    featuresAndTargets.add(targetFeatureList);
                }
            }
        }
        return strongLinks(featuresAndTargets,causalStrength,emptyTarget);
    }

    /**
     * With emptyTarget, the scan starts at -2 and keeps the first index with the strictly largest
     * value. For strengths [0.3, 0.7, 0.7], the first 0.7 at index 1 wins, and the result holds
     * one child mapped to one parent. With no links, indexOfMax stays -1, and the isEmpty guard
     * stops it from being used, so the map comes back empty. Without emptyTarget, every pair is
     * added, grouped by child, and repeated parents are kept because the values are lists.
     */
    private HashMap<String, ArrayList<String>> strongLinks(ArrayList<ArrayList<String>> featuresAndTargets, ArrayList<Double> causalStrength, boolean emptyTarget) {
        HashMap<String, ArrayList<String>> modifiedFeaturesAndTargets = new HashMap<>();
        if (emptyTarget){
            double maxStrength = -2;
            double currentStrength = 0;
            int indexOfMax = -1;
            for(int eachCausalStrength = 0; eachCausalStrength < causalStrength.size(); eachCausalStrength++){
                currentStrength = causalStrength.get(eachCausalStrength);
                if(currentStrength > maxStrength) {
                    maxStrength = currentStrength;
                    indexOfMax = eachCausalStrength;
                }
            }
            if(!featuresAndTargets.isEmpty()){
                addParentToTarget(featuresAndTargets, modifiedFeaturesAndTargets, indexOfMax);
            }
        } else{
            for(int listIndex = 0; listIndex < featuresAndTargets.size();listIndex++){
                addParentToTarget(featuresAndTargets, modifiedFeaturesAndTargets, listIndex);
            }
        }
        return modifiedFeaturesAndTargets;
    }

    private void addParentToTarget(ArrayList<ArrayList<String>> featuresAndTargets, HashMap<String, ArrayList<String>> modifiedFeaturesAndTargets, int listIndex) {
        ArrayList<String> targetAndParent = featuresAndTargets.get(listIndex);
        // computeIfAbsent creates the child's list the first time that child appears and appends
        // to the same list on later calls.
        modifiedFeaturesAndTargets.computeIfAbsent(targetAndParent.get(0), k -> new ArrayList<>()).add(targetAndParent.get(1));
    }


}
