package zml.lib.exception;

/**
 * Stand-in for zml.lib's exception for unusable input data (own replacement code).
 */
public class InputDataException extends ZMLException {

    public InputDataException(int errorCode, String message) {
        super(errorCode, message);
    }
}
