package zml.lib.learning.randomforest;

import java.util.Random;
import java.util.stream.IntStream;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.learning.decisiontree.DecisionTree;
import zml.lib.modelexplainability.ExplainableModel;

/**
 * Stand-in for zml.lib's random forest (own replacement code): Breiman bagging of CART trees (DecisionTree
 * growth) on bootstrap samples, trying p/3 (regression) or sqrt(p) (classification) random features per split;
 * defaults 100 trees, maximum depth 10, minimum split 2. Regression averages the trees; classification averages
 * the leaf class shares and returns the code of the most probable class (the codes of the training target,
 * probability columns in ascending code order). Out-of-bag figures use, per row, only the trees whose bootstrap
 * sample missed it. Accuracies are fractions in [0,1]. Trees are grown in parallel with fixed seeds.
 */
public abstract class RandomForest implements ExplainableModel {

    protected int minSamplesSplit = 2;
    protected int maxDepth = 10;
    protected int nTrees = 100;
    protected boolean regression;
    private Tree[] trees;
    private double[] classes;
    private double regressionRMSE = Double.NaN;
    private double outOfBagRegressionRMSE = Double.NaN;
    private double classificationAccuracy = Double.NaN;
    private double outOfBagClassificationAccuracy = Double.NaN;

    static final class Tree extends DecisionTree {

        Tree() {
        }

        Tree(RandomForest forest) {
            regression = forest.regression;
            minSamplesSplit = forest.minSamplesSplit;
            maxDepth = forest.maxDepth;
        }

        void check(double[][] X, double[] y) throws ZMLException {
            prepare(X, y);
        }

        void build(Tree model, double[][] X, double[] y, int[] rows, int[][] rank, int mtry, Random rnd) {
            classes = model.classes;
            nFeatures = model.nFeatures;
            grow(X, y, rows, rank, mtry, rnd);
        }

        double[] shares(double[] row) throws ZMLException {
            return probabilities(row);
        }

        double[] classCodes() {
            return classes;
        }

        static int[][] rankOf(double[][] X) {
            return ranks(X);
        }
    }

    public void setMinSamplesSplit(int minSamplesSplit) {
        this.minSamplesSplit = minSamplesSplit;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public void setnTrees(int nTrees) {
        this.nTrees = nTrees;
    }

    public int getMinSamplesSplit() {
        return minSamplesSplit;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getnTrees() {
        return nTrees;
    }

    public double getRegressionRMSE() {
        return regressionRMSE;
    }

    public double getOutOfBagregressionRMSE() {
        return outOfBagRegressionRMSE;
    }

    public double getClassificationAccuracy() {
        return classificationAccuracy;
    }

    public double getOutOfBagClassificationAccuracy() {
        return outOfBagClassificationAccuracy;
    }

    public void fit(double[][] X, double[] y) throws ZMLException {
        if (nTrees < 1) {
            throw new ParameterException(1401, "number of trees must be at least 1");
        }
        Tree model = new Tree(this);
        model.check(X, y);
        classes = model.classCodes();
        int n = y.length, p = X[0].length;
        int mtry = regression ? Math.max(1, p / 3) : Math.max(1, (int) Math.round(Math.sqrt(p)));
        int[][] rank = Tree.rankOf(X);
        Tree[] grown = new Tree[nTrees];
        boolean[][] inBag = new boolean[nTrees][n];
        IntStream.range(0, nTrees).parallel().forEach(t -> {
            Random rnd = new Random(7919L * t + 17);
            int[] rows = new int[n];
            for (int i = 0; i < n; i++) {
                rows[i] = rnd.nextInt(n);
                inBag[t][rows[i]] = true;
            }
            grown[t] = new Tree(this);
            grown[t].build(model, X, y, rows, rank, mtry, rnd);
        });
        trees = grown;
        int width = regression ? 1 : classes.length, oobRows = 0;
        double se = 0, oobSe = 0, hit = 0, oobHit = 0;
        for (int i = 0; i < n; i++) {
            double[] all = new double[width], oob = new double[width];
            int nOob = 0;
            for (int t = 0; t < nTrees; t++) {
                double[] v = vote(trees[t], X[i]);
                boolean out = !inBag[t][i];
                nOob += out ? 1 : 0;
                for (int c = 0; c < width; c++) {
                    all[c] += v[c];
                    oob[c] += out ? v[c] : 0;
                }
            }
            double pred = regression ? all[0] / nTrees : classes[argMax(all)];
            se += (pred - y[i]) * (pred - y[i]);
            hit += pred == y[i] ? 1 : 0;
            if (nOob > 0) {
                double o = regression ? oob[0] / nOob : classes[argMax(oob)];
                oobSe += (o - y[i]) * (o - y[i]);
                oobHit += o == y[i] ? 1 : 0;
                oobRows++;
            }
        }
        if (regression) {
            regressionRMSE = Math.sqrt(se / n);
            outOfBagRegressionRMSE = oobRows > 0 ? Math.sqrt(oobSe / oobRows) : Double.NaN;
        } else {
            classificationAccuracy = hit / n;
            outOfBagClassificationAccuracy = oobRows > 0 ? oobHit / oobRows : Double.NaN;
        }
    }

    private double[] vote(Tree tree, double[] row) {
        try {
            return regression ? new double[] {tree.regressionPrediction(row)} : tree.shares(row);
        } catch (ZMLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int argMax(double[] v) {
        int best = 0;
        for (int c = 1; c < v.length; c++) {
            best = v[c] > v[best] ? c : best;
        }
        return best;
    }

    private double[] average(double[] row) throws ZMLException {
        if (trees == null) {
            throw new ParameterException(1402, "the forest is not fitted");
        }
        double[] sum = new double[regression ? 1 : classes.length];
        for (Tree tree : trees) {
            if (regression) {
                sum[0] += tree.regressionPrediction(row);
            } else {
                double[] v = tree.shares(row);
                for (int c = 0; c < v.length; c++) {
                    sum[c] += v[c];
                }
            }
        }
        for (int c = 0; c < sum.length; c++) {
            sum[c] /= trees.length;
        }
        return sum;
    }

    /** Mean of the trees, or the class code with the highest mean share, per row. */
    public double[] query(double[][] X) throws ZMLException {
        double[] out = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            double[] a = average(X[i]);
            out[i] = regression ? a[0] : classes[argMax(a)];
        }
        return out;
    }

    public double[] regressionPrediction(double[][] X) throws ZMLException {
        double[] out = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            out[i] = regressionPrediction(X[i]);
        }
        return out;
    }

    public int[] classificationPrediction(double[][] X) throws ZMLException {
        int[] out = new int[X.length];
        for (int i = 0; i < X.length; i++) {
            out[i] = classificationPrediction(X[i]);
        }
        return out;
    }

    public double[][] getPredictionProbability(double[][] X) throws ZMLException {
        if (regression) {
            throw new ParameterException(1403, "a regression forest has no class probabilities");
        }
        double[][] out = new double[X.length][];
        for (int i = 0; i < X.length; i++) {
            out[i] = average(X[i]);
        }
        return out;
    }

    @Override
    public double regressionPrediction(double[] row) throws ZMLException {
        double[] a = average(row);
        return regression ? a[0] : classes[argMax(a)];
    }

    @Override
    public int classificationPrediction(double[] row) throws ZMLException {
        if (regression) {
            throw new ParameterException(1404, "a regression forest does not classify");
        }
        return (int) classes[argMax(average(row))];
    }
}
