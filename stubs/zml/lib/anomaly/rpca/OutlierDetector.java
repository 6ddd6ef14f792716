package zml.lib.anomaly.rpca;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's robust PCA outlier detector (own replacement code). Method: the series (first
 * differences with forceDiff, so a spike shows as a jump and a return; missing values linearly interpolated and
 * never flagged) is robustly standardized (median, 1.4826·MAD), folded into a (season × cycles) matrix (an
 * incomplete last cycle padded from the previous one) and split into low rank + sparse parts by principal
 * component pursuit (inexact augmented Lagrange multipliers, Lin, Chen and Ma 2010; SVD by commons-math3). The
 * season is the lag in [leastSeason, n/2] with the largest autocorrelation (by FFT) of the differenced series,
 * winsorized at 3 robust standard deviations, if that exceeds 0.3, else max(leastSeason, min(√n, 50)). A point
 * is an anomaly when its residual (matrix minus low rank part) exceeds 3 noise standard deviations
 * (1.4826·MAD/√2 of the cycle-to-cycle differences at equal season positions, at least 0.01). Explanation per
 * anomaly index: "Expected" (actual - residual) and "Actual". Upper anomalies lie above, lower ones below the
 * expected value. Only the last recentPoints points are reported (0 = all). An anomaly deviating by less than
 * filterAnomaliesBelow percent of its expected value (filterLowerAnomaliesBelow / filterUpperAnomaliesBelow for
 * lower / upper ones) is dropped.
 */
public class OutlierDetector {

    private ArrayList<Integer> anomalies = new ArrayList<>();
    private ArrayList<Integer> lowerAnomalies = new ArrayList<>();
    private ArrayList<Integer> upperAnomalies = new ArrayList<>();
    private HashMap<String, HashMap<String, Double>> explanation = new HashMap<>();

    public void detectOutlier(ArrayList<Double> series, RPCAParameters p) throws ZMLException {
        anomalies = new ArrayList<>();
        lowerAnomalies = new ArrayList<>();
        upperAnomalies = new ArrayList<>();
        explanation = new HashMap<>();
        int n = series == null ? 0 : series.size();
        int off = p.forceDiff ? 1 : 0, m = n - off;
        if (m < 2 * p.leastSeason) {
            throw new InputDataException(4031, "series of " + m + " usable points is shorter than two seasons of "
                    + p.leastSeason);
        }
        double[] x = new double[n];
        boolean[] missing = new boolean[n];
        for (int i = 0; i < n; i++) {
            Double v = series.get(i);
            missing[i] = v == null || !Double.isFinite(v);
            x[i] = missing[i] ? Double.NaN : v;
        }
        interpolate(x, missing);
        double[] w = new double[m];
        for (int t = 0; t < m; t++) {
            w[t] = x[t + off] - (off == 1 ? x[t] : 0);
        }
        double med = median(w);
        double scale = 1.4826 * mad(w, med);
        if (scale == 0) {
            scale = Math.sqrt(Arrays.stream(w).map(v -> (v - med) * (v - med)).sum() / m);
        }
        if (scale == 0) {
            scale = 1;
        }
        int season = season(w, p.leastSeason);
        int cycles = (m + season - 1) / season;
        double[][] a = new double[season][cycles];
        for (int c = 0; c < cycles; c++) {
            for (int r = 0; r < season; r++) {
                int t = c * season + r;
                a[r][c] = t < m ? (w[t] - med) / scale : a[r][c - 1];
            }
        }
        double[][] low = lowRank(a);
        double[] res = new double[m];
        for (int t = 0; t < m; t++) {
            res[t] = a[t % season][t / season] - low[t % season][t / season];
        }
        double[] step = new double[m - season];
        for (int t = season; t < m; t++) {
            step[t - season] = a[t % season][t / season] - a[t % season][t / season - 1];
        }
        double limit = Math.max(3 * 1.4826 * mad(step, median(step)) / Math.sqrt(2), 0.01);
        int from = p.recentPoints > 0 ? Math.max(0, n - p.recentPoints) : 0;
        for (int t = 0; t < m; t++) {
            int idx = t + off;
            if (idx < from || missing[idx] || (off == 1 && missing[t]) || Math.abs(res[t]) <= limit) {
                continue;
            }
            double expected = x[idx] - res[t] * scale;
            double pct = expected == 0 ? Double.POSITIVE_INFINITY : 100 * Math.abs(res[t] * scale / expected);
            boolean upper = res[t] > 0;
            if (pct < p.filterAnomaliesBelow
                    || pct < (upper ? p.filterUpperAnomaliesBelow : p.filterLowerAnomaliesBelow)) {
                continue;
            }
            anomalies.add(idx);
            (upper ? upperAnomalies : lowerAnomalies).add(idx);
            HashMap<String, Double> e = new HashMap<>();
            e.put("Expected", expected);
            e.put("Actual", x[idx]);
            explanation.put(String.valueOf(idx), e);
        }
    }

    public ArrayList<Integer> getAnomalies() {
        return anomalies;
    }

    public ArrayList<Integer> getLowerAnomalies() {
        return lowerAnomalies;
    }

    public ArrayList<Integer> getUpperAnomalies() {
        return upperAnomalies;
    }

    public HashMap<String, HashMap<String, Double>> getExplanation() {
        return explanation;
    }

    private static void interpolate(double[] x, boolean[] missing) throws InputDataException {
        int prev = -1;
        for (int i = 0; i <= x.length; i++) {
            if (i < x.length && missing[i]) {
                continue;
            }
            for (int k = prev + 1; k < i; k++) {
                if (prev < 0 && i == x.length) {
                    throw new InputDataException(4032, "series has no finite value");
                }
                x[k] = prev < 0 ? x[i] : i == x.length ? x[prev] : x[prev] + (x[i] - x[prev]) * (k - prev) / (i - prev);
            }
            prev = i;
        }
    }

    private static int season(double[] w, int least) {
        int m = w.length, size = Integer.highestOneBit(2 * m - 1) << 1;
        double[] diff = new double[m - 1], d = new double[size];
        for (int t = 0; t < m - 1; t++) {
            diff[t] = w[t + 1] - w[t];
        }
        double med = median(diff), clip = 3 * 1.4826 * mad(diff, med);
        for (int t = 0; t < m - 1; t++) {
            d[t] = Math.max(-clip, Math.min(clip, diff[t] - med));
        }
        FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
        Complex[] f = fft.transform(d, TransformType.FORWARD);
        for (int k = 0; k < size; k++) {
            f[k] = new Complex(f[k].abs() * f[k].abs());
        }
        Complex[] acf = fft.transform(f, TransformType.INVERSE);
        int best = -1;
        double bestAcf = 0.3;
        for (int lag = least; lag <= m / 2 && lag < m - 1 && acf[0].getReal() > 1e-12; lag++) {
            if (acf[lag].getReal() / acf[0].getReal() > bestAcf) {
                bestAcf = acf[lag].getReal() / acf[0].getReal();
                best = lag;
            }
        }
        return best > 0 ? best : Math.min(m / 2, Math.max(least, (int) Math.min(50, Math.round(Math.sqrt(m)))));
    }

    // Principal component pursuit: min ||L||_* + lambda ||S||_1 subject to L + S = A, lambda = 1/sqrt(max dim).
    private static double[][] lowRank(double[][] a) {
        RealMatrix m = new Array2DRowRealMatrix(a);
        double fro = m.getFrobeniusNorm();
        if (fro == 0) {
            return a;
        }
        int rows = a.length, cols = a[0].length;
        double norm2 = new SingularValueDecomposition(m).getNorm();
        double lambda = 1 / Math.sqrt(Math.max(rows, cols)), inf = 0;
        for (double[] row : a) {
            for (double v : row) {
                inf = Math.max(inf, Math.abs(v));
            }
        }
        RealMatrix y = m.scalarMultiply(1 / Math.max(norm2, inf / lambda));
        RealMatrix l = m, s = new Array2DRowRealMatrix(rows, cols);
        double mu = 1.25 / norm2, muMax = mu * 1e7;
        for (int it = 0; it < 500; it++) {
            SingularValueDecomposition svd = new SingularValueDecomposition(m.subtract(s).add(y.scalarMultiply(1 / mu)));
            double[] sv = svd.getSingularValues();
            for (int k = 0; k < sv.length; k++) {
                sv[k] = Math.max(sv[k] - 1 / mu, 0);
            }
            l = svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(sv)).multiply(svd.getVT());
            double[][] t = m.subtract(l).add(y.scalarMultiply(1 / mu)).getData();
            double tau = lambda / mu;
            for (double[] row : t) {
                for (int c = 0; c < cols; c++) {
                    row[c] = Math.signum(row[c]) * Math.max(Math.abs(row[c]) - tau, 0);
                }
            }
            s = new Array2DRowRealMatrix(t, false);
            RealMatrix z = m.subtract(l).subtract(s);
            y = y.add(z.scalarMultiply(mu));
            mu = Math.min(mu * 1.5, muMax);
            if (z.getFrobeniusNorm() / fro < 1e-7) {
                break;
            }
        }
        return l.getData();
    }

    private static double median(double[] v) {
        double[] s = v.clone();
        Arrays.sort(s);
        int n = s.length;
        return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2;
    }

    private static double mad(double[] v, double med) {
        return median(Arrays.stream(v).map(x -> Math.abs(x - med)).toArray());
    }
}
