/*
 * Drives the AutoML HTTP endpoints through TestServer and checks their JSON replies, error codes
 * and the CSV tables the server writes back. start reuses the setup of AutoMLTest, and the tests
 * borrow its train, callback and call helpers, so models are trained and their callbacks awaited
 * before they are explained, asked what-if or queried. Uploads and result tables are plain CSV
 * files in the shared data directory. A test writes a file, names it in a multipart or form
 * request, and reads the server's output table back from that same directory.
 */
package dsml.endpoints;

import static dsml.endpoints.AutoMLTest.callback;
import static dsml.endpoints.AutoMLTest.train;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsml.TestServer;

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
 * Insights, model explainability, what-if, compatibility and PMML import through their servlets, on the
 * data of AutoMLTest (y = 3 + 2 x1 - 1.5 x2, label "high" when y > 8).
 */
class InsightsAndModelsTest {

    /**
     * JSON fragment without braces, spliced into algorithm configs for AutoMLTest's four-column
     * training file of three decimals and one text label, so targetIndex 2 picks the numeric y and
     * 3 the label.
     */
    private static final String TYPES = "\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\",\"DECIMAL\",\"PLAIN_TEXT\"]";
    /**
     * Directory where the server reads uploaded tables and writes imported ones as name.csv; it is
     * only set once start has run.
     */
    private static File data;

    /**
     * AutoMLTest.start must come first, since every test here uses the server it sets up and
     * TestServer.DATA.
     */
    @BeforeAll
    static void start() throws Exception {
        AutoMLTest.start();
        data = TestServer.DATA;
    }

    /**
     * Fails with the response body as the message, so a non-200 reply shows the server's error
     * instead of a JSON parse failure; only for endpoints that answer with a JSON object.
     */
    private static JSONObject reply(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void insightsDescribeTheUploadAndImputeIt() throws Exception {
        // x is autoregressive, y follows x one row later (the cause that PCMCI finds), one x is missing
        StringBuilder csv = new StringBuilder("x,z,y,kind\n");
        // A fixed seed keeps the draws, and so the asserted correlations and suggested targets,
        // the same on every run.
        Random random = new Random(5);
        double x = 0;
        double previous = 0;
        for (int i = 0; i < 80; i++) {
            // previous keeps the x of the row before, so y at row i is about 2·x(i−1); at row 0
            // previous is 0 and y is only noise.
            previous = x;
            x = 0.5 * x + random.nextGaussian();
            double y = 2 * previous + random.nextGaussian() * 0.1;
            csv.append(i == 7 ? "" : String.format("%.4f", x)).append(String.format(",%.4f,%.4f,%s%n", random.nextGaussian(), y, i % 2 == 0 ? "even" : "odd"));
        }
        File upload = new File(data, "insights.csv");
        FileUtils.writeStringToFile(upload, csv.toString(), StandardCharsets.UTF_8);
        // Left without its closing brace so each request can append its own options; targetIndex 2
        // is y.
        String configs = "{\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\",\"DECIMAL\",\"PLAIN_TEXT\"],\"targetIndex\":[2]";

        // With imputeMissingValues and an import config naming the table imputed, the server also
        // writes imputed.csv into the data directory through the data-transfer host.
        HttpResponse<String> response = TestServer.multipart("/api/v1/automl/infer", "queryFile", upload, "algorithmConfigs",
                configs + ",\"imputeMissingValues\":true}", "dataTransferDomain", "localhost:9444",
                "fileConfigs", "{\"dataImportConfig\":{\"tableName\":\"imputed\"},\"functionImportConfig\":{\"function\":\"import\"}}");
        assertEquals(200, response.statusCode(), response.body());
        // The insights reply is a JSON array whose first element describes the upload.
        JSONObject insights = new JSONArray(response.body()).getJSONObject(0);
        assertEquals(80, insights.getInt("totalObservations"));
        // Only row 7 lacks its x.
        assertEquals(1, insights.getJSONObject("featureWiseMissingValues").getInt("x"));
        // Regression follows from the DECIMAL target y.
        assertEquals("Regression", insights.getString("learningType"));
        // The self-correlation of x must come out at about 1.
        assertTrue(insights.getJSONObject("correlation").getJSONObject("x").getDouble("x") > 0.99);
        assertTrue(insights.getJSONObject("q2").has("y") && insights.getJSONObject("q4").has("z"));
        assertEquals(4, insights.getJSONArray("predictivePowerScore").length());
        // The lagged cause x has to appear among y's suggested targets; the full insights go into
        // the failure message.
        assertTrue(insights.getJSONObject("suggestedTargets").getJSONArray("y").toList().contains("x"), insights.toString());
        List<String> imputed = FileUtils.readLines(new File(data, "imputed.csv"), StandardCharsets.UTF_8);
        assertEquals("x,z,y,kind", imputed.get(0));
        assertTrue(Double.isFinite(Double.parseDouble(imputed.get(8).split(",")[0])), imputed.get(8));

        // Four columns allow target indices 0 to 3, so index 4 is refused with status 400 and
        // error code 1000.
        HttpResponse<String> outOfRange = TestServer.multipart("/api/v1/automl/infer", "queryFile", upload, "algorithmConfigs",
                "{\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\",\"DECIMAL\",\"PLAIN_TEXT\"],\"targetIndex\":[4]}");
        assertEquals(400, outOfRange.statusCode());
        assertEquals(1000, new JSONObject(outOfRange.body()).getInt("errorCode"));
    }

    @Test
    void insightsReadSymbolsRefuseRowlessDataAndImputeEachMissingColumn() throws Exception {
        StringBuilder symbols = new StringBuilder("price,cost,rate,y\n");
        StringBuilder holes = new StringBuilder("a,b,c,d\n");
        for (int i = 0; i < 40; i++) {
            // Row i reads $(i+1), US$(2i+1), (i%10+1)%, 3i, so row 0 is $1,US$1,1%,0; the means
            // are then 20.5, 40.0 and 5.5, and the reply keeps each column's symbol around them.
            symbols.append(String.format("$%d,US$%d,%d%%,%d%n", i + 1, 2 * i + 1, i % 10 + 1, 3 * i));
            // every row misses one of a, b, c, each column a third of its cells
            holes.append(i % 3 == 0 ? "" : i).append(',').append(i % 3 == 1 ? "" : 2 * i + i % 4).append(',')
                    .append(i % 3 == 2 ? "" : i % 5).append(',').append(3 * i).append('\n');
        }
        File symbolFile = new File(data, "symbols.csv");
        FileUtils.writeStringToFile(symbolFile, symbols.toString(), StandardCharsets.UTF_8);
        HttpResponse<String> described = TestServer.multipart("/api/v1/automl/infer", "queryFile", symbolFile, "algorithmConfigs",
                "{\"dataTypeList\":[\"CURRENCY\",\"CURRENCY\",\"PERCENTAGE\",\"DECIMAL\"],\"targetIndex\":[3]}");
        assertEquals(200, described.statusCode(), described.body());
        JSONObject means = new JSONArray(described.body()).getJSONObject(0).getJSONObject("mean");
        assertEquals("$20.5", means.getString("price"));
        assertEquals("US$40.0", means.getString("cost"));
        assertEquals("5.5%", means.getString("rate"));
        File holeFile = new File(data, "holes.csv");
        FileUtils.writeStringToFile(holeFile, holes.toString(), StandardCharsets.UTF_8);
        // Without imputeMissingValues every row is incomplete, so no row is left to describe and
        // the request fails with 400 and code 1105.
        HttpResponse<String> rowless = TestServer.multipart("/api/v1/automl/infer", "queryFile", holeFile, "algorithmConfigs",
                "{\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\",\"DECIMAL\",\"DECIMAL\"]}");
        assertEquals(400, rowless.statusCode(), rowless.body());
        assertEquals(1105, new JSONObject(rowless.body()).getInt("errorCode"));

        // two independent columns in which PCMCI finds no link, a target given and a missing a
        StringBuilder unlinked = new StringBuilder("a,b\n");
        // a and b are the same column but for a missing cell in each, so each one is the other's best
        // predictor; c follows them one row later, so PCMCI's link is to c and leaves a to this imputation
        StringBuilder twins = new StringBuilder("a,b,c\n");
        // A second generator keeps the twins values apart from the draws that fill unlinked.
        Random random = new Random(2);
        Random other = new Random(4);
        // Row 0 has no earlier x, so its c starts at 5; from then on c is the previous row's x.
        double previous = 5;
        for (int i = 0; i < 40; i++) {
            String a = String.format("%.4f", random.nextGaussian());
            unlinked.append(i == 3 ? "" : a).append(String.format(",%.4f%n", random.nextGaussian()));
            double x = other.nextDouble() * 10;
            twins.append(i == 2 ? "" : String.format("%.3f", x)).append(',').append(i == 5 ? "" : String.format("%.3f", x))
                    .append(String.format(",%.3f%n", previous));
            previous = x;
        }
        // Each case gives the table name, the CSV text, the dataTypeList fragment with any extra
        // options, and the file line whose first cell was blank.
        String[][] cases = {{"unlinked", unlinked.toString(), "[\"DECIMAL\",\"DECIMAL\"],\"targetIndex\":[1]", "4"},
            {"twins", twins.toString(), "[\"DECIMAL\",\"DECIMAL\",\"DECIMAL\"]", "3"}};
        for (String[] each : cases) {
            File upload = new File(data, each[0] + ".csv");
            FileUtils.writeStringToFile(upload, each[1], StandardCharsets.UTF_8);
            // Results go to a table named after the case plus -imputed.
            HttpResponse<String> imputed = TestServer.multipart("/api/v1/automl/infer", "queryFile", upload, "algorithmConfigs",
                    "{\"dataTypeList\":" + each[2] + ",\"imputeMissingValues\":true}", "dataTransferDomain", "localhost:9444",
                    "fileConfigs", "{\"dataImportConfig\":{\"tableName\":\"" + each[0] + "-imputed\"},\"functionImportConfig\":{\"function\":\"import\"}}");
            assertEquals(200, imputed.statusCode(), imputed.body());
            String row = FileUtils.readLines(new File(data, each[0] + "-imputed.csv"), StandardCharsets.UTF_8).get(Integer.parseInt(each[3]));
            // The first field, a, must now hold a finite number.
            assertTrue(Double.isFinite(Double.parseDouble(row.split(",")[0])), each[0] + ": " + row);
        }
    }

    @Test
    void modelsAreExplained() throws Exception {
        // train returns the model id; its second argument matches the targetIndex used below for
        // that model, 2 for y and 3 for the label.
        String regression = train("olsRegression", 2, "explain-ols");
        String classification = train("randomForestClassification", 3, "explain-forest");
        // Both named training callbacks are awaited before the models are explained.
        callback("explain-ols");
        callback("explain-forest");
        File upload = new File(data, "train.csv");
        // Each entry holds the algorithm key, the model id and the target column index.
        for (String[] model : new String[][] {{"olsRegression", regression, "2"}, {"randomForestClassification", classification, "3"}}) {
            String configs = "{\"algorithmType\":{\"" + model[0] + "\":{\"modelId\":\"" + model[1] + "\"}}," + TYPES + ",\"targetIndex\":[" + model[2] + "]}";
            // FEATUREIMPORTANCE, PARTIALDEPENDENCE and INDIVIDUALEXPLANATION must each answer 200
            // with their own key under explainability.
            JSONObject importance = reply(TestServer.multipart("/api/v1/automl/modelexplainability", "queryFile", upload,
                    "algorithmConfigs", configs, "explainability", "FEATUREIMPORTANCE")).getJSONObject("explainability");
            assertTrue(importance.has("shapValues"), importance.toString());
            JSONObject dependence = reply(TestServer.multipart("/api/v1/automl/modelexplainability", "queryFile", upload,
                    "algorithmConfigs", configs, "explainability", "PARTIALDEPENDENCE")).getJSONObject("explainability");
            assertTrue(dependence.getJSONObject("partialDependenceValues").has("x1"));
            JSONObject individual = reply(TestServer.multipart("/api/v1/automl/modelexplainability", "queryFile", upload,
                    "algorithmConfigs", configs, "explainability", "INDIVIDUALEXPLANATION")).getJSONObject("explainability");
            assertTrue(individual.getJSONObject("iceValues").has("x2"));
            // SUBPOPULATION is not accepted; only the message is checked, not the status.
            HttpResponse<String> subpopulation = TestServer.multipart("/api/v1/automl/modelexplainability", "queryFile", upload,
                    "algorithmConfigs", configs, "explainability", "SUBPOPULATION");
            assertEquals("Unsupported explainability type specified", new JSONObject(subpopulation.body()).getString("message"));
        }
        StringBuilder numbers = new StringBuilder("a,b\n");
        for (int i = 0; i < 30; i++) {
            // a sits near 0 on even rows and near 10 on odd ones, plus i%7 tenths (row 3 gives
            // about 10.3 with b 0), and b cycles 0, 1, 2.
            numbers.append(i % 2 * 10 + i % 7 * 0.1).append(',').append(i % 3).append('\n');
        }
        FileUtils.writeStringToFile(new File(data, "explain-numbers.csv"), numbers.toString(), StandardCharsets.UTF_8);
        // Unlike the helper, this reads the id straight from the train reply's ModelID, and the
        // callback after it is only awaited.
        String clustering = new JSONObject(AutoMLTest.call("train", null, "{\"dataFetchConfig\":{\"tableName\":\"explain-numbers\",\"columns\":[\"a\",\"b\"]},"
                + "\"functionFetchConfig\":{\"function\":\"fetch\"}}", "{\"algorithmType\":{\"kMeansPP\":{\"clustersCount\":2}},\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\"]}",
                "explain-kmeans").body()).getString("ModelID");
        callback("explain-kmeans");
        // A kMeansPP model is refused for explanation with its own message.
        HttpResponse<String> unsupported = TestServer.multipart("/api/v1/automl/modelexplainability", "queryFile", new File(data, "explain-numbers.csv"),
                "algorithmConfigs", "{\"algorithmType\":{\"kMeansPP\":{\"modelId\":\"" + clustering + "\"}},\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\"]}",
                "explainability", "FEATUREIMPORTANCE");
        assertEquals("Analysis is not supported for the given algorithm", new JSONObject(unsupported.body()).getString("message"));
        // the regression's importance follows its coefficients: x1 (2 per unit over 0..10) before x2 (1.5 over 0..5)
        JSONObject percentages = reply(TestServer.multipart("/api/v1/automl/modelexplainability", "queryFile", upload, "algorithmConfigs",
                "{\"algorithmType\":{\"olsRegression\":{\"modelId\":\"" + regression + "\"}}," + TYPES + ",\"targetIndex\":[2]}",
                "explainability", "FEATUREIMPORTANCE")).getJSONObject("explainability").getJSONObject("percentageOfFeatureImportance");
        assertTrue(percentages.getDouble("x1") > percentages.getDouble("x2"), percentages.toString());
    }

    @Test
    void whatIfPredictsOneRowOfEachModel() throws Exception {
        String regression = train("olsRegression", 2, "whatif-ols");
        String classification = train("decisionTreeClassification", 3, "whatif-tree");
        callback("whatif-ols");
        callback("whatif-tree");
        // queryList gives the non-target columns in file order, as strings: x1 5, x2 2 and a
        // label. Then y = 3 + 2·5 − 1.5·2 = 10, so the prediction must lie within 0.5 of 10.
        JSONObject value = reply(TestServer.post("/api/v1/automl/whatif?iscsignature=" + TestServer.SIGNATURE, null, "algorithmConfigs",
                "{\"algorithmType\":{\"olsRegression\":{\"modelId\":\"" + regression + "\"}}}", "queryList", "[\"5\",\"2\",\"low\"]"));
        assertEquals(10, value.getDouble("predictions"), 0.5);
        // Here y is an input, and 12 is above 8, so the tree must answer high.
        JSONObject label = reply(TestServer.post("/api/v1/automl/whatif?iscsignature=" + TestServer.SIGNATURE, null, "algorithmConfigs",
                "{\"algorithmType\":{\"decisionTreeClassification\":{\"modelId\":\"" + classification + "\"}}}", "queryList", "[\"5\",\"2\",\"12\"]"));
        assertEquals("high", label.getString("predictions"));
    }

    @Test
    void compatibilityNamesTheIncompatibleFeatures() throws Exception {
        // For kMeansPP only the DECIMAL column a passes; the text and date columns are named, in
        // request order, as incompatible.
        JSONObject clustering = reply(TestServer.post("/api/v1/automl/checkCompatibility?iscsignature=" + TestServer.SIGNATURE, null,
                "algorithmType", "kMeansPP", "dataTypeList", "[\"DECIMAL\",\"PLAIN_TEXT\",\"DATE\"]", "features", "[\"a\",\"color\",\"when\"]"));
        assertEquals("Incompatible Features : [color, when]", clustering.getString("message"));
        // DECIMAL and NUMBER are both accepted for OLS, which yields the all-compatible message.
        JSONObject regression = reply(TestServer.post("/api/v1/automl/checkCompatibility?iscsignature=" + TestServer.SIGNATURE, null,
                "algorithmType", "olsRegression", "dataTypeList", "[\"DECIMAL\",\"NUMBER\"]", "features", "[\"a\",\"b\"]"));
        assertEquals("Compatible Features : All features are compatible for the given algorithm", regression.getString("message"));
    }

    @Test
    void pmmlModelsAreImportedQueriedAndAskedWhatIf() throws Exception {
        // The model comes from a test resource on the classpath; the import reply carries its id
        // and input field names.
        File pmml = new File(getClass().getResource("/regression.pmml").toURI());
        JSONObject imported = reply(TestServer.multipart("/api/v1/automl/pmmlimport", "pmmlFile", pmml));
        String modelId = imported.getString("modelId");
        assertEquals("[\"x1\",\"x2\"]", imported.getJSONArray("inputFields").toString());

        StringBuilder rows = new StringBuilder("x1,x2\n");
        for (int i = 0; i < 10; i++) {
            // Row i is i.5 and (i%4).0, so row 1 is 1.5,1.0.
            rows.append(i).append(".5,").append(i % 4).append(".0\n");
        }
        FileUtils.writeStringToFile(new File(data, "pmml-query.csv"), rows.toString(), StandardCharsets.UTF_8);
        // The query fetches pmml-query and imports its predictions into pmml-result; its callback
        // is named query-pmml.
        AutoMLTest.call("query", null, "{\"dataFetchConfig\":{\"tableName\":\"pmml-query\",\"columns\":[\"x1\",\"x2\"]},\"functionFetchConfig\":{\"function\":\"fetch\"},"
                + "\"dataImportConfig\":{\"tableName\":\"pmml-result\"},\"functionImportConfig\":{\"function\":\"import\"}}",
                "{\"algorithmType\":{\"pmml\":{\"modelId\":\"" + modelId + "\"}},\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\"]}", "query-pmml");
        assertTrue(callback("query-pmml").getJSONObject(0).has("pmmlResult"));
        List<String> written = FileUtils.readLines(new File(data, "pmml-result.csv"), StandardCharsets.UTF_8);
        // The output keeps the input columns and adds predicted_y.
        assertEquals("x1,x2,predicted_y", written.get(0));
        assertEquals("1.5,1.0,4.5", written.get(2));

        // queryList here holds numbers, not strings, and the answer comes back under pmmlResult as
        // text.
        JSONObject whatIf = reply(TestServer.post("/api/v1/automl/whatif?iscsignature=" + TestServer.SIGNATURE, null, "algorithmConfigs",
                "{\"algorithmType\":{\"pmml\":{\"modelId\":\"" + modelId + "\"}}}", "queryList", "[5,2]"));
        assertEquals("10", whatIf.getJSONObject("pmmlResult").getString("predicted_y"));

        File invalid = new File(data, "invalid.pmml");
        // A document with a header and no model is refused with 400 and code 1600.
        FileUtils.writeStringToFile(invalid, "<PMML xmlns=\"http://www.dmg.org/PMML-4_4\" version=\"4.4\"><Header/></PMML>", StandardCharsets.UTF_8);
        HttpResponse<String> refused = TestServer.multipart("/api/v1/automl/pmmlimport", "pmmlFile", invalid);
        assertEquals(400, refused.statusCode());
        assertEquals(1600, new JSONObject(refused.body()).getInt("errorCode"));
    }
}
