package com.adventnet.taskengine;

/**
 * Stand-in for the host framework's task (not the real framework): the scheduler creates the class
 * by name and calls executeTask.
 */
public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;

    /** Called when a task outlives its time; 0 asks for no further reminder. */
    default int remindTask(TaskContext taskContext) throws TaskExecutionException {
        return 0;
    }
}
