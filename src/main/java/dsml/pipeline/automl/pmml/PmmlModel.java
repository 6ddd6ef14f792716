/*
 * Wraps an uploaded PMML document. fileValidator checks the text and returns a parsed pmml4s
 * Model, MetaDataExtractor describes its fields, and saveModel attaches that metadata and stores
 * the object inside an AutoMLModel. For each prediction, the ExplainableModel methods pair a
 * numeric row with the stored input names and run a freshly parsed model. Both content and
 * saveModel must be in place before any prediction, because predict reads the text and the
 * metadata.
 */
package dsml.pipeline.automl.pmml;

import dsml.ModelOperation;
import dsml.exceptionhandler.ErrorType;
import dsml.exceptionhandler.ResponseCode;
import dsml.exceptionhandler.ServiceException;
import dsml.pipeline.automl.AutoMLJobHandler;
import dsml.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.pmml4s.model.Model;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import zml.lib.exception.ZMLException;
import zml.lib.modelexplainability.ExplainableModel;
import zml.lib.pipeline.automl.AutoMLModel;

/**
 * An imported PMML model: its document and the metadata of its fields. The document is kept as text
 * and parsed again by pmml4s at each use.
 */
public class PmmlModel implements ExplainableModel {

    /**
     * Raw PMML text, which is the only copy of the model and is reparsed on every prediction.
     */
    private String content;
    /**
     * Holds the keys built by MetaDataExtractor; it stays null until saveModel assigns it.
     */
    private HashMap<String, Object> metaData;

    /**
     * Validates the upload against the schema of its PMML version in schemaPath
     * (pmml-&lt;version&gt;.xsd) and loads it with pmml4s; an invalid file is BAD_REQUEST / BAD_FILE.
     */
    public Model fileValidator(File pmmlFile, String schemaPath, String content) throws ServiceException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A document that contains a DOCTYPE is refused during parsing and ends up reported as
            // BAD_FILE.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
            // The version picks the schema file, so version 4.4 maps to pmml-4-4.xsd under
            // schemaPath.
            String version = document.getDocumentElement().getAttribute("version");
            File schema = new File(schemaPath, "pmml-" + version.replace('.', '-') + ".xsd");
            if (!schema.isFile()) {
                throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.BAD_FILE, "Unsupported PMML version: " + version);
            }
            // Validation runs on the parsed DOM, so the text is parsed twice: once here for the
            // DOM and again by pmml4s below.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
                    .validate(new DOMSource(document));
            return Model.fromString(content);
        } catch (SAXException | ParserConfigurationException | IOException | RuntimeException e) {
            throw new ServiceException(ResponseCode.BAD_REQUEST, ErrorType.BAD_FILE, "Invalid PMML file: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the model as an AutoMLModel of algorithm "pmml" under a new model id, with its model row,
     * and returns the id with the model's input and output fields.
     */
    public HashMap<String, Object> saveModel(HashMap<String, Object> metaData, PmmlModel pmml, String zuid, Model model)
            throws ServiceException, IOException {
        String modelID = UUID.randomUUID().toString();
        // The metadata is set on the pmml argument rather than on this object, and that argument
        // is what gets persisted.
        pmml.metaData = metaData;
        ArrayList<String> inputFields = new ArrayList<>((List<String>) metaData.get("input_fields"));
        AutoMLModel autoMLModel = new AutoMLModel();
        autoMLModel.setAlgorithm("pmml");
        autoMLModel.setHeaders(inputFields);
        autoMLModel.setFeatureSize(inputFields.size());
        autoMLModel.setDataTypeList((ArrayList<String>) metaData.get("input_field_types"));
        autoMLModel.setPmmlModel(pmml);
        StorageUtils.persistModel(autoMLModel, modelID);
        // The model is persisted first and recorded with ModelOperation.TRAIN afterwards, so a
        // failed persist leaves no model row.
        AutoMLJobHandler.saveToModelTable(modelID, zuid, ModelOperation.TRAIN);

        HashMap<String, Object> result = new HashMap<>();
        result.put("modelId", modelID);
        result.put("inputFields", inputFields);
        result.put("outputFields", metaData.get("output_fields"));
        return result;
    }

    @Override
    public double regressionPrediction(double[] row) throws ZMLException {
        Object prediction = predict(row);
        if (!(prediction instanceof Number)) {
            throw new ZMLException(1, "The PMML model predicts no number: " + prediction);
        }
        return ((Number) prediction).doubleValue();
    }

    @Override
    public int classificationPrediction(double[] row) throws ZMLException {
        // The cast truncates toward zero: a prediction of 2.0 gives class 2 and 1.9 gives 1. A
        // non-numeric label throws in regressionPrediction.
        return (int) regressionPrediction(row);
    }

    /** The first output field's prediction for the row, values paired with the input fields by position. */
    private Object predict(double[] row) {
        // row must be no longer than input_fields, or get throws IndexOutOfBoundsException. A
        // shorter row leaves the later inputs out of the map.
        List<String> inputFields = (List<String>) metaData.get("input_fields");
        Map<String, Object> input = new HashMap<>();
        for (int i = 0; i < row.length; i++) {
            input.put(inputFields.get(i), row[i]);
        }
        // Only the first output field is read.
        return Model.fromString(content).predict(input).get(((List<String>) metaData.get("output_fields")).get(0));
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public HashMap<String, Object> getMetaData() {
        return metaData;
    }
}
