package zml.lib.exception;

/**
 * Stand-in for the zml.lib ML library's base checked exception (own replacement code).
 * Every message has the form "&lt;int code&gt;: &lt;text&gt;", which AutoMLUtils.extractZmlErrorCode and
 * extractZmlErrorMessage parse.
 */
public class ZMLException extends Exception {

    private final int errorCode;

    public ZMLException(int errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
