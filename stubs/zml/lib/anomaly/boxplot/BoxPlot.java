package zml.lib.anomaly.boxplot;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's box plot (own replacement code). Quartiles by commons-math3 Percentile (default
 * estimation), Q0/Q4 = min/max, Tukey whisker margin 1.5·IQR, notches median ± 1.57·IQR/√n (McGill et al.),
 * outliers = values outside [Q1 - 1.5·IQR, Q3 + 1.5·IQR] in input order.
 */
public class BoxPlot {

    public BoxPlotResult boxPlot(double[] x) throws InputDataException {
        if (x == null || x.length == 0) {
            throw new InputDataException(4001, "box plot needs at least one value");
        }
        for (double v : x) {
            if (!Double.isFinite(v)) {
                throw new InputDataException(4002, "box plot input holds a missing or infinite value");
            }
        }
        Percentile pc = new Percentile();
        pc.setData(x);
        BoxPlotResult r = new BoxPlotResult();
        r.q0 = Arrays.stream(x).min().getAsDouble();
        r.q1 = pc.evaluate(25);
        r.q2 = pc.evaluate(50);
        r.q3 = pc.evaluate(75);
        r.q4 = Arrays.stream(x).max().getAsDouble();
        r.iqr = r.q3 - r.q1;
        r.whisker = 1.5 * r.iqr;
        r.notch = 1.57 * r.iqr / Math.sqrt(x.length);
        double lo = r.q1 - r.whisker, hi = r.q3 + r.whisker;
        r.outliers = Arrays.stream(x).filter(v -> v < lo || v > hi).toArray();
        return r;
    }
}
