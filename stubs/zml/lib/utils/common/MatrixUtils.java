package zml.lib.utils.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's matrix helpers (own replacement code): plain row-major double[][] copies; a value
 * searched for as NaN matches NaN cells.
 */
public final class MatrixUtils {

    private MatrixUtils() {
    }

    public static double[] getColumn(double[][] m, int col) throws InputDataException {
        check(m, col);
        double[] out = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            out[i] = m[i][col];
        }
        return out;
    }

    public static double[][] getColumnMatrix(double[][] m, int col) throws InputDataException {
        double[] c = getColumn(m, col);
        double[][] out = new double[c.length][];
        for (int i = 0; i < c.length; i++) {
            out[i] = new double[] {c[i]};
        }
        return out;
    }

    public static double[][] removeColumn(double[][] m, int col) throws InputDataException {
        check(m, col);
        double[][] out = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            out[i] = new double[m[i].length - 1];
            System.arraycopy(m[i], 0, out[i], 0, col);
            System.arraycopy(m[i], col + 1, out[i], col, m[i].length - col - 1);
        }
        return out;
    }

    public static double[][] setColumn(double[][] m, double[] values, int col) throws InputDataException {
        check(m, col);
        if (values.length != m.length) {
            throw new InputDataException(1006, "column has " + values.length + " values for " + m.length + " rows");
        }
        for (int i = 0; i < m.length; i++) {
            m[i][col] = values[i];
        }
        return m;
    }

    public static double[][] transpose(double[][] m) throws InputDataException {
        if (m == null || m.length == 0) {
            throw new InputDataException(1007, "empty matrix");
        }
        double[][] out = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < out.length; j++) {
                out[j][i] = m[i][j];
            }
        }
        return out;
    }

    public static double[][] copy(double[][] m) {
        double[][] out = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            out[i] = m[i].clone();
        }
        return out;
    }

    private static boolean matches(double a, double value) {
        return Double.isNaN(value) ? Double.isNaN(a) : a == value;
    }

    public static double[][] removeRowsWith(double[][] m, double value) {
        ArrayList<double[]> kept = new ArrayList<>();
        for (double[] row : m) {
            boolean hit = false;
            for (double a : row) {
                hit |= matches(a, value);
            }
            if (!hit) {
                kept.add(row.clone());
            }
        }
        return kept.toArray(new double[0][]);
    }

    public static List<Integer> getColumnsWith(double[][] m, double value) {
        ArrayList<Integer> cols = new ArrayList<>();
        int width = m.length == 0 ? 0 : m[0].length;
        for (int j = 0; j < width; j++) {
            for (double[] row : m) {
                if (matches(row[j], value)) {
                    cols.add(j);
                    break;
                }
            }
        }
        return cols;
    }

    /** Selects the given columns, in list order. */
    public static double[][] getSubmatrix(List<Integer> colIndices, double[][] m) {
        double[][] out = new double[m.length][colIndices.size()];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < out[i].length; j++) {
                out[i][j] = m[i][colIndices.get(j)];
            }
        }
        return out;
    }

    /** Selects the given rows, in list order. */
    public static double[][] getSubmatrix(double[][] m, List<Integer> rowIndices) {
        double[][] out = new double[rowIndices.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = m[rowIndices.get(i)].clone();
        }
        return out;
    }

    public static double[][] removeRows(List<Integer> rowIndices, double[][] m) {
        HashSet<Integer> drop = new HashSet<>(rowIndices);
        ArrayList<double[]> kept = new ArrayList<>();
        for (int i = 0; i < m.length; i++) {
            if (!drop.contains(i)) {
                kept.add(m[i].clone());
            }
        }
        return kept.toArray(new double[0][]);
    }

    private static void check(double[][] m, int col) throws InputDataException {
        if (m == null || m.length == 0 || col < 0 || col >= m[0].length) {
            throw new InputDataException(1008, "column " + col + " is outside the matrix");
        }
    }
}
