/*
 * String constants shared across the package as keys and fixed values; each is public, static and
 * final, so callers read them without an instance and cannot reassign them.
 */
package dsml;

public class DSMLKeys {

    public static final String DATASPACE = "DSML";
    public static final String ZUID = "ZUID";
    public static final String QUERY_FILE = "queryFile";
    public static final String QUERY_LIST = "queryList";
    /**
     * Includes the "://" separator, so a host name can be appended directly.
     */
    public static final String HTTPS = "https://";
    public static final String MESSAGE = "message";
    public static final String STATUS = "status";
    public static final String MODELID = "modelId";
    public static final String ISC_SIGNATURE = "iscsignature";

    /**
     * Unlike the other constants, this value is a dotted two-part name.
     */
    public static final String SEQUENCE_GENERATOR_REPOSITORY = "AUTOMLCUSTOMJOBIDS.JOB_ID";
    public static final String TE_MODELID = "_c_aiops_model_id";
    public static final String TE_JOB_STATUS = "_c_aiops_job_status";
    public static final String ERROR_CODE = "errorCode";
    public static final String ZML_ERROR_CODE = "zmlErrorCode";
    public static final String ERROR_RESPONSE = "errorResponse";

}
