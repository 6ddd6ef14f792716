package zml.lib.causalai.conditionalindependence;

/**
 * Stand-in for zml.lib's conditional independence test type (own replacement code): tests X ⟂ Y | Z on
 * equally long samples; z holds one array per conditioning variable (may be empty).
 */
public interface ConditionalIndependenceTest {

    /** Returns {statistic, p-value} of the null hypothesis of conditional independence. */
    double[] test(double[] x, double[] y, double[][] z);
}
