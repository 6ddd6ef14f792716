package zml.lib.forecast.univariate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.Forecast;
import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.arima.ARIMAControls;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.ets.ETSModel;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.stl.STLModel;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.OLSRegressionResult;

/**
 * Stand-in for zml.lib's univariate forecaster (own replacement code). The input is sorted by time (at least 4
 * finite points). Season: the frequency given (with validateFrequency: kept only if the autocorrelation of the
 * linearly detrended series at that lag exceeds 1.96/sqrt(n)); else the highest local autocorrelation peak of the
 * detrended series at lags 2..min(n/3, 500) above max(0.3, 2.58/sqrt(n)). Seasonal forms need two full cycles.
 * - STL_MODELS: simplified STL (periodic seasonal = centred mean detrended value per cycle position, trend by
 *   commons-math3 LoessInterpolator over 1.5 periods, two passes); the seasonally adjusted series is forecast by
 *   the STLModel (default ETS) and the seasonal pattern is added back.
 * - ETS_MODELS: additive-error exponential smoothing (Holt-Winters recursions, heuristic initial states);
 *   coefficients not given minimise the one-step squared errors (commons-math3 Nelder-Mead); the ETSModel with the
 *   lowest AIC wins (default: all forms the data allow; a form asked for without a usable season drops its season,
 *   M becomes A for non-positive data).
 * - ARIMA_MODELS: ARIMA(p,d,q) by least squares on the d-times differenced (optionally log) series, MA terms by
 *   iterated Hannan-Rissanen (residuals of a long AR, then of the fitted model, as regressors; MA roots scaled
 *   into the invertible region). Without fixed orders: d by the minimum-variance rule, then p, q by AIC; default
 *   maxima p 3, d 2, q 2; constant by default when d &lt; 2.
 * - REGRESSION_MODELS: the FitOLSRegression given (or a default one) on the time index 1..n.
 * - ENSEMBLE_MODEL: mean of the STL, ETS, ARIMA and regression forecasts; BLEND_1: weights 1/in-sample MSE;
 *   BLEND_2: weights 1/MSE on a held-out tail of min(h, n/5) points. Members that fail are left out.
 * - LEVEL_SHIFT_FORECAST_MODEL: steps of the seasonally adjusted series further from the median step than
 *   max(4, z(1 - 0.005/n)) robust SDs (1.4826 MAD) are level shifts; they are replaced by the median step
 *   (history aligned to the current level), then automatic ETS.
 * sigma for the margins = RMS of in-sample one-step errors; bounds and report options apply to the forecast.
 */
public class UnivariateForecastHandler {

    private static final class Fit {
        final double[] fc, fitted;
        final String name;

        Fit(double[] fc, double[] fitted, String name) {
            this.fc = fc;
            this.fitted = fitted;
            this.name = name;
        }
    }

    public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> values, ForecastParameters p)
            throws ZMLException {
        if (timestamps == null || values == null || timestamps.size() != values.size() || values.size() < 4) {
            throw new InputDataException(100, "Forecasting needs at least 4 points with one timestamp each");
        }
        int n = values.size();
        Integer[] ord = new Integer[n];
        for (int i = 0; i < n; i++) {
            ord[i] = i;
        }
        Arrays.sort(ord, Comparator.comparing(timestamps::get));
        long[] ts = new long[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            ts[i] = timestamps.get(ord[i]);
            Double v = values.get(ord[i]);
            if (v == null || !Double.isFinite(v)) {
                throw new InputDataException(100, "Series values must be finite numbers");
            }
            y[i] = v;
        }
        ForecastModel[] fms = p.getForecastModels();
        ForecastModel fm = fms == null || fms.length == 0 || fms[0] == null ? ForecastModel.ENSEMBLE_MODEL : fms[0];
        Fit f = fit(fm, y, p.getForecast(), season(y, p), p);
        double[] v = p.report(f.fc.clone());
        double sigma = Math.sqrt(mse(y, f.fitted));
        for (double x : v) {
            if (!Double.isFinite(x) || !Double.isFinite(sigma)) {
                throw new ZMLException(102, "The " + f.name + " forecast is not finite");
            }
        }
        return new UnivariateForecast(ts, v, sigma, f.name);
    }

    private static <T> T first(T[] a) {
        return a == null || a.length == 0 ? null : a[0];
    }

    private static Fit fit(ForecastModel fm, double[] y, int h, int m, ForecastParameters p) throws ZMLException {
        switch (fm) {
            case STL_MODELS:
                return stl(y, h, m, first(p.getSTLModels()));
            case ETS_MODELS:
                ETSParameters e = first(p.getETSParameters());
                return ets(y, h, m, e == null ? null : e.getModels(), e);
            case ARIMA_MODELS:
                return arima(y, h, first(p.getARIMAParameters()));
            case REGRESSION_MODELS:
                return regression(y, h, first(p.getRegressionParameters()));
            case LEVEL_SHIFT_FORECAST_MODEL:
                return levelShift(y, h, m);
            default:
                return combine(fm, y, h, m, p);
        }
    }

    private static double mse(double[] y, double[] fitted) {
        double s = 0;
        int c = 0;
        for (int t = 0; t < y.length; t++) {
            if (!Double.isNaN(fitted[t])) {
                s += (y[t] - fitted[t]) * (y[t] - fitted[t]);
                c++;
            }
        }
        return c == 0 ? Double.NaN : s / c;
    }

    private static double[] detrended(double[] y) {
        SimpleRegression r = new SimpleRegression();
        for (int t = 0; t < y.length; t++) {
            r.addData(t, y[t]);
        }
        double[] d = new double[y.length];
        for (int t = 0; t < y.length; t++) {
            d[t] = y[t] - r.predict(t);
        }
        return d;
    }

    private static double acf(double[] r, int lag) {
        double num = 0, den = 0;
        for (int t = 0; t < r.length; t++) {
            den += r[t] * r[t];
            num += t >= lag ? r[t] * r[t - lag] : 0;
        }
        return den == 0 ? 0 : num / den;
    }

    private static int season(double[] y, ForecastParameters p) {
        int n = y.length;
        double[] r = detrended(y);
        int[] fr = p.getFrequencies();
        if (fr != null && fr.length > 0) {
            int m = fr[0];
            boolean[] vf = p.getValidateFrequencies();
            boolean validate = vf != null && vf.length > 0 && vf[0];
            return m >= 2 && n >= 2 * m && (!validate || acf(r, m) > 1.96 / Math.sqrt(n)) ? m : 0;
        }
        int best = 0;
        double bestR = Math.max(0.3, 2.58 / Math.sqrt(n));
        for (int m = 2, top = Math.min(n / 3, 500); m <= top; m++) {
            double a = acf(r, m);
            if (a > bestR && a >= acf(r, m - 1) && a >= acf(r, m + 1)) {
                best = m;
                bestR = a;
            }
        }
        return best;
    }

    // Periodic seasonal component of the simplified STL; zeros without a usable season.
    private static double[] seasonal(double[] y, int m) {
        int n = y.length;
        double[] s = new double[n];
        if (m < 2 || n < 2 * m) {
            return s;
        }
        double[] x = new double[n];
        for (int t = 0; t < n; t++) {
            x[t] = t;
        }
        int span = (int) Math.ceil(1.5 * m) | 1;
        LoessInterpolator lo = new LoessInterpolator(Math.min(1.0, Math.max(3.0, span) / n), 2);
        double[] trend = lo.smooth(x, y);
        for (int pass = 0; pass < 2; pass++) {
            double[] per = new double[m];
            int[] cnt = new int[m];
            for (int t = 0; t < n; t++) {
                per[t % m] += y[t] - trend[t];
                cnt[t % m]++;
            }
            double mean = 0;
            for (int j = 0; j < m; j++) {
                per[j] /= cnt[j];
                mean += per[j] / m;
            }
            double[] sa = new double[n];
            for (int t = 0; t < n; t++) {
                s[t] = per[t % m] - mean;
                sa[t] = y[t] - s[t];
            }
            trend = lo.smooth(x, sa);
        }
        return s;
    }

    private static Fit stl(double[] y, int h, int m, STLModel model) {
        int n = y.length;
        double[] s = seasonal(y, m);
        boolean seas = m >= 2 && n >= 2 * m;
        double[] sa = new double[n];
        for (int t = 0; t < n; t++) {
            sa[t] = y[t] - s[t];
        }
        STLModel md = model == null ? STLModel.ETS : model;
        Fit f;
        if (md == STLModel.ETS) {
            f = ets(sa, h, 0, null, null);
        } else {
            double[] fc = new double[h], fitted = new double[n];
            fitted[0] = Double.NaN;
            double slope = md == STLModel.DRIFT ? (sa[n - 1] - sa[0]) / (n - 1) : 0;
            SimpleRegression r = new SimpleRegression();
            for (int t = 0; t < n; t++) {
                r.addData(t, sa[t]);
            }
            for (int t = md == STLModel.LINEAR ? 0 : 1; t < n; t++) {
                fitted[t] = md == STLModel.LINEAR ? r.predict(t) : sa[t - 1] + slope;
            }
            for (int k = 0; k < h; k++) {
                fc[k] = md == STLModel.LINEAR ? r.predict(n + k) : sa[n - 1] + (k + 1) * slope;
            }
            f = new Fit(fc, fitted, md.name());
        }
        for (int t = 0; t < n; t++) {
            f.fitted[t] += s[t];
        }
        for (int k = 0; k < h && seas; k++) {
            f.fc[k] += s[(n + k) % m];
        }
        return new Fit(f.fc, f.fitted, "STL" + (seas ? "(period " + m + ")" : "") + " + " + f.name);
    }

    // One pass of the ETS recursions; th = alpha, beta, gamma, phi. Returns the sum of squared one-step errors.
    private static double etsRun(double[] y, int m, char tr, char se, double[] th, double[] fitted, double[] fc) {
        int n = y.length, mm = se == 'N' ? 1 : m;
        double l, b = 0, phi = tr == 'D' ? th[3] : 1, sse = 0;
        double[] s = new double[mm];
        Arrays.fill(s, se == 'M' ? 1 : 0);
        if (se != 'N') {
            double a1 = 0, a2 = 0;
            for (int i = 0; i < m; i++) {
                a1 += y[i] / m;
                a2 += y[i + m] / m;
            }
            l = a1;
            b = tr == 'N' ? 0 : (a2 - a1) / m;
            for (int i = 0; i < m; i++) {
                s[i] = se == 'A' ? y[i] - a1 : y[i] / a1;
            }
        } else {
            l = y[0];
            b = tr == 'N' ? 0 : y[1] - y[0];
        }
        for (int t = 0; t < n; t++) {
            int j = t % mm;
            double base = l + phi * b;
            double yh = se == 'M' ? base * s[j] : base + (se == 'A' ? s[j] : 0);
            sse += (y[t] - yh) * (y[t] - yh);
            if (fitted != null) {
                fitted[t] = yh;
            }
            double ln = th[0] * (se == 'M' ? y[t] / s[j] : y[t] - (se == 'A' ? s[j] : 0)) + (1 - th[0]) * base;
            b = tr == 'N' ? 0 : th[1] * (ln - l) + (1 - th[1]) * phi * b;
            if (se != 'N') {
                s[j] = th[2] * (se == 'M' ? y[t] / base : y[t] - base) + (1 - th[2]) * s[j];
            }
            l = ln;
        }
        double damp = 0;
        for (int k = 0; fc != null && k < fc.length; k++) {
            damp += Math.pow(phi, k + 1);
            double base = l + damp * b;
            int j = (n + k) % mm;
            fc[k] = se == 'M' ? base * s[j] : base + (se == 'A' ? s[j] : 0);
        }
        return Double.isFinite(sse) ? sse : Double.MAX_VALUE;
    }

    private static Fit ets(double[] y, int h, int m, ETSModel[] models, ETSParameters par) {
        int n = y.length;
        boolean seas = m >= 2 && n >= 2 * m, pos = true;
        for (double v : y) {
            pos &= v > 0;
        }
        boolean all = models == null || models.length == 0;
        double[] given = par == null ? new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN}
                : par.getCoefficients();
        double[] lo = {1e-4, 1e-4, 1e-4, 0.8}, hi = {0.9999, 0.9999, 0.9999, 0.98}, start = {0.3, 0.05, 0.05, 0.9};
        Set<String> done = new HashSet<>();
        Fit best = null;
        double bestAic = Double.POSITIVE_INFINITY;
        for (ETSModel em : all ? ETSModel.values() : models) {
            String nm = em.name();
            char tr = nm.contains("d") ? 'D' : nm.charAt(1), se = nm.charAt(nm.length() - 1);
            if (se != 'N' && !seas || se == 'M' && !pos) {
                if (all) {
                    continue;
                }
                se = seas ? 'A' : 'N';
            }
            if (!done.add("" + tr + se)) {
                continue;
            }
            final char ftr = tr, fse = se;
            boolean[] used = {true, tr != 'N', se != 'N', tr == 'D'};
            double[] th = new double[4];
            List<Integer> free = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                th[i] = Double.isNaN(given[i]) ? start[i] : Math.max(lo[i], Math.min(hi[i], given[i]));
                if (used[i] && Double.isNaN(given[i])) {
                    free.add(i);
                }
            }
            if (!free.isEmpty()) {
                double[] bestU = new double[free.size() + 1];
                bestU[free.size()] = Double.POSITIVE_INFINITY;
                MultivariateFunction obj = u -> {
                    double[] t = th.clone();
                    for (int i = 0; i < u.length; i++) {
                        int k = free.get(i);
                        t[k] = lo[k] + (hi[k] - lo[k]) / (1 + Math.exp(-u[i]));
                    }
                    double v = etsRun(y, m, ftr, fse, t, null, null);
                    if (v < bestU[u.length]) {
                        System.arraycopy(u, 0, bestU, 0, u.length);
                        bestU[u.length] = v;
                    }
                    return v;
                };
                double[] u0 = new double[free.size()];
                for (int i = 0; i < u0.length; i++) {
                    int k = free.get(i);
                    u0[i] = -Math.log((hi[k] - lo[k]) / (start[k] - lo[k]) - 1);
                }
                try {
                    new SimplexOptimizer(1e-10, 1e-10).optimize(new MaxEval(3000), new ObjectiveFunction(obj),
                            GoalType.MINIMIZE, new InitialGuess(u0), new NelderMeadSimplex(u0.length));
                } catch (TooManyEvaluationsException e) {
                    // the best point seen so far is used
                }
                for (int i = 0; i < u0.length; i++) {
                    int k = free.get(i);
                    th[k] = lo[k] + (hi[k] - lo[k]) / (1 + Math.exp(-bestU[i]));
                }
            }
            double[] fitted = new double[n], fc = new double[h];
            double sse = etsRun(y, m, tr, se, th, fitted, fc);
            int k = free.size() + 1 + (tr != 'N' ? 1 : 0) + (se != 'N' ? m : 0);
            double aic = n * Math.log(Math.max(sse / n, 1e-300)) + 2 * k;
            if (best == null || aic < bestAic) {
                bestAic = aic;
                String name = String.format("ETS A%s%s (alpha %.3f", tr == 'D' ? "Ad" : String.valueOf(tr), se, th[0])
                        + (used[1] ? String.format(", beta %.3f", th[1]) : "")
                        + (used[2] ? String.format(", gamma %.3f", th[2]) : "")
                        + (used[3] ? String.format(", phi %.3f", th[3]) : "") + ")";
                best = new Fit(fc, fitted, name);
            }
        }
        return best;
    }

    private static int order(ARIMAControls c, int which, int def) {
        int v = c == null ? -1 : which == 0 ? c.getOrderForDifferencing()
                : which == 1 ? c.getOrderForAutoRegression() : c.getOrderForMovingAverage();
        return v < 0 ? def : v;
    }

    private static double[] diff(double[] z) {
        double[] d = new double[z.length - 1];
        for (int t = 1; t < z.length; t++) {
            d[t - 1] = z[t] - z[t - 1];
        }
        return d;
    }

    // ARMA(p,q) by Hannan-Rissanen least squares, iterated 5 times on the recursive residuals, MA roots scaled
    // into the invertible region; returns {coefficients, recursive residuals, {aic}} of the best pass, or null.
    private static double[][] arma(double[] w, int p, int q, boolean c, int s0) {
        int len = w.length, start = p;
        double[] eh = new double[len];
        if (q > 0) {
            int k = Math.max(p + q + 1, (int) Math.ceil(2 * Math.log(len)));
            if (len - 2 * k < 4) {
                return null;
            }
            double[][] x = new double[len - k][k + 1];
            double[] yy = new double[len - k];
            for (int t = k; t < len; t++) {
                x[t - k][0] = 1;
                for (int i = 1; i <= k; i++) {
                    x[t - k][i] = w[t - i];
                }
                yy[t - k] = w[t];
            }
            double[] a = Forecast.leastSquares(x, yy);
            for (int t = k; t < len; t++) {
                double pr = 0;
                for (int i = 0; i <= k; i++) {
                    pr += a[i] * x[t - k][i];
                }
                eh[t] = w[t] - pr;
            }
            start = Math.max(p, k + q);
        }
        int cols = (c ? 1 : 0) + p + q, rows = len - start;
        if (rows < cols + 2 || len - s0 < 2) {
            return null;
        }
        double[][] best = null;
        for (int it = 0; it < (q > 0 ? 5 : 1); it++) {
            double[] b = new double[cols];
            if (cols > 0) {
                double[][] x = new double[rows][cols];
                double[] yy = new double[rows];
                for (int t = start; t < len; t++) {
                    int j = 0;
                    if (c) {
                        x[t - start][j++] = 1;
                    }
                    for (int i = 1; i <= p; i++) {
                        x[t - start][j++] = w[t - i];
                    }
                    for (int i = 1; i <= q; i++) {
                        x[t - start][j++] = eh[t - i];
                    }
                    yy[t - start] = w[t];
                }
                b = Forecast.leastSquares(x, yy);
            }
            if (q > 0) {
                double[][] cm = new double[q][q];
                for (int j = 0; j < q; j++) {
                    cm[0][j] = -b[cols - q + j];
                    if (j > 0) {
                        cm[j][j - 1] = 1;
                    }
                }
                EigenDecomposition ed = new EigenDecomposition(new Array2DRowRealMatrix(cm));
                double mx = 0, f = 1;
                for (int j = 0; j < q; j++) {
                    mx = Math.max(mx, Math.hypot(ed.getRealEigenvalue(j), ed.getImagEigenvalue(j)));
                }
                for (int j = 0; j < q && mx > 0.98; j++) {
                    f *= 0.98 / mx;
                    b[cols - q + j] *= f;
                }
            }
            double[] e = new double[len];
            double sse = 0;
            for (int t = p; t < len; t++) {
                e[t] = w[t] - armaStep(w, e, t, p, q, c, b);
                sse += t >= s0 ? e[t] * e[t] : 0;
            }
            int cnt = len - s0;
            double aic = cnt * Math.log(Math.max(sse / cnt, 1e-300)) + 2 * cols;
            if (Double.isFinite(sse) && (best == null || aic < best[2][0])) {
                best = new double[][] {b, e, {aic}};
            }
            eh = e;
        }
        return best;
    }

    private static double armaStep(double[] w, double[] e, int t, int p, int q, boolean c, double[] b) {
        double pr = c ? b[0] : 0;
        int j = c ? 1 : 0;
        for (int i = 1; i <= p; i++) {
            pr += b[j++] * w[t - i];
        }
        for (int i = 1; i <= q; i++) {
            pr += t - i >= 0 ? b[j] * e[t - i] : 0;
            j++;
        }
        return pr;
    }

    private static Fit arima(double[] y, int h, ARIMAParameters ap) throws ZMLException {
        int n = y.length;
        boolean log = ap != null && ap.isUseLog();
        double[] z = new double[n];
        for (int t = 0; t < n; t++) {
            if (log && y[t] <= 0) {
                throw new InputDataException(100, "useLog needs positive values");
            }
            z[t] = log ? Math.log(y[t]) : y[t];
        }
        ARIMAControls fix = ap == null ? null : ap.getSimpleARIMAControls();
        ARIMAControls max = ap == null ? null : ap.getMaxSimpleARIMAControls();
        int d, pLo = 0, qLo = 0, pHi, qHi;
        if (fix != null) {
            d = order(fix, 0, 0);
            pLo = pHi = order(fix, 1, 0);
            qLo = qHi = order(fix, 2, 0);
        } else {
            d = 0;
            double[] w = z;
            double bestVar = new Variance().evaluate(z);
            for (int k = 1, md = order(max, 0, 2); k <= md && w.length > 8; k++) {
                w = diff(w);
                double v = new Variance().evaluate(w);
                if (v < bestVar) {
                    bestVar = v;
                    d = k;
                }
            }
            pHi = order(max, 1, 3);
            qHi = order(max, 2, 2);
        }
        double[][] lv = new double[d + 1][];
        lv[0] = z;
        for (int k = 1; k <= d; k++) {
            if (lv[k - 1].length < 3) {
                throw new InputDataException(100, "Series too short for differencing order " + d);
            }
            lv[k] = diff(lv[k - 1]);
        }
        double[] w = lv[d];
        boolean c = ap == null || ap.getUseConstant() == null ? d < 2 : ap.getUseConstant();
        double[][] best = null;
        int bp = 0, bq = 0;
        for (int p = pLo; p <= pHi; p++) {
            for (int q = qLo; q <= qHi; q++) {
                double[][] r = arma(w, p, q, c, Math.max(pHi, qHi));
                if (r != null && (best == null || r[2][0] < best[2][0])) {
                    best = r;
                    bp = p;
                    bq = q;
                }
            }
        }
        if (best == null) {
            throw new InputDataException(100, "Series too short for the ARIMA orders");
        }
        int len = w.length;
        double[] wf = Arrays.copyOf(w, len + h), ef = Arrays.copyOf(best[1], len + h);
        for (int t = len; t < len + h; t++) {
            wf[t] = armaStep(wf, ef, t, bp, bq, c, best[0]);
        }
        double[] f = Arrays.copyOfRange(wf, len, len + h);
        for (int k = d - 1; k >= 0; k--) {
            double last = lv[k][lv[k].length - 1];
            for (int i = 0; i < h; i++) {
                last += f[i];
                f[i] = last;
            }
        }
        double[] fitted = new double[n];
        Arrays.fill(fitted, Double.NaN);
        for (int t = bp; t < len; t++) {
            double zh = z[t + d] - best[1][t];
            fitted[t + d] = log ? Math.exp(zh) : zh;
        }
        for (int i = 0; i < h; i++) {
            f[i] = log ? Math.exp(f[i]) : f[i];
        }
        return new Fit(f, fitted, "ARIMA(" + bp + "," + d + "," + bq + ")" + (c ? " with constant" : "")
                + (log ? " on log values" : ""));
    }

    private static Fit regression(double[] y, int h, FitOLSRegression reg) throws ZMLException {
        int n = y.length;
        double[][] x = new double[n][1], xf = new double[h][1];
        for (int t = 0; t < n; t++) {
            x[t][0] = t + 1;
        }
        for (int k = 0; k < h; k++) {
            xf[k][0] = n + k + 1;
        }
        OLSRegressionResult r = (reg == null ? new FitOLSRegression() : reg).fit(y, x);
        return new Fit(r.regressionPrediction(xf), r.regressionPrediction(x),
                "Regression on time (" + r.getRegressionModel() + ", degree " + r.getDegree() + ")");
    }

    private static Fit levelShift(double[] y, int h, int m) {
        int n = y.length;
        double[] s = seasonal(y, m), d = new double[n - 1];
        for (int t = 1; t < n; t++) {
            d[t - 1] = y[t] - s[t] - y[t - 1] + s[t - 1];
        }
        double med = new Median().evaluate(d);
        double[] ad = new double[n - 1];
        for (int t = 0; t < n - 1; t++) {
            ad[t] = Math.abs(d[t] - med);
        }
        double sc = 1.4826 * new Median().evaluate(ad);
        sc = sc > 0 ? sc : new StandardDeviation().evaluate(d);
        double lim = sc * Math.max(4, new NormalDistribution().inverseCumulativeProbability(1 - 0.005 / n));
        double[] adj = new double[n];
        adj[n - 1] = y[n - 1] - s[n - 1];
        int shifts = 0;
        for (int t = n - 1; t >= 1; t--) {
            boolean jump = sc > 0 && Math.abs(d[t - 1] - med) > lim;
            shifts += jump ? 1 : 0;
            adj[t - 1] = adj[t] - (jump ? med : d[t - 1]);
        }
        for (int t = 0; t < n; t++) {
            adj[t] += s[t];
        }
        Fit f = ets(adj, h, m, null, null);
        for (int t = 0; t < n; t++) {
            f.fitted[t] += y[t] - adj[t];
        }
        return new Fit(f.fc, f.fitted, "Level shift (" + shifts + " shifts removed) + " + f.name);
    }

    private static Fit combine(ForecastModel fm, double[] y, int h, int m, ForecastParameters p) throws ZMLException {
        int n = y.length, k = Math.max(1, Math.min(h, n / 5));
        ForecastModel[] members = {ForecastModel.STL_MODELS, ForecastModel.ETS_MODELS, ForecastModel.ARIMA_MODELS,
            ForecastModel.REGRESSION_MODELS};
        List<Fit> fits = new ArrayList<>();
        List<Double> wts = new ArrayList<>();
        Exception last = null;
        for (ForecastModel mm : members) {
            try {
                Fit f = fit(mm, y, h, m, p);
                double w = 1;
                if (fm == ForecastModel.BLEND_1) {
                    w = 1 / Math.max(mse(y, f.fitted), 1e-12);
                } else if (fm == ForecastModel.BLEND_2) {
                    double[] hf = fit(mm, Arrays.copyOf(y, n - k), k, m, p).fc;
                    double s = 0;
                    for (int i = 0; i < k; i++) {
                        s += (y[n - k + i] - hf[i]) * (y[n - k + i] - hf[i]) / k;
                    }
                    w = 1 / Math.max(s, 1e-12);
                }
                if (Double.isFinite(w) && Double.isFinite(mse(y, f.fitted))) {
                    fits.add(f);
                    wts.add(w);
                }
            } catch (ZMLException | RuntimeException e) {
                last = e;
            }
        }
        if (fits.isEmpty()) {
            throw new ZMLException(102, "No member model of " + fm + " could be fitted: "
                    + (last == null ? "non-finite fit" : last.getMessage()));
        }
        double tot = 0;
        for (double w : wts) {
            tot += w;
        }
        double[] fc = new double[h], fitted = new double[n];
        StringBuilder name = new StringBuilder(fm.name()).append(" of");
        for (int i = 0; i < fits.size(); i++) {
            double w = wts.get(i) / tot;
            for (int j = 0; j < h; j++) {
                fc[j] += w * fits.get(i).fc[j];
            }
            for (int t = 0; t < n; t++) {
                fitted[t] += w * fits.get(i).fitted[t];
            }
            name.append(String.format(" [%s, weight %.3f]", fits.get(i).name, w));
        }
        return new Fit(fc, fitted, name.toString());
    }
}
