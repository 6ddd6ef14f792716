package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the host framework's schema metadata exception (not the real framework); declared by
 * DatabaseUtils.addRow, never thrown here.
 */
public class MetaDataException extends Exception {

    public MetaDataException(String message) {
        super(message);
    }
}
