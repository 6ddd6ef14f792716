package zml.lib.scaler.minmax;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's min-max scaler (own replacement code): (x - min) / (max - min) with min and max of the
 * fitted series; a constant series scales to 0.
 */
public class MinMaxScaler {

    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    public MinMaxScaler(double[] series) throws InputDataException {
        if (series == null || series.length == 0) {
            throw new InputDataException(1005, "no values given");
        }
        for (double v : series) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
    }

    public double[] transform(double[] series) {
        double range = max - min;
        double[] out = new double[series.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = range > 0 ? (series[i] - min) / range : 0;
        }
        return out;
    }
}
