package zml.lib.regression.ols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.modelexplainability.ExplainableModel;
import zml.lib.regression.ols.ModelDesign.RegressionModel;

/**
 * Stand-in for zml.lib's OLS regression result (own replacement code), fitted by commons-math3
 * OLSMultipleLinearRegression on the design of ModelDesign (columns feature by feature, powers 1..degree).
 * Design columns that are constant or collinear with earlier ones (Gram-Schmidt test) are removed
 * (getRemovals, their coefficient is 0). Coefficients start with the intercept when there is one.
 * Plain statistics are on the fitted scale (ln y for EXPONENTIAL/POWER); accuracy (R squared) and the
 * "corrected" values are on the y scale about the mean of y. Confidence intervals are t multiplier times
 * standard error per coefficient, for the levels 90, 95 and 99.
 */
public class OLSRegressionResult implements ExplainableModel {

    private static final double[] LEVELS = {90.0, 95.0, 99.0};

    private RegressionModel regressionModel;
    private int degree;
    private boolean noIntercept;
    private int nFeatures;
    private int sampleSize;
    private double[] coefficients;
    private double[] coefficientStdErrors;
    private double[] tValues;
    private double[] residuals;
    private double[] xMeans;
    private double[] xSSAboutMean;
    private ArrayList<Integer> removals = new ArrayList<>();
    private HashMap<Double, double[]> ciAroundCoefficients = new HashMap<>();
    private HashMap<Double, Double> tMultipliers = new HashMap<>();
    private double rSquared, adjustedRSquared, accuracy, correctedAdjustedRSquared, fStatistic, pValue;
    private double mse, rmse, correctedRMSE, residualStdError, residualStdev, ySEAboutEstimates;
    private int degreesOfFreedomForError, correctedDegreesOfFreedom, correctedDegreesOfFreedomTotal;

    OLSRegressionResult() {
    }

    static OLSRegressionResult fit(double[] y, double[][] X, RegressionModel form, int degree, boolean noIntercept)
            throws OLSException {
        int n = y.length;
        for (int i = 0; i < n; i++) {
            if (form.logY() && y[i] <= 0) {
                throw new OLSException(1201, form + " model needs a positive target");
            }
            for (double v : X[i]) {
                if (form.logX() && v <= 0) {
                    throw new OLSException(1202, form + " model needs positive features");
                }
            }
        }
        OLSRegressionResult r = new OLSRegressionResult();
        r.regressionModel = form;
        r.degree = degree;
        r.noIntercept = noIntercept;
        r.nFeatures = X[0].length;
        r.sampleSize = n;
        double[][] z = new double[n][];
        double[] yt = new double[n];
        for (int i = 0; i < n; i++) {
            z[i] = ModelDesign.expand(X[i], form, degree);
            yt[i] = form.logY() ? Math.log(y[i]) : y[i];
        }
        int q = z[0].length;
        r.xMeans = new double[q];
        r.xSSAboutMean = new double[q];
        // Gram-Schmidt over the design columns: a column with no part left outside the span is removed.
        ArrayList<double[]> basis = new ArrayList<>();
        if (!noIntercept) {
            double[] one = new double[n];
            java.util.Arrays.fill(one, 1 / Math.sqrt(n));
            basis.add(one);
        }
        ArrayList<Integer> kept = new ArrayList<>();
        for (int c = 0; c < q; c++) {
            double[] v = new double[n];
            for (int i = 0; i < n; i++) {
                v[i] = z[i][c];
            }
            r.xMeans[c] = StatUtils.mean(v);
            for (double x : v) {
                r.xSSAboutMean[c] += (x - r.xMeans[c]) * (x - r.xMeans[c]);
            }
            double norm0 = Math.sqrt(StatUtils.sumSq(v));
            for (double[] b : basis) {
                double dot = 0;
                for (int i = 0; i < n; i++) {
                    dot += v[i] * b[i];
                }
                for (int i = 0; i < n; i++) {
                    v[i] -= dot * b[i];
                }
            }
            double norm = Math.sqrt(StatUtils.sumSq(v));
            if (norm0 == 0 || norm <= 1e-9 * norm0 || Double.isNaN(norm)) {
                r.removals.add(c);
            } else {
                for (int i = 0; i < n; i++) {
                    v[i] /= norm;
                }
                basis.add(v);
                kept.add(c);
            }
        }
        int off = noIntercept ? 0 : 1, k = kept.size(), p = k + off, dfErr = n - p;
        if (k == 0 && noIntercept) {
            throw new OLSException(1203, "no usable feature column");
        }
        if (dfErr < 1) {
            throw new OLSException(1204, "need more rows than the " + p + " model parameters, got " + n);
        }
        double[][] zk = new double[n][k];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k; j++) {
                zk[i][j] = z[i][kept.get(j)];
            }
        }
        double[] beta, se, fitted = new double[n];
        double sse, tss;
        if (k == 0) {
            double mean = StatUtils.mean(yt);
            beta = new double[] {mean};
            se = new double[] {Math.sqrt(StatUtils.variance(yt) / n)};
            r.residuals = new double[n];
            for (int i = 0; i < n; i++) {
                r.residuals[i] = yt[i] - mean;
            }
            sse = StatUtils.sumSq(r.residuals);
            tss = sse;
        } else {
            try {
                OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
                ols.setNoIntercept(noIntercept);
                ols.newSampleData(yt, zk);
                beta = ols.estimateRegressionParameters();
                se = ols.estimateRegressionParametersStandardErrors();
                r.residuals = ols.estimateResiduals();
                sse = ols.calculateResidualSumOfSquares();
                tss = ols.calculateTotalSumOfSquares();
            } catch (RuntimeException e) {
                throw new OLSException(1205, "least squares fit failed: " + e.getMessage());
            }
        }
        r.coefficients = new double[q + off];
        r.coefficientStdErrors = new double[q + off];
        r.tValues = new double[q + off];
        java.util.Arrays.fill(r.coefficientStdErrors, Double.NaN);
        java.util.Arrays.fill(r.tValues, Double.NaN);
        for (int j = 0; j < p; j++) {
            int c = j < off ? 0 : kept.get(j - off) + off;
            r.coefficients[c] = beta[j];
            r.coefficientStdErrors[c] = se[j];
            r.tValues[c] = beta[j] / se[j];
        }
        TDistribution t = new TDistribution(dfErr);
        for (double level : LEVELS) {
            double m = t.inverseCumulativeProbability(0.5 + level / 200);
            r.tMultipliers.put(level, m);
            double[] half = new double[q + off];
            for (int c = 0; c < half.length; c++) {
                half[c] = m * r.coefficientStdErrors[c];
            }
            r.ciAroundCoefficients.put(level, half);
        }
        int dfModel = p - off;
        r.degreesOfFreedomForError = dfErr;
        r.correctedDegreesOfFreedom = dfModel;
        r.correctedDegreesOfFreedomTotal = n - 1;
        r.rSquared = tss > 0 ? 1 - sse / tss : Double.NaN;
        r.adjustedRSquared = 1 - (1 - r.rSquared) * (noIntercept ? n : n - 1) / dfErr;
        r.mse = sse / dfErr;
        r.rmse = Math.sqrt(sse / n);
        r.residualStdError = Math.sqrt(r.mse);
        r.residualStdev = Math.sqrt(StatUtils.variance(r.residuals));
        r.fStatistic = dfModel > 0 ? ((tss - sse) / dfModel) / r.mse : Double.NaN;
        r.pValue = dfModel == 0 ? Double.NaN : sse == 0 ? 0
                : 1 - new FDistribution(dfModel, dfErr).cumulativeProbability(r.fStatistic);
        double my = StatUtils.mean(y), sseY = 0, sstY = 0;
        for (int i = 0; i < n; i++) {
            double e = y[i] - r.predictRow(X[i]);
            sseY += e * e;
            sstY += (y[i] - my) * (y[i] - my);
        }
        r.accuracy = sstY > 0 ? 1 - sseY / sstY : Double.NaN;
        r.correctedAdjustedRSquared = 1 - (1 - r.accuracy) * (n - 1) / dfErr;
        r.correctedRMSE = Math.sqrt(sseY / n);
        r.ySEAboutEstimates = Math.sqrt(sseY / dfErr);
        return r;
    }

    private double predictRow(double[] row) {
        double[] z = ModelDesign.expand(row, regressionModel, degree);
        int off = noIntercept ? 0 : 1;
        double s = off == 1 ? coefficients[0] : 0;
        for (int c = 0; c < z.length; c++) {
            if (coefficients[c + off] != 0) {
                s += coefficients[c + off] * z[c];
            }
        }
        return regressionModel.logY() ? Math.exp(s) : s;
    }

    public double[] regressionPrediction(double[][] X) throws InputDataException {
        double[] out = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            out[i] = regressionPrediction(X[i]);
        }
        return out;
    }

    @Override
    public double regressionPrediction(double[] row) throws InputDataException {
        if (row == null || row.length != nFeatures) {
            throw new InputDataException(1004, "query row needs " + nFeatures + " features");
        }
        return predictRow(row);
    }

    @Override
    public int classificationPrediction(double[] row) throws ZMLException {
        throw new ZMLException(1206, "an OLS regression model does not classify");
    }

    public RegressionModel getRegressionModel() {
        return regressionModel;
    }

    public int getDegree() {
        return degree;
    }

    public boolean isNoIntercept() {
        return noIntercept;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    public double[] getCoefficientStdErrors() {
        return coefficientStdErrors;
    }

    public double[] getTValues() {
        return tValues;
    }

    public double[] getResiduals() {
        return residuals;
    }

    public double[] getXMeans() {
        return xMeans;
    }

    public double[] getXSSAboutMean() {
        return xSSAboutMean;
    }

    public ArrayList<Integer> getRemovals() {
        return removals;
    }

    public HashMap<Double, double[]> getCIAroundCoefficients() {
        return ciAroundCoefficients;
    }

    public Map<Double, Double> getTMultipliers() {
        return tMultipliers;
    }

    public double getRSquared() {
        return rSquared;
    }

    public double getAdjustedRSquared() {
        return adjustedRSquared;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getCorrectedAdjustedRSquared() {
        return correctedAdjustedRSquared;
    }

    public double getFStatistic() {
        return fStatistic;
    }

    public double getPValue() {
        return pValue;
    }

    public double getMSE() {
        return mse;
    }

    public double getRMSE() {
        return rmse;
    }

    public double getCorrectedRMSE() {
        return correctedRMSE;
    }

    public double getResidualStdError() {
        return residualStdError;
    }

    public double getResidualStdev() {
        return residualStdev;
    }

    public double getYSEAboutEstimates() {
        return ySEAboutEstimates;
    }

    public int getDegreesOfFreedomForError() {
        return degreesOfFreedomForError;
    }

    public int getCorrectedDegreesOfFreedom() {
        return correctedDegreesOfFreedom;
    }

    public int getCorrectedDegreesOfFreedomTotal() {
        return correctedDegreesOfFreedomTotal;
    }
}
