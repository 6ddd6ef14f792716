package zml.lib.learning.randomforest;

/**
 * Stand-in for zml.lib's random forest classification (own replacement code): a RandomForest voting by mean
 * leaf class shares.
 */
public class RandomForestClassification extends RandomForest {

    public RandomForestClassification() {
        regression = false;
    }
}
