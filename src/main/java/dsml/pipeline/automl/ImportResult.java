/*
 * Pairs the list of strings produced by an import with the number of bytes read. It is a plain
 * mutable holder with no validation.
 */
package dsml.pipeline.automl;

import java.util.List;

public class ImportResult {

    private List<String> listOfData;
    private long totalBytesRead;

    /**
     * Leaves the list null and the byte count 0 until the setters are called.
     */
    public ImportResult() {
    }

    public ImportResult(List<String> listOfData, long totalBytesRead) {
        this.listOfData = listOfData;
        this.totalBytesRead = totalBytesRead;
    }

    public List<String> getListOfData() {
        return listOfData;
    }

    public void setListOfData(List<String> listOfData) {
        this.listOfData = listOfData;
    }

    public long getTotalBytesRead() {
        return totalBytesRead;
    }

    public void setTotalBytesRead(long totalBytesRead) {
        this.totalBytesRead = totalBytesRead;
    }
}
