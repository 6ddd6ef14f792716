package zml.lib.regression.ols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.regression.ols.ModelDesign.RegressionModel;

/**
 * Stand-in for zml.lib's OLS regression fitter (own replacement code). Each model form (see ModelDesign) is
 * fitted by commons-math3 OLSMultipleLinearRegression. Without set forms the form is LINEAR, or POLYNOMIAL when
 * the degree is above 1. Without alternatives the first set form is fitted; with alternatives every set form
 * (all forms when none is set) is tried and the one with the best adjusted R squared on the y scale is kept.
 */
public class FitOLSRegression {

    private int degree = 1;
    private boolean noIntercept;
    private boolean allowAlternativeModel;
    private List<RegressionModel> regressionModels = new ArrayList<>();

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setNoIntercept(boolean noIntercept) {
        this.noIntercept = noIntercept;
    }

    public void setAllowAlternativeModel(boolean allowAlternativeModel) {
        this.allowAlternativeModel = allowAlternativeModel;
    }

    public void setRegressionModels(Collection<RegressionModel> models) {
        regressionModels = new ArrayList<>(models);
    }

    public OLSRegressionResult fit(double[] y, double[][] X) throws ParameterException, InputDataException, OLSException {
        if (degree < 1) {
            throw new ParameterException(1101, "degree must be at least 1, got " + degree);
        }
        if (y == null || X == null || y.length != X.length || y.length == 0) {
            throw new InputDataException(1001, "target and feature rows differ or are empty");
        }
        int p = X[0].length;
        for (int i = 0; i < y.length; i++) {
            if (X[i].length != p) {
                throw new InputDataException(1002, "row " + i + " has " + X[i].length + " features, expected " + p);
            }
            if (Double.isNaN(y[i]) || Arrays.stream(X[i]).anyMatch(v -> Double.isNaN(v) || Double.isInfinite(v))) {
                throw new InputDataException(1003, "row " + i + " holds a missing or infinite value");
            }
        }
        List<RegressionModel> forms = new ArrayList<>(regressionModels);
        if (forms.isEmpty()) {
            if (allowAlternativeModel) {
                forms.addAll(Arrays.asList(RegressionModel.values()));
            } else {
                forms.add(degree > 1 ? RegressionModel.POLYNOMIAL : RegressionModel.LINEAR);
            }
        }
        if (!allowAlternativeModel) {
            forms = forms.subList(0, 1);
        }
        OLSRegressionResult best = null;
        OLSException failure = null;
        for (RegressionModel form : forms) {
            try {
                OLSRegressionResult r = OLSRegressionResult.fit(y, X, form,
                        form == RegressionModel.POLYNOMIAL ? Math.max(2, degree) : 1, noIntercept);
                if (best == null || r.getCorrectedAdjustedRSquared() > best.getCorrectedAdjustedRSquared()) {
                    best = r;
                }
            } catch (OLSException e) {
                failure = e;
            }
        }
        if (best == null) {
            throw failure;
        }
        return best;
    }
}
