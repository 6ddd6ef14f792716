package zml.lib.anomaly.boxplot;

/**
 * Stand-in for zml.lib's box plot result (own replacement code): the statistics computed by BoxPlot.
 */
public class BoxPlotResult {

    double q0, q1, q2, q3, q4, iqr, whisker, notch;
    double[] outliers;

    BoxPlotResult() {
    }

    public double getQ0() { return q0; }

    public double getQ1() { return q1; }

    public double getQ2() { return q2; }

    public double getQ3() { return q3; }

    public double getQ4() { return q4; }

    public double getInterQuartileRange() { return iqr; }

    public double getWhiskerMarginTukeyStyle() { return whisker; }

    public double getNotchMargin() { return notch; }

    public double getLowerNotch() { return q2 - notch; }

    public double getUpperNotch() { return q2 + notch; }

    public double[] getOutliers() { return outliers; }
}
