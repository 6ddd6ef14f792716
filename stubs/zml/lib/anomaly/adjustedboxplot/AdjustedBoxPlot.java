package zml.lib.anomaly.adjustedboxplot;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's adjusted box plot (own replacement code). Skewness by the medcouple (Brys, Hubert and
 * Struyf 2004: median of the kernel h(xi,xj) = ((xi-m)-(m-xj))/(xi-xj) over xi >= m >= xj, with the usual sign
 * kernel for ties at the median), found by bisection on the kernel value with a monotone two-pointer count per
 * step. Fences of Hubert and Vandervieren (2008): MC >= 0 gives [Q1 - 1.5e^(-4MC)·IQR, Q3 + 1.5e^(3MC)·IQR],
 * MC < 0 gives [Q1 - 1.5e^(-3MC)·IQR, Q3 + 1.5e^(4MC)·IQR]. Quartiles by commons-math3 Percentile, notches
 * median ± 1.57·IQR/√n, outliers = values outside the fences in input order. With skipNaN NaN values are left
 * out; otherwise they are rejected.
 */
public class AdjustedBoxPlot {

    public ABPResult adjustedBoxPlot(double[] data, boolean skipNaN) throws InputDataException {
        if (data == null) {
            throw new InputDataException(4011, "adjusted box plot needs data");
        }
        double[] x = skipNaN ? Arrays.stream(data).filter(v -> !Double.isNaN(v)).toArray() : data;
        if (x.length == 0) {
            throw new InputDataException(4011, "adjusted box plot needs at least one value");
        }
        for (double v : x) {
            if (!Double.isFinite(v)) {
                throw new InputDataException(4012, "adjusted box plot input holds a missing or infinite value");
            }
        }
        Percentile pc = new Percentile();
        pc.setData(x);
        ABPResult r = new ABPResult();
        r.q1 = pc.evaluate(25);
        r.q2 = pc.evaluate(50);
        r.q3 = pc.evaluate(75);
        r.iqr = r.q3 - r.q1;
        double mc = medcouple(x);
        r.medcouple = mc;
        r.lowerFence = r.q1 - 1.5 * Math.exp((mc >= 0 ? -4 : -3) * mc) * r.iqr;
        r.upperFence = r.q3 + 1.5 * Math.exp((mc >= 0 ? 3 : 4) * mc) * r.iqr;
        r.notch = 1.57 * r.iqr / Math.sqrt(x.length);
        r.outliers = Arrays.stream(x).filter(v -> v < r.lowerFence || v > r.upperFence).toArray();
        return r;
    }

    private static double medcouple(double[] x) {
        double[] s = x.clone();
        Arrays.sort(s);
        int n = s.length;
        double m = n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2;
        // zp: values above the median (descending), zn: values below it (descending), k ties at the median.
        int k = 0, q = 0;
        for (double v : s) {
            if (v == m) {
                k++;
            } else if (v < m) {
                q++;
            }
        }
        int p = n - k - q;
        double[] zp = new double[p], zn = new double[q];
        for (int i = 0; i < p; i++) {
            zp[i] = s[n - 1 - i] - m;
        }
        for (int j = 0; j < q; j++) {
            zn[j] = s[q - 1 - j] - m;
        }
        long total = (long) (p + k) * (q + k);
        if (total == 0) {
            return 0;
        }
        return total % 2 == 1 ? kth(zp, zn, k, (total + 1) / 2)
                : (kth(zp, zn, k, total / 2) + kth(zp, zn, k, total / 2 + 1)) / 2;
    }

    // Smallest kernel value v with #{h <= v} >= r.
    private static double kth(double[] zp, double[] zn, int k, long r) {
        if (count(zp, zn, k, -1) >= r) {
            return -1;
        }
        double lo = -1, hi = 1;
        while (true) {
            double mid = lo + (hi - lo) / 2;
            if (mid <= lo || mid >= hi) {
                return hi;
            }
            if (count(zp, zn, k, mid) >= r) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
    }

    // #{h <= t}: kernel values of above/below pairs by two pointers (h falls along a row and down a column),
    // plus the fixed -1/0/+1 values of pairs that involve ties at the median.
    private static long count(double[] zp, double[] zn, int k, double t) {
        long c = 0;
        int j = 0;
        for (int i = zp.length - 1; i >= 0; i--) {
            while (j < zn.length && (zp[i] + zn[j]) / (zp[i] - zn[j]) > t) {
                j++;
            }
            c += zn.length - j;
        }
        long tiePairs = (long) k * (k - 1) / 2;
        if (t >= -1) {
            c += (long) k * zn.length + tiePairs;
        }
        if (t >= 0) {
            c += k;
        }
        if (t >= 1) {
            c += (long) k * zp.length + tiePairs;
        }
        return c;
    }
}
