package com.adventnet.persistence;

/**
 * Stand-in for the host framework's exception of the sequence generators (not the real framework).
 */
public class PersistenceException extends Exception {

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
