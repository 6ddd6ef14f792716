package zml.lib.forecast;

/**
 * Stand-in for zml.lib's choice of univariate forecast model (own replacement code). The methods are named in
 * zml.lib.forecast.univariate.UnivariateForecastHandler.
 */
public enum ForecastModel {
    STL_MODELS, ETS_MODELS, ARIMA_MODELS, REGRESSION_MODELS, ENSEMBLE_MODEL, BLEND_1, BLEND_2,
    LEVEL_SHIFT_FORECAST_MODEL
}
