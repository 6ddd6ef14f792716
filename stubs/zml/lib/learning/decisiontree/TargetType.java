package zml.lib.learning.decisiontree;

/**
 * Stand-in for zml.lib's decision tree target type (own replacement code): CONTINUOUS grows a regression
 * tree (variance reduction), ORDINAL a classification tree on the label codes (Gini impurity).
 */
public enum TargetType {
    CONTINUOUS, ORDINAL
}
