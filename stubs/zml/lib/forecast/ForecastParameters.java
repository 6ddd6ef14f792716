package zml.lib.forecast;

import zml.lib.exception.ParameterException;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.stl.STLModel;
import zml.lib.regression.ols.FitOLSRegression;

/**
 * Stand-in for zml.lib's forecast settings (own replacement code). Plain holder. Horizon defaults to 10 steps.
 * Frequency: a seasonal period &gt;= 2, or 1 for none; when absent the period is detected from the data.
 * Lags: optimalLag fixes the VAR lag, maxLag bounds its AIC search. Bounds and report options (count: no
 * negatives, percentage: within [0, 100], integer: rounded) apply to the forecast values.
 */
public class ForecastParameters {

    private boolean allowUnivariateModel = true, asCount, asPercentage, reportAsInteger;
    private int optimalLag = -1, maxLag = -1, forecast = 10;
    private int[] frequencies;
    private boolean[] validateFrequencies;
    private double upperBound = Double.NaN, lowerBound = Double.NaN;
    private ForecastModel[] forecastModels;
    private STLModel[] stlModels;
    private ETSParameters[] etsParameters;
    private ARIMAParameters[] arimaParameters;
    private FitOLSRegression[] regressionParameters;

    private static int positive(int v, String name) throws ParameterException {
        if (v < 1) {
            throw new ParameterException(101, name + " must be at least 1");
        }
        return v;
    }

    public void setAllowUnivariateModel(boolean b) {
        allowUnivariateModel = b;
    }

    public void setOptimalLag(int v) throws ParameterException {
        optimalLag = positive(v, "optimalLag");
    }

    public void setMaxLag(int v) throws ParameterException {
        maxLag = positive(v, "maxLag");
    }

    public void setForecast(int v) throws ParameterException {
        forecast = positive(v, "forecast");
    }

    public void setFrequencies(int[] f) throws ParameterException {
        for (int v : f) {
            positive(v, "frequency");
        }
        frequencies = f;
    }

    public void setValidateFrequencies(boolean[] b) {
        validateFrequencies = b;
    }

    public void setAsCount(boolean b) {
        asCount = b;
    }

    public void setAsPercentage(boolean b) {
        asPercentage = b;
    }

    public void setReportAsInteger(boolean b) {
        reportAsInteger = b;
    }

    public void setUpperBound(double v) {
        upperBound = v;
    }

    public void setLowerBound(double v) {
        lowerBound = v;
    }

    public void setForecastModels(ForecastModel[] m) {
        forecastModels = m;
    }

    public void setSTLModels(STLModel[] m) {
        stlModels = m;
    }

    public void setETSParameters(ETSParameters[] p) {
        etsParameters = p;
    }

    public void setARIMAParameters(ARIMAParameters[] p) {
        arimaParameters = p;
    }

    public void setRegressionParameters(FitOLSRegression[] p) {
        regressionParameters = p;
    }

    public boolean isAllowUnivariateModel() {
        return allowUnivariateModel;
    }

    public int getOptimalLag() {
        return optimalLag;
    }

    public int getMaxLag() {
        return maxLag;
    }

    public int getForecast() {
        return forecast;
    }

    public int[] getFrequencies() {
        return frequencies;
    }

    public boolean[] getValidateFrequencies() {
        return validateFrequencies;
    }

    public ForecastModel[] getForecastModels() {
        return forecastModels;
    }

    public STLModel[] getSTLModels() {
        return stlModels;
    }

    public ETSParameters[] getETSParameters() {
        return etsParameters;
    }

    public ARIMAParameters[] getARIMAParameters() {
        return arimaParameters;
    }

    public FitOLSRegression[] getRegressionParameters() {
        return regressionParameters;
    }

    /** Applies the bounds and report options to forecast values (in place) and returns them. */
    public double[] report(double[] v) throws ParameterException {
        if (lowerBound > upperBound) {
            throw new ParameterException(101, "lowerBound must not exceed upperBound");
        }
        for (int i = 0; i < v.length; i++) {
            double x = v[i];
            x = Double.isNaN(lowerBound) ? x : Math.max(lowerBound, x);
            x = Double.isNaN(upperBound) ? x : Math.min(upperBound, x);
            x = asCount || asPercentage ? Math.max(0, x) : x;
            x = asPercentage ? Math.min(100, x) : x;
            v[i] = reportAsInteger ? Math.round(x) : x;
        }
        return v;
    }
}
