package zml.lib.clustering.hierarchical;

import java.util.ArrayList;

/**
 * Stand-in for zml.lib's hierarchical clustering result (own replacement code): every examined cut
 * (ascending distance) and the optimal one, the cut with the highest Dunn index (ties to fewer
 * clusters). The label per row is the row's cluster number (1-based position in the optimal cluster
 * indices).
 */
public class HierarchicalClusteringResult {

    ArrayList<ClusteredData> clusterData;
    ClusteredData optimal;

    public ArrayList<ClusteredData> getClusterData() {
        return clusterData;
    }

    public int[] getClusterResults() {
        return optimal.labels;
    }

    public double getOptimalClusteredDistance() {
        return optimal.clusteredDistance;
    }

    public double getDunnIndex() {
        return optimal.dunnIndex;
    }

    public ArrayList<ArrayList<Integer>> getOptimalClusterIndices() {
        return optimal.clusterIndices;
    }
}
