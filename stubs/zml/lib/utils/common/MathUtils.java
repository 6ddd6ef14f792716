package zml.lib.utils.common;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's math helpers (own replacement code): midMean is the interquartile mean (mean of the
 * values between the first and third quartile, commons-math3 Percentile), mode the most frequent value
 * (smallest on ties, StatUtils.mode), sum StatUtils.sum.
 */
public final class MathUtils {

    private MathUtils() {
    }

    public static double midMean(double[] x) throws InputDataException {
        check(x);
        Percentile percentile = new Percentile();
        percentile.setData(x);
        double q1 = percentile.evaluate(25), q3 = percentile.evaluate(75), sum = 0;
        int count = 0;
        for (double v : x) {
            if (v >= q1 && v <= q3) {
                sum += v;
                count++;
            }
        }
        return sum / count;
    }

    public static double mode(double[] x) throws InputDataException {
        check(x);
        return StatUtils.mode(x)[0];
    }

    public static double sum(double[] x) {
        return StatUtils.sum(x);
    }

    private static void check(double[] x) throws InputDataException {
        if (x == null || x.length == 0) {
            throw new InputDataException(1005, "no values given");
        }
    }
}
