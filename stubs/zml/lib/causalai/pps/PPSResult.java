package zml.lib.causalai.pps;

/**
 * Stand-in for zml.lib's predictive power score result (own replacement code): entry [i][j] is the score of
 * column j as a predictor of column i, in [0,1], with 1 on the diagonal.
 */
public class PPSResult {

    private final double[][] ppsMatrix;

    PPSResult(double[][] ppsMatrix) {
        this.ppsMatrix = ppsMatrix;
    }

    public double[][] getPPSMatrix() {
        return ppsMatrix;
    }
}
