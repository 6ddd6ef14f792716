package zml.lib.exception;

/**
 * Stand-in for zml.lib's exception for invalid algorithm parameters (own replacement code).
 */
public class ParameterException extends ZMLException {

    public ParameterException(int errorCode, String message) {
        super(errorCode, message);
    }
}
