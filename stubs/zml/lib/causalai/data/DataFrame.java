package zml.lib.causalai.data;

import zml.lib.exception.InputDataException;

/**
 * Stand-in for zml.lib's causal-AI data frame (own replacement code): a set of named, equally long numeric
 * variables (time series). of(data, rowMajor, names) reads data[row][variable] when rowMajor is true and
 * data[variable][row] otherwise; without names the variables are named "0", "1", ...
 */
public class DataFrame {

    private final double[][] values;
    private final String[] names;

    private DataFrame(double[][] values, String[] names) {
        this.values = values;
        this.names = names;
    }

    public static DataFrame of(double[][] data, boolean rowMajor, String[] names) throws InputDataException {
        if (data == null || data.length == 0 || data[0].length == 0) {
            throw new InputDataException(4101, "data frame needs at least one row and one variable");
        }
        int vars = rowMajor ? data[0].length : data.length, len = rowMajor ? data.length : data[0].length;
        double[][] v = new double[vars][len];
        for (int a = 0; a < data.length; a++) {
            if (data[a].length != data[0].length) {
                throw new InputDataException(4102, "data rows differ in length");
            }
            for (int b = 0; b < data[a].length; b++) {
                if (!Double.isFinite(data[a][b])) {
                    throw new InputDataException(4103, "data holds a missing or infinite value");
                }
                v[rowMajor ? b : a][rowMajor ? a : b] = data[a][b];
            }
        }
        if (names != null && names.length != vars) {
            throw new InputDataException(4104, names.length + " names given for " + vars + " variables");
        }
        String[] n = new String[vars];
        for (int i = 0; i < vars; i++) {
            n[i] = names == null ? String.valueOf(i) : names[i];
        }
        return new DataFrame(v, n);
    }

    /** Values of variable i in time order. */
    public double[] getVariable(int i) {
        return values[i];
    }

    public String[] getNames() {
        return names.clone();
    }
}
