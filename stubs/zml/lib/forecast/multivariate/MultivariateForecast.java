package zml.lib.forecast.multivariate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import zml.lib.exception.InputDataException;
import zml.lib.forecast.Forecast;

/**
 * Stand-in for zml.lib's VAR/VARX forecast result (own replacement code). toMap(): one map per endogenous series
 * with "forecast" (future epoch-second string to value), "predictionMargins" (see Forecast) and "lag".
 * getForecastVsTime(): chronological single-key maps, future epoch-second string to the values of all series.
 */
public class MultivariateForecast extends Forecast {

    private final double[][] values;
    private final double[] sigma;
    private final int lag;

    MultivariateForecast(long[] sortedTimes, double[][] values, double[] sigma, int lag) throws InputDataException {
        super(sortedTimes, values[0].length);
        this.values = values;
        this.sigma = sigma;
        this.lag = lag;
    }

    public List<HashMap<String, Object>> toMap() {
        List<HashMap<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            HashMap<String, Object> m = new HashMap<>();
            m.put("forecast", byTime(values[i]));
            m.put("predictionMargins", margins(sigma[i], times.length));
            m.put("lag", lag);
            out.add(m);
        }
        return out;
    }

    public ArrayList<LinkedHashMap<String, double[]>> getForecastVsTime() {
        ArrayList<LinkedHashMap<String, double[]>> out = new ArrayList<>();
        for (int k = 0; k < times.length; k++) {
            double[] v = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                v[i] = values[i][k];
            }
            LinkedHashMap<String, double[]> m = new LinkedHashMap<>();
            m.put(String.valueOf(times[k]), v);
            out.add(m);
        }
        return out;
    }
}
