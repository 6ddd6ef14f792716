package zml.lib.regression.ols;

/**
 * Stand-in for zml.lib's OLS model design (own replacement code). Accepted RegressionModel names:
 * LINEAR (y ~ x), POLYNOMIAL (y ~ x, x^2 .. x^degree per feature, degree at least 2),
 * LOGARITHMIC (y ~ ln x, x &gt; 0), EXPONENTIAL (ln y ~ x, y &gt; 0), POWER (ln y ~ ln x, x, y &gt; 0).
 */
public class ModelDesign {

    public enum RegressionModel {
        LINEAR, POLYNOMIAL, LOGARITHMIC, EXPONENTIAL, POWER;

        boolean logX() {
            return this == LOGARITHMIC || this == POWER;
        }

        boolean logY() {
            return this == EXPONENTIAL || this == POWER;
        }
    }

    private ModelDesign() {
    }

    static double[] expand(double[] row, RegressionModel model, int degree) {
        double[] out = new double[row.length * degree];
        for (int j = 0; j < row.length; j++) {
            double x = model.logX() ? Math.log(row[j]) : row[j], p = 1;
            for (int k = 0; k < degree; k++) {
                p *= x;
                out[j * degree + k] = p;
            }
        }
        return out;
    }
}
