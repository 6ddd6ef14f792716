/*
 * Checked exception that carries everything the endpoints need for an error reply: an HTTP
 * ResponseCode, an ErrorType and a client-facing message. The servlets catch it and pass those
 * three values to DSMLResponse.sendResponse. The four-argument constructor also keeps the
 * underlying cause, so logging shows the original failure.
 */
package dsml.exceptionhandler;

public class ServiceException extends Exception 
{
    private static final long serialVersionUID = 1L;
    private final ResponseCode responseCode;
    private final String responseMessage;
    private final ErrorType errorCode;

    public ServiceException(ResponseCode responseCode, ErrorType errorCode, String responseMessage) 
    {
        super(responseMessage);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.errorCode = errorCode;
    }

    public ServiceException(ResponseCode responseCode, ErrorType errorCode, String responseMessage, Throwable cause) 
    {
        super(responseMessage, cause);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.errorCode = errorCode;
    }

    public ResponseCode getResponseCode() 
    {
        return responseCode;
    }
    
    public ErrorType getErrorCode() 
    {
        return errorCode;
    }

    /**
     * Returns the stored message, which matches the text given to super, so the logged text and
     * the text sent to the client are the same.
     */
    @Override
    public String getMessage() 
    {
        return responseMessage;
    }
}
