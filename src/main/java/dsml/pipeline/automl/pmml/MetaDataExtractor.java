/*
 * Walks a pmml4s Model's input and output fields once and packs their names, mapped types and
 * categorical value lists into one HashMap. PmmlModel.saveModel stores that map, and
 * PmmlModel.predict reads it back by key.
 */
package dsml.pipeline.automl.pmml;

import dsml.pipeline.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pmml4s.metadata.Field;
import org.pmml4s.metadata.OutputField;
import org.pmml4s.model.Model;

/**
 * Reads what the query and what-if paths need from a PMML model: "input_fields" (names in order),
 * "input_field_types" (DataType names), "output_fields" (names that a prediction holds) and
 * "data_field_values" (the allowed values of categorical inputs).
 */
public class MetaDataExtractor {

    public static HashMap<String, Object> extractMetaData(Model model) {
        ArrayList<String> types = new ArrayList<>();
        JSONObject values = new JSONObject();
        for (Field field : model.inputFields()) {
            // Each type sits at the index of its field in inputFields, and callers pair it with
            // input_fields by index.
            types.add(dataType(field).name());
            // Categorical inputs that list no values get no entry, so data_field_values may lack
            // some categorical field names.
            if (field.isCategorical() && field.validValues().length > 0) {
                values.put(field.name(), new JSONArray(Arrays.stream(field.validValues()).map(String::valueOf).toArray()));
            }
        }
        ArrayList<String> outputs = new ArrayList<>();
        for (OutputField field : model.outputFields()) {
            outputs.add(field.name());
        }
        HashMap<String, Object> metaData = new HashMap<>();
        metaData.put("input_fields", new ArrayList<>(Arrays.asList(model.inputNames())));
        metaData.put("input_field_types", types);
        metaData.put("output_fields", outputs);
        metaData.put("data_field_values", values);
        return metaData;
    }

    /**
     * The checks run in order. INTEGER becomes NUMBER before the real-type test, any other real
     * type becomes DECIMAL and BOOLEAN becomes DECISION_BOX. Any date, datetime or time becomes
     * DATE, and everything else, strings included, becomes PLAIN_TEXT.
     */
    private static DataType dataType(Field field) {
        org.pmml4s.common.DataType type = field.dataType();
        if (type.equals(org.pmml4s.common.DataType.INTEGER())) {
            return DataType.NUMBER;
        } else if (type.isReal()) {
            return DataType.DECIMAL;
        } else if (type.equals(org.pmml4s.common.DataType.BOOLEAN())) {
            return DataType.DECISION_BOX;
        } else if (type.isDate() || type.isDateTime() || type.equals(org.pmml4s.common.DataType.TIME())) {
            return DataType.DATE;
        }
        return DataType.PLAIN_TEXT;
    }
}
