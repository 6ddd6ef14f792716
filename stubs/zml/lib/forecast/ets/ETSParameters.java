package zml.lib.forecast.ets;

import zml.lib.exception.ParameterException;

/**
 * Stand-in for zml.lib's exponential smoothing settings (own replacement code). A coefficient that is set is kept
 * fixed; the others are fitted. Smoothing coefficients must lie in (0, 1], the dampening coefficient in (0, 1].
 */
public class ETSParameters {

    private double level = Double.NaN, trend = Double.NaN, seasonal = Double.NaN, dampening = Double.NaN;
    private ETSModel[] models;

    private static double check(double v, String name) throws ParameterException {
        if (!(v > 0 && v <= 1)) {
            throw new ParameterException(101, name + " must be in (0, 1]");
        }
        return v;
    }

    public void setLevelSmoothingCoefficient(double v) throws ParameterException {
        level = check(v, "LEVEL_SMOOTHING_COEFFICIENT");
    }

    public void setTrendSmoothingCoefficient(double v) throws ParameterException {
        trend = check(v, "TREND_SMOOTHING_COEFFICIENT");
    }

    public void setSeasonalSmoothingCoefficient(double v) throws ParameterException {
        seasonal = check(v, "SEASONAL_SMOOTHING_COEFFICIENT");
    }

    public void setDampeningCoefficient(double v) throws ParameterException {
        dampening = check(v, "dampeningCoefficient");
    }

    public void setModels(ETSModel[] models) {
        this.models = models;
    }

    /** Level, trend, seasonal and dampening coefficients; NaN where not set. */
    public double[] getCoefficients() {
        return new double[] {level, trend, seasonal, dampening};
    }

    public ETSModel[] getModels() {
        return models;
    }
}
