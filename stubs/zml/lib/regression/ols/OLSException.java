package zml.lib.regression.ols;

import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's exception for a regression that cannot be fitted (own replacement code).
 */
public class OLSException extends ZMLException {

    public OLSException(int errorCode, String message) {
        super(errorCode, message);
    }
}
