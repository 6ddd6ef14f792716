package zml.lib.forecast.univariate;

import java.util.HashMap;
import zml.lib.exception.InputDataException;
import zml.lib.forecast.Forecast;

/**
 * Stand-in for zml.lib's univariate forecast result (own replacement code). toMap(): "forecast" = future
 * epoch-second string to value, "predictionMargins" = level ("70.0" .. "99.0") to one half-width per step
 * (see Forecast), "model" = the fitted model.
 */
public class UnivariateForecast extends Forecast {

    private final double[] values;
    private final double sigma;
    private final String model;

    UnivariateForecast(long[] sortedTimes, double[] values, double sigma, String model) throws InputDataException {
        super(sortedTimes, values.length);
        this.values = values;
        this.sigma = sigma;
        this.model = model;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("forecast", byTime(values));
        m.put("predictionMargins", margins(sigma, values.length));
        m.put("model", model);
        return m;
    }
}
