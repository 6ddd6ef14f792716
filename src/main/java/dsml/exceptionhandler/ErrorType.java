/*
 * Numeric error codes that clients receive in the errorCode field of DSML error bodies through
 * getCode. Values are grouped by hundreds: 10xx user input, 11xx data, 12xx operations, 13xx
 * mismatches, 14xx import and export config, 15xx internal failures, 16xx file type and 18xx open
 * platform. Changing a value changes what clients see.
 */
package dsml.exceptionhandler;

public enum ErrorType 
{
    //User input error
  	INVALID_TARGET_INDEX(1000), INVALID_MODEL_ID(1001), INVALID_DATATYPE_LIST(1002), INVALID_ALGORITHM_TYPE(1003), ALGO_PARAM_MISSING(1004), INVALID_ALGO_PARAM_INPUT(1005), INVALID_INPUT_DATA(1006),INVALID_TIME_CONFIG(1007),

	//Data Error
	INVALID_DATA_TYPE(1100), FEATURE_MISMATCH(1101), INVALID_FEATURE_COUNT(1102), DATATYPE_MISMATCH(1103), MISSING_VALUES(1104),INSUFFICIENT_RECORDS(1105),EXPORT_DATA_SIZE_MISMATCH(1106),TOO_MANY_TARGET_LABELS(1107),UNSEEN_TARGET_LABEL(1108),

	//Operation Errors
	INVALID_MODEL_OPERATION(1200), INVALID_PERFORMANCE_TYPE(1201), INVALID_TRAINING(1202),

	//Mismatch Error
	INVALID_EXPLAINABILITY_TYPE(1301), INCOMPATIBLE_ALGORITHM(1302),

	//Import Export Config Errors
	INVALID_CONFIG(1400), INVALID_DOMAIN(1401), SERVICE_NAME_INVALID(1402), DATA_IMPORT_FAILED(1403), DATA_PARSING_FAILED(1404),DATA_EXPORT_FAILED(1405),

	//Internal Server Errors
	INTERNAL_ERROR(1500), JOB_SUBMISSION_FAILED(1501), SERIALIZATION_FAILED(1502), DESERIALIZATION_FAILED(1503), STRATUS_ERROR(1504), ZML_EXCEPTION(1505), DATABASE_ERROR(1506), FILE_OPERATION_FAILED(1507), TABLE_READ_FAILED(1508),
	
	//FileType Errors
	BAD_FILE(1600),
	
	//Open Platform Error
	OP_FILE_OPERATION_FAILED(1800);


    /**
     * Nothing enforces uniqueness of these codes, so a duplicate value would make two errors
     * indistinguishable to clients.
     */
    private final int code;

    ErrorType(int code) 
    {
        this.code = code;
    }

    public int getCode() 
    {
        return code;
    }
}
