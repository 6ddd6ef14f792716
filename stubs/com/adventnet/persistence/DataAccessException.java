package com.adventnet.persistence;

/**
 * Stand-in for the host framework's persistence exception (not the real framework).
 */
public class DataAccessException extends Exception {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
