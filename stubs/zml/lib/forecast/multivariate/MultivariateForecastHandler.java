package zml.lib.forecast.multivariate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.Forecast;
import zml.lib.forecast.ForecastParameters;

/**
 * Stand-in for zml.lib's VAR / VARX forecaster (own replacement code). Rows are sorted by time. Each equation is
 * fitted by least squares (normal equations, commons-math3 SVD pseudo-inverse) on a constant and lags 1..L:
 * endogenous equations on the lags of all series, exogenous series on the lags of the exogenous series only, so
 * that exogenous values whose future is not given (null) are forecast jointly. Lag: optimalLag if set, else
 * 1..maxLag (default 10, capped by the data) by an equation-wise AIC, the sum of T ln(SSE/T) + 2k over the
 * endogenous equations on a common sample. With allowUnivariateModel off, at least two endogenous series are
 * needed. Forecasts are recursive; sigma for the margins = RMS of each endogenous equation's one-step residuals.
 */
public class MultivariateForecastHandler {

    public Forecast forecast(ArrayList<Long> ts, ArrayList<ArrayList<Double>> series, ForecastParameters p)
            throws ZMLException {
        return forecast(ts, series, null, null, p);
    }

    public Forecast forecast(ArrayList<Long> ts, ArrayList<ArrayList<Double>> endo,
            ArrayList<ArrayList<Double>> pastExo, ArrayList<ArrayList<Double>> futureExo, ForecastParameters p)
            throws ZMLException {
        int k = endo == null ? 0 : endo.size(), x = pastExo == null ? 0 : pastExo.size(), nv = k + x;
        int n = ts == null ? 0 : ts.size(), h = p.getForecast();
        if (k == 0 || k < 2 && !p.isAllowUnivariateModel()) {
            throw new InputDataException(100, "A vector autoregression needs at least two endogenous series");
        }
        Integer[] ord = new Integer[n];
        for (int i = 0; i < n; i++) {
            ord[i] = i;
        }
        Arrays.sort(ord, Comparator.comparing(ts::get));
        long[] times = new long[n];
        double[][] v = new double[nv][n + h];
        for (int i = 0; i < nv; i++) {
            ArrayList<Double> col = i < k ? endo.get(i) : pastExo.get(i - k);
            if (col.size() != n) {
                throw new InputDataException(100, "Every series needs one value per timestamp");
            }
            for (int t = 0; t < n; t++) {
                times[t] = ts.get(ord[t]);
                Double d = col.get(ord[t]);
                if (d == null || !Double.isFinite(d)) {
                    throw new InputDataException(100, "Series values must be finite numbers");
                }
                v[i][t] = d;
            }
        }
        if (futureExo != null) {
            if (futureExo.size() != x) {
                throw new InputDataException(100, "Future exogenous series must match the past ones");
            }
            for (int i = 0; i < x; i++) {
                if (futureExo.get(i).size() < h) {
                    throw new InputDataException(100, "Future exogenous series must cover the horizon");
                }
                for (int j = 0; j < h; j++) {
                    v[k + i][n + j] = futureExo.get(i).get(j);
                }
            }
        }
        int cap = (n - 3) / (nv + 1);
        if (cap < 1) {
            throw new InputDataException(100, "Too few points for a vector autoregression of " + nv + " series");
        }
        int lag = p.getOptimalLag();
        if (lag > cap) {
            throw new InputDataException(100, "optimalLag " + lag + " needs more points; at most " + cap + " fits");
        }
        if (lag < 1) {
            int maxL = Math.min(cap, p.getMaxLag() > 0 ? p.getMaxLag() : 10);
            double bestAic = Double.POSITIVE_INFINITY;
            for (int l = 1; l <= maxL; l++) {
                double aic = 0;
                for (int i = 0; i < k; i++) {
                    double[] sse = new double[1];
                    equation(v, n, i, 0, nv, l, maxL, sse);
                    aic += (n - maxL) * Math.log(Math.max(sse[0] / (n - maxL), 1e-300)) + 2 * (1 + l * nv);
                }
                if (aic < bestAic) {
                    bestAic = aic;
                    lag = l;
                }
            }
        }
        int eqs = futureExo == null ? nv : k;
        double[][] coef = new double[eqs][];
        double[] sigma = new double[k];
        for (int i = 0; i < eqs; i++) {
            double[] sse = new double[1];
            coef[i] = equation(v, n, i, i < k ? 0 : k, nv, lag, lag, sse);
            if (i < k) {
                sigma[i] = Math.sqrt(sse[0] / (n - lag));
            }
        }
        for (int t = n; t < n + h; t++) {
            for (int i = 0; i < eqs; i++) {
                v[i][t] = predict(v, t, coef[i], i < k ? 0 : k, nv, lag);
            }
        }
        double[][] fc = new double[k][];
        for (int i = 0; i < k; i++) {
            fc[i] = Arrays.copyOfRange(v[i], n, n + h);
            for (double d : fc[i]) {
                if (!Double.isFinite(d) || !Double.isFinite(sigma[i])) {
                    throw new ZMLException(102, "The VAR(" + lag + ") forecast is not finite");
                }
            }
        }
        return new MultivariateForecast(times, fc, sigma, lag);
    }

    private static double predict(double[][] v, int t, double[] b, int lo, int hi, int lag) {
        double pr = b[0];
        int j = 1;
        for (int l = 1; l <= lag; l++) {
            for (int s = lo; s < hi; s++) {
                pr += b[j++] * v[s][t - l];
            }
        }
        return pr;
    }

    // Least squares of series i at times start..n-1 on a constant and lags 1..lag of series lo..hi-1.
    private static double[] equation(double[][] v, int n, int i, int lo, int hi, int lag, int start, double[] sse) {
        double[][] a = new double[n - start][1 + lag * (hi - lo)];
        double[] y = new double[n - start];
        for (int t = start; t < n; t++) {
            a[t - start][0] = 1;
            int j = 1;
            for (int l = 1; l <= lag; l++) {
                for (int s = lo; s < hi; s++) {
                    a[t - start][j++] = v[s][t - l];
                }
            }
            y[t - start] = v[i][t];
        }
        double[] b = Forecast.leastSquares(a, y);
        for (int t = start; t < n; t++) {
            double e = v[i][t] - predict(v, t, b, lo, hi, lag);
            sse[0] += e * e;
        }
        return b;
    }
}
