/*
 * Contract for submitting a saved job, by its ID, to a named scheduler.
 */
package dsml.utils.scheduler;

import dsml.exceptionhandler.ServiceException;

public interface MLJobProcessor {
	public void addSchedule( Long jobID, String schedulerName ) throws ServiceException;
}
