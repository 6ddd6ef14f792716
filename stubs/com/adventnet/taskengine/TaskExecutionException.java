package com.adventnet.taskengine;

/**
 * Stand-in for the host framework's task failure (not the real framework).
 */
public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
