package zml.lib.clustering.kmeansPP;

import java.util.ArrayList;

/**
 * Stand-in for zml.lib's k-means++ result (own replacement code), filled by KMeansPP. Row indices are
 * 0-based; the cluster per row is the cluster's position in getCluster() plus one (the numbering the
 * project's query uses). Sums of squares, F and p are one-way ANOVA per variable on the clustered data;
 * the consolidated values pool the sums over all variables. Metrics not asked for are NaN.
 */
public class KMeansPPResult {

    ArrayList<Cluster> cluster;
    int[] clusterIndexWrtData;
    ArrayList<Integer> outliers;
    boolean normalize;
    double silhouetteScore = Double.NaN, chIndex = Double.NaN, dbIndex = Double.NaN;
    double consolidatedFstatistics, fCritical, consolidatedSSWithin, consolidatedSSBetween, consolidatedpValue;
    int dfBetwennCluster, dfWithinClusters, totalIterations;
    double[] fstatisticsPerVariable, pValuePerVariable, betweenSumOfSquares, withinSumOfSquares;

    public ArrayList<Cluster> getCluster() {
        return cluster;
    }

    public int[] getClusterIndexWrtData() {
        return clusterIndexWrtData;
    }

    public ArrayList<Integer> getOutliers() {
        return outliers;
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

    public double getConsolidatedFstatistics() {
        return consolidatedFstatistics;
    }

    public double getfCritical() {
        return fCritical;
    }

    public double getConsolidatedSSWithin() {
        return consolidatedSSWithin;
    }

    public double getConsolidatedSSBetween() {
        return consolidatedSSBetween;
    }

    public double getConsolidatedpValue() {
        return consolidatedpValue;
    }

    public int getDfBetwennCluster() {
        return dfBetwennCluster;
    }

    public int getDfWithinClusters() {
        return dfWithinClusters;
    }

    public int getTotalIterations() {
        return totalIterations;
    }

    public double[] getFstatisticsPerVariable() {
        return fstatisticsPerVariable;
    }

    public double[] getpValuePerVariable() {
        return pValuePerVariable;
    }

    public double[] getBetweenSumOfSquares() {
        return betweenSumOfSquares;
    }

    public double[] getWithinSumOfSquares() {
        return withinSumOfSquares;
    }
}
