package zml.lib.causalai.pps;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.learning.decisiontree.DecisionTree;
import zml.lib.learning.decisiontree.TargetType;

/**
 * Stand-in for zml.lib's predictive power score (own replacement code), in the manner of the ppscore idea:
 * for each ordered pair of listed columns, the rows where both are present (NaN skipped pairwise; at most 5000,
 * drawn with a fixed seed) are shuffled with a fixed seed and split into 4 folds (fewer with fewer rows); a
 * one-feature decision tree (zml decision tree, depth 10, min split 2) predicts the target column from the
 * feature column (categorical features as their codes). Numeric target: score = max(0, 1 - MAE_tree / MAE of
 * the median). Categorical target (classification tree): score = max(0, (F1 - F1_base) / (1 - F1_base)) with
 * weighted F1 over the cross-validated predictions and F1_base the better of always predicting the majority
 * class and of guessing with the class shares (expected weighted F1 = sum of squared shares).
 * A constant target, fewer than 2 shared rows or an unlisted column score 0; the diagonal is 1. compute(true)
 * scores the pairs in parallel.
 */
public class PPS {

    private static final int MAX_ROWS = 5000, FOLDS = 4;
    private final double[][] data;
    private final boolean[] listed, categorical;

    public PPS(double[][] data, int[] numericalIndices, int[] categoricalIndices) throws InputDataException {
        if (data == null || data.length == 0 || data[0].length == 0) {
            throw new InputDataException(4201, "predictive power score needs at least one row and one column");
        }
        int n = data[0].length;
        for (double[] row : data) {
            if (row.length != n) {
                throw new InputDataException(4202, "data rows differ in length");
            }
        }
        this.data = data;
        listed = new boolean[n];
        categorical = new boolean[n];
        for (int[] list : new int[][] {numericalIndices, categoricalIndices}) {
            for (int c : list == null ? new int[0] : list) {
                if (c < 0 || c >= n) {
                    throw new InputDataException(4203, "column index " + c + " is outside 0.." + (n - 1));
                }
                listed[c] = true;
                categorical[c] = list == categoricalIndices;
            }
        }
    }

    public PPSResult compute(boolean parallel) throws ZMLException {
        int n = listed.length;
        double[][] m = new double[n][n];
        ZMLException[] error = new ZMLException[1];
        IntStream pairs = IntStream.range(0, n * n);
        (parallel ? pairs.parallel() : pairs).forEach(k -> {
            int i = k / n, j = k % n;
            if (i == j) {
                m[i][j] = 1;
            } else if (listed[i] && listed[j]) {
                try {
                    m[i][j] = score(i, j);
                } catch (ZMLException e) {
                    synchronized (error) {
                        error[0] = e;
                    }
                }
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return new PPSResult(m);
    }

    private double score(int target, int feature) throws ZMLException {
        int[] rows = IntStream.range(0, data.length)
                .filter(r -> !Double.isNaN(data[r][target]) && !Double.isNaN(data[r][feature])).toArray();
        Random random = new Random(42);
        for (int a = rows.length - 1; a > 0; a--) {
            int b = random.nextInt(a + 1), t = rows[a];
            rows[a] = rows[b];
            rows[b] = t;
        }
        int size = Math.min(rows.length, MAX_ROWS), folds = Math.min(FOLDS, size);
        if (size < 2) {
            return 0;
        }
        double[] x = new double[size], y = new double[size];
        for (int r = 0; r < size; r++) {
            x[r] = data[rows[r]][feature];
            y[r] = data[rows[r]][target];
        }
        double[] sorted = y.clone();
        Arrays.sort(sorted);
        if (sorted[0] == sorted[size - 1]) {
            return 0;
        }
        double[] pred = new double[size];
        for (int f = 0; f < folds; f++) {
            int from = f * size / folds, to = (f + 1) * size / folds, nTrain = size - (to - from);
            double[][] trainX = new double[nTrain][1], testX = new double[to - from][1];
            double[] trainY = new double[nTrain];
            for (int r = 0, t = 0; r < size; r++) {
                if (r >= from && r < to) {
                    testX[r - from][0] = x[r];
                } else {
                    trainX[t][0] = x[r];
                    trainY[t++] = y[r];
                }
            }
            DecisionTree tree = new DecisionTree();
            tree.setMaxDepth(10);
            tree.setMinSamplesSplit(2);
            tree.fit(trainX, trainY, categorical[target] ? TargetType.ORDINAL : TargetType.CONTINUOUS);
            System.arraycopy(tree.query(testX), 0, pred, from, to - from);
        }
        if (!categorical[target]) {
            double med = size % 2 == 1 ? sorted[size / 2] : (sorted[size / 2 - 1] + sorted[size / 2]) / 2;
            double maeTree = 0, maeBase = 0;
            for (int r = 0; r < size; r++) {
                maeTree += Math.abs(pred[r] - y[r]);
                maeBase += Math.abs(med - y[r]);
            }
            return Math.max(0, 1 - maeTree / maeBase);
        }
        double[] classes = Arrays.stream(sorted).distinct().toArray();
        double majority = classes[0], best = -1, guess = 0;
        for (double c : classes) {
            double share = Arrays.stream(y).filter(v -> v == c).count() / (double) size;
            guess += share * share;
            if (share > best) {
                best = share;
                majority = c;
            }
        }
        double[] base = new double[size];
        Arrays.fill(base, majority);
        double f1Base = Math.max(weightedF1(y, base, classes), guess);
        return Math.max(0, (weightedF1(y, pred, classes) - f1Base) / (1 - f1Base));
    }

    private static double weightedF1(double[] y, double[] pred, double[] classes) {
        double sum = 0;
        for (double c : classes) {
            int tp = 0, fp = 0, fn = 0;
            for (int r = 0; r < y.length; r++) {
                if (y[r] == c && pred[r] == c) {
                    tp++;
                } else if (pred[r] == c) {
                    fp++;
                } else if (y[r] == c) {
                    fn++;
                }
            }
            sum += (tp + fn) * (2.0 * tp / Math.max(1, 2 * tp + fp + fn));
        }
        return sum / y.length;
    }
}
