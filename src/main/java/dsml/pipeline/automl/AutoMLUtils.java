/*
 * Moves tabular data between this service and a remote data-transfer endpoint and turns it into
 * numeric matrices for training and querying models. importData posts fetch configs over the
 * shared pooled HTTP client and streams the CSV reply into comma-joined row strings, enforcing
 * row, feature or byte limits. One preProcess overload reads such strings and the other reads a
 * CSV reader; both turn each row into a double array, label-encode categorical cells and record
 * the indices of rows with missing or unparseable cells. Callers pass empty lists and maps that
 * these methods fill, and createMatrix and decodeLabel later read the same maps to turn numbers
 * back into text. exportData writes result rows to a temporary CSV and posts it, making up to
 * three attempts, while the remaining sets and helpers classify algorithm names and convert
 * arrays, dates and error messages.
 */
package dsml.pipeline.automl;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;

import dsml.ProcessStatus;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;
import dsml.pipeline.automl.model.ExplainableModelUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;


import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;

import zml.lib.forecast.ForecastModel;

/**
 * Every member is static, so the class holds no instance state; its HTTP client and connection
 * pool are built once, during class initialisation.
 */
public class AutoMLUtils
{

    /**
     * Maps a forecast algorithm key to its ForecastModel constant; only findForecastModel reads
     * it. Map.ofEntries gives an immutable map and rejects duplicate keys when the class loads.
     */
    private static final Map<String, ForecastModel> FORE_ALGO_TO_MODEL_MAP = Map.ofEntries(
            Map.entry("stlForecast", ForecastModel.STL_MODELS),
            Map.entry("etsForecast", ForecastModel.ETS_MODELS),
            Map.entry("arimaForecast", ForecastModel.ARIMA_MODELS),
            Map.entry("regressionForecast", ForecastModel.REGRESSION_MODELS),
            Map.entry("ensembleForecast", ForecastModel.ENSEMBLE_MODEL),
            Map.entry("blend1Forecast", ForecastModel.BLEND_1),
            Map.entry("blend2Forecast", ForecastModel.BLEND_2),
            Map.entry("levelShiftForecast", ForecastModel.LEVEL_SHIFT_FORECAST_MODEL)
    );

    private static final Logger LOGGER = Logger.getLogger(AutoMLUtils.class.getName());

    /**
     * Both timeouts are in seconds and come from configuration, falling back to 5 and 30 when the
     * keys are absent.
     */
    private static final long CONNECTION_TIMEOUT = Configuration.getLong("dsml.connection.timeout.seconds", 5L);
    private static final long SOCKET_TIMEOUT = Configuration.getLong("dsml.socket.timeout.seconds", 30L);
    /**
     * In HttpClient 5, the connection request timeout bounds how long a request waits to lease a
     * connection from the pool, not the network connect.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectionRequestTimeout(Timeout.ofSeconds(CONNECTION_TIMEOUT)).build();

    /**
     * The connect timeout bounds opening a TCP connection, and the socket timeout bounds each wait
     * for data on an open one; the pool applies both to every connection it creates.
     */
    private static final ConnectionConfig CONNECTION_CONFIG = ConnectionConfig.custom()
            .setSocketTimeout(Timeout.ofSeconds(SOCKET_TIMEOUT))
            .setConnectTimeout(Timeout.ofSeconds(CONNECTION_TIMEOUT))
            .build();

    /**
     * Builds the pool behind HTTP_CLIENT, capped at 20 connections overall and 10 per host route,
     * so concurrent imports and exports beyond that wait up to CONNECTION_TIMEOUT for a free slot.
     * It runs during static initialisation, so the RuntimeException thrown here would surface as
     * an ExceptionInInitializerError and leave the class unusable.
     */
    private static PoolingHttpClientConnectionManager createConnectionManager()
    {

        try
        {
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();

            connectionManager.setMaxTotal(20);
            connectionManager.setDefaultMaxPerRoute(10);
            connectionManager.setDefaultConnectionConfig(CONNECTION_CONFIG);
            return connectionManager;

        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to initialize connection manager", e);
        }
    }

    /**
     * The single client used by importData and exportData; it is public, so other classes can
     * share the same pool and timeouts.
     */
    public static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom().setDefaultRequestConfig(REQUEST_CONFIG).setConnectionManager(createConnectionManager()).build();

    /**
     * setHeader() with no names takes column names from the first record, and with
     * skipHeaderRecord set, iteration yields only the data rows. importData, the reader-based
     * preProcess and readFileAsList all rely on getHeaderNames returning that first line.
     */
    public static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.builder().setDelimiter(",").setSkipHeaderRecord(true).setHeader().build();

    public static final int BUFFER_SIZE = 8192;

    /**
     * The size limit is in megabytes; the byte form below multiplies by long literals, so a large
     * configured value cannot overflow int. With the default 10 the cap is 10 * 1024 * 1024 =
     * 10,485,760 bytes.
     */
    public static final int FILE_LIMIT = Configuration.getInteger("dsml.filesize.limit", 10);

    public static final long MAX_ALLOWED_LIMIT_IN_BYTES = FILE_LIMIT * 1024L * 1024L;

    /**
     * Callers test cells with String.matches, which must match the whole string, so this only
     * flags a cell that is a single punctuation character such as "?", and such a cell is treated
     * as missing.
     */
    public static final String SPECIAL_CHAR_REGEX = "[~!@#$%^&*()_+{}\\\\[\\\\]:.;,<>/?-]";

    /**
     * Runs of decimal digits; parseCurrencyOrPercentage uses it to find where the numeric part of
     * a cell starts and ends.
     */
    public static final String NUMERIC_SEQUENCE_REGEX = "\\d+";

    /**
     * The default pattern for parsing time columns when no format is given, the only format
     * validateDateFormat accepts, and the pattern epochToDate writes with millisecond precision.
     */
    public static final String SUPPORTED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Posts the function and fetch configs as JSON multipart parts to the datafetch path of the
     * given domain, with a freshly signed query parameter, and parses the reply as CSV with a
     * header line. Column names are appended to the caller's headers list, so it should be empty
     * on entry. The result holds one comma-joined string per data row plus the byte count seen at
     * the last row. Every failure, including a non-200 status and a breached limit, reaches the
     * caller as a ServiceException with DATA_IMPORT_FAILED.
     */
    public static ImportResult importData(String dataTransferDomain, String dataFetchConfig, String functionFetchConfig, long jobID,ArrayList<String> headers,boolean trainCall,int machineSize,boolean useDimensionLimits) throws Exception
    {
        String apiURL = "https://" + dataTransferDomain + "/automlapi/datafetch";

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        entityBuilder
                .addTextBody("function_config", functionFetchConfig, ContentType.APPLICATION_JSON)
                .addTextBody("datafetch_config", dataFetchConfig, ContentType.APPLICATION_JSON);

        URIBuilder uriBuilder = new URIBuilder(apiURL).setParameter("iscsignature", SecurityUtil.sign());

        HttpPost httpPost = new HttpPost(uriBuilder.build());

        httpPost.setEntity(entityBuilder.build());

        // On a training call exactly one guard is active: machine-size row and feature limits when
        // useDimensionLimits is set, otherwise the byte cap. Non-training calls read without
        // either.
        boolean applyLimits = useDimensionLimits && trainCall;
        boolean applyFileSize = !useDimensionLimits && trainCall;

        HttpClientResponseHandler<ImportResult> responseHandler = new HttpClientResponseHandler<>()
        {
            @Override
            public ImportResult handleResponse(ClassicHttpResponse response) throws HttpException, IOException
            {
                // The handler runs inside HTTP_CLIENT.execute, which releases the connection after
                // it returns or throws, so nothing here needs to close the response.
                int statusCode = response.getCode();
                long totalBytesRead = 0L;

                LOGGER.log(Level.INFO, "Process : Data Import , Domain : {0} , StatusCode : {1} , JobID : {2}", new Object[] { apiURL, statusCode, jobID });

                // Any status other than 200, including other 2xx codes, counts as a failure, and
                // the reason phrase becomes the exception message.
                if (statusCode != 200)
                {
                    throw new HttpException(response.getReasonPhrase());
                }

                List<String> listOfData = new ArrayList<>();

                // The counter sits beneath the buffered reader, so it counts raw bytes pulled from
                // the network, including bytes the reader has buffered ahead of the row being
                // parsed.
                try (
                        InputStream rawStream = response.getEntity().getContent();
                        CountingInputStream countingStream = new CountingInputStream(rawStream);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(countingStream));
                        CSVParser csvParser = new CSVParser(reader, CSV_FORMAT)
                )
                {

                    headers.addAll(csvParser.getHeaderNames());

                    // Feature count check (all columns but one)
                    int featureCount = headers.size() - 1;
                    if (applyLimits)
                    {
                        // Example: machineSize 16 with the default limit of 15 and a reply with 17
                        // columns gives 16 features, so the import fails before any row is read.
                        int maxFeatures = getMaxFeaturesLimit(machineSize);
                        if (featureCount > maxFeatures)
                        {
                            LOGGER.log(Level.SEVERE, "Feature count exceeds threshold: {0} > {1} for jobId: {2}",
                                    new Object[] { featureCount, maxFeatures, jobID });
                            throw new IOException("Feature count exceeds limit for machine size " + machineSize);
                        }
                    }

                    int rowCount = 0;
                    int maxRows = 0;

                    // maxRows stays 0 when limits are off, which is harmless because each row
                    // check also tests applyLimits.
                    if (applyLimits) {
                        maxRows = getMaxRowsLimit(machineSize);}

                    for (CSVRecord record : csvParser)
                    {
                        // Commas inside a quoted cell become ";" so that joining the cells with
                        // "," and splitting later yields the same column count; a cell "1,234" is
                        // stored as "1;234". exportData turns ";" back into "," before sending
                        // results out.
                        String[] records = Arrays.stream(record.values()).map(value -> value.replace(",",";")).toArray(String[]::new);

                        // The byte count is refreshed once per row, so the size check below trips
                        // on the first row read after the cap is passed, not at the exact byte.
                        totalBytesRead = countingStream.getByteCount();

                        listOfData.add(String.join(",", records));

                        rowCount++;

                        // The check runs after the row is counted, so exactly maxRows rows pass;
                        // with machineSize 8 and the default 30000, row 30001 fails the import.
                        if (applyLimits && rowCount > maxRows)
                        {
                            LOGGER.log(Level.SEVERE, "Row count exceeds threshold: {0} >= {1} for jobId: {2}",
                                    new Object[] { rowCount, maxRows, jobID });
                            throw new IOException("Row count exceeds limit for machine size " + machineSize);
                        }

                        // The cap covers the whole reply, header included. With the default 10 MB,
                        // the first row read after 10,485,760 bytes ends the import, and
                        // everything collected so far is discarded.
                        if (applyFileSize && totalBytesRead > MAX_ALLOWED_LIMIT_IN_BYTES)
                        {
                            LOGGER.warning("Reached max allowed size, stopping read : " + totalBytesRead);
                            throw new IOException("File Size Exceeded the limit !");
                        }
                    }

                    LOGGER.info("Total bytes read: " + totalBytesRead);
                }

                // A reply holding only a header line, or nothing, ends here and is reported as a
                // failed import.
                if (listOfData.isEmpty())
                {
                    throw new IOException("Data imported is empty!");
                }

                return new ImportResult(listOfData, totalBytesRead);
            }
        };

        try
        {
            LOGGER.log(Level.INFO, "Process : Data Import , Domain : {0} , Status : {1} , JobID : {2}", new Object[] { apiURL, ProcessStatus.SCHEDULED, jobID });
            // Exceptions thrown inside the handler propagate out of execute, so limit breaches and
            // empty replies also end up in the catch below.
            return HTTP_CLIENT.execute(httpPost, responseHandler);
        }
        catch (Exception e)
        {
            // The wrapped message carries the cause's message, so "Data Import Failed:File Size
            // Exceeded the limit !" tells the caller which check fired.
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.DATA_IMPORT_FAILED, "Data Import Failed:" + e.getMessage(), e);
        }
    }

    /**
     * Converts each cell's ";" back to "," and writes null cells as empty. It puts the headers
     * into the import config under "columns", writes the rows without a header to a temporary CSV
     * and posts both configs plus the file to the import path. It makes up to three attempts with
     * a new signature each time, and the temporary file is removed once an attempt succeeds or the
     * third has run. If all attempts fail, the last HTTP status picks the ServiceException: 400
     * maps to INTERNAL_SERVER_ERROR and any other status, including 0 when no response arrived,
     * maps to BAD_REQUEST.
     */
    public static void exportData(List<String[]> listOfData, ArrayList<String> headers, String dataTransferDomain, String dataImportConfig, String functionImportConfig, long jobID) throws Exception
    {
        // This restores commas replaced during import; for example, "1;234" goes back to "1,234".
        // CSVFormat.DEFAULT then quotes such cells in the file.
        List<String[]> list = listOfData.stream()
                .map(row -> Arrays.stream(row)
                        .map(s -> s == null ? "" : s.replaceAll(";",","))
                        .toArray(String[]::new))
                .collect(Collectors.toList());

        String apiURL = "https://" + dataTransferDomain + "/automlapi/import";

        JSONObject dataImportConfigJson = new JSONObject(dataImportConfig);

        // org.json stores a Collection value as a JSON array, so the config gains "columns": [...]
        // in header order, and it is the only place column names travel, since the file itself has
        // no header row.
        dataImportConfigJson.put("columns", headers);

        String modifiedDataImportConfig = dataImportConfigJson.toString();

        // The file is created in the default temporary directory and is removed only by the
        // finally block in the retry loop below.
        Path path = Files.createTempFile("dsml", "automl");

        File file = path.toFile();

        // The writer is closed before the upload starts, so the file is complete on disk when the
        // multipart body reads it.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file));
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT))
        {
            for (String[] row : list)
            {
                csvPrinter.printRecord(Arrays.asList(row));
            }

            csvPrinter.flush();
        }

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        entityBuilder.addTextBody("function_config", functionImportConfig, ContentType.APPLICATION_JSON)
                .addTextBody("dataimport_config", modifiedDataImportConfig, ContentType.APPLICATION_JSON)
                .addBinaryBody("FILE", file, ContentType.MULTIPART_FORM_DATA, path.getFileName().toString());

        // The same entity is set on every attempt's request; its file part reads from disk when
        // sent, so the file has to survive until the last attempt, which is why deletion waits.
        HttpEntity entity = entityBuilder.build();

        boolean isSuccessful = false;
        // A one-element array lets the anonymous handler record the status, because local
        // variables it captures must be effectively final. It stays 0 if no attempt got a
        // response.
        int[] responseStatusCode = { 0 };

        LOGGER.log(Level.INFO, "Process : Export , Domain : {0} , Status : {1} , JobID : {2}", new Object[] { apiURL, ProcessStatus.SCHEDULED, jobID });

        // The attempts are numbered 1 to 3; the value 3 is checked again in the finally block
        // below to decide when to delete the file.
        for (int tryCallBack = 1; tryCallBack < 4; tryCallBack++)
        {
            try
            {
                if (tryCallBack > 1)
                {
                    // The pause only comes before the second and third attempts, so the sleeps add
                    // at most 6 seconds on top of the HTTP timeouts. An interruption here is
                    // caught below like any other failure.
                    Thread.sleep(3000);

                    LOGGER.log(Level.INFO, "Retry CallBack : Attempt - {0}", tryCallBack);
                }

                // The URI is rebuilt and signed on every attempt instead of once before the loop.
                URIBuilder uriBuilder = new URIBuilder(apiURL).setParameter("iscsignature", SecurityUtil.sign());

                HttpPost httpPost = new HttpPost(uriBuilder.build());

                httpPost.setEntity(entity);

                HttpClientResponseHandler<Void> responseHandler = new HttpClientResponseHandler<>()
                {
                    @Override
                    public Void handleResponse(ClassicHttpResponse response) throws HttpException, IOException
                    {
                        int statusCode = response.getCode();
                        // The status is stored before the success check, so after a failed run it
                        // holds the last attempt's code for choosing the exception type.
                        responseStatusCode[0] = statusCode;
                        String reasonPhrase = response.getReasonPhrase();

                        // A non-200 reply throws here; the catch below logs it and the loop goes
                        // on to the next attempt.
                        if (statusCode != 200)
                        {

                            String message = String.format("Process : Export Data , Status : %s , StatusCode : %d , Reason : %s , JobID : %d", ProcessStatus.FAILURE, statusCode, reasonPhrase, jobID);
                            throw new HttpException(message);
                        }

                        LOGGER.log(Level.INFO, "Process : Export Data , Domain : {0} , Status : {1} , StatusCode : {2} , JobID : {3}", new Object[] { apiURL, ProcessStatus.SUCCESS, statusCode, jobID });
                        return null;
                    }
                };

                HTTP_CLIENT.execute(httpPost, responseHandler);

                // This is only reached when execute returned without throwing, which means the
                // handler saw 200.
                isSuccessful = true;
            }
            catch (Exception exception)
            {
                LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            }
            finally
            {
                // Earlier failed attempts keep the file for the retry, and it is removed only
                // after success or after the third attempt.
                if (tryCallBack == 3 || isSuccessful)
                {
                    file.delete();
                    LOGGER.log(Level.INFO, "Export File Purged");
                }
            }

            if (isSuccessful)
                break;
        }

        // responseStatusCode reflects only the final attempt; a 400 on the first and a timeout on
        // the last leaves 0 and selects BAD_REQUEST.
        if (!isSuccessful)
        {
            if (responseStatusCode[0] == 400)
            {
                throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.DATA_EXPORT_FAILED, "Data Export Failed: " + responseStatusCode[0]);
            }
            else
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.DATA_EXPORT_FAILED, "Data Export Failed: " + responseStatusCode[0]);
            }
        }

    }

    /**
     * Copies the stream into a new temporary file in BUFFER_SIZE chunks and returns it; the input
     * stream is closed in every case, even when the copy fails. Nothing here deletes the file, so
     * the caller is responsible for it.
     */
    public static File writeAsFile(InputStream inputStream) throws IOException
    {
        Path path = Files.createTempFile("dsml", "automl");

        File file = path.toFile();

        try (FileOutputStream fileOutputStream = new FileOutputStream(file))
        {
            byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            inputStream.close();
        }

        return file;
    }

    /**
     * Parses CSV text with a header line from the reader and turns every data row into a double
     * array as wide as the header. headers, numericalIndices, categoricalIndices and
     * specialCharacters are appended to, so they should be empty on entry. Rows with an empty,
     * single-punctuation or unparseable cell still go into dataList, with NaN in that cell, and
     * their zero-based index goes into recordsRemoved. The return value is a filtered matrix only
     * when isAlgorithmListTypeCompatible returns false; otherwise it is null and the caller keeps
     * working from dataList. The method ends by running preChecks on the count of surviving rows.
     */
    public static double[][] preProcess(BufferedReader reader, List<double[]> dataList, ArrayList<double[]> removedRecordsList, String algorithm, ArrayList<String> headers, ArrayList<DataType> dataTypeList, ArrayList<Integer> numericalIndices, ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodingMap, ArrayList<Object[]> specialCharacters, ArrayList<Integer> targetIndices, Set<Integer> recordsRemoved, boolean query, Map<String, Double> targetLabelMap, boolean validateTargetLabels) throws IOException, ServiceException
    {
        String eachHeader = "";
        String element = "";
        Map<String, Double> labelMap = new HashMap<>();
        Pattern pattern = Pattern.compile(AutoMLUtils.NUMERIC_SEQUENCE_REGEX);
        int nOfFeatures = 0, nOfSamples = 0;
        Object[] specialCharacterOccurences = new Object[2];

        // In classification a target column is label-encoded even when its DataType is numeric, so
        // numeric class values such as "0" and "1" get codes instead of being parsed as numbers.
        boolean isClassification = (!ExplainableModelUtils.checkRegression(algorithm) && !query);

        // The highest code handed out per header during this call. It starts at -0.0 so the first
        // new label gets 1.0, then 2.0 and so on, in first-seen order.
        Map<String, Double> maxLabelCountPerHeader = new HashMap<>();

        try (CSVParser parser = new CSVParser(reader, CSV_FORMAT))
        {
            // Headers must be known before initializations runs, since it looks up a header name
            // for each categorical column.
            headers.addAll(parser.getHeaderNames());

            nOfFeatures = headers.size();

            // One DataType per column is required; every column lookup below indexes dataTypeList
            // by position.
            if (dataTypeList.size() != nOfFeatures)
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATATYPE_LIST,"Datatype count must match the number of features");
            }

            // Target indices are range-checked only on training calls; a query does not read them
            // for validation.
            if (!(query) && !targetIndices.isEmpty())
            {
                for (int eachTarget = 0; eachTarget < targetIndices.size(); eachTarget++)
                {
                    if (targetIndices.get(eachTarget) < 0 || targetIndices.get(eachTarget) >= nOfFeatures)
                    {
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX, "Target index must be within the feature index range");
                    }
                }
            }

            // This must run before the row loop, because it builds the numeric and categorical
            // index lists, the empty label maps and the null special-character slots that the loop
            // reads and fills.
            initializations(headers, dataTypeList, labelEncodingMap, specialCharacters, numericalIndices, categoricalIndices, query);

            Set<Integer> numericalIndexSet = new HashSet<>(numericalIndices);
            Set<Integer> targetIndexSet = new HashSet<>(targetIndices);

            // A column's flag turns true after its first successful currency or percentage parse;
            // from then on that symbol is stripped from the column's cells instead of being worked
            // out again.
            boolean[] specialCharacterFlag = new boolean[nOfFeatures];

            for (CSVRecord csvRecord : parser)
            {
                String[] cells = csvRecord.values();
                // A record with fewer cells than headers leaves the remaining columns at 0.0 and
                // does not mark the row as removed.
                double[] rowOfData = new double[nOfFeatures];

                for (int eachColumn = 0; eachColumn < cells.length; eachColumn++)
                {
                    DataType dataType = dataTypeList.get(eachColumn);
                    element = cells[eachColumn];
                    eachHeader = headers.get(eachColumn);
                    labelMap = labelEncodingMap.get(eachHeader);

                    // An empty cell, or one that is a single punctuation character, falls to the
                    // else branch at the end, which stores NaN and marks the row.
                    if (element != null && !element.isEmpty() && !element.matches(AutoMLUtils.SPECIAL_CHAR_REGEX))
                    {
                        // A numeric column is parsed as a number unless this is classification and
                        // the column is a target, in which case it is label-encoded below.
                        if (numericalIndexSet.contains(eachColumn) && (!isClassification || !(targetIndexSet.contains(eachColumn))))
                        {
                            try
                            {
                                rowOfData[eachColumn] = Double.parseDouble(element);
                            }
                            catch (NumberFormatException numberFormatException)
                            {
                                if (dataType == DataType.CURRENCY || dataType == DataType.PERCENTAGE)
                                {
                                    if (!specialCharacterFlag[eachColumn])
                                    {
                                        // Only the first failing cell in a column works out the
                                        // symbol; later cells reuse what gets stored in
                                        // specialCharacters.
                                        SpecialCharParseResult result = parseCurrencyOrPercentage(element, dataType, pattern);
                                        // A null result means the digits themselves could not be
                                        // parsed, and this stops the whole call rather than
                                        // dropping one row.
                                        if (result == null)
                                        {
                                            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.DATA_PARSING_FAILED,
                                                    String.format("Data Parsing Failed: Feature - %s , Verify the DataType specified or check for excessive missing values", eachHeader));
                                        }
                                        if (result.success)
                                        {
                                            rowOfData[eachColumn] = result.value;
                                            specialCharacterFlag[eachColumn] = true;
                                            specialCharacterOccurences = new Object[2];
                                            specialCharacterOccurences[0] = result.specialChar;
                                            specialCharacterOccurences[1] = result.isCurrency;
                                            specialCharacters.set(eachColumn, specialCharacterOccurences);
                                        }
                                        else
                                        {
                                            // success false leaves the flag off, so the next
                                            // failing cell in this column attempts the symbol
                                            // detection again.
                                            rowOfData[eachColumn] = Double.NaN;
                                            // The stored index is the record number minus one;
                                            // filterDataRows and createMatrix compare these
                                            // entries with zero-based positions in dataList.
                                            recordsRemoved.add((int) (csvRecord.getRecordNumber()) - 1);
                                        }
                                    }
                                    else
                                    {
                                        // Once a column's symbol is known, the symbol and
                                        // thousands commas are stripped; "$1,200" becomes 1200.0.
                                        // A cell that still fails to parse here is not caught, and
                                        // it ends the whole call.
                                        rowOfData[eachColumn] = Double.parseDouble(element.replace(String.valueOf(specialCharacters.get(eachColumn)[0]), "").replace(",", ""));
                                    }
                                }
                                else
                                {
                                    // Every character except digits, "." and "-" is stripped, so
                                    // "12 kg" becomes 12.0, while "abc" becomes "" and fails,
                                    // which marks the row.
                                    element = element.replaceAll("[^\\d.-]", "");
                                    try
                                    {
                                        rowOfData[eachColumn] = Double.parseDouble(element);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        rowOfData[eachColumn] = Double.NaN;
                                        recordsRemoved.add((int) (csvRecord.getRecordNumber()) - 1);
                                    }
                                }
                            }
                        }
                        else
                        {
                            String headerKey = eachHeader;

                            // Values are label-encoded unless target validation is on, this column
                            // is a target and a training label map is supplied, in which case only
                            // known labels are accepted.
                            if (!validateTargetLabels || !targetIndexSet.contains(eachColumn) || targetLabelMap == null)
                            {
                                // On query calls initializations creates no label maps, so a
                                // column whose map is missing gets an empty one on first use.
                                labelMap = (labelMap == null) ? labelEncodingMap.computeIfAbsent(headerKey, k -> new HashMap<>()) : labelMap;

                                // A label already in the map keeps its code, and a new one gets
                                // the next code. With an empty map, "red", "blue", "red" become
                                // 1.0, 2.0, 1.0.
                                rowOfData[eachColumn] = labelMap.computeIfAbsent(
                                        element,
                                        key -> {
                                            double currentMax = maxLabelCountPerHeader.getOrDefault(headerKey, -0.0);
                                            double newLabel = currentMax + 1;
                                            maxLabelCountPerHeader.put(headerKey, newLabel);
                                            return newLabel;
                                        }
                                ).doubleValue();
                            }
                            else
                            {
                                // A target value outside the training labels aborts the call
                                // instead of receiving a new code the model never saw.
                                if (!targetLabelMap.containsKey(element))
                                {
                                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.UNSEEN_TARGET_LABEL, "Unseen label during training found in target column");
                                }
                                rowOfData[eachColumn] = targetLabelMap.get(element);
                            }

                        }
                    }
                    else
                    {
                        rowOfData[eachColumn] = Double.NaN;
                        recordsRemoved.add((int) (csvRecord.getRecordNumber()) - 1);
                    }
                }

                dataList.add(rowOfData);
            }

            nOfSamples = dataList.size();

            double[][] data = null;

            // For the algorithms where this check is false, marked rows are dropped into the
            // returned matrix and dataList is emptied, so the caller must switch to the return
            // value.
            if (!isAlgorithmListTypeCompatible(algorithm, numericalIndices, categoricalIndices))
            {
                data = filterDataRows(dataList, recordsRemoved, removedRecordsList, query);
                dataList.clear();
            }
            else if (query)
            {
                // In the compatible branch a query copies every row, whether or not it was marked,
                // into removedRecordsList.
                for (int eachRow = 0; eachRow < nOfSamples; eachRow++)
                {
                    removedRecordsList.add(dataList.get(eachRow));
                }
            }

            LOGGER.log(Level.INFO, "Dataset Stats ::: Header Size : {0} , Sample Size : {1} , DataTypeList Size : {2} , Missing Values : {3}", new Object[] { nOfFeatures, nOfSamples, dataTypeList.size(), recordsRemoved.size() });

            // The logged sample size counts every row; preChecks gets the count that survives
            // removal, for example 10 rows minus 3 marked gives 7, which fails the 8-record
            // minimum.
            nOfSamples = nOfSamples - recordsRemoved.size();

            preChecks(dataTypeList, nOfFeatures, nOfSamples, query, algorithm, false);

            return data;
        }

    }

    /**
     * Same pipeline as the reader overload, but for rows already joined with commas, such as
     * importData output. headers must already be filled, and each row's index is its position in
     * the list. It also converts the time column to epoch seconds for time-series algorithms and
     * caps the number of distinct target labels for three classification algorithms by
     * machineSize. Unlike the reader overload, it does not check target values against a training
     * label map.
     */
    public static double[][] preProcess(List<String> importedInputData, List<double[]> tempDataList, ArrayList<double[]> removedRecordsList, String algorithm, ArrayList<String> headers, ArrayList<DataType> dataTypeList, ArrayList<Integer> numericalIndices, ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodingMap, ArrayList<Object[]> specialCharacters, ArrayList<Integer> targetIndices, Set<Integer> removedRecordIndices, boolean query, boolean isTimeSeriesAlgo, int timeIndex, String dateFormat, int machineSize) throws IOException, ServiceException
    {
        boolean isClassification = (!ExplainableModelUtils.checkRegression(algorithm) && !query);
        String eachHeader = "";
        String element = "";
        Map<String, Double> labelMap = new HashMap<>();
        Pattern pattern = Pattern.compile(AutoMLUtils.NUMERIC_SEQUENCE_REGEX);
        int nOfFeatures = 0, nOfSamples = 0;
        Object[] specialCharacterOccurences = new Object[2];

        nOfFeatures = headers.size();

        if (dataTypeList.size() != nOfFeatures)
        {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATATYPE_LIST,"Datatype count must match the number of features");
        }

        if (!(query) && !targetIndices.isEmpty())
        {
            for (int eachTarget = 0; eachTarget < targetIndices.size(); eachTarget++)
            {
                if (targetIndices.get(eachTarget) < 0 || targetIndices.get(eachTarget) >= nOfFeatures)
                {
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX, "Target index must be within the feature index range");
                }
            }
        }

        initializations(headers, dataTypeList, labelEncodingMap, specialCharacters, numericalIndices, categoricalIndices, query);

        // Date conversion applies only when a time-series algorithm other than robustPCA has a
        // DATE column at timeIndex; timeIndex is only read once isTimeSeriesAlgo is true.
        boolean isDateConversion = isTimeSeriesAlgo && DataType.DATE == dataTypeList.get(timeIndex) && !algorithm.equals("robustPCA");
        boolean[] specialCharacterFlag = new boolean[nOfFeatures];
        Set<Integer> numericalIndicesSet = new HashSet<>(numericalIndices);
        Set<Integer> targetIndicesSet = (targetIndices != null) ? new HashSet<>(targetIndices) : Collections.emptySet();
        Map<String, Double> maxLabelCounts = new HashMap<>();

        // totalLinesRead is also the row index written into removedRecordIndices; it grows after
        // the row is added, so it matches that row's zero-based position in tempDataList.
        int totalLinesRead = 0;
        int timestampConversionFailures = 0;

        for (String csvRecord : importedInputData)
        {
            // The limit -1 keeps trailing empty strings, so "1,2," gives three cells and the empty
            // one marks the row as removed.
            String[] cells = csvRecord.split(",", -1);
            double[] rowOfData = new double[nOfFeatures];

            for (int eachColumn = 0; eachColumn < cells.length; eachColumn++)
            {
                DataType dataType = dataTypeList.get(eachColumn);
                element = cells[eachColumn];
                eachHeader = headers.get(eachColumn);
                labelMap = labelEncodingMap.get(eachHeader);

                if (element != null && !element.isEmpty() && !element.matches(AutoMLUtils.SPECIAL_CHAR_REGEX))
                {
                    // The time column is handled before the numeric and categorical branches, so a
                    // DATE column is converted instead of label-encoded.
                    if (isDateConversion && eachColumn == timeIndex)
                    {
                        // The epoch is in seconds and is stored as a double; values of that size
                        // are exact in a double. A failed parse stores NaN, marks the row and
                        // counts one conversion failure.
                        Long epoch = tryDateTimeToEpoch(cells[eachColumn], dateFormat);
                        addIfTrue(removedRecordIndices, totalLinesRead, epoch == null);
                        boolean conversionFailed = epoch == null;
                        rowOfData[eachColumn] = conversionFailed ? Double.NaN : epoch;
                        timestampConversionFailures += conversionFailed ? 1 : 0;
                    }
                    else if (numericalIndicesSet.contains(eachColumn) && (!isClassification || !(targetIndicesSet.contains(eachColumn))))
                    {
                        // This does the same numeric, currency and percentage handling as the
                        // inline code of the reader overload, through the helper methods at the
                        // end of the class.
                        parseNumericValue(element, dataType, eachHeader, eachColumn, rowOfData, specialCharacterFlag, specialCharacterOccurences, specialCharacters, pattern, removedRecordIndices, totalLinesRead);
                    }
                    else
                    {
                        String headerKey = eachHeader;

                        labelMap = (labelMap == null) ? labelEncodingMap.computeIfAbsent(headerKey, k -> new HashMap<>()) : labelMap;

                        rowOfData[eachColumn] = labelMap.computeIfAbsent(
                                element,
                                key -> {
                                    double currentMax = maxLabelCounts.getOrDefault(headerKey, -0.0);
                                    double newLabel = currentMax + 1;
                                    maxLabelCounts.put(headerKey, newLabel);
                                    return newLabel;
                                }
                        ).doubleValue();
                    }
                }
                else
                {
                    rowOfData[eachColumn] = Double.NaN;
                    removedRecordIndices.add(totalLinesRead);
                }
            }

            tempDataList.add(rowOfData);
            totalLinesRead++;
        }

        nOfSamples = tempDataList.size();

        // Only cells that failed to parse count as conversion failures; empty time cells are
        // marked as missing but not counted. If 3 of 100 rows fail, a warning is logged and those
        // rows are dropped; if all 100 fail, the call stops.
        if (isDateConversion && timestampConversionFailures > 0)
        {
            String usedFormat = (dateFormat != null) ? dateFormat : AutoMLUtils.SUPPORTED_DATE_FORMAT;
            if (timestampConversionFailures == totalLinesRead)
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_INPUT_DATA,
                        String.format("All %d records failed timestamp conversion. Verify the date format matches '%s'",
                                timestampConversionFailures, usedFormat));
            }
            LOGGER.log(Level.WARNING, "Timestamp conversion failed for {0} out of {1} records. These records will be excluded.",
                    new Object[]{timestampConversionFailures, totalLinesRead});
        }

        // Only these three algorithm names are capped, only on training calls, and only the first
        // target is checked, and only when its column is categorical.
        if (("randomForestClassification".equals(algorithm) || "decisionTreeClassification".equals(algorithm) || "classification".equals(algorithm)) && !query && !targetIndices.isEmpty())
        {
            int targetIndex = targetIndices.get(0);
            if (categoricalIndices.contains(targetIndex))
            {
                String targetHeader = headers.get(targetIndex);
                Map<String, Double> targetLabelMap = labelEncodingMap.get(targetHeader);
                if (targetLabelMap != null)
                {
                    int distinctLabelCount = targetLabelMap.size();
                    // With machineSize 8 and the default limit of 10, a target with 11 distinct
                    // labels is rejected; sizes other than 8, 16, 32 and 128 are not limited.
                    int maxTargetLabelCount = getMaxLabelsLimit(machineSize);
                    if (distinctLabelCount > maxTargetLabelCount)
                    {
                        LOGGER.log(Level.SEVERE, "RFC target label count exceeds threshold: {0} > {1} for target: {2}", new Object[]{distinctLabelCount, maxTargetLabelCount, targetHeader});
                        throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.TOO_MANY_TARGET_LABELS, "Too many target labels");
                    }
                    LOGGER.log(Level.INFO, "RFC target label count validation passed: {0} distinct labels for target: {1}", new Object[]{distinctLabelCount, targetHeader});
                }
            }
        }

        double[][] data = null;

        // The same filtering rule as in the reader overload applies: a non-compatible algorithm
        // gets a compacted matrix and an emptied tempDataList, while a compatible one gets null.
        if (!isAlgorithmListTypeCompatible(algorithm, numericalIndices, categoricalIndices))
        {
            data = filterDataRows(tempDataList, removedRecordIndices, removedRecordsList, query);
            tempDataList.clear();
        }
        else if (query)
        {
            for (int eachRow = 0; eachRow < nOfSamples; eachRow++)
            {
                removedRecordsList.add(tempDataList.get(eachRow));
            }
        }

        LOGGER.log(Level.INFO, "Dataset Stats ::: Header Size : {0} , Sample Size : {1} , DataTypeList Size : {2} , Missing Values : {3}", new Object[] { nOfFeatures, nOfSamples, dataTypeList.size(), removedRecordIndices.size() });

        nOfSamples = nOfSamples - removedRecordIndices.size();

        preChecks(dataTypeList, nOfFeatures, nOfSamples, query, algorithm, false);

        return data;
    }

    /**
     * In one pass over the data types, it adds a null special-character slot per column, so that
     * later set calls on specialCharacters have a slot to replace. Each column is sorted into
     * numerical or categorical by InsightsProcessor.NUMERICAL_DATATYPES. On training calls every
     * categorical header gets a new empty label map, replacing any existing one, while query calls
     * leave labelEncodingMap as passed in. All three lists are appended to, so positions only
     * match column indices if they start empty.
     */
    private static void initializations(ArrayList<String> headers, ArrayList<DataType> dataTypeList, Map<String, Map<String, Double>> labelEncodingMap, ArrayList<Object[]> specialCharacters, ArrayList<Integer> numericalIndices, ArrayList<Integer> categoricalIndices, boolean query)
    {
        for (int eachDataType = 0; eachDataType < dataTypeList.size(); eachDataType++)
        {
            DataType dataType = dataTypeList.get(eachDataType);

            specialCharacters.add(null);

            if (InsightsProcessor.NUMERICAL_DATATYPES.contains(dataType))
            {
                numericalIndices.add(eachDataType);
            }
            else
            {
                categoricalIndices.add(eachDataType);

                String header = headers.get(eachDataType);

                if (!(query))
                {
                    labelEncodingMap.put(header, new HashMap<>());
                }
            }
        }
    }

    /**
     * preChecks requires at least three features for the algorithm in this set.
     */
    private static final Set<String> AT_LEAST_THREE_FEATURE_ALGOS = Set.of("vectorAutoRegression");
    /**
     * preChecks requires exactly two features for these forecast algorithms.
     */
    private static final Set<String> TWO_FEATURE_ALGOS = Set.of(
            "regressionForecast",
            "stlForecast",
            "levelShiftForecast",
            "arimaForecast",
            "etsForecast",
            "blend1Forecast",
            "blend2Forecast",
            ("ensembleForecast"));

    /**
     * Checks the feature count first, with the first matching rule winning. When infer is false,
     * adjustedBoxPlot and robustPCA need exactly 1 feature, vectorAutoRegression needs at least 3
     * and the forecast set needs exactly 2. Any other training call needs at least 2, and a query
     * needs at least 1. After that it requires more than 7 samples and checks every data type.
     * EnumSet.allOf contains every constant, so the data-type check only rejects a null entry.
     */
    protected static void preChecks(ArrayList<DataType> dataTypeList, int nOfFeatures, int nOfSamples, boolean query, String algorithm, boolean infer) throws ServiceException
    {
        if (!infer && algorithm != null && (algorithm.equals("adjustedBoxPlot") || algorithm.equals("robustPCA")))
        {
            if (nOfFeatures != 1)
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_FEATURE_COUNT, "Only 1 feature is required");
            }
        }
        else if (!infer && AT_LEAST_THREE_FEATURE_ALGOS.contains(algorithm))
        {
            if (nOfFeatures < 3)
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_FEATURE_COUNT, "Atleast 3 features are required");
            }
        }
        else if (!infer && TWO_FEATURE_ALGOS.contains(algorithm))
        {
            if (nOfFeatures != 2)
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_FEATURE_COUNT, "Only 2 feature is required");
            }
        }
        else if (!query)
        {
            if (nOfFeatures <= 1)
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_FEATURE_COUNT, "At least 2 features are required");
            }
        }
        else if (nOfFeatures < 1)
        {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_FEATURE_COUNT, "At least 2 features are required");
        }

        // The sample count is the number of rows left after removal, so 7 fails and 8 passes.
        if (nOfSamples <= 7)
        {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INSUFFICIENT_RECORDS, "At least 8 records are required");
        }

        for (DataType datatype : dataTypeList)
        {
            if (!(EnumSet.allOf(DataType.class).contains(datatype)))
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "Unsupported DataType specified");
            }
        }
    }

    /**
     * A clustering algorithm must have no target, and any other algorithm must have at least one;
     * the message states which case was broken.
     */
    protected static void checkForTarget(ArrayList<Integer> targetIndices, boolean clustering) throws ServiceException
    {
        if ((clustering && !targetIndices.isEmpty()) || (!clustering && targetIndices.isEmpty()))
        {
            String message = clustering ? "Target Index is not required for this algorithm" : "Target Index is required for this algorithm";
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX, message);
        }
    }

    /**
     * Every row must have a cell at columnIndex; a shorter row throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] getColumn(String[][] matrix, int columnIndex)
    {
        int nRows = matrix.length;
        String[] column = new String[nRows];

        for (int eachRow = 0; eachRow < nRows; eachRow++)
        {
            column[eachRow] = matrix[eachRow][columnIndex];
        }

        return column;
    }

    /**
     * Returns a copy without one column; the width comes from the first row, so every row should
     * have that width. For a width of 4 and columnIndex 1, the retained indices are [0, 2, 3]. An
     * empty matrix fails at matrix[0].
     */
    public static String[][] removeColumn(String[][] matrix, int columnIndex)
    {
        int[] indicesToRetain = new int[matrix[0].length - 1];

        for (int eachRetainedIndex = 0, eachIndex = 0; eachIndex < matrix[0].length; eachIndex++)
        {
            if (eachIndex != columnIndex)
            {
                indicesToRetain[eachRetainedIndex] = eachIndex;
                eachRetainedIndex++;
            }
        }

        // indices maps each output row to the same input row, so rows keep their order.
        int[] indices = new int[matrix.length];
        Arrays.setAll(indices, index -> index);

        String[][] subMatrix = new String[matrix.length][indicesToRetain.length];

        for (int eachRow = 0; eachRow < matrix.length; eachRow++)
        {
            for (int eachColumn = 0; eachColumn < indicesToRetain.length; eachColumn++)
            {
                subMatrix[eachRow][eachColumn] = matrix[indices[eachRow]][indicesToRetain[eachColumn]];
            }
        }

        return subMatrix;
    }

    /**
     * Turns encoded rows back into text. When dataList is given, rows whose position is in
     * recordsRemoved are skipped and dataList is emptied afterwards; when it is null, every row of
     * data is converted and recordsRemoved is not read. Categorical columns go through
     * decodeLabel, and other values use String.valueOf, so 3 becomes "3.0". The output length
     * assumes every entry in recordsRemoved is a valid row position.
     */
    public static String[][] createMatrix(List<double[]> dataList, double[][] data, Set<Integer> recordsRemoved, ArrayList<Integer> categoricalIndices, Map<String, Map<String, Double>> labelEncodingMap, ArrayList<String> headers)
    {
        boolean list = (dataList != null);
        int nRows = (list ? dataList.size() : data.length), length = (list ? nRows - recordsRemoved.size() : nRows), index = 0;
        String[][] dataMatrix = new String[length][];

        Set<Integer> categoricalIndexSet = new HashSet<>(categoricalIndices);

        for (int eachRow = 0; eachRow < nRows; eachRow++)
        {
            if (!(list) || !(recordsRemoved.contains(eachRow)))
            {
                double[] rowOfData = list ? dataList.get(eachRow) : data[eachRow];
                String[] row = new String[rowOfData.length];
                dataMatrix[index] = row;
                index++;

                for (int eachValue = 0; eachValue < rowOfData.length; eachValue++)
                {
                    row[eachValue] = categoricalIndexSet.contains(eachValue) ? decodeLabel(headers.get(eachValue), rowOfData[eachValue], labelEncodingMap) : String.valueOf(rowOfData[eachValue]);
                }
            }
        }

        if (list)
        {
            dataList.clear();
        }

        return dataMatrix;
    }

    /**
     * Looks up the label by a linear search for the first entry whose code equals the value. When
     * there is no map or no match, the number itself is returned as text; NaN never equals any
     * code, so it comes back as "NaN".
     */
    protected static String decodeLabel(String header, double value, Map<String, ? extends Map<String, Double>> labelEncodingMap)
    {
        Map<String, Double> labelMap = labelEncodingMap.get(header);
        if (labelMap == null)
        {
            return String.valueOf(value);
        }
        return labelMap.entrySet().stream()
                .filter(entry -> entry.getValue() == value)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(String.valueOf(value));
    }

    /**
     * Puts the stored symbol in front of or after each value: with "$" in front, 12.5 becomes
     * "$12.5", and with "%" after, it becomes "12.5%".
     */
    protected static ArrayList<String> decodeRegPredictions(double[] queryResults, String specialCharacter, boolean beforeNumeric)
    {
        ArrayList<String> predictions = new ArrayList<>();

        for (double prediction : queryResults)
        {
            predictions.add(beforeNumeric ? (specialCharacter + String.valueOf(prediction)) : (String.valueOf(prediction) + specialCharacter));
        }

        return predictions;
    }

    /**
     * The map is reversed once so each lookup is constant time. If two labels share a code, the
     * one visited last wins, and a value with no label, such as 4.0, is returned as "4.0".
     */
    public static ArrayList<String> decodeClassPredictions(double[] queryResults, Map<String, Double> targetLabelMap)
    {
        Map<Double, String> reverseMap = new HashMap<>(targetLabelMap.size());
        for (Map.Entry<String, Double> entry : targetLabelMap.entrySet()) {
            reverseMap.put(entry.getValue(), entry.getKey());
        }

        ArrayList<String> predictions = new ArrayList<>(queryResults.length);
        for (double value : queryResults) {
            String label = reverseMap.get(value);
            predictions.add(label != null ? label : String.valueOf(value));
        }

        return predictions;
    }

    /**
     * Rows come out in the set's iteration order, which for a HashSet is not necessarily
     * ascending. All columns are copied, and the width is taken from the first row.
     */
    protected static String[][] getSubMatrix(String[][] data, HashSet<Integer> indices)
    {
        int nRows = indices.size(), nColumns = data[0].length;
        int[] rowIndices = new int[nRows], columnIndices = new int[nColumns], index = new int[1];
        for(int rowIndex : indices) {
            rowIndices[index[0]] = rowIndex;
            index[0]++;
        }
        Arrays.setAll(columnIndices, i -> i);

        String[][] subMatrix = new String[indices.size()][nColumns];

        for (int eachRow = 0; eachRow < nRows; eachRow++)
        {
            for (int eachColumn = 0; eachColumn < nColumns; eachColumn++)
            {
                subMatrix[eachRow][eachColumn] = data[rowIndices[eachRow]][columnIndices[eachColumn]];
            }
        }
        return subMatrix;
    }

    /**
     * Keys become their String.valueOf form and arrays become Arrays.toString text, so 1.0 mapped
     * to {2.0, 3.0} becomes "1.0" mapped to "[2.0, 3.0]".
     */
    protected static HashMap<String, String> convertMapToString(HashMap<Double, double[]> map)
    {
        HashMap<String, String> modifiedMap = new HashMap<>();

        for (Map.Entry<Double, double[]> entry : map.entrySet())
        {
            modifiedMap.put(String.valueOf(entry.getKey()), Arrays.toString(entry.getValue()));
        }

        return modifiedMap;
    }

    /**
     * Both keys and values become their String.valueOf form, so 1.0 mapped to 0.5 becomes "1.0"
     * mapped to "0.5".
     */
    protected static HashMap<String, String> convertMapToString(Map<Double, Double> map)
    {
        HashMap<String, String> modifiedMap = new HashMap<>();

        for (Map.Entry<Double, Double> entry : map.entrySet())
        {
            modifiedMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }

        return modifiedMap;
    }

    /**
     * The rows allocated here are replaced by the converted copies, so each row keeps its own
     * width. Narrowing to float can lose precision, and an empty input fails at input[0].
     */
    protected static float[][] convertToFloat(double[][] input)
    {
        float[][] modifiedInput = new float[input.length][input[0].length];
        for (int eachRow = 0; eachRow < input.length; eachRow++)
        {
            modifiedInput[eachRow] = convertToFloat(input[eachRow]);
        }
        return modifiedInput;
    }

    protected static float[] convertToFloat(double[] input)
    {
        float[] modifiedInput = new float[input.length];
        int eachValue = 0;
        for (double value : input)
        {
            modifiedInput[eachValue] = (float) value;
            eachValue++;
        }
        return modifiedInput;
    }

    /**
     * The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2. NaN becomes 0, and
     * values beyond the int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
     */
    public static int[] convertToIntArray(double[] input)
    {
        int[] modifiedInput = new int[input.length];
        int eachValue = 0;
        for (double value : input)
        {
            modifiedInput[eachValue] = (int) value;
            eachValue++;
        }
        return modifiedInput;
    }

    /**
     * A null matrix gives an empty array. Otherwise the width comes from the first row, so a
     * shorter later row throws.
     */
    public static String[][] convertToString(double[][] matrix)
    {
        if (matrix != null)
        {

            int nRows = matrix.length;
            int nCols = matrix[0].length;
            String[][] parsedMatrix = new String[nRows][nCols];

            for (int eachRow = 0; eachRow < nRows; eachRow++)
            {
                for (int eachColumn = 0; eachColumn < nCols; eachColumn++)
                {
                    parsedMatrix[eachRow][eachColumn] = String.valueOf(matrix[eachRow][eachColumn]);
                }
            }
            return parsedMatrix;
        }

        return new String[0][];
    }

    /**
     * Widening from int to double is exact for every int, so no value changes.
     */
    public static double[] convertToDoubleArray(int[] input)
    {
        double[] modifiedInput = new double[input.length];
        int eachValue = 0;
        for (double value : input)
        {
            modifiedInput[eachValue] = value;
            eachValue++;
        }
        return modifiedInput;
    }

    /**
     * Only row length is checked: any row with no entries rejects the whole matrix.
     */
    public static void validateMatrix(int[][] data) throws ServiceException
    {
        for (int eachRow = 0; eachRow < data.length; eachRow++)
        {
            if (data[eachRow].length == 0)
            {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATA_TYPE, "The Classifier can only work when the given data column contains proper text. Numeric values given as text are not supported !");
            }
        }
    }

    /**
     * A true result makes preProcess return null and keep the full row list, and false makes it
     * return a compacted matrix. For clustering it is false only when at least one column is
     * numeric and none is categorical. The four named algorithms are always true, any other name
     * is false, and a null algorithm makes the switch throw NullPointerException.
     */
    private static boolean isAlgorithmListTypeCompatible(String algorithm, ArrayList<Integer> numericalIndices, ArrayList<Integer> categoricalIndices)
    {
        switch (algorithm)
        {
            case "clustering" -> {
                return numericalIndices.isEmpty() || !categoricalIndices.isEmpty();
            }
            case "kModes", "kPrototypes", "hierarchical", "maxEntropy" -> {
                return true;
            }

            default -> {
                return false;
            }
        }
    }

    /**
     * Null input gives an empty array instead of throwing.
     */
    protected static String[] convertToString(double[] input)
    {
        return (input == null) ? new String[0] : Arrays.stream(input).mapToObj(String::valueOf).toArray(String[]::new);
    }

    /**
     * Reads a UTF-8 CSV file and returns the header names at index 0 followed by the data rows.
     * The header is inserted after reading, so a file with only a header line gives a one-element
     * list.
     */
    public static List<String[]> readFileAsList(String filePath) throws IOException
    {
        List<String[]> lines = new ArrayList<>();

        try (InputStream inputStream = new FileInputStream(filePath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
             CSVParser csvParser = new CSVParser(reader, CSV_FORMAT))
        {
            for (CSVRecord record : csvParser)
            {
                lines.add(record.values());
            }

            String[] headers = csvParser.getHeaderNames().toArray(new String[0]);
            lines.add(0, headers);
        }

        return lines;
    }

    /**
     * Takes the text before the first colon, trimmed, as the error code, so "404: not found" gives
     * 404. A message without a numeric prefix is logged and gives 0.
     */
    public static int extractZmlErrorCode(String exceptionMessage)
    {
        try
        {
            return Integer.parseInt(exceptionMessage.split(":", 2)[0].strip());
        }
        catch (NumberFormatException e)
        {
            LOGGER.log(Level.INFO, "Unable to parse ZML errorCode: " + exceptionMessage, e);
            return 0;
        }
    }

    /**
     * Returns the trimmed text after the first colon, so "404: not found" gives "not found"; a
     * message with no colon is returned unchanged.
     */
    public static String extractZmlErrorMessage(String exceptionMessage)
    {
        String[] parts = exceptionMessage.split(":", 2);
        return parts.length > 1 ? parts[1].strip() : exceptionMessage;
    }

    /**
     * Splits each row on commas, keeping trailing empty cells, and maps the cells to headers in
     * order. Missing cells become "" and extra cells are dropped, so headers [a, b, c] and the row
     * "1,2" give {a=1, b=2, c=}. If a header name repeats, the later column's value replaces the
     * earlier one.
     */
    public static List<Map<String, Object>> convertToScalaMap(List<String> csvRows, ArrayList<String> headers)
    {
        List<Map<String, Object>> rows = new ArrayList<>(csvRows.size());
        int headerCount = headers.size();

        for (String row : csvRows)
        {
            String[] values = row.split(",",-1);
            Map<String, Object> record = new LinkedHashMap<>(headerCount);
            for (int ind = 0; ind < headerCount; ind++)
            {
                record.put(headers.get(ind), (ind < values.length) ? values[ind] : "");
            }
            rows.add(record);
        }
        return rows;
    }

    /**
     * isTimeSeriesAlgo tests the keys of a request's algorithmType object against this set.
     */
    private static final Set<String> TIME_SERIES_ALGOS = Set.of(
            "arimaForecast",
            "stlForecast",
            "etsForecast",
            "regressionForecast",
            "ensembleForecast",
            "blend1Forecast",
            "blend2Forecast",
            "levelShiftForecast",
            "vectorAutoRegression",
            "vectorAutoRegressionX"
    );


    /**
     * isOnTheFlyAlgo uses this set the same way, and it adds the anomaly algorithms, dbScan and
     * hierarchical.
     */
    private static final Set<String> ON_THE_FLY_ALGOS = Set.of(
            "arimaForecast",
            "stlForecast",
            "etsForecast",
            "regressionForecast",
            "ensembleForecast",
            "blend1Forecast",
            "blend2Forecast",
            "levelShiftForecast",
            "robustPCA",
            "vectorAutoRegression",
            "vectorAutoRegressionX",
            "adjustedBoxPlot",
            "dbScan",
            "hierarchical"
    );

    /**
     * isNoTargetAlgo checks a single algorithm name against this set.
     */
    private static final Set<String> NO_TARGET_ALGOS = Set.of(
            "arimaForecast",
            "stlForecast",
            "etsForecast",
            "regressionForecast",
            "ensembleForecast",
            "blend1Forecast",
            "blend2Forecast",
            "levelShiftForecast",
            "robustPCA",
            "vectorAutoRegression",
            "vectorAutoRegressionX",
            "adjustedBoxPlot"
    );

    /**
     * The same names as TWO_FEATURE_ALGOS, exposed through isUnivariateForecastAlgorithm.
     */
    private static final Set<String> UNIVARIATE_FORECAST_ALGORITHMS = Set.of(
            "etsForecast",
            "arimaForecast",
            "stlForecast",
            "regressionForecast",
            "ensembleForecast",
            "blend1Forecast",
            "blend2Forecast",
            "levelShiftForecast");

    /**
     * The algorithm names are the keys of the algorithmType object, and any one of them being in
     * the set is enough. org.json throws a JSONException when algorithmType is missing or not an
     * object.
     */
    public static boolean isTimeSeriesAlgo(JSONObject algorithmParameters)
    {
        JSONObject algorithmType = algorithmParameters.getJSONObject("algorithmType");
        return !Collections.disjoint(algorithmType.keySet(), TIME_SERIES_ALGOS);
    }

    /**
     * The same key test as isTimeSeriesAlgo, against the on-the-fly set.
     */
    public static boolean isOnTheFlyAlgo(JSONObject algorithmParameters)
    {
        JSONObject algorithmType = algorithmParameters.getJSONObject("algorithmType");
        return !Collections.disjoint(algorithmType.keySet(), ON_THE_FLY_ALGOS);
    }

    public static boolean isNoTargetAlgo(String algorithm)
    {
        return NO_TARGET_ALGOS.contains(algorithm);
    }

    public static boolean isUnivariateForecastAlgorithm(String algorithm)
    {
        return UNIVARIATE_FORECAST_ALGORITHMS.contains(algorithm);
    }

    private static final Set<String> ANOMALY_ALGORITHMS = Set.of(
            "adjustedBoxPlot",
            "robustPCA"
    );

    /**
     * Returns true if any of the four conditions holds; the clustering test is delegated to
     * ExplainableModelUtils.checkClustering.
     */
    public static boolean usesFullFeatureSize(String algorithm, boolean isPMML, boolean isTimeseriesAlgo)
    {
        return isPMML
                || isTimeseriesAlgo
                || ANOMALY_ALGORITHMS.contains(algorithm)
                || ExplainableModelUtils.checkClustering(algorithm);
    }

    /**
     * Only the exact pattern text in SUPPORTED_DATE_FORMAT is accepted; null and every other
     * pattern are rejected, and the message names the accepted format.
     */
    public static void validateDateFormat(String dateFormat) throws ServiceException
    {
        if (dateFormat == null || !AutoMLUtils.SUPPORTED_DATE_FORMAT.equals(dateFormat))
        {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TIME_CONFIG,
                    String.format("Unsupported date format '%s'. Supported format: %s", dateFormat, AutoMLUtils.SUPPORTED_DATE_FORMAT));
        }
    }

    public static void validateDataNotNull(double[][] data) throws ServiceException
    {
        if (data == null)
        {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_INPUT_DATA, "Invalid input data given");
        }
    }

    // returns null if no timestamp or unparseable, and epoch in UTC.
    private static Long tryDateTimeToEpoch(String dateStr, String dateFormat)
    {
        // The formatter is built on every call, so an invalid pattern also ends in null rather
        // than an exception. The time is read as UTC, and toEpochSecond drops the fraction, so
        // ".999" milliseconds are lost.
        try
        {
            String formatToUse = (dateFormat != null) ? dateFormat : AutoMLUtils.SUPPORTED_DATE_FORMAT;
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatToUse);
            LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
            return localDateTime.atZone(ZoneId.of("UTC")).toEpochSecond();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Converts epoch seconds to UTC text in the default pattern, with the milliseconds always
     * ".000", which tryDateTimeToEpoch can read back. The input must be integer text: "123.0"
     * throws NumberFormatException.
     */
    public static String epochToDate(String epoch)
    {

        LocalDateTime localDateTime = LocalDateTime.ofEpochSecond(Long.parseLong(epoch), 0, ZoneOffset.UTC);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(AutoMLUtils.SUPPORTED_DATE_FORMAT);
        return localDateTime.format(formatter);

    }

    /**
     * Builds the matrix from rows whose position is not in recordsRemoved, keeping the original
     * order. On queries the dropped rows are collected in removedRecordsList. The array size
     * assumes every removed index is a valid position.
     */
    private static double[][] filterDataRows(List<double[]> dataList, Set<Integer> recordsRemoved, ArrayList<double[]> removedRecordsList, boolean query)
    {
        int nOfSamples = dataList.size();
        double[][] data = new double[nOfSamples - recordsRemoved.size()][];
        int row = 0;
        for (int eachRow = 0; eachRow < nOfSamples; eachRow++)
        {
            if (recordsRemoved.contains(eachRow))
            {
                if (query)
                {
                    removedRecordsList.add(dataList.get(eachRow));
                }
            }
            else
            {
                data[row] = dataList.get(eachRow);
                row++;
            }
        }
        return data;
    }

    /**
     * When success is false, value is NaN and specialChar is null, while a null result means the
     * digits themselves failed to parse; callers handle these two cases differently.
     */
    private static class SpecialCharParseResult
    {
        final double value;
        final String specialChar;
        final boolean isCurrency;
        final boolean success;

        SpecialCharParseResult(double value, String specialChar, boolean isCurrency, boolean success)
        {
            this.value = value;
            this.specialChar = specialChar;
            this.isCurrency = isCurrency;
            this.success = success;
        }
    }

    /**
     * The span from the start of the first digit run to the end of the last one is taken as the
     * number, and what remains is taken as the symbol. "€1,234" gives the span "1,234", the symbol
     * "€" and the value 1234.0. The span is used as a regular expression, the symbol as plain text.
     */
    private static SpecialCharParseResult parseCurrencyOrPercentage(String element, DataType dataType, Pattern pattern) throws ServiceException
    {
        Matcher matcher = pattern.matcher(element);
        int firstOccurence = -1, endOccurence = -1;

        // The first match fixes where the span starts, and the loop keeps moving the end to the
        // last match. For "12.5%", the runs are "12" and "5", so the span is "12.5" and the
        // remainder is "%".
        if (matcher.find())
        {
            firstOccurence = matcher.start();
            do
            {
                endOccurence = matcher.end();
            }
            while (matcher.find());
        }

        // When the cell has no digits, the span is the whole cell and the remainder is empty, so
        // the parse below fails and returns null.
        String extractedVariable = (firstOccurence == -1 || endOccurence == -1) ? element : element.substring(firstOccurence, endOccurence);
        String specialCharacter = element.replaceAll(extractedVariable, "");
        // If the remainder is one punctuation character other than "$" or "%", the result has
        // success false and no value. A null return means the number itself could not be parsed.
        if (specialCharacter.matches(AutoMLUtils.SPECIAL_CHAR_REGEX) && !specialCharacter.matches("[$%]"))
        {
            return new SpecialCharParseResult(Double.NaN, null, false, false);
        }
        try
        {
            // A percentage keeps its written magnitude, so "12.5%" gives 12.5, not 0.125.
            // isCurrency is true only for the CURRENCY type.
            double value = Double.parseDouble(extractedVariable.replace(specialCharacter, "").replace(",", ""));
            return new SpecialCharParseResult(value, specialCharacter, (dataType == DataType.CURRENCY), true);
        }
        catch (NumberFormatException exception)
        {
            return null;
        }
    }

    /**
     * Adds the value to the set only when the condition is true.
     */
    private static void addIfTrue(Set<Integer> set, int value, boolean condition)
    {
        if (condition)
        {
            set.add(value);
        }
    }

    /**
     * Handles a cell that failed a plain parse, following the same rules as the inline code of the
     * reader overload. Here a first-occurrence result with success false is detected by the column
     * flag still being off afterwards, and the row is then marked by its list position.
     */
    private static void handleNumberFormatException(DataType dataType, String element, String eachHeader, int eachColumn, double[] rowOfData, boolean[] specialCharacterFlag,
                                                    Object[] specialCharacterOccurences, ArrayList<Object[]> specialCharacters, Pattern pattern, Set<Integer> removedRecordIndices, int totalLinesRead) throws ServiceException
    {

        if (dataType == DataType.CURRENCY || dataType == DataType.PERCENTAGE)
        {
            if (!specialCharacterFlag[eachColumn])
            {
                handleFirstSpecialCharOccurrence(element, eachHeader, eachColumn, rowOfData, specialCharacterFlag, specialCharacterOccurences, specialCharacters, dataType, pattern);
                if (!specialCharacterFlag[eachColumn])
                {
                    rowOfData[eachColumn] = Double.NaN;
                    removedRecordIndices.add(totalLinesRead);
                }
            }
            else
            {
                // Once the symbol is known, it and thousands commas are stripped; a cell that
                // still fails to parse throws out of the whole preProcess call.
                rowOfData[eachColumn] = Double.parseDouble(element.replace(String.valueOf(specialCharacters.get(eachColumn)[0]), "").replace(",", ""));
            }
        }
        else
        {
            // Non-currency numeric text keeps only digits, "." and "-"; "abc" becomes "" and marks
            // the row as removed.
            String cleanedElement = element.replaceAll("[^\\d.-]", "");
            try
            {
                rowOfData[eachColumn] = Double.parseDouble(cleanedElement);
            }
            catch (NumberFormatException e)
            {
                rowOfData[eachColumn] = Double.NaN;
                removedRecordIndices.add(totalLinesRead);
            }
        }
    }

    /**
     * On success it writes the value, sets the column flag and stores a new two-element array
     * holding the symbol and the currency flag. Reassigning the parameter does not change the
     * caller's array, so each column gets its own entry in specialCharacters.
     */
    private static void handleFirstSpecialCharOccurrence(String element, String eachHeader, int eachColumn, double[] rowOfData, boolean[] specialCharacterFlag, Object[] specialCharacterOccurences, ArrayList<Object[]> specialCharacters, DataType dataType, Pattern pattern) throws ServiceException
    {
        SpecialCharParseResult result = parseCurrencyOrPercentage(element, dataType, pattern);
        if (result == null)
        {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.DATA_PARSING_FAILED, String.format("Feature - %s , Verify the DataType specified or check for excessive missing values", eachHeader));
        }
        if (result.success)
        {
            rowOfData[eachColumn] = result.value;
            specialCharacterFlag[eachColumn] = true;
            specialCharacterOccurences = new Object[2];
            specialCharacterOccurences[0] = result.specialChar;
            specialCharacterOccurences[1] = result.isCurrency;
            specialCharacters.set(eachColumn, specialCharacterOccurences);
        }
    }

    /**
     * Tries a plain parse first; only a cell such as "$5" or "5%" goes through the fallback
     * handling.
     */
    private static void parseNumericValue(String element, DataType dataType, String eachHeader, int eachColumn, double[] rowOfData, boolean[] specialCharacterFlag, Object[] specialCharacterOccurences, ArrayList<Object[]> specialCharacters, Pattern pattern, Set<Integer> removedRecordIndices, int totalLinesRead) throws ServiceException
    {
        try
        {
            rowOfData[eachColumn] = Double.parseDouble(element);
        }
        catch (NumberFormatException numberFormatException)
        {
            handleNumberFormatException(dataType, element, eachHeader, eachColumn, rowOfData, specialCharacterFlag, specialCharacterOccurences, specialCharacters, pattern, removedRecordIndices, totalLinesRead);
        }
    }

    /**
     * An algorithm name not in the map makes get return null, and the name() call then throws
     * NullPointerException.
     */
    public static String findForecastModel(String algorithmType)
    {
        return FORE_ALGO_TO_MODEL_MAP.get(algorithmType).name();
    }

    /**
     * Only machine sizes 8, 16, 32 and 128 have a configurable row limit; any other size is
     * unlimited. The Integer parameter is unboxed by the switch, so null throws.
     */
    private static int getMaxRowsLimit(Integer machineSize)
    {
        switch (machineSize) {
            case 8:
                return Configuration.getInteger("dsml.limit.max.rows.8", 30000);
            case 16:
                return Configuration.getInteger("dsml.limit.max.rows.16", 100000);
            case 32:
                return Configuration.getInteger("dsml.limit.max.rows.32", 300000);
            case 128:
                return Configuration.getInteger("dsml.limit.max.rows.128", 1000000);
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Feature limits follow the same machine sizes; the defaults are 8, 15, 20 and 25, and any
     * other size is unlimited.
     */
    private static int getMaxFeaturesLimit(Integer machineSize)
    {
        switch (machineSize) {
            case 8:
                return Configuration.getInteger("dsml.limit.max.features.8", 8);
            case 16:
                return Configuration.getInteger("dsml.limit.max.features.16", 15);
            case 32:
                return Configuration.getInteger("dsml.limit.max.features.32", 20);
            case 128:
                return Configuration.getInteger("dsml.limit.max.features.128", 25);
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Distinct-target-label limits use the same machine sizes with defaults of 10, 15, 20 and 25;
     * any other size is unlimited.
     */
    private static int getMaxLabelsLimit(Integer machineSize)
    {
        switch (machineSize) {
            case 8:
                return Configuration.getInteger("dsml.limit.max.target.label.count.8", 10);
            case 16:
                return Configuration.getInteger("dsml.limit.max.target.label.count.16", 15);
            case 32:
                return Configuration.getInteger("dsml.limit.max.target.label.count.32", 20);
            case 128:
                return Configuration.getInteger("dsml.limit.max.target.label.count.128", 25);
            default:
                return Integer.MAX_VALUE;
        }
    }

}
