package zml.lib.clustering.kmeansPP;

import java.util.function.ToDoubleBiFunction;

/**
 * Stand-in for zml.lib's k-means++ PerformanceMetrics (own replacement code). Computes, on the
 * clustered (scaled) data with 0-based labels: mean silhouette (Euclidean; singletons score 0),
 * Calinski-Harabasz index (SSB/(k-1)) / (SSW/(n-k)) and Davies-Bouldin index (mean over clusters of
 * the worst (s_i + s_j) / d(c_i, c_j), s = mean member-to-centroid distance).
 * PerformanceIndicator names for valueOf: SILHOUETTE (higher is better), CALINSKI_HARABASZ (higher
 * is better), DAVIES_BOULDIN (lower is better).
 */
public class PerformanceMetrics {

    public enum PerformanceIndicator { SILHOUETTE, CALINSKI_HARABASZ, DAVIES_BOULDIN }

    private PerformanceMetrics() {
    }

    static double sq(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return s;
    }

    static double dist(double[] a, double[] b) {
        return Math.sqrt(sq(a, b));
    }

    static double silhouette(double[][] x, int[] lab, int k) {
        return k < 2 ? Double.NaN : silhouette(lab, k, (i, j) -> dist(x[i], x[j]));
    }

    /** Mean silhouette of rows with 0-based labels under the dissimilarity of rows i and j; also used by k-modes and k-prototypes. */
    public static double silhouette(int[] lab, int k, ToDoubleBiFunction<Integer, Integer> dissimilarity) {
        int n = lab.length;
        int[] size = new int[k];
        for (int l : lab) {
            size[l]++;
        }
        double total = 0;
        for (int i = 0; i < n; i++) {
            if (size[lab[i]] < 2) {
                continue;
            }
            double[] sum = new double[k];
            for (int j = 0; j < n; j++) {
                if (j != i) {
                    sum[lab[j]] += dissimilarity.applyAsDouble(i, j);
                }
            }
            double a = sum[lab[i]] / (size[lab[i]] - 1), b = Double.MAX_VALUE;
            for (int l = 0; l < k; l++) {
                if (l != lab[i] && size[l] > 0) {
                    b = Math.min(b, sum[l] / size[l]);
                }
            }
            double m = Math.max(a, b);
            total += m == 0 ? 0 : (b - a) / m;
        }
        return total / n;
    }

    static double chIndex(double[][] x, int[] lab, double[][] c) {
        int n = x.length, k = c.length, d = x[0].length;
        double[] g = new double[d];
        for (double[] row : x) {
            for (int v = 0; v < d; v++) {
                g[v] += row[v] / n;
            }
        }
        double ssw = 0, ssb = 0;
        for (int i = 0; i < n; i++) {
            ssw += sq(x[i], c[lab[i]]);
            ssb += sq(c[lab[i]], g);
        }
        return k < 2 || n <= k ? Double.NaN : (ssb / (k - 1)) / (ssw / (n - k));
    }

    static double dbIndex(double[][] x, int[] lab, double[][] c) {
        int k = c.length;
        double[] s = new double[k];
        int[] size = new int[k];
        for (int i = 0; i < x.length; i++) {
            s[lab[i]] += dist(x[i], c[lab[i]]);
            size[lab[i]]++;
        }
        for (int l = 0; l < k; l++) {
            s[l] = size[l] == 0 ? 0 : s[l] / size[l];
        }
        double total = 0;
        for (int l = 0; l < k; l++) {
            double worst = 0;
            for (int m = 0; m < k; m++) {
                if (m != l) {
                    worst = Math.max(worst, (s[l] + s[m]) / dist(c[l], c[m]));
                }
            }
            total += worst;
        }
        return k < 2 ? Double.NaN : total / k;
    }
}
