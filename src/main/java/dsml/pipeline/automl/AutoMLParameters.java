/*
 * Holds the settings for one AutoML run as a mutable object whose setters each return this, so a
 * caller can build it in one chained expression. Most fields are strings that stay null until set.
 * imputeMissingValues starts false and serviceName starts at ANALYTICS. Only two setters do more
 * than assign. setTargetIndex turns a JSON array into an int array and rejects any entry that is
 * not made of digits with a ServiceException. setDataTypeList maps each JSON string to a DataType
 * constant and appends it to the list.
 */
package dsml.pipeline.automl;

import dsml.ServiceName;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;

import java.util.ArrayList;

import org.json.JSONArray;

public class AutoMLParameters {
    /**
     * Stays null until setTargetIndex runs, so callers of getTargetIndex must handle null. The
     * getter returns this array itself, not a copy.
     */
    private int[] targetIndex = null;
    /**
     * Starts empty and only grows, because setDataTypeList appends. Calling it twice leaves both
     * batches in the list.
     */
    private ArrayList<DataType> dataTypeList = new ArrayList<>();
    private String dataFetchConfig = null;
    private String functionFetchConfig = null;
    private String dataImportConfig = null;
    private String functionImportConfig = null;
    private String filePath = null;
    private String dataTransferDomain = null;
    private String notifyDomain = null;
    private String machineSpec = null;
    private String timeConfig = null;
    private String updateType = null;
    private boolean imputeMissingValues = false;
    /**
     * Used when no caller picks a service.
     */
    private ServiceName serviceName = ServiceName.ANALYTICS;

    public String getDataFetchConfig() {
        return dataFetchConfig;
    }
    public AutoMLParameters setDataFetchConfig(String dataFetchConfig) {
        this.dataFetchConfig = dataFetchConfig;
        return this;
    }

    public String getFunctionFetchConfig() { return functionFetchConfig; }
    public AutoMLParameters setFunctionFetchConfig(String functionFetchConfig) {
        this.functionFetchConfig = functionFetchConfig;
        return this;
    }

    public String getFunctionImportConfig() { return functionImportConfig; }
    public AutoMLParameters setFunctionImportConfig(String functionImportConfig) {
        this.functionImportConfig = functionImportConfig;
        return this;
    }

    public String getDataImportConfig() {
        return dataImportConfig;
    }
    public AutoMLParameters setDataImportConfig(String dataImportConfig) {
        this.dataImportConfig = dataImportConfig;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }
    public AutoMLParameters setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public int[] getTargetIndex() {
        return targetIndex;
    }
    /**
     * Each entry is turned into text with String.valueOf and must match \d+ in full, so 3 and "3"
     * are accepted but "-1", "2.0", "" and JSON null (text "null") throw BAD_REQUEST. For example,
     * [0, "4"] gives {0, 4}. The array is sized from the input first, so an empty JSON array gives
     * a zero-length array. A digit string too large for an int passes the pattern, but
     * Integer.parseInt then throws NumberFormatException.
     */
    public AutoMLParameters setTargetIndex(JSONArray targetIndex) throws ServiceException {
        this.targetIndex = new int[targetIndex.length()];
        String eachTarget = "";
        int index = 0;
        for (Object value : targetIndex){
            eachTarget = String.valueOf(value);
            if (eachTarget.matches("\\d+")) {
                this.targetIndex[index] = Integer.parseInt(eachTarget);
                index++;
            } else {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX, "The TargetIndex must be an Integer");
            }
        }
        return this;
    }

    public ArrayList<DataType> getDataTypeList() {
        return dataTypeList;
    }
    /**
     * Enum.valueOf needs the exact, case-sensitive constant name, so an unknown name throws
     * IllegalArgumentException. A non-string element makes getString throw JSONException. Types
     * are appended in array order, so list position i matches input position i only when the list
     * was empty before the call.
     */
    public AutoMLParameters setDataTypeList(JSONArray enumList) {
        int featureSize = enumList.length();
        for(int eachType = 0;eachType < featureSize; eachType++){
            dataTypeList.add(DataType.valueOf(enumList.getString(eachType)));
        }
        return this;
    }

    public boolean isImputeMissingValues() {
        return imputeMissingValues;
    }
    public AutoMLParameters setImputeMissingValues(boolean imputeMissingValues) {
        this.imputeMissingValues = imputeMissingValues;
        return this;
    }

    public String getDataTransferDomain() { return dataTransferDomain; }

    public AutoMLParameters setDataTransferDomain(String dataTransferDomain) {
        this.dataTransferDomain = dataTransferDomain;
        return this;
    }

    public String getNotifyDomain() { return notifyDomain; }

    public AutoMLParameters setNotifyDomain(String notifyDomain) {
        this.notifyDomain = notifyDomain;
        return this;
    }

    public ServiceName getServiceName() {
        return serviceName;
    }

    public AutoMLParameters setServiceName(ServiceName serviceName) {
        this.serviceName = serviceName;
        return this;
    }
    public String getMachineSpec() { return machineSpec; }

    public AutoMLParameters setMachineSpec(String machineSpec) {
        this.machineSpec = machineSpec;
        return this;
    }

    public String getUpdateType() { return updateType; }

    public AutoMLParameters setUpdateType(String updateType) {
        this.updateType = updateType;
        return this;
    }

    public String getTimeConfig() { return timeConfig; }

    public AutoMLParameters setTimeConfig(String timeConfig) {
        this.timeConfig = timeConfig;
        return this;
    }
}
