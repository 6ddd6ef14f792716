package zml.lib.learning.decisiontree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.modelexplainability.ExplainableModel;

/**
 * Stand-in for zml.lib's decision tree (own replacement code): CART with binary splits x &lt;= threshold,
 * variance reduction (CONTINUOUS) or Gini impurity (ORDINAL), stopped by maximum depth (default 10), minimum
 * rows to split (default 2) and pure nodes. Leaves hold the mean, or the class shares and the majority class
 * code of the training target. Accuracy is a fraction in [0,1]. The random forest grows these trees with
 * bootstrap rows and a random feature subset per split.
 */
public class DecisionTree implements ExplainableModel {

    protected int minSamplesSplit = 2;
    protected int maxDepth = 10;
    protected boolean regression;
    protected int nFeatures;
    protected double[] classes;
    private int[] feature;
    private double[] threshold;
    private int[] left;
    private int[] right;
    private double[] value;
    private double[][] distribution;
    private double regressionRMSE = Double.NaN;
    private double classificationAccuracy = Double.NaN;

    public void setMinSamplesSplit(int minSamplesSplit) {
        this.minSamplesSplit = minSamplesSplit;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public int getMinSamplesSplit() {
        return minSamplesSplit;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public double getRegressionRMSE() {
        return regressionRMSE;
    }

    public double getClassificationAccuracy() {
        return classificationAccuracy;
    }

    public void fit(double[][] X, double[] y, TargetType targetType) throws ZMLException {
        regression = targetType == TargetType.CONTINUOUS;
        prepare(X, y);
        grow(X, y, IntStream.range(0, y.length).toArray(), ranks(X), nFeatures, new Random(1));
        double[] fitted = query(X);
        double se = 0, hit = 0;
        for (int i = 0; i < y.length; i++) {
            se += (fitted[i] - y[i]) * (fitted[i] - y[i]);
            hit += fitted[i] == y[i] ? 1 : 0;
        }
        if (regression) {
            regressionRMSE = Math.sqrt(se / y.length);
        } else {
            classificationAccuracy = hit / y.length;
        }
    }

    /** Validates the data and the settings, and sets the feature count and the sorted class codes. */
    protected void prepare(double[][] X, double[] y) throws ZMLException {
        if (minSamplesSplit < 2 || maxDepth < 1) {
            throw new ParameterException(1301, "minimum sample split must be at least 2 and maximum depth at least 1");
        }
        if (X == null || y == null || X.length == 0 || X.length != y.length) {
            throw new InputDataException(1001, "target and feature rows differ or are empty");
        }
        nFeatures = X[0].length;
        if (nFeatures == 0) {
            throw new InputDataException(1009, "no feature columns");
        }
        for (int i = 0; i < y.length; i++) {
            if (X[i].length != nFeatures || Double.isNaN(y[i]) || Arrays.stream(X[i]).anyMatch(Double::isNaN)) {
                throw new InputDataException(1003, "row " + i + " is ragged or holds a missing value");
            }
        }
        classes = regression ? null : Arrays.stream(y).distinct().sorted().toArray();
    }

    /** Rank of every row per feature, so nodes sort primitive keys. */
    protected static int[][] ranks(double[][] X) {
        int n = X.length;
        int[][] rank = new int[X[0].length][n];
        for (int f = 0; f < rank.length; f++) {
            final int col = f;
            Integer[] order = new Integer[n];
            Arrays.setAll(order, i -> i);
            Arrays.sort(order, Comparator.comparingDouble(i -> X[i][col]));
            for (int r = 0; r < n; r++) {
                rank[f][order[r]] = r;
            }
        }
        return rank;
    }

    /** Grows the tree on the given rows (repeats allowed), trying mtry random features per split. */
    protected void grow(double[][] X, double[] y, int[] rows, int[][] rank, int mtry, Random rnd) {
        Builder b = new Builder(X, y, rank, mtry, rnd);
        b.node(rows, 0);
        int m = b.feat.size();
        feature = b.feat.stream().mapToInt(Integer::intValue).toArray();
        threshold = b.thr.stream().mapToDouble(Double::doubleValue).toArray();
        left = b.lo.stream().mapToInt(Integer::intValue).toArray();
        right = b.hi.stream().mapToInt(Integer::intValue).toArray();
        value = b.val.stream().mapToDouble(Double::doubleValue).toArray();
        distribution = regression ? null : b.dist.toArray(new double[m][]);
    }

    private final class Builder {
        final double[][] X;
        final double[] y;
        final int[][] rank;
        final int[] cls;
        final int mtry;
        final Random rnd;
        final ArrayList<Integer> feat = new ArrayList<>(), lo = new ArrayList<>(), hi = new ArrayList<>();
        final ArrayList<Double> thr = new ArrayList<>(), val = new ArrayList<>();
        final ArrayList<double[]> dist = new ArrayList<>();

        Builder(double[][] X, double[] y, int[][] rank, int mtry, Random rnd) {
            this.X = X;
            this.y = y;
            this.rank = rank;
            this.mtry = Math.max(1, Math.min(mtry, nFeatures));
            this.rnd = rnd;
            cls = regression ? null : Arrays.stream(y).mapToInt(v -> Arrays.binarySearch(classes, v)).toArray();
        }

        int node(int[] rows, int depth) {
            int id = feat.size(), m = rows.length;
            feat.add(-1);
            thr.add(0.0);
            lo.add(-1);
            hi.add(-1);
            double total = 0;
            double[] counts = regression ? null : new double[classes.length];
            for (int r : rows) {
                if (regression) {
                    total += y[r];
                } else {
                    counts[cls[r]]++;
                }
            }
            int best = 0;
            if (!regression) {
                for (int c = 1; c < counts.length; c++) {
                    best = counts[c] > counts[best] ? c : best;
                }
                dist.add(Arrays.stream(counts).map(c -> c / m).toArray());
                val.add(classes[best]);
            } else {
                val.add(total / m);
                dist.add(null);
            }
            boolean pure = regression ? Arrays.stream(rows).allMatch(r -> y[r] == y[rows[0]]) : counts[best] == m;
            if (depth >= maxDepth || m < minSamplesSplit || pure) {
                return id;
            }
            double parent = regression ? total * total / m : Arrays.stream(counts).map(c -> c * c).sum() / m;
            double bestScore = parent + 1e-12 * Math.abs(parent) + 1e-12, bestThr = 0;
            int bestF = -1;
            int[] fs = IntStream.range(0, nFeatures).toArray();
            for (int t = 0; t < mtry; t++) {
                int j = t + rnd.nextInt(nFeatures - t), f = fs[j];
                fs[j] = fs[t];
                fs[t] = f;
                long[] keys = new long[m];
                for (int i = 0; i < m; i++) {
                    keys[i] = ((long) rank[f][rows[i]] << 32) | i;
                }
                Arrays.sort(keys);
                double sumL = 0, sqL = 0, sqR = 0;
                double[] cl = regression ? null : new double[counts.length], cr = regression ? null : counts.clone();
                if (!regression) {
                    sqR = Arrays.stream(counts).map(c -> c * c).sum();
                }
                for (int i = 0; i < m - 1; i++) {
                    int r = rows[(int) keys[i]];
                    if (regression) {
                        sumL += y[r];
                    } else {
                        int c = cls[r];
                        sqL += 2 * cl[c] + 1;
                        sqR -= 2 * cr[c] - 1;
                        cl[c]++;
                        cr[c]--;
                    }
                    double a = X[r][f], b = X[rows[(int) keys[i + 1]]][f];
                    if (a == b) {
                        continue;
                    }
                    int nl = i + 1, nr = m - nl;
                    double score = regression ? sumL * sumL / nl + (total - sumL) * (total - sumL) / nr
                            : sqL / nl + sqR / nr;
                    if (score > bestScore) {
                        bestScore = score;
                        bestF = f;
                        bestThr = a + (b - a) / 2;
                    }
                }
            }
            if (bestF < 0) {
                return id;
            }
            final int f = bestF;
            final double th = bestThr;
            int[] l = Arrays.stream(rows).filter(r -> X[r][f] <= th).toArray();
            int[] h = Arrays.stream(rows).filter(r -> X[r][f] > th).toArray();
            feat.set(id, f);
            thr.set(id, th);
            lo.set(id, node(l, depth + 1));
            hi.set(id, node(h, depth + 1));
            return id;
        }
    }

    private int leaf(double[] row) throws InputDataException {
        if (row == null || row.length != nFeatures) {
            throw new InputDataException(1004, "query row needs " + nFeatures + " features");
        }
        int n = 0;
        while (feature[n] >= 0) {
            n = row[feature[n]] <= threshold[n] ? left[n] : right[n];
        }
        return n;
    }

    /** Mean target, or the majority class code, per row. */
    public double[] query(double[][] X) throws InputDataException {
        double[] out = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            out[i] = value[leaf(X[i])];
        }
        return out;
    }

    /** Class shares of the leaf (shared array), columns in ascending class code order. */
    protected double[] probabilities(double[] row) throws ZMLException {
        if (regression) {
            throw new ParameterException(1302, "a regression tree has no class probabilities");
        }
        return distribution[leaf(row)];
    }

    public double[] regressionPrediction(double[][] X) throws InputDataException {
        return query(X);
    }

    public int[] classificationPrediction(double[][] X) throws ZMLException {
        int[] out = new int[X.length];
        for (int i = 0; i < X.length; i++) {
            out[i] = classificationPrediction(X[i]);
        }
        return out;
    }

    public double[][] getPredictionProbability(double[][] X) throws ZMLException {
        double[][] out = new double[X.length][];
        for (int i = 0; i < X.length; i++) {
            out[i] = probabilities(X[i]).clone();
        }
        return out;
    }

    @Override
    public double regressionPrediction(double[] row) throws InputDataException {
        return value[leaf(row)];
    }

    @Override
    public int classificationPrediction(double[] row) throws ZMLException {
        if (regression) {
            throw new ParameterException(1302, "a regression tree does not classify");
        }
        return (int) value[leaf(row)];
    }
}
