/*
 * Enumerates four process states: scheduled, in progress, success and failure.
 */
package dsml;

public enum ProcessStatus {
    SCHEDULED,
    INPROGRESS,
    SUCCESS,
    FAILURE
}
