package zml.lib.clustering.kmeansPP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's KMeansPP (own replacement code). Method: optional per-column min-max scaling
 * (constant columns become 0), k-means++ D² seeding, then Lloyd iterations until no row changes cluster
 * or the iteration limit is hit (an own loop because the iteration count is reported; an emptied cluster
 * is re-seeded with the row farthest from its centroid); five runs with fixed seeds 0..4, the lowest
 * within-cluster sum of squares wins. With clustersCount unset (0), k runs over
 * 2..min(kMax, distinct rows, n-1) and the best k by the performance indicator wins (by
 * CALINSKI_HARABASZ when chIndexBasedOptimalK). Defaults: kMax 10, iterations 100, normalize true,
 * indicator SILHOUETTE, metrics on, no ordering. Ordering sorts clusters by the centroid's distance from
 * the origin. Outliers are rows farther from their centroid than the query's limit: the mean of the
 * pairwise centroid distances below four clusters, from four on the mean of those between their first
 * and third quartile (commons-math3 Percentile). ANOVA p and F critical (alpha 0.05) use commons-math3's
 * FDistribution.
 * PerformanceMetrics.PerformanceIndicator names: SILHOUETTE, CALINSKI_HARABASZ, DAVIES_BOULDIN.
 */
public class KMeansPP {

    private int clustersCount, kMax = 10, iterations = 100;
    private boolean normalize = true, orderClustersByDistance, calculatePerformanceMetrics = true, chIndexBasedOptimalK;
    private PerformanceMetrics.PerformanceIndicator performanceIndicator = PerformanceMetrics.PerformanceIndicator.SILHOUETTE;

    public void setClustersCount(int clustersCount) {
        this.clustersCount = clustersCount;
    }

    public void setkMax(int kMax) {
        this.kMax = kMax;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }

    public void setOrderClustersByDistance(boolean orderClustersByDistance) {
        this.orderClustersByDistance = orderClustersByDistance;
    }

    public void setCalculatePerformanceMetrics(boolean calculatePerformanceMetrics) {
        this.calculatePerformanceMetrics = calculatePerformanceMetrics;
    }

    public void setChIndexBasedOptimalK(boolean chIndexBasedOptimalK) {
        this.chIndexBasedOptimalK = chIndexBasedOptimalK;
    }

    public void setPerformanceIndicator(PerformanceMetrics.PerformanceIndicator performanceIndicator) {
        this.performanceIndicator = performanceIndicator;
    }

    public KMeansPPResult getScaleBasedCluster(double[][] X) throws ZMLException {
        if (X == null || X.length < 2 || X[0].length == 0) {
            throw new InputDataException(2001, "k-means++ needs at least two rows with one column or more");
        }
        int n = X.length, d = X[0].length;
        Set<String> distinct = new HashSet<>();
        for (double[] row : X) {
            if (row.length != d) {
                throw new InputDataException(2002, "rows differ in length");
            }
            for (double v : row) {
                if (!Double.isFinite(v)) {
                    throw new InputDataException(2003, "data holds a missing or infinite value");
                }
            }
            distinct.add(Arrays.toString(row));
        }
        if (iterations < 1) {
            throw new ParameterException(2101, "iterations must be at least 1");
        }
        double[][] x = normalize ? minMax(X) : X;
        int lo = clustersCount > 0 ? clustersCount : 2;
        int hi = clustersCount > 0 ? clustersCount : Math.min(kMax, Math.min(distinct.size(), n - 1));
        if (hi < lo || hi > distinct.size()) {
            throw new ParameterException(2102, "no usable cluster count (clustersCount " + clustersCount + ", kMax " + kMax + ", " + distinct.size() + " distinct rows)");
        }
        PerformanceMetrics.PerformanceIndicator pi = chIndexBasedOptimalK ? PerformanceMetrics.PerformanceIndicator.CALINSKI_HARABASZ : performanceIndicator;
        int[] lab = null, iters = new int[1];
        double[][] c = null;
        double best = Double.NaN;
        for (int k = lo; k <= hi; k++) {
            double[][] ck = new double[k][];
            int[] it = new int[1], lk = best(x, ck, it);
            double s = lo == hi ? 0 : pi == PerformanceMetrics.PerformanceIndicator.SILHOUETTE ? PerformanceMetrics.silhouette(x, lk, k)
                    : pi == PerformanceMetrics.PerformanceIndicator.CALINSKI_HARABASZ ? PerformanceMetrics.chIndex(x, lk, ck)
                    : -PerformanceMetrics.dbIndex(x, lk, ck);
            if (lab == null || s > best || Double.isNaN(best)) {
                best = s;
                lab = lk;
                c = ck;
                iters[0] = it[0];
            }
        }
        if (orderClustersByDistance) {
            double[] origin = new double[d];
            Arrays.sort(c, Comparator.comparingDouble(v -> PerformanceMetrics.dist(v, origin)));
            assign(x, c, lab);
        }
        return result(x, lab, c, iters[0]);
    }

    private KMeansPPResult result(double[][] x, int[] lab, double[][] c, int iters) {
        int n = x.length, d = x[0].length, k = c.length;
        KMeansPPResult r = new KMeansPPResult();
        r.normalize = normalize;
        r.totalIterations = iters;
        r.cluster = new ArrayList<>();
        for (int j = 0; j < k; j++) {
            r.cluster.add(new Cluster(c[j], new HashSet<>()));
        }
        r.clusterIndexWrtData = new int[n];
        int[] size = new int[k];
        double[][] mean = new double[k][d];
        double[] grand = new double[d];
        for (int i = 0; i < n; i++) {
            r.cluster.get(lab[i]).getIndex().add(i);
            r.clusterIndexWrtData[i] = lab[i] + 1;
            size[lab[i]]++;
            for (int v = 0; v < d; v++) {
                mean[lab[i]][v] += x[i][v];
                grand[v] += x[i][v] / n;
            }
        }
        r.betweenSumOfSquares = new double[d];
        r.withinSumOfSquares = new double[d];
        for (int v = 0; v < d; v++) {
            for (int j = 0; j < k; j++) {
                if (size[j] > 0) {
                    mean[j][v] /= size[j];
                    r.betweenSumOfSquares[v] += size[j] * Math.pow(mean[j][v] - grand[v], 2);
                }
            }
            for (int i = 0; i < n; i++) {
                r.withinSumOfSquares[v] += Math.pow(x[i][v] - mean[lab[i]][v], 2);
            }
            r.consolidatedSSBetween += r.betweenSumOfSquares[v];
            r.consolidatedSSWithin += r.withinSumOfSquares[v];
        }
        r.dfBetwennCluster = k - 1;
        r.dfWithinClusters = n - k;
        FDistribution f = k > 1 && n > k ? new FDistribution(k - 1, n - k) : null;
        r.fstatisticsPerVariable = new double[d];
        r.pValuePerVariable = new double[d];
        for (int v = 0; v < d; v++) {
            r.fstatisticsPerVariable[v] = fValue(r.betweenSumOfSquares[v], r.withinSumOfSquares[v], k, n);
            r.pValuePerVariable[v] = pValue(f, r.fstatisticsPerVariable[v]);
        }
        r.consolidatedFstatistics = fValue(r.consolidatedSSBetween, r.consolidatedSSWithin, k, n);
        r.consolidatedpValue = pValue(f, r.consolidatedFstatistics);
        r.fCritical = f == null ? Double.NaN : f.inverseCumulativeProbability(0.95);
        double[] cd = new double[k * (k - 1) / 2];
        for (int a = 0, p = 0; a < k; a++) {
            for (int b = a + 1; b < k; b++) {
                cd[p++] = PerformanceMetrics.dist(c[a], c[b]);
            }
        }
        double limit = outlierLimit(cd);
        r.outliers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (PerformanceMetrics.dist(x[i], c[lab[i]]) > limit) {
                r.outliers.add(i);
            }
        }
        if (calculatePerformanceMetrics) {
            r.silhouetteScore = PerformanceMetrics.silhouette(x, lab, k);
            r.chIndex = PerformanceMetrics.chIndex(x, lab, c);
            r.dbIndex = PerformanceMetrics.dbIndex(x, lab, c);
        }
        return r;
    }

    private int[] best(double[][] x, double[][] c, int[] iters) {
        int[] lab = null;
        double least = 0;
        for (int seed = 0; seed < 5; seed++) {
            double[][] ct = new double[c.length][];
            int[] it = new int[1], lt = lloyd(x, ct, it, seed);
            double cost = 0;
            for (int i = 0; i < x.length; i++) {
                cost += PerformanceMetrics.sq(x[i], ct[lt[i]]);
            }
            if (lab == null || cost < least) {
                least = cost;
                lab = lt;
                System.arraycopy(ct, 0, c, 0, c.length);
                iters[0] = it[0];
            }
        }
        return lab;
    }

    private int[] lloyd(double[][] x, double[][] c, int[] iters, long seed) {
        int n = x.length, d = x[0].length, k = c.length;
        Random rnd = new Random(seed);
        c[0] = x[rnd.nextInt(n)].clone();
        double[] dist = new double[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        for (int j = 1; j < k; j++) {
            double sum = 0;
            for (int i = 0; i < n; i++) {
                dist[i] = Math.min(dist[i], PerformanceMetrics.sq(x[i], c[j - 1]));
                sum += dist[i];
            }
            double r = rnd.nextDouble() * sum;
            int pick = -1;
            for (int i = 0; i < n; i++) {
                if (dist[i] > 0) {
                    pick = i;
                    if ((r -= dist[i]) <= 0) {
                        break;
                    }
                }
            }
            c[j] = x[pick].clone();
        }
        int[] lab = new int[n];
        assign(x, c, lab);
        for (iters[0] = 1; iters[0] <= iterations; iters[0]++) {
            double[][] s = new double[k][d];
            int[] size = new int[k];
            for (int i = 0; i < n; i++) {
                size[lab[i]]++;
                for (int v = 0; v < d; v++) {
                    s[lab[i]][v] += x[i][v];
                }
            }
            for (int j = 0; j < k; j++) {
                if (size[j] > 0) {
                    for (int v = 0; v < d; v++) {
                        c[j][v] = s[j][v] / size[j];
                    }
                }
            }
            for (int j = 0; j < k; j++) {
                if (size[j] == 0) {
                    int far = 0;
                    for (int i = 1; i < n; i++) {
                        if (PerformanceMetrics.sq(x[i], c[lab[i]]) > PerformanceMetrics.sq(x[far], c[lab[far]])) {
                            far = i;
                        }
                    }
                    size[lab[far]]--;
                    c[j] = x[far].clone();
                    lab[far] = j;
                    size[j] = 1;
                }
            }
            if (!assign(x, c, lab) || iters[0] == iterations) {
                break;
            }
        }
        return lab;
    }

    private static boolean assign(double[][] x, double[][] c, int[] lab) {
        boolean changed = false;
        for (int i = 0; i < x.length; i++) {
            int best = 0;
            for (int j = 1; j < c.length; j++) {
                if (PerformanceMetrics.sq(x[i], c[j]) < PerformanceMetrics.sq(x[i], c[best])) {
                    best = j;
                }
            }
            changed |= lab[i] != best;
            lab[i] = best;
        }
        return changed;
    }

    private static double fValue(double ssb, double ssw, int k, int n) {
        return k < 2 || n <= k ? Double.NaN : (ssb / (k - 1)) / (ssw / (n - k));
    }

    private static double pValue(FDistribution f, double value) {
        return f == null || Double.isNaN(value) ? Double.NaN : Double.isInfinite(value) ? 0 : 1 - f.cumulativeProbability(value);
    }

    private static double outlierLimit(double[] cd) {
        if (cd.length < 6) {
            return Arrays.stream(cd).average().orElse(Double.NaN);
        }
        Percentile pc = new Percentile();
        pc.setData(cd);
        double q1 = pc.evaluate(25), q3 = pc.evaluate(75);
        return Arrays.stream(cd).filter(v -> v >= q1 && v <= q3).average().orElse(Double.NaN);
    }

    private static double[][] minMax(double[][] X) {
        int n = X.length, d = X[0].length;
        double[][] x = new double[n][d];
        for (int v = 0; v < d; v++) {
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (double[] row : X) {
                lo = Math.min(lo, row[v]);
                hi = Math.max(hi, row[v]);
            }
            for (int i = 0; i < n; i++) {
                x[i][v] = hi > lo ? (X[i][v] - lo) / (hi - lo) : 0;
            }
        }
        return x;
    }
}
