package zml.lib.modelexplainability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's model explanations (own replacement code), stateless and so safe in parallel streams.
 * SHAP values are Monte Carlo Shapley estimates with background rows drawn from X: regression by permutation
 * sampling (Castro et al.; each sampled permutation adds the features of the row one by one to a background
 * row, so the values of a row sum to f(row) minus the mean background prediction), classification per feature
 * by the Strumbelj-Kononenko estimator on the one-hot predicted class, columns = class codes predicted on X in
 * ascending order. The number of sampled permutations per row (2..100) follows a budget of model evaluations;
 * seeds are fixed per row. ICE and partial dependence evaluate the model on a grid per feature (the label codes
 * of a categorical feature, else up to 20 quantiles); ICE shows at most 50 evenly spaced rows, partial
 * dependence averages over an evenly spaced row sample within the budget.
 */
public class ModelExplanations {

    private static final int BUDGET = 500_000;
    private static final int GRID = 20;
    private static final int ICE_ROWS = 50;

    private static final class Failure extends RuntimeException {
        Failure(ZMLException cause) {
            super(cause);
        }
    }

    private interface Predictor {
        double apply(double[] row) throws ZMLException;
    }

    private static double[][] rows(int n, Row body) throws ZMLException {
        double[][] out = new double[n][];
        try {
            IntStream.range(0, n).parallel().forEach(i -> {
                try {
                    out[i] = body.compute(i);
                } catch (ZMLException e) {
                    throw new Failure(e);
                }
            });
        } catch (Failure f) {
            throw (ZMLException) f.getCause();
        }
        return out;
    }

    private interface Row {
        double[] compute(int i) throws ZMLException;
    }

    private static void check(double[][] X) throws InputDataException {
        if (X == null || X.length == 0 || X[0].length == 0) {
            throw new InputDataException(1009, "no rows or no features to explain");
        }
    }

    private static int draws(int n, int evalsPerDraw) {
        return (int) Math.max(2, Math.min(100, BUDGET / ((long) n * evalsPerDraw)));
    }

    private static void shuffle(int[] a, Random rnd) {
        for (int i = a.length - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1), t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    public double[][] shapImportance(ExplainableModel model, double[][] X, double[] y) throws ZMLException {
        check(X);
        if (y != null && y.length != X.length) {
            throw new InputDataException(1010, "target and feature rows differ");
        }
        int n = X.length, p = X[0].length, m = draws(n, p + 1);
        return rows(n, i -> {
            Random rnd = new Random(7_368_787L * i + 1);
            double[] phi = new double[p];
            int[] perm = IntStream.range(0, p).toArray();
            for (int d = 0; d < m; d++) {
                shuffle(perm, rnd);
                double[] cur = X[rnd.nextInt(n)].clone();
                double prev = model.regressionPrediction(cur);
                for (int j : perm) {
                    cur[j] = X[i][j];
                    double now = model.regressionPrediction(cur);
                    phi[j] += (now - prev) / m;
                    prev = now;
                }
            }
            return phi;
        });
    }

    private static double[] predictedClasses(ExplainableModel model, double[][] X) throws ZMLException {
        double[] codes = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            codes[i] = model.classificationPrediction(X[i]);
        }
        return Arrays.stream(codes).distinct().sorted().toArray();
    }

    /** Shapley values of feature index per row and class. */
    public double[][] shapImportance(ExplainableModel model, double[][] X, int index) throws ZMLException {
        check(X);
        if (index < 0 || index >= X[0].length) {
            throw new InputDataException(1011, "feature index " + index + " is outside the data");
        }
        double[] classes = predictedClasses(model, X);
        int n = X.length, p = X[0].length, m = draws(n, 2 * p);
        return rows(n, i -> {
            Random rnd = new Random(7_368_787L * i + 31L * index + 2);
            double[] phi = new double[classes.length];
            int[] perm = IntStream.range(0, p).toArray();
            for (int d = 0; d < m; d++) {
                shuffle(perm, rnd);
                double[] cur = X[rnd.nextInt(n)].clone();
                for (int k = 0; perm[k] != index; k++) {
                    cur[perm[k]] = X[i][perm[k]];
                }
                int without = Arrays.binarySearch(classes, model.classificationPrediction(cur));
                cur[index] = X[i][index];
                int with = Arrays.binarySearch(classes, model.classificationPrediction(cur));
                if (with >= 0) {
                    phi[with] += 1.0 / m;
                }
                if (without >= 0) {
                    phi[without] -= 1.0 / m;
                }
            }
            return phi;
        });
    }

    /** Mean absolute SHAP value per feature, as percentages of their total. */
    public double[] getPercentageOfShapValues(double[][] shap) {
        double[] mean = new double[shap.length == 0 ? 0 : shap[0].length];
        for (double[] row : shap) {
            for (int j = 0; j < mean.length; j++) {
                mean[j] += Math.abs(row[j]) / shap.length;
            }
        }
        return getPercentageOfShapValues(mean);
    }

    public double[] getPercentageOfShapValues(double[] absPerFeature) {
        double total = Arrays.stream(absPerFeature).sum();
        return Arrays.stream(absPerFeature).map(v -> total > 0 ? 100 * v / total : 0).toArray();
    }

    /** Mean over rows of the summed absolute class-wise SHAP values of one feature. */
    public double getAbsoluteShapValues(double[][] shap) {
        double sum = 0;
        for (double[] row : shap) {
            for (double v : row) {
                sum += Math.abs(v);
            }
        }
        return shap.length == 0 ? 0 : sum / shap.length;
    }

    private static double[] grid(double[][] X, int j) {
        double[] col = new double[X.length];
        for (int i = 0; i < col.length; i++) {
            col[i] = X[i][j];
        }
        double[] distinct = Arrays.stream(col).distinct().sorted().toArray();
        if (distinct.length <= GRID) {
            return distinct;
        }
        Arrays.sort(col);
        return IntStream.range(0, GRID).mapToDouble(k -> col[(int) Math.round(k * (col.length - 1.0) / (GRID - 1))])
                .distinct().toArray();
    }

    private static int[] sample(int n, int max) {
        int k = Math.max(1, Math.min(n, max));
        return IntStream.range(0, k).map(r -> (int) ((long) r * n / k)).toArray();
    }

    private static double[] curve(Predictor f, double[][] X, int[] rows, int j, double value) throws ZMLException {
        double[] out = new double[rows.length];
        for (int r = 0; r < rows.length; r++) {
            double[] x = X[rows[r]].clone();
            x[j] = value;
            out[r] = f.apply(x);
        }
        return out;
    }

    /** Per feature: grid value -&gt; predictions (class codes when not regression) of the ICE rows. */
    public Map<String, Map<String, String>> individualConditionalExplanations(ExplainableModel model,
            ArrayList<String> headers, double[][] X, boolean regression) throws ZMLException {
        check(X);
        Predictor f = regression ? model::regressionPrediction : model::classificationPrediction;
        int[] rows = sample(X.length, ICE_ROWS);
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (int j = 0; j < X[0].length; j++) {
            Map<String, String> lines = new LinkedHashMap<>();
            for (double v : grid(X, j)) {
                double[] c = curve(f, X, rows, j, v);
                lines.put(String.valueOf(v), regression ? Arrays.toString(c)
                        : Arrays.toString(Arrays.stream(c).mapToInt(d -> (int) d).toArray()));
            }
            out.put(headers.get(j), lines);
        }
        return out;
    }

    /** Per feature: grid label -&gt; mean regression prediction. */
    public Map<String, Object> partialDependencePlots(ExplainableModel model, ArrayList<String> headers,
            Map<String, Map<String, Double>> labelEncodingMap, double[][] X) throws ZMLException {
        return dependence(model, headers, labelEncodingMap, X, null, true);
    }

    /** Per feature: grid label -&gt; target label -&gt; share of rows predicted as that class. */
    public Map<String, Object> partialDependencePlots(ExplainableModel model, ArrayList<String> headers,
            Map<String, Map<String, Double>> labelEncodingMap, double[][] X, Map<String, Double> targetLabelMap)
            throws ZMLException {
        return dependence(model, headers, labelEncodingMap, X, targetLabelMap, false);
    }

    private static Map<String, Object> dependence(ExplainableModel model, ArrayList<String> headers,
            Map<String, Map<String, Double>> labelEncodingMap, double[][] X, Map<String, Double> targetLabelMap,
            boolean regression) throws ZMLException {
        check(X);
        int p = X[0].length;
        int[] rows = sample(X.length, BUDGET / (GRID * p));
        Map<Double, String> targetNames = new HashMap<>();
        if (targetLabelMap != null) {
            targetLabelMap.forEach((label, code) -> targetNames.put(code, label));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (int j = 0; j < p; j++) {
            Map<String, Double> labels = labelEncodingMap == null ? null : labelEncodingMap.get(headers.get(j));
            TreeMap<Double, String> points = new TreeMap<>();
            if (labels != null && !labels.isEmpty()) {
                labels.forEach((label, code) -> points.put(code, label));
            } else {
                for (double v : grid(X, j)) {
                    points.put(v, String.valueOf(v));
                }
            }
            Map<String, Object> plot = new LinkedHashMap<>();
            for (Map.Entry<Double, String> point : points.entrySet()) {
                if (regression) {
                    plot.put(point.getValue(), Arrays.stream(curve(model::regressionPrediction, X, rows, j,
                            point.getKey())).average().orElse(Double.NaN));
                } else {
                    Map<String, Double> shares = new TreeMap<>();
                    for (double c : curve(model::classificationPrediction, X, rows, j, point.getKey())) {
                        shares.merge(targetNames.getOrDefault(c, String.valueOf((int) c)), 1.0, Double::sum);
                    }
                    shares.replaceAll((label, count) -> count / rows.length);
                    plot.put(point.getValue(), shares);
                }
            }
            out.put(headers.get(j), plot);
        }
        return out;
    }
}
