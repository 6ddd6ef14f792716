package zml.lib.causalai.conditionalindependence;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Stand-in for zml.lib's partial correlation test (own replacement code): X and Y are regressed on Z (with
 * intercept) by commons-math3 OLS, the statistic is the Pearson correlation r of the residuals, and the p-value
 * is two-sided from Student's t = r·√(df/(1-r²)) with df = n - 2 - |Z|. Degenerate cases (residuals flat to rounding,
 * singular Z, df < 1) give r = 0, p = 1. Stateless and thread-safe.
 */
public class PartialCorrelation implements ConditionalIndependenceTest {

    @Override
    public double[] test(double[] x, double[] y, double[][] z) {
        int n = x.length, k = z == null ? 0 : z.length;
        double df = n - 2 - k;
        double[] none = {0, 1};
        if (df < 1) {
            return none;
        }
        double[] rx = x, ry = y;
        if (k > 0) {
            double[][] design = new double[n][k];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < k; j++) {
                    design[i][j] = z[j][i];
                }
            }
            try {
                rx = residuals(x, design);
                ry = residuals(y, design);
            } catch (MathIllegalArgumentException e) {
                return none;
            }
        }
        double r = new PearsonsCorrelation().correlation(rx, ry);
        if (Double.isNaN(r) || flat(rx, x) || flat(ry, y)) {
            return none;
        }
        r = Math.max(-1, Math.min(1, r));
        if (Math.abs(r) == 1) {
            return new double[] {r, 0};
        }
        double t = r * Math.sqrt(df / (1 - r * r));
        return new double[] {r, 2 * new TDistribution(df).cumulativeProbability(-Math.abs(t))};
    }

    // Residuals at rounding level (relative to the raw values) carry no signal.
    private static boolean flat(double[] res, double[] raw) {
        double a = 0, b = 0, mean = 0;
        for (double v : res) {
            mean += v / res.length;
        }
        for (int i = 0; i < res.length; i++) {
            a += (res[i] - mean) * (res[i] - mean);
            b += raw[i] * raw[i];
        }
        return a <= 1e-20 * b;
    }

    private static double[] residuals(double[] v, double[][] design) {
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.newSampleData(v, design);
        return ols.estimateResiduals();
    }
}
