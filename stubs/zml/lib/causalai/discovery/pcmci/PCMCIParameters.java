package zml.lib.causalai.discovery.pcmci;

/**
 * Stand-in for zml.lib's PCMCI parameters (own replacement code). Lags minLag..maxLag (default 1..1);
 * maxConditions: largest condition set size in the PC1 stage, maxCombinations: condition sets tried per size
 * and link in PC1 (default 1); maxChildConditions / maxParentConditions: strongest parents of the child /
 * of the lagged parent used as conditions in the MCI stage; alpha (default 0.05): significance level of both
 * stages; valueAbsThreshold (default 0): smallest |partial correlation| of a reported link. Condition limits
 * default to unbounded; negative limits count as 0.
 */
public class PCMCIParameters {

    int minLag = 1;
    int maxLag = 1;
    int maxParentConditions = Integer.MAX_VALUE;
    int maxChildConditions = Integer.MAX_VALUE;
    int maxConditions = Integer.MAX_VALUE;
    int maxCombinations = 1;
    double alpha = 0.05;
    double valueAbsThreshold = 0;

    public void setMinLag(int minLag) {
        this.minLag = minLag;
    }

    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }

    public void setMaxParentConditions(int maxParentConditions) {
        this.maxParentConditions = Math.max(0, maxParentConditions);
    }

    public void setMaxChildConditions(int maxChildConditions) {
        this.maxChildConditions = Math.max(0, maxChildConditions);
    }

    public void setMaxConditions(int maxConditions) {
        this.maxConditions = Math.max(0, maxConditions);
    }

    public void setMaxCombinations(int maxCombinations) {
        this.maxCombinations = Math.max(0, maxCombinations);
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public void setValueAbsThreshold(double valueAbsThreshold) {
        this.valueAbsThreshold = valueAbsThreshold;
    }
}
