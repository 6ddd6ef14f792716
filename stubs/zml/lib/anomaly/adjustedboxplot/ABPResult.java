package zml.lib.anomaly.adjustedboxplot;

/**
 * Stand-in for zml.lib's adjusted box plot result (own replacement code): the statistics computed by
 * AdjustedBoxPlot.
 */
public class ABPResult {

    double medcouple, q1, q2, q3, iqr, lowerFence, upperFence, notch;
    double[] outliers;

    ABPResult() {
    }

    public double getMedcouple() { return medcouple; }

    public double getQ1() { return q1; }

    public double getQ2() { return q2; }

    public double getQ3() { return q3; }

    public double getInterQuartileRange() { return iqr; }

    public double getLowerFence() { return lowerFence; }

    public double getUpperFence() { return upperFence; }

    public double getNotchMargin() { return notch; }

    public double getLowerNotch() { return q2 - notch; }

    public double getUpperNotch() { return q2 + notch; }

    public double[] getOutliers() { return outliers; }
}
