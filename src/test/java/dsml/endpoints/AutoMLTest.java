/*
 * Drives the AutoML endpoints end to end. The data host serves CSV files from the shared data
 * folder, and the server trains or queries and posts its result to a callback path that the data
 * host logs. The tests poll that log and read the model and job tables directly. start writes
 * train.csv with 60 seeded rows and query.csv with 10 rows before any test runs. call, train and
 * query assemble the JSON parameters, callback waits for the result, and row reads one table row
 * by model id.
 */
package dsml.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

import dsml.TestServer;
import dsml.utils.DatabaseUtils;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Train, query, update and delete of supervised models, through the AutoML servlet, the scheduler and
 * the data-transfer host stand-in. The data: y = 3 + 2 x1 - 1.5 x2 + noise, label "high" when y > 8.
 */
class AutoMLTest {

    /**
     * Appended to the path when a call has no Authorization header, so the request is signed
     * instead.
     */
    private static final String SIGNED = "?iscsignature=" + TestServer.SIGNATURE;
    /**
     * Four types, matching x1, x2, y and label in train.csv.
     */
    private static final String TYPES = "\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\",\"DECIMAL\",\"PLAIN_TEXT\"]";
    private static File data;

    @BeforeAll
    static void start() throws Exception {
        data = TestServer.startDataHost();
        StringBuilder train = new StringBuilder("x1,x2,y,label\n");
        StringBuilder query = new StringBuilder("x1,x2,label\n");
        // Seed 1 makes the 60 rows the same in every run, so the coefficient checks are
        // repeatable.
        Random random = new Random(1);
        for (int i = 0; i < 60; i++) {
            double x1 = random.nextDouble() * 10;
            double x2 = random.nextDouble() * 5;
            double y = 3 + 2 * x1 - 1.5 * x2 + random.nextGaussian() * 0.3;
            // For example, x1 = 5 and x2 = 2 give y near 3 + 10 - 3 = 10, so the row's label is
            // high.
            train.append(String.format("%.3f,%.3f,%.3f,%s%n", x1, x2, y, y > 8 ? "high" : "low"));
        }
        for (int i = 0; i < 10; i++) {
            // Row i holds x1 = i and x2 = i % 5, so row 7 is 7,2,low.
            query.append(i).append(',').append(i % 5).append(",low\n");
        }
        FileUtils.writeStringToFile(new File(data, "train.csv"), train.toString(), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(data, "query.csv"), query.toString(), StandardCharsets.UTF_8);
    }

    static HttpResponse<String> call(String operation, String authorization, String fileConfigs, String algorithmConfigs,
                                     String callBack, String... more) throws Exception {
        // callBack gets a leading slash, and both domains point at the data host on
        // localhost:9444, which must be in the configured whitelist.
        String[] params = {"fileConfigs", fileConfigs, "algorithmConfigs", algorithmConfigs, "callBackURL", "/" + callBack,
                "dataTransferDomain", "localhost:9444", "notifyDomain", "localhost:9444"};
        // the extra parameters go first, so that they win over the defaults
        String[] all = new String[params.length + more.length];
        System.arraycopy(more, 0, all, 0, more.length);
        System.arraycopy(params, 0, all, more.length, params.length);
        // Without authorization, the signature goes in the query; with it, the header is sent and
        // the URL stays unsigned.
        return TestServer.post("/api/v1/automl/" + operation + (authorization == null ? SIGNED : ""), authorization, all);
    }

    static String train(String algorithm, int target, String callBack) throws Exception {
        // The columns are x1, x2, y and label, so target 2 is y for regression and target 3 is
        // label for classification.
        HttpResponse<String> reply = call("train", null, "{\"dataFetchConfig\":{\"tableName\":\"train\",\"columns\":[\"x1\",\"x2\",\"y\",\"label\"]},"
                + "\"functionFetchConfig\":{\"function\":\"fetch\"}}", "{\"algorithmType\":{\"" + algorithm + "\":{}}," + TYPES
                + ",\"targetIndex\":[" + target + "]}", callBack);
        assertEquals(200, reply.statusCode(), reply.body());
        // Returns once the request is accepted; the training result arrives later at the callback.
        return new JSONObject(reply.body()).getString("ModelID");
    }

    static HttpResponse<String> query(String algorithm, String modelId, String columns, String types, String callBack) throws Exception {
        // The import table is named after the callback, so predictions land in the file named
        // after the callback in the data folder, such as query-ols.csv.
        return call("query", null, "{\"dataFetchConfig\":{\"tableName\":\"query\",\"columns\":" + columns + "},"
                + "\"functionFetchConfig\":{\"function\":\"fetch\"},\"dataImportConfig\":{\"tableName\":\"" + callBack + "\"},"
                + "\"functionImportConfig\":{\"function\":\"import\"}}", "{\"algorithmType\":{\"" + algorithm + "\":{\"modelId\":\""
                + modelId + "\"}},\"dataTypeList\":" + types + "}", callBack);
    }

    /** The callback body the data host keeps for that callback path, once it has come. */
    static JSONArray callback(String callBack) throws Exception {
        File log = new File(TestServer.DATA, "callbacks/" + callBack + ".log");
        // Polls every 100 ms for up to 300 tries, about 30 seconds; if the log never appears,
        // readLines throws.
        for (int i = 0; i < 300 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        List<String> lines = FileUtils.readLines(log, StandardCharsets.UTF_8);
        // The last line is the newest callback, so a reused callback path reads its latest result.
        return new JSONArray(lines.get(lines.size() - 1));
    }

    static Row row(String table, String modelId) throws Exception {
        // The tests treat a null result as meaning that the model has no row in the table.
        return DatabaseUtils.getRow(table, new Criteria(new Column(table, "MODEL_ID"), modelId, 0), new String[0]).getRow(table);
    }

    @Test
    void eachSupervisedAlgorithmTrainsOnTheScheduler() throws Exception {
        // Each case lists an algorithm, a target index and a key the training callback must hold.
        // Regressions target y at index 2, and classifications target label at index 3.
        String[][] cases = {{"olsRegression", "2", "coefficients"}, {"decisionTreeRegression", "2", "rmse"},
            {"randomForestRegression", "2", "outOfBagRegressionRMSE"}, {"regression", "2", "outOfBagRegressionRMSE"},
            {"decisionTreeClassification", "3", "classificationAccuracy"},
            {"randomForestClassification", "3", "outOfBagClassificationAccuracy"}, {"classification", "3", "outOfBagClassificationAccuracy"}};
        for (String[] each : cases) {
            String modelId = train(each[0], Integer.parseInt(each[1]), "train-" + each[0]);
            JSONObject result = callback("train-" + each[0]).getJSONObject(0);
            assertEquals(modelId, result.getString("modelId"));
            assertTrue(result.has(each[2]), result.toString());
            assertEquals("SUCCESS", row("AUTOMLMODELDETAILS", modelId).getString("STATUS"));
            assertEquals("SUCCESS", row("AUTOMLJobDetails", modelId).getString("STATUS"));
        }
        JSONObject ols = callback("train-olsRegression").getJSONObject(0);
        assertTrue(ols.has("adjustedRSquared") && ols.has("correctedAdjustedRSquared"), ols.toString());
        double[] coefficients = toDoubles(ols.getJSONArray("coefficients"));
        // The true intercept is 3 and the noise has deviation 0.3 over 60 rows, which is why the
        // intercept gets a 0.5 tolerance and the slopes 0.1.
        assertEquals(3, coefficients[0], 0.5);
        assertEquals(2, coefficients[1], 0.1);
        assertEquals(-1.5, coefficients[2], 0.1);
    }

    @Test
    void currencyAndPercentageColumnsAreReadInTrainingExplanationAndWhatIf() throws Exception {
        // y = 3 + 2 price - 1.5 rate, price written "$12.5", rate "30%"; row 5 has no y
        StringBuilder csv = new StringBuilder("price,rate,y\n");
        Random random = new Random(2);
        for (int i = 0; i < 40; i++) {
            // price runs from 1.0 to 20.9 in steps of 0.1 and rate from 1 to 50, and the format
            // writes them as, for example, $12.5 and 30%.
            double price = 1 + random.nextInt(200) / 10.0;
            double rate = 1 + random.nextInt(50);
            // Row 5 gets an empty y, so 40 rows give the sampleSize of 39 checked below.
            csv.append(String.format("$%.1f,%.0f%%,%s%n", price, rate, i == 5 ? "" : String.format("%.3f", 3 + 2 * price - 1.5 * rate)));
        }
        File money = new File(data, "money.csv");
        FileUtils.writeStringToFile(money, csv.toString(), StandardCharsets.UTF_8);
        String types = "\"dataTypeList\":[\"CURRENCY\",\"PERCENTAGE\",\"DECIMAL\"]";
        String modelId = new JSONObject(call("train", null, "{\"dataFetchConfig\":{\"tableName\":\"money\",\"columns\":[\"price\",\"rate\",\"y\"]},"
                + "\"functionFetchConfig\":{\"function\":\"fetch\"}}", "{\"algorithmType\":{\"olsRegression\":{}}," + types + ",\"targetIndex\":[2]}",
                "train-money").body()).getString("ModelID");
        JSONObject trained = callback("train-money").getJSONObject(0);
        assertEquals(39, trained.getInt("sampleSize"));
        double[] coefficients = toDoubles(trained.getJSONArray("coefficients"));
        // y carries no noise here, so the fit is exact and the slopes are held to 0.01.
        assertEquals(2, coefficients[1], 0.01);
        assertEquals(-1.5, coefficients[2], 0.01);

        String configs = "{\"algorithmType\":{\"olsRegression\":{\"modelId\":\"" + modelId + "\"}}," + types + ",\"targetIndex\":[2]}";
        // The training CSV doubles as the query file and is uploaded as multipart, with the
        // signature in the query string.
        HttpResponse<String> explained = TestServer.multipart("/api/v1/automl/modelexplainability", "queryFile", money,
                "algorithmConfigs", configs, "explainability", "FEATUREIMPORTANCE");
        assertEquals(200, explained.statusCode(), explained.body());
        assertTrue(new JSONObject(explained.body()).getJSONObject("explainability").getJSONObject("percentageOfFeatureImportance").getDouble("rate") > 0);
        HttpResponse<String> whatIf = TestServer.post("/api/v1/automl/whatif" + SIGNED, null, "algorithmConfigs",
                "{\"algorithmType\":{\"olsRegression\":{\"modelId\":\"" + modelId + "\"}}}", "queryList", "[\"$5\",\"20%\"]");
        // queryList values keep their $ and % signs, and $5 with 20% should give 3 + 10 - 30 =
        // -17.
        assertEquals(3 + 2 * 5 - 1.5 * 20, new JSONObject(whatIf.body()).getDouble("predictions"), 0.1);
    }

    @Test
    void badRequestsAreRefusedAsTheCodeSays() throws Exception {
        // Each call below breaks one rule and checks the message or error code that the servlet
        // returns.
        String files = "{\"dataFetchConfig\":{\"tableName\":\"train\"},\"functionFetchConfig\":{\"function\":\"fetch\"}}";
        HttpResponse<String> empty = call("train", null, files, "{\"algorithmType\":{\"olsRegression\":{}},\"dataTypeList\":[]}", "x");
        assertEquals("DataTypeList cannot be empty", new JSONObject(empty.body()).getString("message"));
        // This domain is outside the configured whitelist, and it overrides the default
        // localhost:9444 because call puts extra parameters first.
        HttpResponse<String> domain = call("train", null, files, "{\"algorithmType\":{\"olsRegression\":{}}," + TYPES + "}", "x",
                "dataTransferDomain", "data.example.com");
        assertEquals(400, domain.statusCode());
        assertEquals(1401, new JSONObject(domain.body()).getInt("errorCode"));
        // Operation names are case sensitive, so Train is refused.
        HttpResponse<String> operation = call("Train", null, files, "{\"algorithmType\":{\"olsRegression\":{}}," + TYPES + "}", "x");
        assertEquals(1200, new JSONObject(operation.body()).getInt("errorCode"));
        HttpResponse<String> two = call("train", null, files.replace("}}", ",\"columns\":[\"x1\",\"x2\",\"y\",\"label\"]}}"),
                "{\"algorithmType\":{\"olsRegression\":{},\"decisionTreeRegression\":{}}," + TYPES + ",\"targetIndex\":[2]}", "x");
        assertEquals("Only one model is allowed per request", new JSONObject(two.body()).getString("message"));
    }

    @Test
    void queriesWritePredictionsBack() throws Exception {
        String ols = train("olsRegression", 2, "train-for-query");
        callback("train-for-query");
        // The query columns leave out y, and the three types match x1, x2 and label.
        assertEquals(200, query("olsRegression", ols, "[\"x1\",\"x2\",\"label\"]", "[\"DECIMAL\",\"DECIMAL\",\"PLAIN_TEXT\"]", "query-ols").statusCode());
        assertTrue(callback("query-ols").getJSONObject(0).has("predictions"));
        List<String> written = FileUtils.readLines(new File(data, "query-ols.csv"), StandardCharsets.UTF_8);
        // The written file keeps the query columns and adds a Predictions column.
        assertEquals("x1,x2,label,Predictions", written.get(0));
        // Entry 2 is query row 1, after the header at 0, with x1 = 1 and x2 = 1, so OLS should
        // predict about 3 + 2 - 1.5 = 3.5.
        assertEquals(3 + 2 * 1 - 1.5 * 1, Double.parseDouble(written.get(2).split(",")[3]), 0.5);

        // Forcing the status to INPROGRESS makes the model look untrained. The status is not
        // restored, so later queries on this model are refused too.
        DatabaseUtils.updateRow("AUTOMLMODELDETAILS", new Criteria(new Column("AUTOMLMODELDETAILS", "MODEL_ID"), ols, 0), "STATUS", "INPROGRESS");
        HttpResponse<String> training = query("olsRegression", ols, "[]", "[\"DECIMAL\"]", "query-training");
        assertEquals("Model training is in progress", new JSONObject(training.body()).getString("message"));
        HttpResponse<String> unknown = query("olsRegression", "no-such-model", "[]", "[\"DECIMAL\"]", "query-unknown");
        assertEquals(404, unknown.statusCode());
        assertEquals("Invalid ModelID provided", new JSONObject(unknown.body()).getString("message"));
    }

    @Test
    void updatesAppendOrReplaceTheStoredRows() throws Exception {
        String ols = train("olsRegression", 2, "train-for-update");
        callback("train-for-update");
        String files = "{\"dataFetchConfig\":{\"tableName\":\"train\",\"columns\":[\"x1\",\"x2\",\"y\",\"label\"]},\"functionFetchConfig\":{\"function\":\"fetch\"}}";
        String algorithm = "{\"algorithmType\":{\"olsRegression\":{\"modelId\":\"" + ols + "\"}}," + TYPES + ",\"targetIndex\":[2]}";
        call("update", null, files, algorithm, "update-append", "dataMode", "APPEND");
        // APPEND adds the 60 fetched rows to the 60 stored ones, giving 120; REPLACE then resets
        // the count to 60.
        assertEquals(120, callback("update-append").getJSONObject(0).getInt("sampleSize"));
        call("update", null, files, algorithm, "update-replace", "dataMode", "REPLACE");
        assertEquals(60, callback("update-replace").getJSONObject(0).getInt("sampleSize"));
        // Changing x1 from DECIMAL to NUMBER makes the type list differ from the trained one, and
        // the refusal arrives in the callback rather than in the reply.
        call("update", null, files, algorithm.replace("\"DECIMAL\",\"DECIMAL\"", "\"NUMBER\",\"DECIMAL\""), "update-changed", "dataMode", "APPEND");
        assertEquals("Update datatype list must match trained datatype list", callback("update-changed").getJSONObject(0).getString("errorResponse"));
    }

    @Test
    void deleteRemovesTheModelOfItsOwnerOnly() throws Exception {
        String tree = train("decisionTreeRegression", 2, "train-for-delete");
        callback("train-for-delete");
        // The admin user does not own the model, so the model is reported as missing with 404 and
        // is kept.
        HttpResponse<String> other = TestServer.post("/api/v1/automl/delete", TestServer.ADMIN, "modelId", tree);
        assertEquals(404, other.statusCode());
        HttpResponse<String> deleted = TestServer.post("/api/v1/automl/delete" + SIGNED, null, "modelId", tree);
        assertEquals("Deleted Model Successfully", new JSONObject(deleted.body()).getString("message"));
        assertNull(row("AUTOMLMODELDETAILS", tree));
        // The stored model folder under the home must be gone, as well as the table row.
        assertFalse(new File(TestServer.HOME, "stratus-bucket/aiops-automl-model/" + tree).exists());
        assertEquals(404, query("decisionTreeRegression", tree, "[]", "[\"DECIMAL\"]", "query-deleted").statusCode());
    }

    @Test
    void aFailedTrainingIsReportedAndItsModelRemoved() throws Exception {
        // degree 0 makes training fail on the scheduler after the request has been accepted with a
        // ModelID.
        HttpResponse<String> reply = call("train", null, "{\"dataFetchConfig\":{\"tableName\":\"train\",\"columns\":[\"x1\",\"x2\",\"y\",\"label\"]},"
                + "\"functionFetchConfig\":{\"function\":\"fetch\"}}", "{\"algorithmType\":{\"olsRegression\":{\"degree\":0}}," + TYPES
                + ",\"targetIndex\":[2]}", "train-failing");
        String modelId = new JSONObject(reply.body()).getString("ModelID");
        JSONObject failure = callback("train-failing").getJSONObject(0);
        assertEquals(400, failure.getInt("status"));
        assertEquals(1505, failure.getInt("errorCode"));
        assertTrue(failure.has("zmlErrorCode") && failure.has("errorResponse"));
        assertEquals("FAILURE", row("AUTOMLJobDetails", modelId).getString("STATUS"));
        // The job row remains, marked FAILURE, while the model row is removed.
        assertNull(row("AUTOMLMODELDETAILS", modelId));
    }

    static double[] toDoubles(JSONArray values) {
        // getDouble throws JSONException for any entry that is not a number.
        double[] doubles = new double[values.length()];
        for (int i = 0; i < doubles.length; i++) {
            doubles[i] = values.getDouble(i);
        }
        return doubles;
    }
}
