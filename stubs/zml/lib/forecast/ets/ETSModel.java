package zml.lib.forecast.ets;

/**
 * Stand-in for zml.lib's exponential smoothing model forms (own replacement code). Name = error, trend, season:
 * additive error; trend N (none), A (additive) or Ad (damped); season N, A (additive) or M (multiplicative).
 * Accepted names: ANN, AAN, AAdN, ANA, AAA, AAdA, ANM, AAM, AAdM.
 */
public enum ETSModel {
    ANN, AAN, AAdN, ANA, AAA, AAdA, ANM, AAM, AAdM
}
