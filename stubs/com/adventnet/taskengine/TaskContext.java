package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the host framework's task context (not the real framework).
 */
public class TaskContext {

    private final DataObject taskInput;

    public TaskContext(DataObject taskInput) {
        this.taskInput = taskInput;
    }

    public DataObject getTaskInputDO() {
        return taskInput;
    }
}
