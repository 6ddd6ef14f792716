/*
 * Maps operation strings to enum constants, each holding its lowercase name; lookup compares each
 * stored name exactly, and any other value fails with a bad-request ServiceException.
 */
package dsml;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;

public enum ModelOperation {
    INFER("infer"),
    TRAIN("train"),
    QUERY("query"),
    UPDATE("update"),
    DELETE("delete");

    String operationType;

    ModelOperation(String operationType)
    {
        this.operationType = operationType;
    }

    public String getName()
    {
        return operationType;
    }

    /**
     * Scans values() in order with a case-sensitive equals, so "Train" or null is not matched and
     * reaches the throw.
     */
    public static ModelOperation getOperationType(String modelOperation) throws ServiceException{
        for (ModelOperation modelOp : ModelOperation.values()) {
            if(modelOp.operationType.equals(modelOperation)){
                return modelOp;
            }
        }
        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_MODEL_OPERATION,"Unsupported model operation type specified");
    }

    // Strips the leading path separator before resolving the operation
    public static ModelOperation fromName(String path) throws ServiceException {
        // substring(1) drops the first character whatever it is, e.g. "/train" becomes "train" and
        // returns TRAIN; an empty string throws StringIndexOutOfBoundsException instead.
        return getOperationType(path.substring(1));
    }
}
