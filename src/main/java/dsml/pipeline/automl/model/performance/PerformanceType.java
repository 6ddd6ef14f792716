/*
 * Names the report kinds a model can be asked for; the constants carry no data.
 */
package dsml.pipeline.automl.model.performance;

/**
 * Kinds of model performance report that ExplainableModelUtils.isPerformanceTypeSupported checks.
 */
public enum PerformanceType {
    CONFUSION_MATRIX, ERROR_DISTRIBUTION, METRICS, SCATTER_PLOT
}
