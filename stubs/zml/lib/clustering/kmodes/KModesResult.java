package zml.lib.clustering.kmodes;

import java.util.ArrayList;

/**
 * Stand-in for zml.lib's k-modes result (own replacement code), filled by KModes. Purity is the share
 * (0..1) of cells that equal their cluster's mode, overall and per cluster. The cluster per row is the
 * cluster's position in getCategoricalCluster() plus one (the numbering the project's query uses).
 */
public class KModesResult {

    ArrayList<CategoricalCluster> categoricalCluster;
    double purity;
    double[] purityPerCluster;
    int optimalClusterCount;
    int[] clusterWrtDataIndex;

    public ArrayList<CategoricalCluster> getCategoricalCluster() {
        return categoricalCluster;
    }

    public double getPurity() {
        return purity;
    }

    public double[] getPurityPerCluster() {
        return purityPerCluster;
    }

    public int getOptimalClusterCount() {
        return optimalClusterCount;
    }

    public int[] getClusterWrtDataIndex() {
        return clusterWrtDataIndex;
    }
}
