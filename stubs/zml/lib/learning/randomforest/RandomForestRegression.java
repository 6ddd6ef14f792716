package zml.lib.learning.randomforest;

/**
 * Stand-in for zml.lib's random forest regression (own replacement code): a RandomForest averaging the trees.
 */
public class RandomForestRegression extends RandomForest {

    public RandomForestRegression() {
        regression = true;
    }
}
