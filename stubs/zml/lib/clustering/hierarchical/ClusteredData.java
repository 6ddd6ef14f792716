package zml.lib.clustering.hierarchical;

import java.util.ArrayList;

/**
 * Stand-in for zml.lib's ClusteredData (own replacement code): one cut of the dendrogram. The clustered
 * distance is the height of the last merge kept below the cut; the Dunn index is the smallest
 * dissimilarity between rows of different clusters over the largest within a cluster; the cluster
 * indices list the 0-based rows of each cluster, clusters ordered by their first row.
 */
public class ClusteredData {

    double clusteredDistance, dunnIndex;
    ArrayList<ArrayList<Integer>> clusterIndices;
    int[] labels;

    public double getClusteredDistance() {
        return clusteredDistance;
    }

    public double getDunnIndex() {
        return dunnIndex;
    }

    public ArrayList<ArrayList<Integer>> getClusterIndices() {
        return clusterIndices;
    }
}
