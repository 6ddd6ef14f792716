package zml.lib.clustering.hierarchical;

import java.util.ArrayList;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's HierarchicalClustering (own replacement code). Method: agglomerative
 * clustering on the full dissimilarity matrix with Lance-Williams updates and cached nearest
 * neighbours (WARD works on squared dissimilarities; its heights are reported as square roots).
 * Numeric rows use Euclidean distance; categorical rows use the chosen dissimilarity measure. Without
 * setNumeric the data counts as numeric when every cell parses as a finite number. The dendrogram is
 * cut at every level giving 2..min(10, n-1) clusters; the cut with the highest Dunn index is optimal.
 * LinkageCriterion names for valueOf: SINGLE, COMPLETE, AVERAGE (default), WARD.
 * DissimilarityMeasure names for valueOf: SIMPLE_MATCHING (share of mismatching columns, default),
 * JACCARD (1 - a / (2m - a), a = matching columns of m).
 */
public class HierarchicalClustering {

    public enum LinkageCriterion { SINGLE, COMPLETE, AVERAGE, WARD }

    public enum DissimilarityMeasure { SIMPLE_MATCHING, JACCARD }

    private static final int MAX_CLUSTERS = 10;
    private LinkageCriterion linkageCriterion = LinkageCriterion.AVERAGE;
    private DissimilarityMeasure dissimilarityMeasure = DissimilarityMeasure.SIMPLE_MATCHING;
    private Boolean numeric;

    public void setLinkageCriterion(LinkageCriterion linkageCriterion) {
        this.linkageCriterion = linkageCriterion;
    }

    public void setDissimilarityMeasure(DissimilarityMeasure dissimilarityMeasure) {
        this.dissimilarityMeasure = dissimilarityMeasure;
    }

    public void setNumeric(boolean numeric) {
        this.numeric = numeric;
    }

    public HierarchicalClusteringResult fit(String[][] data) throws InputDataException {
        if (data == null || data.length < 3 || data[0].length == 0) {
            throw new InputDataException(2041, "hierarchical clustering needs at least three rows with one column or more");
        }
        int n = data.length, m = data[0].length;
        double[][] x = new double[n][m];
        boolean parsed = true;
        for (int i = 0; i < n; i++) {
            if (data[i].length != m) {
                throw new InputDataException(2042, "rows differ in length");
            }
            for (int j = 0; j < m; j++) {
                try {
                    x[i][j] = Double.parseDouble(data[i][j]);
                    parsed &= Double.isFinite(x[i][j]);
                } catch (RuntimeException e) {
                    parsed = false;
                }
            }
        }
        boolean num = numeric != null ? numeric : parsed;
        if (num && !parsed) {
            throw new InputDataException(2043, "numeric data holds a non-numeric or missing value");
        }
        double[][] d = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int k = i + 1; k < n; k++) {
                double s = 0;
                for (int j = 0; j < m; j++) {
                    s += num ? (x[i][j] - x[k][j]) * (x[i][j] - x[k][j]) : data[i][j].equals(data[k][j]) ? 1 : 0;
                }
                d[i][k] = d[k][i] = num ? Math.sqrt(s)
                        : dissimilarityMeasure == DissimilarityMeasure.JACCARD ? 1 - s / (2 * m - s) : (m - s) / m;
            }
        }
        boolean ward = linkageCriterion == LinkageCriterion.WARD;
        double[][] w = new double[n][];
        for (int i = 0; i < n; i++) {
            w[i] = d[i].clone();
            for (int k = 0; ward && k < n; k++) {
                w[i][k] *= w[i][k];
            }
        }
        int[] size = new int[n], nn = new int[n], mergeA = new int[n - 1], mergeB = new int[n - 1];
        double[] nd = new double[n], height = new double[n - 1];
        boolean[] active = new boolean[n];
        for (int i = 0; i < n; i++) {
            size[i] = 1;
            active[i] = true;
        }
        for (int i = 0; i < n; i++) {
            nearest(w, active, nn, nd, i);
        }
        for (int t = 0; t < n - 1; t++) {
            int a = -1;
            for (int i = 0; i < n; i++) {
                if (active[i] && (a < 0 || nd[i] < nd[a])) {
                    a = i;
                }
            }
            int b = nn[a];
            mergeA[t] = a;
            mergeB[t] = b;
            height[t] = ward ? Math.sqrt(nd[a]) : nd[a];
            active[b] = false;
            for (int c = 0; c < n; c++) {
                if (active[c] && c != a) {
                    double v;
                    switch (linkageCriterion) {
                        case SINGLE: v = Math.min(w[a][c], w[b][c]); break;
                        case COMPLETE: v = Math.max(w[a][c], w[b][c]); break;
                        case WARD: v = ((size[a] + size[c]) * w[a][c] + (size[b] + size[c]) * w[b][c] - size[c] * w[a][b])
                                / (size[a] + size[b] + size[c]); break;
                        default: v = (size[a] * w[a][c] + size[b] * w[b][c]) / (size[a] + size[b]);
                    }
                    w[a][c] = w[c][a] = v;
                }
            }
            size[a] += size[b];
            for (int c = 0; c < n; c++) {
                if (active[c] && c != a) {
                    if (nn[c] == a || nn[c] == b) {
                        nearest(w, active, nn, nd, c);
                    } else if (w[c][a] < nd[c]) {
                        nn[c] = a;
                        nd[c] = w[c][a];
                    }
                }
            }
            nearest(w, active, nn, nd, a);
        }
        HierarchicalClusteringResult r = new HierarchicalClusteringResult();
        r.clusterData = new ArrayList<>();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int t = 0; t < n - 2; t++) {
            parent[root(parent, mergeB[t])] = root(parent, mergeA[t]);
            if (n - t - 1 <= MAX_CLUSTERS) {
                ClusteredData cd = cut(parent, d);
                cd.clusteredDistance = height[t];
                r.clusterData.add(cd);
                if (r.optimal == null || cd.dunnIndex >= r.optimal.dunnIndex || Double.isNaN(r.optimal.dunnIndex)) {
                    r.optimal = cd;
                }
            }
        }
        return r;
    }

    private static void nearest(double[][] w, boolean[] active, int[] nn, double[] nd, int i) {
        nd[i] = Double.MAX_VALUE;
        for (int c = 0; c < w.length; c++) {
            if (active[c] && c != i && w[i][c] < nd[i]) {
                nd[i] = w[i][c];
                nn[i] = c;
            }
        }
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            i = parent[i];
        }
        return i;
    }

    private static ClusteredData cut(int[] parent, double[][] d) {
        int n = parent.length;
        ClusteredData cd = new ClusteredData();
        cd.labels = new int[n];
        cd.clusterIndices = new ArrayList<>();
        int[] number = new int[n];
        for (int i = 0; i < n; i++) {
            int r = root(parent, i);
            if (number[r] == 0) {
                cd.clusterIndices.add(new ArrayList<>());
                number[r] = cd.clusterIndices.size();
            }
            cd.labels[i] = number[r];
            cd.clusterIndices.get(number[r] - 1).add(i);
        }
        double between = Double.MAX_VALUE, within = 0;
        for (int i = 0; i < n; i++) {
            for (int k = i + 1; k < n; k++) {
                if (cd.labels[i] == cd.labels[k]) {
                    within = Math.max(within, d[i][k]);
                } else {
                    between = Math.min(between, d[i][k]);
                }
            }
        }
        cd.dunnIndex = between / within;
        return cd;
    }
}
