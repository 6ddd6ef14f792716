package zml.lib.clustering.dbscan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's DBSCAN (own replacement code). Method: plain DBSCAN (Ester et al. 1996) with
 * brute-force Euclidean neighbourhoods; a row is a core row when at least minPts rows (itself included)
 * lie within eps. Clusters are numbered 1, 2, ... in order of their first row; a border row joins the
 * first cluster that reaches it; noise rows get label 0 and are the outliers (0-based row indices).
 * Defaults: minPts 4, eps 0.5.
 */
public class DBSCAN {

    private int minPts = 4;
    private double eps = 0.5;
    private ArrayList<ArrayList<double[]>> clusters;
    private int[] clusterLabels;
    private ArrayList<Integer> outliers;

    public void setMinPts(int minPts) throws ParameterException {
        if (minPts < 1) {
            throw new ParameterException(2131, "minimumPoints must be at least 1");
        }
        this.minPts = minPts;
    }

    public void setEps(double eps) throws ParameterException {
        if (!(eps > 0) || Double.isInfinite(eps)) {
            throw new ParameterException(2132, "epsilon must be a positive number");
        }
        this.eps = eps;
    }

    public ArrayList<ArrayList<double[]>> cluster(double[][] X) throws ZMLException {
        if (X == null || X.length == 0) {
            throw new InputDataException(2031, "DBSCAN needs at least one row");
        }
        int n = X.length;
        for (double[] row : X) {
            if (row.length != X[0].length) {
                throw new InputDataException(2032, "rows differ in length");
            }
        }
        int[] label = new int[n];
        boolean[] seen = new boolean[n];
        clusters = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (seen[i]) {
                continue;
            }
            seen[i] = true;
            ArrayList<Integer> nb = neighbours(X, i);
            if (nb.size() < minPts) {
                continue;
            }
            ArrayList<double[]> members = new ArrayList<>();
            clusters.add(members);
            int id = clusters.size();
            label[i] = id;
            members.add(X[i]);
            Deque<Integer> queue = new ArrayDeque<>(nb);
            while (!queue.isEmpty()) {
                int j = queue.poll();
                if (label[j] == 0) {
                    label[j] = id;
                    members.add(X[j]);
                }
                if (!seen[j]) {
                    seen[j] = true;
                    ArrayList<Integer> nj = neighbours(X, j);
                    if (nj.size() >= minPts) {
                        queue.addAll(nj);
                    }
                }
            }
        }
        clusterLabels = label;
        outliers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (label[i] == 0) {
                outliers.add(i);
            }
        }
        return clusters;
    }

    private ArrayList<Integer> neighbours(double[][] X, int i) {
        ArrayList<Integer> nb = new ArrayList<>();
        for (int j = 0; j < X.length; j++) {
            double s = 0;
            for (int v = 0; v < X[i].length; v++) {
                s += (X[i][v] - X[j][v]) * (X[i][v] - X[j][v]);
            }
            if (Math.sqrt(s) <= eps) {
                nb.add(j);
            }
        }
        return nb;
    }

    public ArrayList<ArrayList<double[]>> getClusters() {
        return clusters;
    }

    public int[] getClusterLabels() {
        return clusterLabels;
    }

    public ArrayList<Integer> getOutliers() {
        return outliers;
    }
}
