/*
 * Runs against the running test server. It checks that the DSML dataspace exists and that the job
 * id sequence gives consecutive values. It also checks that DatabaseUtils can add an
 * AUTOMLJobDetails row, update one column, read selected columns back and delete the row, all
 * through one JOBID criterion.
 */
package dsml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import dsml.TestServer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseUtilsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void rowsAreAddedReadUpdatedAndDeletedWithSequenceJobIds() throws Exception {
        assertTrue(((Collaboration) BeanUtil.lookup("CollaborationBean")).dataSpaceExists("DSML"));
        // Each nextValue call takes a fresh id, and the check on the next line uses up jobId + 1,
        // which is never stored.
        Long jobId = (Long) SequenceGeneratorRepository.get("AUTOMLCUSTOMJOBIDS.JOB_ID").nextValue();
        assertEquals(jobId + 1, SequenceGeneratorRepository.get("AUTOMLCUSTOMJOBIDS.JOB_ID").nextValue());

        Row job = new Row("AUTOMLJobDetails");
        job.set("JOBID", jobId);
        job.set("MODEL_ID", "model-" + jobId);
        // Stored from a JSONObject but read back below with getString and parsed again, so the
        // column must hold the JSON text.
        job.set("FILECONFIGS", new JSONObject().put("dataFetchConfig", new JSONObject().put("tableName", "iris")));
        job.set("RETRY_COUNT", 0);
        DatabaseUtils.addRow("AUTOMLJobDetails", job);

        // This one criterion picks this job's row for the update, the read and the delete below.
        Criteria byJob = new Criteria(new Column("AUTOMLJobDetails", "JOBID"), jobId, 0);
        DatabaseUtils.updateRow("AUTOMLJobDetails", byJob, "RETRY_COUNT", 2);
        // Only the three named columns are fetched, and getRow on the result picks the
        // AUTOMLJobDetails row out of it.
        Row read = DatabaseUtils.getRow("AUTOMLJobDetails", byJob, new String[] {"MODEL_ID", "FILECONFIGS", "RETRY_COUNT"})
                .getRow("AUTOMLJobDetails");
        assertEquals("model-" + jobId, read.get("MODEL_ID").toString());
        assertEquals("iris", new JSONObject(read.getString("FILECONFIGS")).getJSONObject("dataFetchConfig").getString("tableName"));
        assertEquals(2, read.getInt("RETRY_COUNT"));

        DatabaseUtils.deleteRow("AUTOMLJobDetails", byJob);
        // After the delete, the same criterion matches nothing, so the row comes back null, and no
        // columns need fetching for that check.
        assertNull(DatabaseUtils.getRow("AUTOMLJobDetails", byJob, new String[0]).getRow("AUTOMLJobDetails"));
    }
}
