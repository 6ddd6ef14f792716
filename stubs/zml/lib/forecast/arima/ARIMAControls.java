package zml.lib.forecast.arima;

import zml.lib.exception.ParameterException;

/**
 * Stand-in for zml.lib's ARIMA order triple (own replacement code): d, p, q; -1 means not set.
 */
public class ARIMAControls {

    private int d = -1, p = -1, q = -1;

    private static int check(int v) throws ParameterException {
        if (v < 0 || v > 10) {
            throw new ParameterException(101, "ARIMA orders must be between 0 and 10");
        }
        return v;
    }

    public void setOrderForDifferencing(int v) throws ParameterException {
        d = check(v);
    }

    public void setOrderForAutoRegression(int v) throws ParameterException {
        p = check(v);
    }

    public void setOrderForMovingAverage(int v) throws ParameterException {
        q = check(v);
    }

    public int getOrderForDifferencing() {
        return d;
    }

    public int getOrderForAutoRegression() {
        return p;
    }

    public int getOrderForMovingAverage() {
        return q;
    }
}
