package zml.lib.clustering.kprototypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Stand-in for zml.lib's KPrototypes (own replacement code). Method: Huang's k-prototypes in batch
 * form: cost = squared Euclidean distance of the numeric parts + gamma x categorical mismatches; rows go
 * to the cheapest prototype (ties to the lower cluster), prototypes become column means and modes (ties
 * to the smallest string), repeated until no row moves or the iteration limit (default 100) is hit.
 * Numeric columns are parsed from the strings and optionally min-max scaled (default off; constant
 * columns become 0). An unset gamma is computed as Huang's sigma/2, sigma = mean sample standard
 * deviation of the (scaled) numeric columns, or 1 when that is 0; getPrototypeDistance does the same
 * with meanStd when gamma is null. With clusterCount unset (0), k runs over
 * 2..min(kMax (default 10), distinct rows, n-1) and the best k by the performance indicator wins
 * (CALINSKI_HARABASZ when chIndexBasedOptimalK).
 * InitializationMethod names for valueOf: RANDOM (k distinct random rows; fixed seeds 0..4, five runs, the
 * lowest total cost wins; the default), HUANG (the first k distinct rows, one run).
 * PerformanceMetrics.PerformanceIndicator names: SILHOUETTE (default), CALINSKI_HARABASZ, DAVIES_BOULDIN.
 */
public class KPrototypes {

    public enum InitializationMethod { RANDOM, HUANG }

    private final String[][] data;
    private final int[] numericalIndices, categoricalIndices;
    private int clusterCount, kMax = 10, iterations = 100;
    private boolean chIndexBasedOptimalK, normalize;
    private Double gamma;
    private PerformanceMetrics.PerformanceIndicator performanceIndicator = PerformanceMetrics.PerformanceIndicator.SILHOUETTE;
    private InitializationMethod initializationMethod = InitializationMethod.RANDOM;

    public KPrototypes(String[][] data, int[] numericalIndices, int[] categoricalIndices) {
        this.data = data;
        this.numericalIndices = numericalIndices;
        this.categoricalIndices = categoricalIndices;
    }

    public void setClusterCount(int clusterCount) {
        this.clusterCount = clusterCount;
    }

    public void setkMax(int kMax) {
        this.kMax = kMax;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setChIndexBasedOptimalK(boolean chIndexBasedOptimalK) {
        this.chIndexBasedOptimalK = chIndexBasedOptimalK;
    }

    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public void setPerformanceIndicator(PerformanceMetrics.PerformanceIndicator performanceIndicator) {
        this.performanceIndicator = performanceIndicator;
    }

    public void setInitializationMethod(InitializationMethod initializationMethod) {
        this.initializationMethod = initializationMethod;
    }

    public Double getGamma() {
        return gamma;
    }

    public static double getPrototypeDistance(double[] numA, String[] catA, double[] numB, String[] catB,
            double meanStd, Double gamma) throws InputDataException {
        if (numA == null || numB == null || catA == null || catB == null || numA.length != numB.length || catA.length != catB.length) {
            throw new InputDataException(2021, "prototype parts are missing or differ in length");
        }
        return cost(numA, catA, numB, catB, gamma != null ? gamma : huangGamma(meanStd));
    }

    static double cost(double[] numA, String[] catA, double[] numB, String[] catB, double gamma) {
        double d = 0;
        for (int j = 0; j < numA.length; j++) {
            d += (numA[j] - numB[j]) * (numA[j] - numB[j]);
        }
        for (int j = 0; j < catA.length; j++) {
            d += catA[j].equals(catB[j]) ? 0 : gamma;
        }
        return d;
    }

    private static double huangGamma(double meanStd) {
        return meanStd > 0 ? meanStd / 2 : 1;
    }

    public KPrototypeResult fit() throws ZMLException {
        if (data == null || data.length < 2 || numericalIndices == null || categoricalIndices == null) {
            throw new InputDataException(2022, "k-prototypes needs at least two rows and both column lists");
        }
        if (iterations < 1) {
            throw new ParameterException(2121, "iterations must be at least 1");
        }
        int n = data.length, p = numericalIndices.length, q = categoricalIndices.length;
        double[][] num = new double[n][p];
        String[][] cat = new String[n][q];
        Set<String> distinct = new HashSet<>();
        try {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < p; j++) {
                    num[i][j] = Double.parseDouble(data[i][numericalIndices[j]]);
                    if (!Double.isFinite(num[i][j])) {
                        throw new NumberFormatException();
                    }
                }
                for (int j = 0; j < q; j++) {
                    cat[i][j] = data[i][categoricalIndices[j]];
                }
                if (Arrays.asList(cat[i]).contains(null)) {
                    throw new NumberFormatException();
                }
                distinct.add(Arrays.toString(num[i]) + Arrays.toString(cat[i]));
            }
        } catch (RuntimeException e) {
            throw new InputDataException(2023, "a numeric column holds a non-numeric value, or a cell is missing");
        }
        double[] mean = new double[p];
        double sigma = 0;
        for (int j = 0; j < p; j++) {
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (double[] row : num) {
                lo = Math.min(lo, row[j]);
                hi = Math.max(hi, row[j]);
            }
            for (double[] row : num) {
                row[j] = !normalize ? row[j] : hi > lo ? (row[j] - lo) / (hi - lo) : 0;
                mean[j] += row[j] / n;
            }
            double ss = 0;
            for (double[] row : num) {
                ss += (row[j] - mean[j]) * (row[j] - mean[j]);
            }
            sigma += Math.sqrt(ss / (n - 1)) / p;
        }
        if (gamma == null) {
            gamma = huangGamma(sigma);
        }
        double g = gamma;
        int lo = clusterCount > 0 ? clusterCount : 2;
        int hi = clusterCount > 0 ? clusterCount : Math.min(kMax, Math.min(distinct.size(), n - 1));
        if (hi < lo || hi > distinct.size()) {
            throw new ParameterException(2122, "no usable cluster count (clustersCount " + clusterCount + ", kMax " + kMax + ", " + distinct.size() + " distinct rows)");
        }
        PerformanceMetrics.PerformanceIndicator pi = chIndexBasedOptimalK ? PerformanceMetrics.PerformanceIndicator.CALINSKI_HARABASZ : performanceIndicator;
        int[] lab = null;
        double[][] pn = null;
        String[][] pc = null;
        double best = Double.NaN;
        for (int k = lo; k <= hi; k++) {
            double[][] nk = new double[k][];
            String[][] ck = new String[k][];
            int[] lk = best(num, cat, nk, ck, g);
            double s = lo == hi ? 0 : pi == PerformanceMetrics.PerformanceIndicator.SILHOUETTE ? PerformanceMetrics.silhouette(num, cat, lk, k, g)
                    : pi == PerformanceMetrics.PerformanceIndicator.CALINSKI_HARABASZ ? PerformanceMetrics.chIndex(num, cat, lk, nk, ck, mean, modes(cat, null, 0)[0], g)
                    : -PerformanceMetrics.dbIndex(num, cat, lk, nk, ck, g);
            if (lab == null || s > best || Double.isNaN(best)) {
                best = s;
                lab = lk;
                pn = nk;
                pc = ck;
            }
        }
        return result(num, cat, lab, pn, pc, mean, g);
    }

    private KPrototypeResult result(double[][] num, String[][] cat, int[] lab, double[][] pn, String[][] pc, double[] mean, double g) {
        int n = num.length, p = mean.length, q = cat[0].length, k = pn.length;
        KPrototypeResult r = new KPrototypeResult();
        r.normalize = normalize;
        r.cluster = new ArrayList<>();
        for (int l = 0; l < k; l++) {
            r.cluster.add(new MixedCluster(pn[l], pc[l], new HashSet<>()));
        }
        r.clusterIndexWrtData = new int[n];
        r.purityPercentagePercluster = new double[k];
        int[] size = new int[k];
        double[][] cm = new double[k][p];
        double matches = 0;
        for (int i = 0; i < n; i++) {
            r.cluster.get(lab[i]).getIndices().add(i);
            r.clusterIndexWrtData[i] = lab[i] + 1;
            size[lab[i]]++;
            for (int j = 0; j < p; j++) {
                cm[lab[i]][j] += num[i][j];
            }
            for (int j = 0; j < q; j++) {
                if (cat[i][j].equals(pc[lab[i]][j])) {
                    r.purityPercentagePercluster[lab[i]]++;
                    matches++;
                }
            }
        }
        for (int l = 0; l < k; l++) {
            r.purityPercentagePercluster[l] = size[l] == 0 || q == 0 ? 0 : 100 * r.purityPercentagePercluster[l] / ((double) size[l] * q);
        }
        r.purity = q == 0 ? 0 : matches / ((double) n * q);
        r.fStatistics = new double[p];
        for (int j = 0; j < p; j++) {
            double ssb = 0, ssw = 0;
            for (int l = 0; l < k; l++) {
                if (size[l] > 0) {
                    cm[l][j] /= size[l];
                    ssb += size[l] * (cm[l][j] - mean[j]) * (cm[l][j] - mean[j]);
                }
            }
            for (int i = 0; i < n; i++) {
                ssw += (num[i][j] - cm[lab[i]][j]) * (num[i][j] - cm[lab[i]][j]);
            }
            r.fStatistics[j] = k < 2 || n <= k ? Double.NaN : (ssb / (k - 1)) / (ssw / (n - k));
        }
        r.silhouetteScore = PerformanceMetrics.silhouette(num, cat, lab, k, g);
        r.chIndex = PerformanceMetrics.chIndex(num, cat, lab, pn, pc, mean, modes(cat, null, 0)[0], g);
        r.dbIndex = PerformanceMetrics.dbIndex(num, cat, lab, pn, pc, g);
        return r;
    }

    private int[] best(double[][] num, String[][] cat, double[][] pn, String[][] pc, double g) {
        int[] lab = null;
        double least = 0;
        for (int seed = 0; seed < (initializationMethod == InitializationMethod.RANDOM ? 5 : 1); seed++) {
            double[][] nt = new double[pn.length][];
            String[][] ct = new String[pc.length][];
            int[] lt = fit(num, cat, nt, ct, g, seed);
            double cost = 0;
            for (int i = 0; i < num.length; i++) {
                cost += cost(num[i], cat[i], nt[lt[i]], ct[lt[i]], g);
            }
            if (lab == null || cost < least) {
                least = cost;
                lab = lt;
                System.arraycopy(nt, 0, pn, 0, pn.length);
                System.arraycopy(ct, 0, pc, 0, pc.length);
            }
        }
        return lab;
    }

    private int[] fit(double[][] num, String[][] cat, double[][] pn, String[][] pc, double g, long seed) {
        int n = num.length, k = pn.length, p = num[0].length;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        if (initializationMethod == InitializationMethod.RANDOM) {
            Collections.shuffle(order, new Random(seed));
        }
        Set<String> used = new HashSet<>();
        for (int i = 0, l = 0; l < k; i++) {
            int row = order.get(i);
            if (used.add(Arrays.toString(num[row]) + Arrays.toString(cat[row]))) {
                pn[l] = num[row].clone();
                pc[l++] = cat[row].clone();
            }
        }
        int[] lab = new int[n];
        Arrays.fill(lab, -1);
        for (int it = 0; it <= iterations; it++) {
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int best = 0;
                for (int l = 1; l < k; l++) {
                    if (cost(num[i], cat[i], pn[l], pc[l], g) < cost(num[i], cat[i], pn[best], pc[best], g)) {
                        best = l;
                    }
                }
                changed |= lab[i] != best;
                lab[i] = best;
            }
            if (!changed || it == iterations) {
                break;
            }
            String[][] modes = modes(cat, lab, k);
            double[][] sum = new double[k][p];
            int[] size = new int[k];
            for (int i = 0; i < n; i++) {
                size[lab[i]]++;
                for (int j = 0; j < p; j++) {
                    sum[lab[i]][j] += num[i][j];
                }
            }
            for (int l = 0; l < k; l++) {
                if (size[l] > 0) {
                    for (int j = 0; j < p; j++) {
                        pn[l][j] = sum[l][j] / size[l];
                    }
                    pc[l] = modes[l];
                }
            }
        }
        return lab;
    }

    private static String[][] modes(String[][] cat, int[] lab, int k) {
        int q = cat[0].length;
        String[][] modes = new String[Math.max(k, 1)][q];
        for (int l = 0; l < modes.length; l++) {
            for (int j = 0; j < q; j++) {
                Map<String, Integer> count = new HashMap<>();
                for (int i = 0; i < cat.length; i++) {
                    if (lab == null || lab[i] == l) {
                        count.merge(cat[i][j], 1, Integer::sum);
                    }
                }
                for (Map.Entry<String, Integer> e : count.entrySet()) {
                    String top = modes[l][j];
                    int cmp = top == null ? 1 : Integer.compare(e.getValue(), count.get(top));
                    if (cmp > 0 || cmp == 0 && e.getKey().compareTo(top) < 0) {
                        modes[l][j] = e.getKey();
                    }
                }
            }
        }
        return modes;
    }
}
