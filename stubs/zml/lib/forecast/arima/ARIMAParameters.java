package zml.lib.forecast.arima;

/**
 * Stand-in for zml.lib's ARIMA settings (own replacement code): fixed orders, or maximum orders for the automatic
 * search; constant (null = on when d &lt; 2) and log transform.
 */
public class ARIMAParameters {

    private ARIMAControls simple, max;
    private Boolean useConstant;
    private boolean useLog;

    public void setSimpleARIMAControls(ARIMAControls c) {
        simple = c;
    }

    public void setMaxSimpleARIMAControls(ARIMAControls c) {
        max = c;
    }

    public void setUseConstant(boolean b) {
        useConstant = b;
    }

    public void setUseLog(boolean b) {
        useLog = b;
    }

    public ARIMAControls getSimpleARIMAControls() {
        return simple;
    }

    public ARIMAControls getMaxSimpleARIMAControls() {
        return max;
    }

    public Boolean getUseConstant() {
        return useConstant;
    }

    public boolean isUseLog() {
        return useLog;
    }
}
