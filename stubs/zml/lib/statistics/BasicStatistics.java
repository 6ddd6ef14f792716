package zml.lib.statistics;

import org.apache.commons.math3.stat.descriptive.moment.Variance;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's basic statistics (own replacement code): sample variance (n - 1 denominator) by
 * commons-math3 Variance, and its square root as standard deviation.
 */
public class BasicStatistics {

    private final double variance;

    public BasicStatistics(double[] data) throws InputDataException {
        if (data == null || data.length == 0) {
            throw new InputDataException(1005, "no values given");
        }
        variance = new Variance().evaluate(data);
    }

    public double getVariance() {
        return variance;
    }

    public double getStandardDeviation() {
        return Math.sqrt(variance);
    }
}
