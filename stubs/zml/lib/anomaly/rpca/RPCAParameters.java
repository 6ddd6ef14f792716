package zml.lib.anomaly.rpca;

import zml.lib.exception.ParameterException;

/**
 * Stand-in for zml.lib's robust PCA anomaly parameters (own replacement code); OutlierDetector describes the
 * effect of each. Defaults: leastSeason 2, recentPoints 0 (all points), forceDiff false, filters 0 (none).
 * Negative values, and a leastSeason below 2, are rejected.
 */
public class RPCAParameters {

    int leastSeason = 2;
    int recentPoints = 0;
    boolean forceDiff = false;
    int filterAnomaliesBelow = 0;
    int filterLowerAnomaliesBelow = 0;
    int filterUpperAnomaliesBelow = 0;

    public void setLeastSeason(int leastSeason) throws ParameterException {
        check("leastSeason", leastSeason, 2);
        this.leastSeason = leastSeason;
    }

    public void setRecentPoints(int recentPoints) throws ParameterException {
        check("recentPoints", recentPoints, 0);
        this.recentPoints = recentPoints;
    }

    public void setForceDiff(boolean forceDiff) {
        this.forceDiff = forceDiff;
    }

    public void setFilterAnomaliesBelow(int percent) throws ParameterException {
        check("filterAnomaliesBelow", percent, 0);
        this.filterAnomaliesBelow = percent;
    }

    public void setFilterLowerAnomaliesBelow(int percent) throws ParameterException {
        check("filterLowerAnomaliesBelow", percent, 0);
        this.filterLowerAnomaliesBelow = percent;
    }

    public void setFilterUpperAnomaliesBelow(int percent) throws ParameterException {
        check("filterUpperAnomaliesBelow", percent, 0);
        this.filterUpperAnomaliesBelow = percent;
    }

    private static void check(String name, int value, int min) throws ParameterException {
        if (value < min) {
            throw new ParameterException(4021, name + " must be at least " + min + ", got " + value);
        }
    }
}
