package zml.lib.clustering.kprototypes;

import java.util.HashSet;

/**
 * Stand-in for zml.lib's k-prototypes MixedCluster (own replacement code): the prototype's numeric
 * part (column means, in the clustered, possibly min-max scaled space), its categorical part (modes)
 * and the 0-based row indices of its members.
 */
public class MixedCluster {

    private final double[] numericCentroid;
    private final String[] categoricalCentroid;
    private final HashSet<Integer> indices;

    MixedCluster(double[] numericCentroid, String[] categoricalCentroid, HashSet<Integer> indices) {
        this.numericCentroid = numericCentroid;
        this.categoricalCentroid = categoricalCentroid;
        this.indices = indices;
    }

    public double[] getNumericCentroid() {
        return numericCentroid;
    }

    public String[] getCategoricalCentroid() {
        return categoricalCentroid;
    }

    public HashSet<Integer> getIndices() {
        return indices;
    }
}
