package zml.lib.clustering.kmodes;

import java.util.HashSet;

/**
 * Stand-in for zml.lib's k-modes CategoricalCluster (own replacement code): the cluster's mode (most
 * frequent value per column) and the 0-based row indices of its members.
 */
public class CategoricalCluster {

    private final String[] centroid;
    private final HashSet<Integer> index;

    CategoricalCluster(String[] centroid, HashSet<Integer> index) {
        this.centroid = centroid;
        this.index = index;
    }

    public String[] getCentroid() {
        return centroid;
    }

    public HashSet<Integer> getIndex() {
        return index;
    }
}
