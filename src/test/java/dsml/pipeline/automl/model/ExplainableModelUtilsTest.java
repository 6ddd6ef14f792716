/*
 * Checks winsorization on two- and three-value arrays and getPercentile at 50, 95 and 100 on the
 * values 0 to 9.
 */
package dsml.pipeline.automl.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExplainableModelUtilsTest {

    @Test
    void smallErrorArraysAreWinsorizedAndHighPercentilesStayInside() {
        assertEquals(2, ExplainableModelUtils.winsorization(new double[] {2, 1}).length);
        // The result comes back sorted, with the largest value, 3, pulled down to 2.
        assertArrayEquals(new double[] {1, 2, 2}, ExplainableModelUtils.winsorization(new double[] {3, 1, 2}));
        double[] ten = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Percentiles 95 and 100 both land on the last element, 9, and never past the end.
        assertEquals(9, ExplainableModelUtils.getPercentile(ten, 95));
        assertEquals(9, ExplainableModelUtils.getPercentile(ten, 100));
        assertEquals(5, ExplainableModelUtils.getPercentile(ten, 50));
    }
}
