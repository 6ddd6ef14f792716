package zml.lib.forecast.stl;

/**
 * Stand-in for zml.lib's STL forecast variants (own replacement code): how the seasonally adjusted series is
 * forecast after the seasonal-trend decomposition (see UnivariateForecastHandler). Accepted names:
 * NAIVE (last value), DRIFT (last value plus the mean step), LINEAR (least-squares line on time),
 * ETS (automatic non-seasonal exponential smoothing; the default when none is given).
 */
public enum STLModel {
    NAIVE, DRIFT, LINEAR, ETS
}
