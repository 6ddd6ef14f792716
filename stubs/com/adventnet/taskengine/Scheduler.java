package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host framework's task engine bean "Scheduler" (not the real framework): runs the
 * named Task class at once on a thread pool of that name, handing the inputs back as
 * "Default_Task_Input" rows (VARIABLE_NAME, VARIABLE_VALUE). The time-out, listener and retry
 * arguments are taken and not used.
 */
public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final int POOL_SIZE = 4;

    private final Map<String, ExecutorService> pools = new ConcurrentHashMap<>();

    public void executeAsynchronously(String taskClassName, long timeoutMillis, Properties input, Object listener,
                                      int retryTimeInSeconds, String threadPoolName) throws Exception {
        Task task = (Task) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        DataObject taskInput = new DataObject();
        for (String name : input.stringPropertyNames()) {
            Row row = new Row("Default_Task_Input");
            row.set("VARIABLE_NAME", name);
            row.set("VARIABLE_VALUE", input.getProperty(name));
            taskInput.addRow(row);
        }
        TaskContext context = new TaskContext(taskInput);
        pools.computeIfAbsent(String.valueOf(threadPoolName), name -> Executors.newFixedThreadPool(POOL_SIZE)).submit(() -> {
            try {
                task.executeTask(context);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Task " + taskClassName + " failed", e);
            }
        });
    }
}
