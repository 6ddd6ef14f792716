package com.adventnet.iam.security;

import java.util.List;

/**
 * Stand-in for the sign-in service's security error (not the real IAM service); SecurityFilter puts
 * it on the request, under this class's name, for the error page.
 */
public class IAMSecurityException extends RuntimeException {

    private final String errorCode;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** The stand-in raises no parameter errors, so there is no parameter, field or file field to name. */
    public String getParameterName() {
        return null;
    }

    public String getFieldName() {
        return null;
    }

    public List<String> getFileFieldNames() {
        return List.of();
    }
}
