package zml.lib.clustering.kprototypes;

/**
 * Stand-in for zml.lib's k-prototypes PerformanceMetrics (own replacement code). All indices use the
 * k-prototypes cost d = squared Euclidean distance of the numeric parts + gamma x categorical
 * mismatches (KPrototypes.getPrototypeDistance): mean silhouette (singletons score 0),
 * Calinski-Harabasz (B/(k-1)) / (W/(n-k)) with W = sum of row-to-prototype costs and B = sum of
 * size x cost(prototype, overall prototype), and Davies-Bouldin (mean of the worst (s_i + s_j) / d(p_i, p_j),
 * s = mean row-to-prototype cost).
 * PerformanceIndicator names for valueOf: SILHOUETTE (higher is better), CALINSKI_HARABASZ (higher
 * is better), DAVIES_BOULDIN (lower is better).
 */
public class PerformanceMetrics {

    public enum PerformanceIndicator { SILHOUETTE, CALINSKI_HARABASZ, DAVIES_BOULDIN }

    private PerformanceMetrics() {
    }

    static double silhouette(double[][] num, String[][] cat, int[] lab, int k, double gamma) {
        return k < 2 ? Double.NaN : zml.lib.clustering.kmeansPP.PerformanceMetrics.silhouette(lab, k,
                (i, j) -> KPrototypes.cost(num[i], cat[i], num[j], cat[j], gamma));
    }

    static double chIndex(double[][] num, String[][] cat, int[] lab, double[][] pn, String[][] pc, double[] gn, String[] gc, double gamma) {
        int n = num.length, k = pn.length;
        double w = 0, b = 0;
        for (int i = 0; i < n; i++) {
            w += KPrototypes.cost(num[i], cat[i], pn[lab[i]], pc[lab[i]], gamma);
            b += KPrototypes.cost(pn[lab[i]], pc[lab[i]], gn, gc, gamma);
        }
        return k < 2 || n <= k ? Double.NaN : (b / (k - 1)) / (w / (n - k));
    }

    static double dbIndex(double[][] num, String[][] cat, int[] lab, double[][] pn, String[][] pc, double gamma) {
        int k = pn.length;
        double[] s = new double[k];
        int[] size = new int[k];
        for (int i = 0; i < num.length; i++) {
            s[lab[i]] += KPrototypes.cost(num[i], cat[i], pn[lab[i]], pc[lab[i]], gamma);
            size[lab[i]]++;
        }
        double total = 0;
        for (int l = 0; l < k; l++) {
            double worst = 0;
            for (int m = 0; m < k; m++) {
                if (m != l) {
                    double sl = size[l] == 0 ? 0 : s[l] / size[l], sm = size[m] == 0 ? 0 : s[m] / size[m];
                    worst = Math.max(worst, (sl + sm) / KPrototypes.cost(pn[l], pc[l], pn[m], pc[m], gamma));
                }
            }
            total += worst;
        }
        return k < 2 ? Double.NaN : total / k;
    }
}
