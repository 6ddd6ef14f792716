/*
 * Pairs each reply outcome with an HTTP status number and a reason text. PmmlModel's validation
 * passes a constant to ServiceException, and getCode and getResponseMessage read the two parts.
 */
package dsml.exceptionhandler;

/**
 * HTTP status of a reply, with its short reason text for callbacks.
 */
public enum ResponseCode
{
    SUCCESS(200, "Success"),
    BAD_REQUEST(400, "Bad Request"),
    MODEL_NOT_FOUND(404, "Model Not Found"),
    /**
     * 422 marks a model whose training failed, as distinct from the 400 of a malformed request.
     */
    MODEL_TRAINING_FAILED(422, "Model Training Failed"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    private final int code;
    private final String responseMessage;

    ResponseCode(int code, String responseMessage)
    {
        this.code = code;
        this.responseMessage = responseMessage;
    }

    public int getCode()
    {
        return code;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }
}
