/*
 * Trains clustering, forecasting and anomaly models, then queries them through AutoMLTest's call
 * and callback helpers, with tables kept as CSV files in the directory that startDataHost returns.
 * start writes every table once from one seeded generator. fetch and imports build the fileConfigs
 * JSON that names the table a job reads and the table it writes. train and query each send a job
 * and wait on its named callback, so a test can train, take the model id, query, and read the
 * written table back with written. Some refusals come back in the callback; others, such as an
 * empty timeIndex, come back in the HTTP reply itself.
 */
package dsml.endpoints;

import static dsml.endpoints.AutoMLTest.call;
import static dsml.endpoints.AutoMLTest.callback;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsml.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Clustering, forecasting and anomaly jobs through the AutoML servlet and the data-transfer host stand-in.
 * Three blobs around (0,0), (10,10) and (0,10), row i in blob i % 3; a daily series with trend, a weekly
 * season and spikes at rows 30 and 70.
 */
class UnsupervisedJobsTest {

    /**
     * Base timestamp in epoch seconds; daily rows add 86400 per row and hourly rows 3600, and the
     * forecast checks derive expected times the same way.
     */
    private static final long T0 = 1700000000L;
    /**
     * Directory of the data-transfer host, where each table is stored as table.csv.
     */
    private static File data;

    @BeforeAll
    static void start() throws Exception {
        data = TestServer.startDataHost();
        // One seeded generator fills both loops in order, so changing the first loop shifts every
        // later draw.
        Random random = new Random(3);
        StringBuilder numbers = new StringBuilder("a,b\n");
        StringBuilder categories = new StringBuilder("color,size\n");
        StringBuilder mixed = new StringBuilder("a,b,color\n");
        StringBuilder constantFirst = new StringBuilder("c,a,b,color\n");
        for (int i = 0; i < 45; i++) {
            // Rows with i%3 = 0 land near (0,0), 1 near (10,10) and 2 near (0,10), with unit
            // noise, so the blobs are about 10 apart.
            double a = (i % 3 == 1 ? 10 : 0) + random.nextGaussian();
            double b = (i % 3 == 0 ? 0 : 10) + random.nextGaussian();
            String color = new String[] {"red", "green", "blue"}[i % 3];
            numbers.append(String.format("%.3f,%.3f%n", a, b));
            // color and size both follow i%3, so the categorical table splits into the same three
            // groups as the numbers.
            categories.append(color).append(',').append(new String[] {"S", "M", "L"}[i % 3]).append('\n');
            mixed.append(String.format("%.3f,%.3f,%s%n", a, b, color));
            // c is 5 on every row.
            constantFirst.append(String.format("5,%.3f,%.3f,%s%n", a, b, color));
        }
        StringBuilder series = new StringBuilder("time,value\n");
        StringBuilder gappy = new StringBuilder("time,value\n");
        StringBuilder dated = new StringBuilder("date,value\n");
        StringBuilder spikes = new StringBuilder("value\n");
        StringBuilder multi = new StringBuilder("time,a,b,x\n");
        double a = 0;
        double b = 0;
        for (int i = 0; i < 120; i++) {
            // Trend of 0.5 per day, a weekly season of amplitude 10 and unit noise; row 7, for
            // example, is about 53.5.
            double value = 50 + 0.5 * i + 10 * Math.sin(2 * Math.PI * i / 7) + random.nextGaussian();
            series.append(T0 + 86400L * i).append(',').append(String.format("%.3f", value)).append('\n');
            // Row 40 has a blank value but keeps its timestamp.
            gappy.append(T0 + 86400L * i).append(',').append(i == 40 ? "" : String.format("%.3f", value)).append('\n');
            // Dates carry a fixed midnight time with milliseconds, the layout given as dateFormat
            // when dated is trained.
            dated.append(LocalDate.of(2024, 1, 1).plusDays(i)).append(" 00:00:00.000,").append(String.format("%.3f", value)).append('\n');
            // Rows 30 and 70 get 60 more, and values are rounded to one decimal; with the header,
            // row i is line i+1 of the file.
            spikes.append(String.valueOf(Math.round((value + (i == 30 || i == 70 ? 60 : 0)) * 10) / 10.0)).append('\n');
            double x = Math.sin(i / 5.0);
            // next is computed before b is updated, so both a and b are driven by the previous
            // row's a and b; x is the exogenous sine.
            double next = 0.6 * a + 0.2 * b + x + random.nextGaussian() * 0.3;
            b = 0.3 * a + 0.5 * b + random.nextGaussian() * 0.3;
            a = next;
            multi.append(String.format("%d,%.4f,%.4f,%.4f%n", T0 + 3600L * i, a, b, x));
        }
        write("numbers", numbers);
        write("categories", categories);
        write("mixed", mixed);
        write("constant-first", constantFirst);
        write("gappy", gappy);
        write("series", series);
        write("dated", dated);
        write("spikes", spikes);
        write("multi", multi);
    }

    private static void write(String table, StringBuilder csv) throws Exception {
        FileUtils.writeStringToFile(new File(data, table + ".csv"), csv.toString(), StandardCharsets.UTF_8);
    }

    /**
     * more is inserted before the closing brace, so it must be empty or begin with a comma.
     */
    private static String fetch(String table, String columns, String more) {
        return "{\"dataFetchConfig\":{\"tableName\":\"" + table + "\",\"columns\":" + columns + "},\"functionFetchConfig\":{\"function\":\"fetch\"}" + more + "}";
    }

    private static String imports(String table, String more) {
        return "{\"dataImportConfig\":{\"tableName\":\"" + table + "\"},\"functionImportConfig\":{\"function\":\"import\"}" + more + "}";
    }

    /** Trains, waits for the training callback and returns the model id. */
    private static String train(String algorithm, String params, String types, String fileConfigs) throws Exception {
        // The callback name joins the algorithm with the hash of params, so calls to one algorithm
        // with different params wait on different callbacks.
        HttpResponse<String> reply = call("train", null, fileConfigs, "{\"algorithmType\":{\"" + algorithm + "\":" + params + "},\"dataTypeList\":" + types + "}", "t-" + algorithm + params.hashCode());
        assertEquals(200, reply.statusCode(), reply.body());
        JSONObject result = callback("t-" + algorithm + params.hashCode()).getJSONObject(0);
        assertTrue(result.has("modelId"), result.toString());
        return result.getString("modelId");
    }

    /** Queries, waits for the query callback and returns its result. */
    private static JSONObject query(String algorithm, String params, String types, String fileConfigs, String name) throws Exception {
        // With types null no dataTypeList is sent, as in the queries that only import results.
        HttpResponse<String> reply = call("query", null, fileConfigs, "{\"algorithmType\":{\"" + algorithm + "\":" + params + "}"
                + (types == null ? "" : ",\"dataTypeList\":" + types) + "}", name);
        assertEquals(200, reply.statusCode(), reply.body());
        return callback(name).getJSONObject(0);
    }

    private static List<String> written(String table) throws Exception {
        return FileUtils.readLines(new File(data, table + ".csv"), StandardCharsets.UTF_8);
    }

    /** The rows of each blob share one label, and the three blobs have three labels. */
    private static void assertBlobs(JSONArray labels) {
        Set<String> distinct = new HashSet<>();
        for (int i = 0; i < 45; i++) {
            // Each row must match the first row of its blob, so row 4 is checked against row 1;
            // labels compare as strings, so numeric and text labels both work.
            assertEquals(labels.get(i % 3).toString(), labels.get(i).toString());
            distinct.add(labels.get(i).toString());
        }
        // Three distinct labels mean no two blobs were merged.
        assertEquals(3, distinct.size());
    }

    @Test
    void clusteringModelsTrainAndLabelEachRow() throws Exception {
        String numbers = "[\"DECIMAL\",\"DECIMAL\"]";
        String fetchNumbers = fetch("numbers", "[\"a\",\"b\"]", "");
        // Same source table, but the results are imported into clusters.
        String queryNumbers = fetch("numbers", "[\"a\",\"b\"]", ",\"dataImportConfig\":{\"tableName\":\"clusters\"},\"functionImportConfig\":{\"function\":\"import\"}");
        // One pass fixes 3 clusters and the other lets kMax 6 bound the choice; both must still
        // find the three blobs.
        for (String params : new String[] {"{\"clustersCount\":3}", "{\"kMax\":6}"}) {
            String id = train("kMeansPP", params, numbers, fetchNumbers);
            assertBlobs(query("kMeansPP", "{\"modelId\":\"" + id + "\"}", numbers, queryNumbers, "q-kmeans" + params.hashCode()).getJSONArray("clusterResults"));
            // The clusters table is overwritten on each pass and gets a Cluster Results column
            // after a and b.
            assertEquals("a,b,Cluster Results", written("clusters").get(0));
        }
        String text = "[\"PLAIN_TEXT\",\"PLAIN_TEXT\"]";
        String modes = train("kModes", "{\"clustersCount\":3}", text, fetch("categories", "[\"color\",\"size\"]", ""));
        assertBlobs(query("kModes", "{\"modelId\":\"" + modes + "\"}", text, fetch("categories", "[\"color\",\"size\"]",
                ",\"dataImportConfig\":{\"tableName\":\"modes\"},\"functionImportConfig\":{\"function\":\"import\"}"), "q-kmodes").getJSONArray("clusterResults"));
        String mixed = "[\"DECIMAL\",\"DECIMAL\",\"PLAIN_TEXT\"]";
        String prototypes = train("kPrototypes", "{\"clustersCount\":3}", mixed, fetch("mixed", "[\"a\",\"b\",\"color\"]", ""));
        assertBlobs(query("kPrototypes", "{\"modelId\":\"" + prototypes + "\"}", mixed, fetch("mixed", "[\"a\",\"b\",\"color\"]",
                ",\"dataImportConfig\":{\"tableName\":\"prototypes\"},\"functionImportConfig\":{\"function\":\"import\"}"), "q-kprototypes").getJSONArray("clusterResults"));
        // the constant c is left out, and a and b share the numeric importance between them
        call("train", null, fetch("constant-first", "[\"c\",\"a\",\"b\",\"color\"]", ""), "{\"algorithmType\":{\"kPrototypes\":{\"clustersCount\":3}},"
                + "\"dataTypeList\":[\"DECIMAL\",\"DECIMAL\",\"DECIMAL\",\"PLAIN_TEXT\"]}", "t-constant-first");
        JSONObject importance = callback("t-constant-first").getJSONObject(0).getJSONObject("percentageOfFeatureImportance");
        // The percentages of a and b alone must add up to 100.
        assertEquals(100, importance.getDouble("a") + importance.getDouble("b"), 1e-6, importance.toString());

        // With epsilon 3 and minimumPoints 3, points of one blob connect while blobs about 10
        // apart stay separate; the query repeats the same parameters.
        String dbScan = train("dbScan", "{\"minimumPoints\":3,\"epsilon\":3.0}", numbers, fetchNumbers);
        // The query fetches no table, yet its 45 labels must still follow the blobs of the
        // training rows.
        assertBlobs(query("dbScan", "{\"modelId\":\"" + dbScan + "\",\"minimumPoints\":3,\"epsilon\":3.0}", null, imports("dbscan", ""), "q-dbscan").getJSONArray("clusterResults"));
        String hierarchical = train("hierarchical", "{\"linkageCriterion\":\"AVERAGE\"}", numbers, fetchNumbers);
        JSONObject tree = query("hierarchical", "{\"modelId\":\"" + hierarchical + "\",\"linkageCriterion\":\"AVERAGE\"}", null, imports("tree", ""), "q-tree");
        // Three indices are expected, one per blob.
        assertEquals(3, tree.getJSONArray("optimalClusterIndices").length());
        assertEquals("a,b,Cluster Results", written("tree").get(0));

        // JACCARD on DECIMAL columns is refused in the callback with status 400 and code 1005; the
        // call's own reply is not checked.
        call("train", null, fetchNumbers, "{\"algorithmType\":{\"hierarchical\":{\"dissimilarityMeasure\":\"JACCARD\"}},\"dataTypeList\":" + numbers + "}", "t-numeric-measure");
        JSONObject refused = callback("t-numeric-measure").getJSONObject(0);
        assertEquals(400, refused.getInt("status"));
        assertEquals(1005, refused.getInt("errorCode"));
        // An unknown linkage name fails with code 1500.
        call("train", null, fetchNumbers, "{\"algorithmType\":{\"hierarchical\":{\"linkageCriterion\":\"NEAREST\"}},\"dataTypeList\":" + numbers + "}", "t-bad-linkage");
        assertEquals(1500, callback("t-bad-linkage").getJSONObject(0).getInt("errorCode"));
    }

    @Test
    void everyUnivariateForecastContinuesTheSeries() throws Exception {
        String types = "[\"NUMBER\",\"DECIMAL\"]";
        // timeIndex 0 makes the NUMBER column time the time axis.
        String files = fetch("series", "[\"time\",\"value\"]", ",\"timeConfigs\":{\"timeIndex\":[0]}");
        for (String algorithm : new String[] {"etsForecast", "stlForecast", "arimaForecast", "regressionForecast", "ensembleForecast",
            "blend1Forecast", "blend2Forecast", "levelShiftForecast"}) {
            // Frequency 7 matches the weekly season, and seven days are forecast.
            String id = train(algorithm, "{\"forecast\":7,\"frequency\":7}", types, files);
            JSONObject margins = query(algorithm, "{\"modelId\":\"" + id + "\"}", null, imports("f-" + algorithm, ""), "q-" + algorithm)
                    .getJSONObject("forecastResults").getJSONObject("predictionMargins");
            assertEquals(7, margins.getJSONArray("95.0").length());
            // The first 99% margin value must exceed the 70% one.
            assertTrue(margins.getJSONArray("99.0").getDouble(0) > margins.getJSONArray("70.0").getDouble(0));
            List<String> rows = written("f-" + algorithm);
            // The last seven lines are the forecasts; the first is day 120, right after the last
            // input day, 119.
            String[] first = rows.get(rows.size() - 7).split(",");
            assertEquals(String.valueOf(T0 + 86400L * 120), first[0], algorithm);
            assertEquals("Forecasted", first[2]);
            // Trend and season at day 120 give 50 + 60 + 10·sin(2π·120/7); 120 mod 7 is 1, so this
            // is about 117.8, and any forecast within 12 of it passes.
            assertEquals(50 + 0.5 * 120 + 10 * Math.sin(2 * Math.PI * 120 / 7), Double.parseDouble(first[1]), 12, algorithm);
        }
        // row 40 has no value, and the forecasts still follow all 120 rows
        String gappy = new JSONObject(call("train", null, fetch("gappy", "[\"time\",\"value\"]", ",\"timeConfigs\":{\"timeIndex\":[0]}"),
                "{\"algorithmType\":{\"stlForecast\":{\"forecast\":7,\"frequency\":7}},\"dataTypeList\":" + types + "}", "t-gappy").body()).getString("ModelID");
        callback("t-gappy");
        query("stlForecast", "{\"modelId\":\"" + gappy + "\"}", null, imports("f-gappy", ""), "q-gappy");
        List<String> gappyRows = written("f-gappy");
        // One header line, 120 input rows with row 40 kept, and 7 forecasts make 128 lines.
        assertEquals(1 + 120 + 7, gappyRows.size());
        assertTrue(gappyRows.get(120).startsWith(T0 + 86400L * 119 + ","), gappyRows.get(120));
        assertEquals("Forecasted", gappyRows.get(121).split(",")[2]);
        // dateFormat tells how to parse the DATE column; three days are forecast.
        String dated = train("stlForecast", "{\"forecast\":3}", "[\"DATE\",\"DECIMAL\"]", fetch("dated", "[\"date\",\"value\"]",
                ",\"timeConfigs\":{\"timeIndex\":[0],\"dateFormat\":[\"yyyy-MM-dd HH:mm:ss.SSS\"]}"));
        query("stlForecast", "{\"modelId\":\"" + dated + "\"}", null, imports("f-dated", ""), "q-dated");
        List<String> rows = written("f-dated");
        // Rows 0 to 119 plus three forecasts end on the start date plus 122 days, written in the
        // input's layout.
        assertTrue(rows.get(rows.size() - 1).startsWith(LocalDate.of(2024, 1, 1).plusDays(122) + " 00:00:00.000,"), rows.get(rows.size() - 1));
        // An empty timeIndex is refused in the HTTP reply itself.
        HttpResponse<String> noTime = call("train", null, fetch("series", "[\"time\",\"value\"]", ",\"timeConfigs\":{\"timeIndex\":[]}"),
                "{\"algorithmType\":{\"etsForecast\":{}},\"dataTypeList\":" + types + "}", "t-no-time");
        assertEquals(400, noTime.statusCode());
        assertEquals("Parameter:timeIndex is expected!", new JSONObject(noTime.body()).getString("message"));
    }

    @Test
    void vectorAutoRegressionsForecastEachSeries() throws Exception {
        String types = "[\"NUMBER\",\"DECIMAL\",\"DECIMAL\",\"DECIMAL\"]";
        String files = fetch("multi", "[\"time\",\"a\",\"b\",\"x\"]", ",\"timeConfigs\":{\"timeIndex\":[0]}");
        // Four hourly steps ahead.
        String var = train("vectorAutoRegression", "{\"forecast\":4}", types, files);
        JSONObject forecast = query("vectorAutoRegression", "{\"modelId\":\"" + var + "\"}", null, imports("var", ""), "q-var");
        // One forecast series for each of a, b and x.
        assertEquals(3, forecast.getJSONArray("forecastResults").length());
        // At the first forecast hour, 120, the map holds three values.
        assertEquals(3, forecast.getJSONObject("epochTimeMap").getJSONArray(String.valueOf(T0 + 3600L * 120)).length());
        // Index 3 is x, which becomes exogenous.
        String varx = train("vectorAutoRegressionX", "{\"forecast\":4,\"exogenousIndices\":[3]}", types, files);
        JSONObject withExogenous = query("vectorAutoRegressionX", "{\"modelId\":\"" + varx + "\"}", null, imports("varx", ""), "q-varx");
        // At the last forecast hour, 123, only a and b are forecast.
        assertEquals(2, withExogenous.getJSONObject("epochTimeMap").getJSONArray(String.valueOf(T0 + 3600L * 123)).length());
        // Four exogenous indices, one of them repeated, exceed the limit; the refusal arrives as
        // errorResponse in the callback.
        call("train", null, files, "{\"algorithmType\":{\"vectorAutoRegressionX\":{\"exogenousIndices\":[1,2,3,3]}},\"dataTypeList\":" + types + "}", "t-varx-4");
        assertEquals("Maximum 3 exogenous variables are allowed for VARX model", callback("t-varx-4").getJSONObject(0).getString("errorResponse"));
    }

    @Test
    void anomaliesAreFoundWithTheirExpectedValues() throws Exception {
        // spikes has only the value column and no time.
        String files = fetch("spikes", "[\"value\"]", "");
        String robust = train("robustPCA", "{}", "[\"DECIMAL\"]", files);
        JSONObject anomalies = query("robustPCA", "{\"modelId\":\"" + robust + "\"}", null, imports("robust", ""), "q-robust").getJSONObject("anomalies");
        List<Object> found = anomalies.getJSONArray("anomaly").toList();
        // Anomalies are reported by zero-based row, and both spiked rows must be among them.
        assertTrue(found.contains(30) && found.contains(70), found.toString());
        double actual = Double.parseDouble(written("spikes").get(31));
        assertTrue(anomalies.getJSONObject("explanation").getJSONObject("30").getDouble("Expected") < actual - 30);
        // The output line repeats the input value, then Yes, then further fields.
        assertTrue(written("robust").get(31).startsWith(written("spikes").get(31) + ",Yes,"));

        String boxPlot = train("adjustedBoxPlot", "{}", "[\"DECIMAL\"]", files);
        JSONObject box = query("adjustedBoxPlot", "{\"modelId\":\"" + boxPlot + "\"}", null, imports("box", ""), "q-box").getJSONObject("anomalies");
        assertTrue(box.getString("outliers").contains(written("spikes").get(71)), box.toString());
        assertEquals(written("spikes").get(71) + ",Yes", written("box").get(71));
    }
}
