/*
 * Profiles a CSV dataset, suggests a learning type, and can fill its missing values with
 * random-forest or mid-mean/mode imputation before exporting the filled data. getInsights drives
 * the run. preProcess turns the file into a double matrix, with categorical text label-encoded,
 * currency and percentage symbols stripped and remembered, and missing cells set to NaN; it also
 * fills the shared AutoMLResult with per-column statistics. Correlation, PPS, the suggestion and
 * PCMCI causal discovery then add to that result. The label maps, symbol slots and numerical index
 * list built while parsing are handed to later steps, which use them to choose models and to turn
 * codes back into text on export. When imputation is requested, getImputations runs feature
 * imputation, target imputation and export once per PCMCI key, or once with no target when PCMCI
 * returns none.
 */
package dsml.pipeline.automl;

import dsml.ProcessStatus;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.DataType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.rank.Median;

import zml.lib.anomaly.boxplot.BoxPlot;
import zml.lib.anomaly.boxplot.BoxPlotResult;
import zml.lib.causalai.pps.PPS;
import zml.lib.causalai.pps.PPSResult;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.learning.randomforest.RandomForest;
import zml.lib.learning.randomforest.RandomForestClassification;
import zml.lib.learning.randomforest.RandomForestRegression;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * Keeps no instance state: each step receives the lists and maps it reads or fills as arguments,
 * and getInsights creates them fresh on every call.
 */
public class InsightsProcessor {

    private static final Logger LOGGER = Logger.getLogger(InsightsProcessor.class.getName());

    /**
     * Columns of these types are parsed as numbers and go into numericalIndices. Every other type
     * is label-encoded and treated as categorical.
     */
    public static final Set<DataType> NUMERICAL_DATATYPES = Collections.unmodifiableSet(EnumSet.of(
            DataType.AUTONUMBER,
            DataType.NUMBER,
            DataType.POSITIVE_NUMBER,
            DataType.DECIMAL,
            DataType.CURRENCY,
            DataType.PERCENTAGE
    ));

    /**
     * Columns of these types are still label-encoded and listed as categorical indices.
     * initializations counts them as "OtherTypes" and marks them dropped, and preProcess never
     * fills their gaps when more than 40% of their cells are missing.
     */
    private static final Set<DataType> OTHER_DATATYPES = Collections.unmodifiableSet(EnumSet.of(
            DataType.EMAIL,
            DataType.URL,
            DataType.ZIPCODE,
            DataType.LATITUDE,
            DataType.LONGITUDE,
            DataType.DATE,
            DataType.DURATION,
            DataType.MULTILINE_TEXT
    ));

    /**
     * Runs the whole pipeline for one request and returns the filled result. The target range
     * check runs after preProcess, so file and type-list errors are reported first; a target
     * outside 0 to headers.size()-1 then gives BAD_REQUEST.
     */
    public AutoMLResult getInsights(final AutoMLParameters parameters)
            throws IOException, ServiceException, ZMLException, InterruptedException {

        ArrayList<String> headers = new ArrayList<>();
        ArrayList<DataType> dataTypeList = parameters.getDataTypeList();
        // For each categorical header, maps each distinct cell text to its numeric code. Filled in
        // preProcess and read back to decode modes, predicted target labels and exported cells.
        HashMap<String, HashMap<String, Double>> labelEncodingMap = new HashMap<>();
        ArrayList<Integer> numericalIndices = new ArrayList<>();
        ArrayList<Integer> categoricalIndices = new ArrayList<>();
        ArrayList<Integer> targetIndex = new ArrayList<>();
        // One slot per column: null, or {symbol, symbolGoesFirst} for a currency or percentage
        // column whose cells carried a symbol.
        ArrayList<Object[]> specialCharacters = new ArrayList<>();
        AutoMLResult autoMLResult = new AutoMLResult();

        LOGGER.log(Level.INFO, "Process : Insights generation , Status : {0}", ProcessStatus.SCHEDULED);

        double[][] data;
        try (BufferedReader reader = new BufferedReader(new FileReader(parameters.getFilePath()))) {
            data = preProcess(reader, headers, dataTypeList, labelEncodingMap, numericalIndices, categoricalIndices, specialCharacters, autoMLResult);
        }

        LOGGER.log(Level.INFO, "Process : Data PreProcess , Status : {0}", ProcessStatus.SUCCESS);

        int nOfFeature = headers.size();
        int index = 0;

        // Every supplied index is range-checked, but only the first one drives the suggestion, the
        // PCMCI filtering and the exclusion in feature imputation. An empty array leaves the list
        // empty, and an empty list is handled like no target.
        if (parameters.getTargetIndex() != null) {
            targetIndex.addAll(Arrays.stream(parameters.getTargetIndex()).boxed()
                    .collect(ArrayList::new, ArrayList::add, ArrayList::addAll));

            for (int eachTarget = 0; eachTarget < targetIndex.size(); eachTarget++) {

                index = targetIndex.get(eachTarget);

                if (index < 0 || index >= nOfFeature) {
                    throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_TARGET_INDEX,
                            "Target index must be within the feature index range");
                }
            }
        } else {
            // A null list marks the no-target case; later code checks for both null and empty
            // through emptyTarget.
            targetIndex = null;
        }

        // Correlation, the prechecks and PCMCI run only on rows with no NaN. PPS and imputation
        // use the full matrix. Columns filled during preProcess do not cause rows to be
        // removed.
        double[][] modifiedData = MatrixUtils.removeRowsWith(data, Double.NaN);

        // Passes the row count after NaN rows are dropped, so the checks see only the rows that
        // correlation and PCMCI will use.
        AutoMLUtils.preChecks(dataTypeList, nOfFeature, modifiedData.length, false, null, true);

        LOGGER.log(Level.INFO, "Process : Correlation , Status : {0}", ProcessStatus.SCHEDULED);

        correlation(modifiedData, autoMLResult, numericalIndices, headers);

        LOGGER.log(Level.INFO, "Process : Correlation , Status : {0}", ProcessStatus.SUCCESS);

        LOGGER.log(Level.INFO, "Process : PredictivePowerScore - PPS , Status : {0}", ProcessStatus.SCHEDULED);

        // PPS gets the full matrix, NaN rows included. Its scores are stored as strings and parsed
        // back later to rank predictors in featureMissingValueImputation.
        predictivePowerScore(data, autoMLResult, headers, numericalIndices, categoricalIndices);

        LOGGER.log(Level.INFO, "Process : PredictivePowerScore - PPS , Status : {0}", ProcessStatus.SUCCESS);

        boolean emptyTarget = targetIndex == null || targetIndex.isEmpty();

        // Only the first target's column is passed. It is read from the full matrix, so its
        // missing cells are NaN.
        getSuggestions(targetIndex, emptyTarget ? null : MatrixUtils.getColumn(data, targetIndex.get(0)),
                emptyTarget, autoMLResult, headers);

        HashMap<String, ArrayList<String>> featuresAndTargets = new HashMap<>();
        HashMap<String, ArrayList<String>> potentialTargets = new HashMap<>();

        LOGGER.log(Level.INFO, "Process : PCMCI , Status : {0}", ProcessStatus.SCHEDULED);

        // Runs on the NaN-free rows. Keys and listed values are column indices as strings, and
        // each key's list is used later as that column's features.
        featuresAndTargets = new CausalDiscovery().PCMCI(modifiedData, emptyTarget);

        LOGGER.log(Level.INFO, "Process : PCMCI , Status : {0}", ProcessStatus.SUCCESS);

        String key = "";
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> features = new ArrayList<>();

        Iterator<String> mapIterator = featuresAndTargets.keySet().iterator();

        // Turns each key's index list into header names. With a target, only the entry whose key
        // equals the first target's index is kept; without one, every key becomes a potential
        // target. E.g. target 3 and PCMCI {"3":["0","5"], "5":["1"]} give {header3:[header0,
        // header5]}.
        while (mapIterator.hasNext()) {
            key = mapIterator.next();
            values = featuresAndTargets.get(key);

            features = new ArrayList<>();

            for (String eachValue : values) {
                features.add(headers.get(Integer.parseInt(eachValue)));
            }

            if (!emptyTarget) {
                if (key.equals(String.valueOf(targetIndex.get(0)))) {
                    potentialTargets.put(headers.get(Integer.parseInt(key)), features);
                }
            } else {
                potentialTargets.put(headers.get(Integer.parseInt(key)), features);
            }

        }

        autoMLResult.setPotentialTargets(potentialTargets);

        // Imputation receives the unfiltered PCMCI map. Even with a target, every PCMCI key gets
        // its own pass, not only the target's key.
        if (parameters.isImputeMissingValues()) {
            getImputations(featuresAndTargets, emptyTarget, headers, data, numericalIndices,
                    parameters.getDataTransferDomain(), parameters.getDataImportConfig(),
                    parameters.getFunctionImportConfig(), labelEncodingMap, specialCharacters, autoMLResult);
        }

        LOGGER.log(Level.INFO, "Process : Insights generation , Status : {0}", ProcessStatus.SUCCESS);

        return autoMLResult;
    }

    /**
     * Runs one imputation-and-export pass per PCMCI key, treating that key as the target, and
     * collects the predicted target cells under each target header. Each pass starts from a fresh
     * copy of data, so no pass sees the fills made by another.
     */
    protected void getImputations(final Map<String, ArrayList<String>> featuresAndTargets, boolean emptyTarget,
            ArrayList<String> headers, double[][] data, ArrayList<Integer> numericalIndices,
            String dataTransferDomain, String dataImportConfig, String functionImportConfig,
            HashMap<String, HashMap<String, Double>> labelEncodingMap, ArrayList<Object[]> specialCharacters,
            AutoMLResult autoMLResult) throws ZMLException, IOException, ServiceException, InterruptedException {
      
        Iterator<String> mapIterator = featuresAndTargets.keySet().iterator();
        String indexOfTarget = "";
        String headerOfTarget = "";
        ArrayList<String> featureIndices = new ArrayList<>();
        HashMap<String, String> numericalTarget = new HashMap<>();
        HashMap<String, String> categoricalTarget = new HashMap<>();
        HashMap<String, HashMap<String, String>> numericalTargetImputation = new HashMap<>();
        HashMap<String, HashMap<String, String>> categoricalTargetImputation = new HashMap<>();

        // A do-while, so an empty PCMCI map still gives one pass with a null target, which imputes
        // features only. featureIndices then stays the empty list set above.
        do {
            if (featuresAndTargets.isEmpty()) {
                indexOfTarget = null;
                headerOfTarget = null;
            } else {
                indexOfTarget = mapIterator.next();
                featureIndices = featuresAndTargets.get(indexOfTarget);
                headerOfTarget = headers.get(Integer.parseInt(indexOfTarget));
            }

            numericalTarget = new HashMap<>();
            categoricalTarget = new HashMap<>();

            double[][] imputeData = MatrixUtils.copy(data);

            LOGGER.log(Level.INFO, "Process : Feature Imputation , Status : {0}", ProcessStatus.SCHEDULED);

            // The PPS matrix was stored as strings in the result, so it is parsed back here on
            // every pass.
            imputeData = featureMissingValueImputation(imputeData,
                    convertToDouble(autoMLResult.getPredictivePowerScore()), numericalIndices, emptyTarget, indexOfTarget);

            LOGGER.log(Level.INFO, "Process - Feature Imputation , Status : {0}", ProcessStatus.SUCCESS);

            LOGGER.log(Level.INFO, "Process : Target Imputation , Status : {0}", ProcessStatus.SCHEDULED);

            // Runs after feature imputation, so the predictor columns it trains on have been
            // filled wherever that step reached them. It fills numericalTarget or
            // categoricalTarget as a side effect.
            imputeData = targetMissingValueImputation(imputeData, numericalIndices,
                    indexOfTarget, featureIndices, numericalTarget, categoricalTarget, labelEncodingMap, headerOfTarget);

            LOGGER.log(Level.INFO, "Process : Target Imputation , Status : {0}", ProcessStatus.SUCCESS);

            if (indexOfTarget != null) {

                // Only one of the two maps gets filled, depending on whether the target is
                // numerical. Both stay empty when the target had no missing cells, and then
                // nothing is recorded for that header.
                if (numericalTarget.size() != 0) {
                    numericalTargetImputation.put(headerOfTarget, numericalTarget);
                }
                if (categoricalTarget.size() != 0) {
                    categoricalTargetImputation.put(headerOfTarget, categoricalTarget);
                }

            }

            // Exports the imputed copy once per pass. Any failure, checked or not, becomes an
            // INTERNAL_SERVER_ERROR and ends the remaining passes.
            try {
                postProcess(imputeData, numericalIndices, labelEncodingMap, headers, specialCharacters,
                        dataTransferDomain, dataImportConfig, functionImportConfig);
            } catch (Exception e) {
                throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
                        "Error occured while post processing the imputed data");
            }

        } while (mapIterator.hasNext());

        // Set only after every pass has finished, so a failed pass leaves the result without
        // imputation maps.
        autoMLResult.setNumericalTargetImputation(numericalTargetImputation).
                setCategoricalTargetImputation(categoricalTargetImputation);

    }

    /**
     * Picks a learning type from the first target column. No target gives Clustering. Otherwise
     * two distinct values give BinaryClassification, more than 80% distinct values give
     * Regression, and anything else gives MultiClassClassification.
     */
    protected void getSuggestions(ArrayList<Integer> targetIndex, double[] targetArray, boolean emptyTarget,
            AutoMLResult autoMLResult, ArrayList<String> headers) {

        if (emptyTarget) {
            autoMLResult.setLearningType("Clustering");
        } else {
            String targetHeader = headers.get(targetIndex.get(0));

            // preProcess stores the distinct count and percentage for every column, so these
            // fallbacks only apply to a result filled some other way. The fallback count treats
            // NaN as one more value.
            long distinctCount = autoMLResult.getDistinctValues().get(targetHeader) == null ? Arrays.stream(targetArray)
                    .distinct()
                    .count() : autoMLResult.getDistinctValues().get(targetHeader);

            double percentageOfUniqueValues = autoMLResult.getPercentageOfDistinctValues().get(targetHeader) == null
                    ? (double) distinctCount / targetArray.length * 100
                    : autoMLResult.getPercentageOfDistinctValues().get(targetHeader);

            // The count is checked first, so a two-valued column is binary even at a high
            // percentage. E.g. 200 rows with 180 distinct values give 90%, so Regression; 12
            // distinct values give 6%, so MultiClassClassification. The stored percentage divides
            // by all rows, missing ones included.
            autoMLResult.setLearningType(distinctCount == 2 ? "BinaryClassification" :
                    (percentageOfUniqueValues > 80) ? "Regression" : "MultiClassClassification");
        }
    }

    /**
     * Parses the CSV into a row-major double matrix with one column per header, and fills the
     * caller's lists plus most of autoMLResult. Missing cells become NaN. A column with more than
     * 40% missing cells, unless it has an other type, gets its gaps filled before the matrix is
     * returned. Throws BAD_REQUEST when the type list length differs from the header count, when a
     * currency or percentage cell cannot be parsed, or when a column has no value at all.
     */
    protected double[][] preProcess(final BufferedReader reader,
            ArrayList<String> headers,
            ArrayList<DataType> dataTypeList,
            HashMap<String, HashMap<String, Double>> labelEncodingMap,
            ArrayList<Integer> numericalIndices,
            ArrayList<Integer> categoricalIndices,
            ArrayList<Object[]> specialCharacters,
            AutoMLResult autoMLResult
    ) throws IOException, ServiceException, InputDataException {

        double successiveLabelCount = 0.0;
        double missingValueCount = 0.0;
        String extractedVariable = "";
        String eachHeader = "";
        String specialCharacter = "";
        String element = "";

        HashMap<String, Double> labelMap = new HashMap<>();
        HashMap<String, Integer> dataTypeCount = new HashMap<>();
        HashSet<String> dropHeaders = new HashSet<>();

        int firstOccurence = -1;
        int endOccurence = -1;
        int nOfFeatures = 0;
        int nOfSamples = 0;

        // Matches runs of digits; used to cut the number out of a currency or percentage cell.
        Pattern pattern = Pattern.compile("\\d+");
        Object[] specialCharacterOccurences = new Object[2];
        List<double[]> readData = new ArrayList<>();

        try (CSVParser parser = new CSVParser(reader, AutoMLUtils.CSV_FORMAT)) {

            headers.addAll(parser.getHeaderNames());

            nOfFeatures = headers.size();
            double[] rowOfData = new double[nOfFeatures];

            // Checked before initializations, which reads headers at each position of the type
            // list.
            if (dataTypeList.size() != nOfFeatures) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.INVALID_DATATYPE_LIST,
                        "Datatype count must match the number of features");
            }

            // Must run before the rows are read. It creates the label maps and the null slots in
            // specialCharacters that the loop below reads and overwrites by index.
            initializations(NUMERICAL_DATATYPES, OTHER_DATATYPES, dataTypeCount, dropHeaders, headers,
                    dataTypeList, labelEncodingMap, specialCharacters, numericalIndices, categoricalIndices);

            boolean[] specialCharacterFlag = new boolean[nOfFeatures];
            int[] missingDataPerColumn = new int[nOfFeatures];
            Set<Integer> numericalIndexSet = new HashSet<>(numericalIndices);

            for (CSVRecord csvRecord : parser) {

                String[] cells = csvRecord.values();
                // A new array for each row, because each row is stored by reference in readData. A
                // record with fewer cells than headers leaves its trailing columns at 0.0, not
                // NaN, and those cells are not counted as missing.
                rowOfData = new double[nOfFeatures];

                for (int eachColumn = 0; eachColumn < cells.length; eachColumn++) {

                    DataType dataType = dataTypeList.get(eachColumn);
                    element = cells[eachColumn];
                    eachHeader = headers.get(eachColumn);

                    labelMap = labelEncodingMap.get(eachHeader);

                    // A null or empty cell counts as missing, and so does a lone symbol matched by
                    // this pattern, such as "?" or "-".
                    if (element != null && !element.isEmpty()
                            && !element.matches("[~!@#$%^&*()_+{}\\\\[\\\\]:.;,<>/?-]")) {

                        // Categorical cells get codes in order of first appearance. The first new
                        // text gets 0.0, because the orElse gives -1.0 and one is added; the next
                        // new text gets 1.0, and repeated text reuses its code. E.g. red, blue,
                        // red become 0.0, 1.0, 0.0.
                        if (!numericalIndexSet.contains(eachColumn)) {

                            if (labelMap.containsKey(element)) {
                                rowOfData[eachColumn] = labelMap.get(element);
                            } else {

                                successiveLabelCount = labelMap.values()
                                        .stream()
                                        .max(Double::compareTo)
                                        .orElse(-1.0) + 1;

                                labelMap.put(element, successiveLabelCount);
                                rowOfData[eachColumn] = successiveLabelCount;
                            }

                        } else {
                            // Plain numbers parse directly; anything else goes through the
                            // recovery paths below.
                            try {
                                rowOfData[eachColumn] = Double.parseDouble(element);
                            } catch (NumberFormatException numberFormatException) {

                                firstOccurence = -1;
                                endOccurence = -1;

                                Matcher matcher = pattern.matcher(element);

                                if (dataType == DataType.CURRENCY || dataType == DataType.PERCENTAGE) {

                                    if (!specialCharacterFlag[eachColumn]) {
                                        // The span runs from the start of the first digit run to
                                        // the end of the last one, so separators between digits
                                        // stay inside. E.g. "$1,234" gives start 1 and end 6, so
                                        // "1,234".
                                        if (matcher.find()) {
                                            firstOccurence = matcher.start();
                                            do {
                                                endOccurence = matcher.end();
                                            } while (matcher.find());
                                        }

                                        extractedVariable = (firstOccurence != -1 && endOccurence != -1)
                                                ? element.substring(firstOccurence, endOccurence) : element;

                                        // Removes the number text from the cell, treating it as a
                                        // regular expression, which leaves the symbol. E.g.
                                        // "$1,234" leaves "$" and "12.5%" leaves "%". With no
                                        // digits, the whole cell is treated as the number text.
                                        specialCharacter = element.replaceAll(extractedVariable, "");

                                        // "$" and "%" are the symbols of these columns, so they
                                        // are the punctuation accepted as one.
                                        if (!specialCharacter.matches("[~!@#^&*()_+{}\\\\[\\\\]:.;,<>/?-]")) {

                                            // E.g. "1,234" with "$" and the commas removed parses
                                            // to 1234.0. When the leftover symbol does match the
                                            // pattern, the cell keeps its 0.0 default and no
                                            // symbol is stored, so the next cell in the column
                                            // runs detection again.
                                            try {
                                                rowOfData[eachColumn] = Double.parseDouble(
                                                        extractedVariable.replace(specialCharacter, "").replace(",", ""));
                                            } catch (NumberFormatException exception) {
                                                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.DATA_PARSING_FAILED,
                                                        String.format("Feature - %s , Verify the DataType specified or check for excessive missing values", eachHeader));
                                            }
                                            // From here on, this column skips detection and uses
                                            // the stored symbol. The second slot records whether
                                            // the symbol is written before the number, which is
                                            // true only for currency.
                                            specialCharacterFlag[eachColumn] = true;
                                            specialCharacterOccurences = new Object[2];
                                            specialCharacterOccurences[0] = specialCharacter;
                                            specialCharacterOccurences[1] = (dataType == DataType.CURRENCY);

                                            // set works only because initializations added one
                                            // null slot for each column.
                                            specialCharacters.set(eachColumn, specialCharacterOccurences);
                                        }
                                    } else {
                                        // Once a symbol is stored, later cells strip it and the
                                        // commas. The stored text is removed as plain text, and a
                                        // cell that still fails to parse is not caught here.
                                        rowOfData[eachColumn] = Double.parseDouble(element
                                                .replace(String.valueOf(specialCharacters.get(eachColumn)[0]), "").replace(",", ""));
                                    }
                                } else {
                                    // Other numeric types keep only digits, dots and minus signs,
                                    // so "1,200 kg" becomes "1200". A cell that still fails to
                                    // parse, such as "N/A", which becomes empty, is set to NaN but
                                    // is not added to missingDataPerColumn.
                                    element = element.replaceAll("[^\\d.-]", "");

                                    try {
                                        rowOfData[eachColumn] = Double.parseDouble(element);
                                    } catch (NumberFormatException e) {
                                        rowOfData[eachColumn] = Double.NaN;
                                    }
                                }
                            }
                        }
                    } else {
                        rowOfData[eachColumn] = Double.NaN;
                        ++missingDataPerColumn[eachColumn];
                    }
                }
                readData.add(rowOfData);
            }

            nOfSamples = readData.size();

            List<String> emptyFeatureColumns = new ArrayList<>();

            // A column counts as empty when every row was missing there. With no data rows,
            // nOfSamples is 0 and every column matches, so all headers are reported.
            for (int column = 0; column < nOfFeatures; column++) {
                if (missingDataPerColumn[column] == nOfSamples) {
                    emptyFeatureColumns.add(headers.get(column));
                }
            }

            if (!emptyFeatureColumns.isEmpty()) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.MISSING_VALUES,
                        "Missing Features: " + emptyFeatureColumns);
            }

            // The row arrays allocated here are replaced by the row arrays stored in readData.
            double[][] data = new double[nOfSamples][nOfFeatures];

            for (int eachRow = 0; eachRow < nOfSamples; eachRow++) {
                data[eachRow] = readData.get(eachRow);
            }

            LOGGER.log(Level.INFO, "Dataset Stats ::: Header Size : {0} , Sample Size : {1} , DataTypeList Size : {2}"
                    , new Object[]{nOfFeatures, nOfSamples, dataTypeList.size()});

            double missingValuePercent = 0.0, minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY,
                    columnVariance = 0.0, columnMean = 0.0, columnMedian = 0.0, countOfZero = 0.0,
                    mode = 0.0, midMean = 0.0, eachElement = 0.0;
            long countOfDistinctValue = 0;
            int overallMissingValue = 0;

            boolean beforeNumeric = false, numerical = false;

            HashMap<String, Double> featureWiseMissingValue = new HashMap<>(), percentageOfFeatureWiseMissingValues = new HashMap<>(),
                    variance = new HashMap<>(), standardDeviation = new HashMap<>(), percentageOfDistinctValues = new HashMap<>(),
                    q0 = new HashMap<>(), q1 = new HashMap<>(), q2 = new HashMap<>(), q3 = new HashMap<>(), q4 = new HashMap<>(),
                    interQuartileRange = new HashMap<>(), whiskerMarginTukeyStyle = new HashMap<>(), notchMargin = new HashMap<>(),
                    lowerNotch = new HashMap<>(), upperNotch = new HashMap<>(), minimumValue = new HashMap<>(), maximumValue = new HashMap<>(),
                    countOfZeros = new HashMap<>(), percentageOfZeros = new HashMap<>();
            HashMap<String, String> meanOfAttributes = new HashMap<>(), medianOfAttributes = new HashMap<>();
            HashMap<String, ArrayList<String>> modeOfAttributes = new HashMap<>();
            HashMap<String, Long> distinctValues = new HashMap<>();
            HashMap<String, double[]> outliers = new HashMap<>();
            Mean mean = new Mean();
            Median median = new Median();
            ArrayList<String> zeroVariancedFeatures = new ArrayList<>();
            ArrayList<String> modeValues;

            for (int eachColumn = 0; eachColumn < nOfFeatures; eachColumn++) {

                missingValuePercent = 0.0;
                minimum = Double.POSITIVE_INFINITY;
                maximum = Double.NEGATIVE_INFINITY;
                columnVariance = 0.0;
                columnMean = 0.0;
                columnMedian = 0.0;
                countOfZero = 0.0;
                mode = 0.0;
                midMean = 0.0;

                rowOfData = MatrixUtils.getColumn(data, eachColumn);
                eachHeader = headers.get(eachColumn);

                missingValueCount = 0.0;
                countOfDistinctValue = 0;

                numerical = numericalIndexSet.contains(eachColumn);

                DataType dataType = dataTypeList.get(eachColumn);

                // Counts NaN from every source, including unparseable cells, unlike
                // missingDataPerColumn.
                for (double value : rowOfData) {
                    missingValueCount += Double.isNaN(value) ? 1.0 : 0.0;
                }

                // Statistics use only the values that are present. For numerical columns, the
                // minimum, maximum and zero count are gathered in the same pass.
                FilteredDataResult filterResult = filterNonNaNValues(rowOfData, nOfSamples - (int) missingValueCount, numerical);

                double[] filteredData = filterResult.filteredData;

                if (numerical) {
                    minimum = filterResult.minimum;
                    maximum = filterResult.maximum;
                    countOfZero = filterResult.countOfZero;
                }

                overallMissingValue += missingValueCount;
                featureWiseMissingValue.put(eachHeader, missingValueCount);

                missingValuePercent = (missingValueCount / (double) nOfSamples) * 100;

                // More than 40% missing triggers a fill: 5 of 10 rows missing is 50% and is
                // filled, while 4 of 10 is exactly 40% and stays NaN. The fill uses the mid-mean
                // for numerical columns and the mode for categorical codes, and the column is
                // marked dropped. filteredData was taken before the fill, so the statistics below
                // describe only the original values, while the returned matrix carries the filled
                // column.
                if (missingValuePercent > 40.0 && !OTHER_DATATYPES.contains(dataType)) {
                    midMean = MathUtils.midMean(filteredData);
                    mode = MathUtils.mode(filteredData);

                    for (int eachValue = 0; eachValue < rowOfData.length; eachValue++) {
                        eachElement = rowOfData[eachValue];

                        rowOfData[eachValue] = Double.isNaN(eachElement)
                                ? (numerical ? midMean : mode) : eachElement;
                    }

                    dropHeaders.add(eachHeader);
                    data = MatrixUtils.setColumn(data, rowOfData, eachColumn);
                }

                percentageOfFeatureWiseMissingValues.put(eachHeader, missingValuePercent);

                if (numerical) {

                    minimumValue.put(eachHeader, minimum);
                    maximumValue.put(eachHeader, maximum);
                    countOfZeros.put(eachHeader, countOfZero);
                    // The zero share and the distinct share divide by all rows, missing ones
                    // included. E.g. 3 zeros in 10 rows, 2 of them missing, give 30%.
                    percentageOfZeros.put(eachHeader, (countOfZero / nOfSamples) * 100);

                    columnVariance = new BasicStatistics(filteredData).getVariance();
                    variance.put(eachHeader, columnVariance);
                    standardDeviation.put(eachHeader, Math.sqrt(columnVariance));

                    // A column whose present values have variance exactly 0.0 is listed as
                    // zero-variance and marked dropped.
                    if (columnVariance == 0.0) {
                        zeroVariancedFeatures.add(eachHeader);
                        dropHeaders.add(eachHeader);
                    }

                    countOfDistinctValue = Arrays.stream(filteredData)
                            .distinct()
                            .count();
                    distinctValues.put(eachHeader, countOfDistinctValue);
                    percentageOfDistinctValues.put(eachHeader, ((double) countOfDistinctValue / nOfSamples) * 100);

                    // Box-plot figures are computed only when a column has at least five present
                    // values. Smaller columns get no quartile, notch or outlier entries.
                    if (filteredData.length >= 5) {
                        BoxPlotResult boxPlot = new BoxPlot().boxPlot(filteredData);

                        q0.put(eachHeader, boxPlot.getQ0());
                        q1.put(eachHeader, boxPlot.getQ1());
                        q2.put(eachHeader, boxPlot.getQ2());
                        q3.put(eachHeader, boxPlot.getQ3());
                        q4.put(eachHeader, boxPlot.getQ4());
                        interQuartileRange.put(eachHeader, boxPlot.getInterQuartileRange());
                        whiskerMarginTukeyStyle.put(eachHeader, boxPlot.getWhiskerMarginTukeyStyle());
                        notchMargin.put(eachHeader, boxPlot.getNotchMargin());
                        lowerNotch.put(eachHeader, boxPlot.getLowerNotch());
                        upperNotch.put(eachHeader, boxPlot.getUpperNotch());
                        outliers.put(eachHeader, boxPlot.getOutliers());
                    }

                    specialCharacterOccurences = specialCharacters.get(eachColumn);

                    columnMean = mean.evaluate(filteredData);
                    columnMedian = median.evaluate(filteredData);

                    // Currency columns show the symbol first and percentage columns show it last,
                    // so a mean of 12.5 becomes "$12.5" or "12.5%".
                    if (specialCharacterOccurences != null) {

                        beforeNumeric = (boolean) specialCharacterOccurences[1];
                        specialCharacter = (String) specialCharacterOccurences[0];

                        meanOfAttributes.put(eachHeader, beforeNumeric ? (specialCharacter + columnMean)
                                : (columnMean + specialCharacter));

                        medianOfAttributes.put(eachHeader, beforeNumeric ? (specialCharacter + columnMedian)
                                : (columnMedian + specialCharacter));
                    } else {
                        meanOfAttributes.put(eachHeader, String.valueOf(columnMean));
                        medianOfAttributes.put(eachHeader, String.valueOf(columnMedian));
                    }
                } else {

                    countOfDistinctValue = Arrays.stream(filteredData)
                            .distinct()
                            .count();
                    distinctValues.put(eachHeader, countOfDistinctValue);
                    percentageOfDistinctValues.put(eachHeader, ((double) countOfDistinctValue / nOfSamples) * 100);

                    labelMap = labelEncodingMap.get(eachHeader);

                    modeValues = new ArrayList<>();

                    // StatUtils.mode returns every most frequent value, so a tie gives several
                    // labels.
                    double[] modeArray = StatUtils.mode(filteredData);

                    for (int eachMode = 0; eachMode < modeArray.length; eachMode++) {

                        // Each mode code is turned back into its text by scanning the column's
                        // label map.
                        for (Map.Entry<String, Double> label : labelMap.entrySet()) {
                            if (label.getValue().equals(modeArray[eachMode])) {
                                modeValues.add(label.getKey());
                            }
                        }
                    }
                    modeOfAttributes.put(eachHeader, modeValues);
                }

            }

            // Adds the missing cells of all columns and divides by the row count. E.g. 15 missing
            // cells spread over the columns of a 10-row file give 150.
            double percentageOfOverallMissingValues = ((double) overallMissingValue / nOfSamples) * 100;

            // All statistics are published together. dropHeaders also carries the other-type and
            // zero-variance columns collected earlier.
            autoMLResult.setTotalFeatures(nOfFeatures)
                    .setTotalObservations(nOfSamples)
                    .setOverallMissingValues(overallMissingValue)
                    .setPercentageOfOverallMissingValues(percentageOfOverallMissingValues)
                    .setCountOfDataTypes(dataTypeCount)
                    .setMinimumValue(minimumValue)
                    .setMaximumValue(maximumValue)
                    .setDistinctValues(distinctValues)
                    .setPercentageOfDistinctValues(percentageOfDistinctValues)
                    .setCountOfZeros(countOfZeros)
                    .setPercentOfZeros(percentageOfZeros)
                    .setVariance(variance)
                    .setStandardDeviation(standardDeviation)
                    .setQ0(q0)
                    .setQ1(q1)
                    .setQ2(q2)
                    .setQ3(q3)
                    .setQ4(q4)
                    .setWhiskerMarginTukeyStyle(whiskerMarginTukeyStyle)
                    .setNotchMargin(notchMargin)
                    .setLowerNotch(lowerNotch)
                    .setUpperNotch(upperNotch)
                    .setInterQuartileRange(interQuartileRange)
                    .setOutliers(outliers)
                    .setZeroVariancedFeatures(zeroVariancedFeatures)
                    .setDroppedFeatures(dropHeaders)
                    .setFeatureWiseMissingValue(featureWiseMissingValue)
                    .setPercentageOfFeatureWiseMissingValues(percentageOfFeatureWiseMissingValues)
                    .setMeanOfAttributes(meanOfAttributes)
                    .setMedianOfAttributes(medianOfAttributes)
                    .setModeOfAttributes(modeOfAttributes);
            return data;

        } catch (IOException e) {

            // Read failures from the parser become an INTERNAL_SERVER_ERROR. ServiceExceptions
            // thrown above pass through unchanged.
            throw new ServiceException(ResponseCode.INTERNAL_SERVER_ERROR, ErrorType.INTERNAL_ERROR,
                    "Error occured while reading file!");
        }

    }

    /**
     * Classifies each column by its declared type, in header order. Numerical types go to
     * numericalIndices. All other types get an empty label map and go to categoricalIndices, and
     * other types are also marked dropped. The method also fills the type counts.
     */
    private void initializations(Set<DataType> numericalDataTypes,
            Set<DataType> otherDataTypes,
            HashMap<String, Integer> dataTypeCount,
            HashSet<String> dropHeaders,
            ArrayList<String> headers,
            ArrayList<DataType> dataTypeList,
            HashMap<String, HashMap<String, Double>> labelEncodingMap,
            ArrayList<Object[]> specialCharacters,
            ArrayList<Integer> numericalIndices,
            ArrayList<Integer> categoricalIndices
    ) {

        int numericalCount = 0;
        int categoricalCount = 0;
        int otherCount = 0;

        for (int eachDataType = 0; eachDataType < dataTypeList.size(); eachDataType++) {

            DataType dataType = dataTypeList.get(eachDataType);

            // One null slot per column, so preProcess can later set a symbol by column index.
            specialCharacters.add(null);

            if (numericalDataTypes.contains(dataType)) {
                numericalIndices.add(eachDataType);
                ++numericalCount;
            } else {
                ++categoricalCount;
                String header = headers.get(eachDataType);
                labelEncodingMap.put(header, new HashMap<>());

                categoricalIndices.add(eachDataType);

                // Other types move from the categorical count to the other count. They stay in
                // categoricalIndices and keep their label map, so they are still encoded and
                // passed to PPS.
                if (otherDataTypes.contains(dataType)) {

                    dropHeaders.add(header);
                    ++otherCount;
                    --categoricalCount;
                }
            }

            // Rewritten on every iteration, so the map ends up holding the final counts. An empty
            // type list leaves it empty.
            dataTypeCount.put("Numerical", numericalCount);
            dataTypeCount.put("Categorical", categoricalCount);
            dataTypeCount.put("OtherTypes", otherCount);
        }
    }

    /**
     * Computes the Pearson coefficient for every ordered pair of numerical columns and stores it
     * as text in a nested map keyed by header names. Runs on the matrix with NaN rows removed.
     * Categorical columns are left out.
     */
    protected void correlation(double[][] data, AutoMLResult autoMLResult,
            ArrayList<Integer> numericalIndices, ArrayList<String> headers) throws InputDataException {

        HashMap<String, HashMap<String, String>> correlation = new HashMap<>();
        PearsonsCorrelation pearsonsCorrelation = new PearsonsCorrelation();
        HashMap<String, String> eachFeatureCorrelation = new HashMap<>();
        int size = numericalIndices.size();
        String correlationCoefficient = "";

        for (int index = 0; index < size; index++) {

            eachFeatureCorrelation = new HashMap<>();

            // The inner loop includes each column paired with itself, so each header's map covers
            // all numerical headers, and every pair is stored in both directions.
            for (int successiveIndex = 0; successiveIndex < size; successiveIndex++) {
                correlationCoefficient = String.valueOf(pearsonsCorrelation
                        .correlation(
                                MatrixUtils.getColumn(data, numericalIndices.get(index)),
                                MatrixUtils.getColumn(data, numericalIndices.get(successiveIndex)))
                );
                eachFeatureCorrelation.put(headers.get(numericalIndices.get(successiveIndex)), correlationCoefficient);
            }

            correlation.put(headers.get(numericalIndices.get(index)), eachFeatureCorrelation);
        }

        autoMLResult.setCorrelation(correlation);
    }

    /**
     * Scores the full matrix, telling PPS which indices are numerical and which are categorical,
     * and stores the score matrix as strings. convertToDouble reverses this for imputation.
     */
    protected void predictivePowerScore(double[][] data, AutoMLResult autoMLResult, ArrayList<String> headers,
            ArrayList<Integer> numericalIndices, ArrayList<Integer> categoricalIndices) throws ZMLException {

        PPSResult pps = new PPS(data,
                numericalIndices.stream().mapToInt(Integer::intValue).toArray(),
                categoricalIndices.stream().mapToInt(Integer::intValue).toArray()
        ).compute(true);

        autoMLResult.setPredictivePowerScore(AutoMLUtils.convertToString(pps.getPPSMatrix()));
    }

    /**
     * Fills the columns that hold NaN, leaving out the chosen target when one is given. For each
     * column, the PPS-ranked best predictors are followed until one without gaps is found, and
     * that predictor trains a random forest for the last column reached. A column with no usable
     * predictor gets a mid-mean or mode instead. Columns are replaced through
     * MatrixUtils.setColumn, and the updated matrix is returned.
     */
    protected double[][] featureMissingValueImputation(double[][] data,
            double[][] predictivePowerScore,
            ArrayList<Integer> numericalIndices,
            boolean emptyTarget,
            String targetIndex) throws ZMLException {

        // The columns that still hold NaN. Entries are removed as columns get filled, and the
        // chain below relies on that.
        ArrayList<Integer> missingValueIndices = (ArrayList<Integer>) MatrixUtils.getColumnsWith(data, Double.NaN);

        ArrayList<ArrayList<Integer>> predictionPower = new ArrayList<>();

        // Builds one predictor list per missing column, in increasing column order, so each list
        // is found by its column's position in the missing-column list.
        for (int variable = 0; variable < predictivePowerScore.length; variable++) {

            ArrayList<Integer> scoreSort = new ArrayList<>();

            if (missingValueIndices.contains(variable)) {
                double[] eachVariable = predictivePowerScore[variable];

                for (int eachScore = 0; eachScore < predictivePowerScore[0].length; eachScore++) {

                    // A column is kept when its score in this row is non-zero and at least the
                    // opposite score. E.g. missing column 2 has row 2 = [0.3, 0, -, 0.6], with
                    // score[0][2] = 0.1 and score[3][2] = 0.7. Column 0 stays (0.3 >= 0.1), column
                    // 1 goes (zero), and column 3 goes (0.6 < 0.7).
                    if (variable != eachScore && eachVariable[eachScore] != 0.0
                            && (eachVariable[eachScore] >= predictivePowerScore[eachScore][variable])) {
                        scoreSort.add(eachScore);
                    }
                }

                // Sorted with the highest score first, so index 0 of each list is the best
                // predictor.
                Collections.sort(scoreSort,
                        Comparator.comparingDouble(element -> -eachVariable[element])
                );

                predictionPower.add(scoreSort);
            }
        }

        if (!missingValueIndices.isEmpty()) {

            int target = 0;
            int indexOfTarget = 0;

            // With a target, its column is left to targetMissingValueImputation. It leaves the
            // missing list along with its own predictor list, and it is removed from every other
            // list so it never predicts a feature. Without a target, nothing is excluded.
            if (!emptyTarget && targetIndex != null) {

                target = Integer.parseInt(targetIndex);
                indexOfTarget = missingValueIndices.indexOf(target);

                if (missingValueIndices.contains(target)) {

                    missingValueIndices.remove(indexOfTarget);
                    predictionPower.remove(indexOfTarget);

                }

                for (ArrayList<Integer> eachList : predictionPower) {
                    eachList.removeAll(Collections.singletonList(target));
                }
            }

            // The loop walks this fixed copy while missingValueIndices shrinks as columns are
            // filled. Positions in the copy still line up with predictionPower.
            ArrayList<Integer> missingValueIndicesCopy = new ArrayList<>(missingValueIndices);
            int feature = 0;
            int repeat = 0;
            boolean basicImputation = false;
            boolean numerical = false;
            Set<Integer> numericalIndexSet = new HashSet<>(numericalIndices);

            for (int eachIndex = 0; eachIndex < missingValueIndicesCopy.size(); eachIndex++) {

                target = missingValueIndicesCopy.get(eachIndex);
                indexOfTarget = missingValueIndicesCopy.indexOf(target);
                feature = 0;
                basicImputation = false;
                numerical = false;

                ArrayList<Integer> predictorsOfTarget = predictionPower.get(indexOfTarget);

                if (!predictorsOfTarget.isEmpty()) {
                    feature = predictorsOfTarget.get(0);
                    repeat = 0;

                    // Follows best predictors while the current one still has gaps, for at most as
                    // many steps as columns remain missing. If the chain reaches a column without
                    // a usable list, that column is basic-imputed. If it finds a complete
                    // predictor, the last column reached is the one modelled, and that may differ
                    // from the column this pass started on.
                    while (missingValueIndices.contains(feature) && repeat < missingValueIndices.size()) {

                        target = feature;
                        indexOfTarget = missingValueIndicesCopy.indexOf(target);

                        if (indexOfTarget == -1 || indexOfTarget >= predictionPower.size()) {
                            basicImputation = true;
                            break;
                        }

                        predictorsOfTarget = predictionPower.get(indexOfTarget);

                        if (predictorsOfTarget.isEmpty()) {
                            basicImputation = true;
                            break;
                        }

                        feature = predictorsOfTarget.get(0);
                        repeat++;
                    }
                } else {
                    basicImputation = true;
                }

                if (basicImputation) {
                    numerical = numericalIndexSet.contains(target);

                    double[] imputedColumn = basicImputation(MatrixUtils.getColumn(data, target),
                            numerical, missingValueIndices, target);

                    data = MatrixUtils.setColumn(data, imputedColumn, target);
                } else if (missingValueIndices.contains(feature)) {
                    numerical = numericalIndexSet.contains(feature);

                    double[] imputedColumn = basicImputation(MatrixUtils.getColumn(data, feature),
                            numerical, missingValueIndices, feature);

                    data = MatrixUtils.setColumn(data, imputedColumn, feature);
                } else {
                    // Trains on the single best predictor only. E.g. for missing column 3 whose
                    // best predictor is the complete column 0, a forest fitted on column 0
                    // predicts the NaN cells of column 3.
                    data = performRandomForestImputation(data, target, feature, missingValueIndices, numericalIndexSet);
                }
            }
        }

        return data;
    }

    /**
     * Predicts the NaN cells of the target column from its PCMCI features with a random forest:
     * regression for a numerical target, classification otherwise. The predictions are written
     * into the column and reported in numericalTarget or categoricalTarget. Does nothing when no
     * target is given or when the target has no NaN.
     */
    protected double[][] targetMissingValueImputation(double[][] data,
            ArrayList<Integer> numericalIndices,
            String targetIndex,
            List<String> featureIndices,
            HashMap<String, String> numericalTarget,
            HashMap<String, String> categoricalTarget,
            HashMap<String, HashMap<String, Double>> labelEncodingMap,
            String targetHeader
    ) throws ZMLException {

        if (targetIndex != null) {

            ArrayList<Integer> modifiedFeatureIndices = new ArrayList<>();

            // PCMCI supplies the feature indices as strings.
            for (String index : featureIndices) {
                modifiedFeatureIndices.add(Integer.parseInt(index));
            }

            double[] targetArray = MatrixUtils.getColumn(data, Integer.parseInt(targetIndex));

            // Rows with a missing target become the query rows, and the remaining rows are the
            // training rows.
            ArrayList<Integer> queryIndices = findNaNIndices(targetArray);

            if (!(queryIndices.isEmpty())) {

                double[] modifiedTargetArray = extractNonNaNValues(targetArray, queryIndices.size());

                double[][] featureMatrix = MatrixUtils
                        .getSubmatrix(modifiedFeatureIndices, data);

                // The query rows are copied out before they are removed from the training matrix;
                // both steps use the same ascending row indices.
                double[][] queryData = MatrixUtils.getSubmatrix(featureMatrix, queryIndices);

                featureMatrix = MatrixUtils.removeRows(queryIndices, featureMatrix);

                double[] queryResults;

                if (numericalIndices.contains(Integer.parseInt(targetIndex))) {

                    RandomForestRegression randomForestRegression = new RandomForestRegression();
                    randomForestRegression.fit(featureMatrix, modifiedTargetArray);

                    queryResults = randomForestRegression.query(queryData);

                    for (int result = 0; result < queryResults.length; result++) {
                        // Keys use one-based data row numbers, so NaN at rows 0 and 3 gives
                        // "Index1" and "Index4". The training errors are stored next to the
                        // predictions.
                        numericalTarget.put("Index" + (queryIndices.get(result) + 1), String.valueOf(queryResults[result]));
                    }

                    numericalTarget.put("RegressionRMSE", String.valueOf(randomForestRegression.getRegressionRMSE()));
                    numericalTarget.put("OutOfBagRegressionRMSE", String.valueOf(randomForestRegression.getOutOfBagregressionRMSE()));

                } else {

                    RandomForestClassification randomForestClassification = new RandomForestClassification();
                    randomForestClassification.fit(featureMatrix, modifiedTargetArray);

                    queryResults = randomForestClassification.query(queryData);

                    // Predicted codes are turned back into label text by exact numeric match. A
                    // code equal to no stored label adds no entry, but the code itself is still
                    // written into the column.
                    Map<String, Double> labelMap = labelEncodingMap.get(targetHeader);

                    for (int result = 0; result < queryResults.length; result++) {

                        for (Map.Entry<String, Double> label : labelMap.entrySet()) {

                            if (label.getValue() == queryResults[result]) {
                                categoricalTarget.put("Index" + (queryIndices.get(result) + 1), label.getKey());
                            }
                        }
                    }

                    categoricalTarget.put("ClassificationAccuracy",
                            String.valueOf(randomForestClassification.getClassificationAccuracy()));

                    categoricalTarget.put("OutOfBagClassificationAccuracy",
                            String.valueOf(randomForestClassification.getOutOfBagClassificationAccuracy()));
                }

                // Predictions come in query-row order, which is the order of the NaN cells in the
                // column, so they are filled back in place before the column is written into data.
                fillNaNWithResults(targetArray, queryResults);
                data = MatrixUtils.setColumn(data, targetArray, Integer.parseInt(targetIndex));
            }
        }

        return data;
    }

    /**
     * Writes the k-th result into the k-th NaN cell, in array order. It expects exactly one result
     * for each NaN.
     */
    private void fillNaNWithResults(double[] targetArray, double[] queryResults) {
        int queryIndex = 0;
        for (int i = 0; i < targetArray.length; i++) {
            if (Double.isNaN(targetArray[i])) {
                targetArray[i] = queryResults[queryIndex];
                queryIndex++;
            }
        }
    }

    /**
     * Fills the NaN cells of inputArray in place and returns the same array. Numerical columns get
     * the mid-mean of the present values and categorical codes get their mode. target is removed
     * from missingValueIndices only when something was actually filled.
     */
    private double[] basicImputation(double[] inputArray, boolean numerical,
            ArrayList<Integer> missingValueIndices, int target) throws InputDataException {

        int count = 0;
        int index = 0;

        for (double element : inputArray) {
            if (Double.isNaN(element)) {
                ++count;
            }
        }

        if (count != 0) {

            double[] nonMissingValues = new double[inputArray.length - count];

            for (int eachValue = 0; eachValue < inputArray.length; eachValue++) {

                if (!Double.isNaN(inputArray[eachValue])) {
                    nonMissingValues[index] = inputArray[eachValue];
                    index++;
                }
            }

            double midMeanOrMode

                    = numerical ? MathUtils.midMean(nonMissingValues) : MathUtils.mode(nonMissingValues);

            for (int eachElement = 0; eachElement < inputArray.length; eachElement++) {
                inputArray[eachElement] = Double.isNaN(inputArray[eachElement]) ? midMeanOrMode : inputArray[eachElement];
            }
            if (missingValueIndices.contains(target)) {
                missingValueIndices.remove(missingValueIndices.indexOf(target));
            }
        }

        return inputArray;
    }

    /**
     * Rebuilds the table as text, header row first, turning codes back into labels and restoring
     * currency or percentage symbols, then hands the rows to AutoMLUtils.exportData. Needs at
     * least one data row, because the width comes from data[0].
     */
    private void postProcess(double[][] data, ArrayList<Integer> numericalIndices,
            HashMap<String, HashMap<String, Double>> labelEncodingMap,
            ArrayList<String> headers, ArrayList<Object[]> specialCharacterMap,
            String dataTransferDomain, String dataImportConfig,
            String functionImportConfig) throws Exception {

        List<String[]> listOfData = new ArrayList<>();

        int nCols = data[0].length;
        int nRows = data.length;
        double[] rowOfData;
        String[] row;

        Set<Integer> numericalIndexSet = new HashSet<>(numericalIndices);

        listOfData.add(headers.toArray(new String[0]));

        for (int eachRow = 0; eachRow < nRows; eachRow++) {

            rowOfData = data[eachRow];
            row = new String[nCols];

            for (int eachValue = 0; eachValue < nCols; eachValue++) {

                // Cells left unfilled are written as "NaN".
                if (Double.isNaN(rowOfData[eachValue])) {
                    row[eachValue] = String.valueOf(rowOfData[eachValue]);
                } else if (numericalIndexSet.contains(eachValue)) {
                    row[eachValue] = formatNumericalValue(rowOfData[eachValue], specialCharacterMap.get(eachValue));
                } else {
                    String eachHeader = headers.get(eachValue);
                    // Categorical codes, including filled and predicted ones, are turned back into
                    // text through the label maps built in preProcess.
                    row[eachValue] = AutoMLUtils.decodeLabel(eachHeader, rowOfData[eachValue], labelEncodingMap);
                }
            }
            listOfData.add(row);
        }

        AutoMLUtils.exportData(listOfData, headers, dataTransferDomain, dataImportConfig, functionImportConfig, 0L);
    }

    /**
     * Parses a rectangular string matrix back into doubles, taking the width from the first row. A
     * non-numeric cell throws NumberFormatException.
     */
    protected static double[][] convertToDouble(String[][] matrix) {

        int nRows = matrix.length;
        int nCols = matrix[0].length;
        double[][] parsedMatrix = new double[nRows][nCols];

        for (int eachRow = 0; eachRow < nRows; eachRow++) {

            for (int eachColumn = 0; eachColumn < nCols; eachColumn++) {
                parsedMatrix[eachRow][eachColumn] = Double.parseDouble(matrix[eachRow][eachColumn]);
            }
        }

        return parsedMatrix;
    }

    /**
     * E.g. 1234.0 with {"$", true} gives "$1234.0", and 12.5 with {"%", false} gives "12.5%".
     * Thousands separators are not restored.
     */
    private static String formatNumericalValue(double value, Object[] specialCharacterOccurences) {

        if (specialCharacterOccurences == null) {
            return String.valueOf(value);
        }

        String specialCharacter = (String) specialCharacterOccurences[0];
        boolean beforeNumeric = (boolean) specialCharacterOccurences[1];

        return beforeNumeric
                ? (specialCharacter + String.valueOf(value))
                : (String.valueOf(value) + specialCharacter);
    }

    /**
     * Holds the present values of a column together with their minimum, maximum and zero count.
     * Those three stay at the infinities and 0 for non-numerical or all-NaN columns.
     */
    private static class FilteredDataResult {

        final double[] filteredData;
        final double minimum;
        final double maximum;
        final long countOfZero;

        FilteredDataResult(double[] filteredData, double minimum, double maximum, long countOfZero) {
            this.filteredData = filteredData;
            this.minimum = minimum;
            this.maximum = maximum;
            this.countOfZero = countOfZero;
        }
    }

    /**
     * filteredSize must equal the number of non-NaN values; the caller passes the row count minus
     * the NaN count. E.g. [1, NaN, 0, 4] with size 3 gives [1, 0, 4], minimum 0, maximum 4 and one
     * zero.
     */
    private static FilteredDataResult filterNonNaNValues(double[] rowOfData, int filteredSize, boolean numerical) {
        double[] filteredData = new double[filteredSize];
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = Double.NEGATIVE_INFINITY;
        long countOfZero = 0;
        int index = 0;

        for (double value : rowOfData) {

            if (!Double.isNaN(value)) {

                filteredData[index] = value;
                index++;

                if (numerical) {
                    minimum = (value < minimum) ? value : minimum;
                    maximum = (value > maximum) ? value : maximum;
                    countOfZero += (value == 0) ? 1 : 0;
                }
            }
        }

        return new FilteredDataResult(filteredData, minimum, maximum, countOfZero);
    }

    /**
     * Returns the indices of NaN cells in ascending order, which matches the order in which
     * fillNaNWithResults consumes predictions.
     */
    private static ArrayList<Integer> findNaNIndices(double[] array) {
        ArrayList<Integer> nanIndices = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            if (Double.isNaN(array[i])) {
                nanIndices.add(i);
            }
        }
        return nanIndices;
    }

    /**
     * nanCount must be the exact NaN count, otherwise the result size will not match the values
     * that are present.
     */
    private static double[] extractNonNaNValues(double[] array, int nanCount) {
        double[] result = new double[array.length - nanCount];
        int index = 0;
        for (double value : array) {
            if (!Double.isNaN(value)) {
                result[index] = value;
                index++;
            }
        }
        return result;
    }

    /**
     * Fits a forest of the target column on the single feature column, using the rows where the
     * target is present, then predicts the missing rows and writes them back. Regression is used
     * for numerical targets and classification otherwise. When the target has no NaN, data is
     * returned unchanged and missingValueIndices is left as it is.
     */
    private double[][] performRandomForestImputation(double[][] data,
            int target,
            int feature,
            ArrayList<Integer> missingValueIndices,
            Set<Integer> numericalIndexSet
    ) throws InputDataException, ZMLException {

        double[] targetArray = MatrixUtils.getColumn(data, target);

        double[][] featureMatrix = MatrixUtils.getColumnMatrix(data, feature);

        ArrayList<Integer> queryIndices = findNaNIndices(targetArray);

        if (queryIndices.isEmpty()) {
            return data;
        }

        double[] modifiedTargetArray = extractNonNaNValues(targetArray, queryIndices.size());

        double[][] queryData = MatrixUtils.getSubmatrix(featureMatrix, queryIndices);

        featureMatrix = MatrixUtils.removeRows(queryIndices, featureMatrix);

        RandomForest model = numericalIndexSet.contains(target)
                ? new RandomForestRegression()
                : new RandomForestClassification();

        model.fit(featureMatrix, modifiedTargetArray);

        double[] queryResults = model.query(queryData);

        fillNaNWithResults(targetArray, queryResults);

        data = MatrixUtils.setColumn(data, targetArray, target);

        // Removing the filled column lets later chains treat it as a complete predictor.
        if (missingValueIndices.contains(target)) {
            missingValueIndices.remove(missingValueIndices.indexOf(target));
        }

        return data;
    }
}
