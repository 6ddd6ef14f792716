/*
 * Runs AutoML jobs through the task engine. addSchedule hands this class's name and the job ID to
 * the Scheduler bean. When the engine later runs the task, executeTask reads the ID back from the
 * task input rows and passes it to AutoMLJobHandler. The property name JOBID set in addSchedule
 * must match the VARIABLE_NAME checked in executeTask.
 */
package dsml.utils.scheduler.onpremise;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.automl.AutoMLJobHandler;
import dsml.utils.scheduler.MLJobProcessor;

import java.util.Iterator;
import java.util.Properties;

public class OPMLJobProcessor implements MLJobProcessor, Task{
    
	@Override
	public void addSchedule(Long jobID, String schedulerName) throws ServiceException {
		Properties properties = new Properties();
		// The scheduler input carries the ID as a string; executeTask parses it back with
		// Long.parseLong.
		properties.put("JOBID",jobID.toString());
		try {
            Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
            scheduler.executeAsynchronously(OPMLJobProcessor.class.getName(), 60000L, properties, null, 300, schedulerName);
        } catch (Exception e) {
            // Any lookup or submission error, checked or unchecked, is reported as
            // JOB_SUBMISSION_FAILED.
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.JOB_SUBMISSION_FAILED, "Error while submitting one time job to the scheduler !", e);
        }
	}

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		DataObject taskInput = taskContext.getTaskInputDO();
        String jobId = null;
        try {
            Iterator itr = taskInput.getRows("Default_Task_Input");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                if (row.get("VARIABLE_NAME").equals("JOBID")) {
                    jobId = (String)row.get("VARIABLE_VALUE");
                    break;
                }
            }
        }
        catch (Exception e) {
            // Row access failures are rethrown unchecked rather than as TaskExecutionException.
            throw new RuntimeException(e);
        }
        // With no JOBID row the task ends without doing anything; a non-numeric value throws
        // NumberFormatException.
        if (jobId != null) {
        	new AutoMLJobHandler().run(Long.parseLong(jobId));
        }
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

	@Override
	public int remindTask(TaskContext taskContext) throws TaskExecutionException {
		return Task.super.remindTask(taskContext);
	}
	
}
