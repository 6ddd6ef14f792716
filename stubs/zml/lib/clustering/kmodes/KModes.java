package zml.lib.clustering.kmodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's KModes (own replacement code). Method: Huang's k-modes. Initial modes are k
 * distinct rows drawn at random (fixed seeds 0..4, five runs; the run with the fewest mismatches to its
 * modes wins). Rows go to the nearest mode (ties to the lower cluster), modes become the most frequent
 * value per column (ties to the smallest string), repeated until no row moves (at most 100 rounds).
 * With clustersCount unset (0), k runs over max(2, minimumClusterCount)..min(maxClusterCount, distinct
 * rows, n-1) (defaults 2 and 10) and the k with the highest mean silhouette under simple-matching
 * distance wins.
 * DissimilarityMeasure names for valueOf: BINARY (count of mismatching columns, the default), FREQUENCY
 * (Ng et al.: a mismatch costs 1, a match costs 1 - share of the cluster's rows holding that value).
 */
public class KModes {

    public enum DissimilarityMeasure { BINARY, FREQUENCY }

    private int clustersCount, minimumClusterCount = 2, maxClusters = 10;
    private DissimilarityMeasure dissimilarityMeasure = DissimilarityMeasure.BINARY;

    public void setClustersCount(int clustersCount) {
        this.clustersCount = clustersCount;
    }

    public void setMinimumClusterCount(int minimumClusterCount) {
        this.minimumClusterCount = minimumClusterCount;
    }

    public void setMaxClusters(int maxClusters) {
        this.maxClusters = maxClusters;
    }

    public void setDissimilarityMeasure(DissimilarityMeasure dissimilarityMeasure) {
        this.dissimilarityMeasure = dissimilarityMeasure;
    }

    public static int getBinaryDissimilarityMeasure(String[] a, String[] b) throws InputDataException {
        if (a == null || b == null || a.length != b.length) {
            throw new InputDataException(2011, "rows to compare are missing or differ in length");
        }
        return mismatches(a, b);
    }

    private static int mismatches(String[] a, String[] b) {
        int count = 0;
        for (int j = 0; j < a.length; j++) {
            count += a[j].equals(b[j]) ? 0 : 1;
        }
        return count;
    }

    public KModesResult getClusters(String[][] data) throws ZMLException {
        if (data == null || data.length < 2 || data[0].length == 0) {
            throw new InputDataException(2012, "k-modes needs at least two rows with one column or more");
        }
        int n = data.length, m = data[0].length;
        Set<List<String>> distinct = new HashSet<>();
        for (String[] row : data) {
            if (row.length != m || Arrays.asList(row).contains(null)) {
                throw new InputDataException(2013, "rows differ in length or hold a missing value");
            }
            distinct.add(Arrays.asList(row));
        }
        int lo = clustersCount > 0 ? clustersCount : Math.max(2, minimumClusterCount);
        int hi = clustersCount > 0 ? clustersCount : Math.min(maxClusters, Math.min(distinct.size(), n - 1));
        if (hi < lo || hi > distinct.size()) {
            throw new ParameterException(2111, "no usable cluster count (clustersCount " + clustersCount + ", range " + lo + ".." + hi + ", " + distinct.size() + " distinct rows)");
        }
        int[] lab = null;
        String[][] modes = null;
        double best = 0;
        for (int k = lo; k <= hi; k++) {
            String[][] mk = new String[k][];
            int[] lk = best(data, mk);
            double s = lo == hi ? 0 : silhouette(data, lk, k);
            if (lab == null || s > best) {
                best = s;
                lab = lk;
                modes = mk;
            }
        }
        int k = modes.length;
        KModesResult r = new KModesResult();
        r.optimalClusterCount = k;
        r.categoricalCluster = new ArrayList<>();
        for (String[] mode : modes) {
            r.categoricalCluster.add(new CategoricalCluster(mode, new HashSet<>()));
        }
        r.clusterWrtDataIndex = new int[n];
        r.purityPerCluster = new double[k];
        double matches = 0;
        for (int i = 0; i < n; i++) {
            r.categoricalCluster.get(lab[i]).getIndex().add(i);
            r.clusterWrtDataIndex[i] = lab[i] + 1;
            int same = m - mismatches(data[i], modes[lab[i]]);
            r.purityPerCluster[lab[i]] += same;
            matches += same;
        }
        for (int l = 0; l < k; l++) {
            int size = r.categoricalCluster.get(l).getIndex().size();
            r.purityPerCluster[l] = size == 0 ? 0 : r.purityPerCluster[l] / ((double) size * m);
        }
        r.purity = matches / ((double) n * m);
        return r;
    }

    private int[] best(String[][] data, String[][] modes) {
        int[] lab = null;
        double least = 0;
        for (int seed = 0; seed < 5; seed++) {
            String[][] mt = new String[modes.length][];
            int[] lt = fit(data, mt, seed);
            double cost = 0;
            for (int i = 0; i < data.length; i++) {
                cost += mismatches(data[i], mt[lt[i]]);
            }
            if (lab == null || cost < least) {
                least = cost;
                lab = lt;
                System.arraycopy(mt, 0, modes, 0, modes.length);
            }
        }
        return lab;
    }

    private int[] fit(String[][] data, String[][] modes, long seed) {
        int n = data.length, m = data[0].length, k = modes.length;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        java.util.Collections.shuffle(order, new Random(seed));
        Set<List<String>> used = new HashSet<>();
        for (int i = 0, l = 0; l < k; i++) {
            if (used.add(Arrays.asList(data[order.get(i)]))) {
                modes[l++] = data[order.get(i)].clone();
            }
        }
        int[] lab = new int[n];
        Arrays.fill(lab, -1);
        Map<String, Integer>[][] counts = null;
        int[] size = new int[k];
        for (int round = 0; round < 100; round++) {
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int best = 0;
                double bestD = Double.MAX_VALUE;
                for (int l = 0; l < k; l++) {
                    double d = 0;
                    for (int j = 0; j < m; j++) {
                        boolean same = data[i][j].equals(modes[l][j]);
                        d += !same ? 1 : counts == null || size[l] == 0 ? 0
                                : 1 - counts[l][j].getOrDefault(data[i][j], 0) / (double) size[l];
                    }
                    if (d < bestD) {
                        bestD = d;
                        best = l;
                    }
                }
                changed |= lab[i] != best;
                lab[i] = best;
            }
            if (!changed) {
                break;
            }
            @SuppressWarnings("unchecked")
            Map<String, Integer>[][] c = new Map[k][m];
            counts = c;
            Arrays.fill(size, 0);
            for (int l = 0; l < k; l++) {
                for (int j = 0; j < m; j++) {
                    counts[l][j] = new HashMap<>();
                }
            }
            for (int i = 0; i < n; i++) {
                size[lab[i]]++;
                for (int j = 0; j < m; j++) {
                    counts[lab[i]][j].merge(data[i][j], 1, Integer::sum);
                }
            }
            for (int l = 0; l < k; l++) {
                for (int j = 0; j < m && size[l] > 0; j++) {
                    String top = null;
                    for (Map.Entry<String, Integer> e : counts[l][j].entrySet()) {
                        int cmp = top == null ? 1 : Integer.compare(e.getValue(), counts[l][j].get(top));
                        if (cmp > 0 || cmp == 0 && e.getKey().compareTo(top) < 0) {
                            top = e.getKey();
                        }
                    }
                    modes[l][j] = top;
                }
            }
            if (dissimilarityMeasure == DissimilarityMeasure.BINARY) {
                counts = null;
            }
        }
        return lab;
    }

    private static double silhouette(String[][] data, int[] lab, int k) {
        return zml.lib.clustering.kmeansPP.PerformanceMetrics.silhouette(lab, k, (i, j) -> (double) mismatches(data[i], data[j]));
    }
}
