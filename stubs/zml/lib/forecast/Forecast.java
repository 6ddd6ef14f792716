package zml.lib.forecast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's common type of forecast results (own replacement code). Holds the future time axis: the
 * last input time plus multiples of the median positive step between input times. Prediction margins are half-widths
 * of normal intervals, z(level) * sigma * sqrt(step), with sigma the RMS of the in-sample one-step errors
 * (commons-math3 NormalDistribution for z).
 */
public abstract class Forecast {

    private static final double[] LEVELS = {70, 75, 80, 85, 90, 95, 99};
    protected final long[] times;

    protected Forecast(long[] sortedTimes, int horizon) throws InputDataException {
        long[] steps = new long[sortedTimes.length];
        int c = 0;
        for (int i = 1; i < sortedTimes.length; i++) {
            if (sortedTimes[i] > sortedTimes[i - 1]) {
                steps[c++] = sortedTimes[i] - sortedTimes[i - 1];
            }
        }
        if (c == 0) {
            throw new InputDataException(100, "Timestamps must increase to continue the time axis");
        }
        java.util.Arrays.sort(steps, 0, c);
        long step = steps[c / 2];
        times = new long[horizon];
        for (int k = 0; k < horizon; k++) {
            times[k] = sortedTimes[sortedTimes.length - 1] + (k + 1) * step;
        }
    }

    protected HashMap<String, Double> byTime(double[] values) {
        HashMap<String, Double> m = new HashMap<>();
        for (int k = 0; k < times.length; k++) {
            m.put(String.valueOf(times[k]), values[k]);
        }
        return m;
    }

    protected static LinkedHashMap<String, double[]> margins(double sigma, int horizon) {
        NormalDistribution nd = new NormalDistribution();
        LinkedHashMap<String, double[]> m = new LinkedHashMap<>();
        for (double lv : LEVELS) {
            double z = nd.inverseCumulativeProbability(0.5 + lv / 200);
            double[] w = new double[horizon];
            for (int k = 0; k < horizon; k++) {
                w[k] = z * sigma * Math.sqrt(k + 1);
            }
            m.put(String.valueOf(lv), w);
        }
        return m;
    }

    // Least squares by the normal equations, solved with the SVD pseudo-inverse (commons-math3).
    public static double[] leastSquares(double[][] x, double[] y) {
        int k = x[0].length;
        double[][] g = new double[k][k];
        double[] r = new double[k];
        for (int t = 0; t < y.length; t++) {
            for (int i = 0; i < k; i++) {
                r[i] += x[t][i] * y[t];
                for (int j = 0; j <= i; j++) {
                    g[i][j] += x[t][i] * x[t][j];
                }
            }
        }
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < i; j++) {
                g[j][i] = g[i][j];
            }
        }
        return new SingularValueDecomposition(new Array2DRowRealMatrix(g, false)).getSolver()
                .solve(new ArrayRealVector(r, false)).toArray();
    }
}
