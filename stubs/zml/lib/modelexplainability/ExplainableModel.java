package zml.lib.modelexplainability;

import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's explainable model interface (own replacement code): single-row predictions that
 * ModelExplanations and the what-if analysis evaluate.
 */
public interface ExplainableModel {

    double regressionPrediction(double[] row) throws ZMLException;

    /** The class code the training target carried. */
    int classificationPrediction(double[] row) throws ZMLException;
}
