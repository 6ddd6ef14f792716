package zml.lib.clustering.kmeansPP;

import java.util.HashSet;

/**
 * Stand-in for zml.lib's k-means++ Cluster (own replacement code): a centroid (in the clustered,
 * possibly min-max scaled space) and the 0-based row indices of its members.
 */
public class Cluster {

    private final double[] centroid;
    private final HashSet<Integer> index;

    Cluster(double[] centroid, HashSet<Integer> index) {
        this.centroid = centroid;
        this.index = index;
    }

    public double[] getCentroid() {
        return centroid;
    }

    public HashSet<Integer> getIndex() {
        return index;
    }
}
