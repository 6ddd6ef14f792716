package zml.lib.clustering.kprototypes;

import java.util.ArrayList;

/**
 * Stand-in for zml.lib's k-prototypes result (own replacement code), filled by KPrototypes. fStatistics
 * holds one one-way ANOVA F per numeric column (in the given numeric column order). Purity is the share
 * (0..1) of categorical cells equal to their cluster's mode; per cluster it is given in percent. The
 * cluster per row is the cluster's position in getCluster() plus one (the numbering the project's
 * query uses).
 */
public class KPrototypeResult {

    ArrayList<MixedCluster> cluster;
    double[] fStatistics, purityPercentagePercluster;
    boolean normalize;
    double silhouetteScore, chIndex, dbIndex, purity;
    int[] clusterIndexWrtData;

    public ArrayList<MixedCluster> getCluster() {
        return cluster;
    }

    public double[] getfStatistics() {
        return fStatistics;
    }

    public boolean getNormalize() {
        return normalize;
    }

    public double getSilhouetteScore() {
        return silhouetteScore;
    }

    public double getChIndex() {
        return chIndex;
    }

    public double getDbIndex() {
        return dbIndex;
    }

    public double getPurity() {
        return purity;
    }

    public double[] getPurityPercentagePercluster() {
        return purityPercentagePercluster;
    }

    public int[] getClusterIndexWrtData() {
        return clusterIndexWrtData;
    }
}
