/*
 * Lists the explanation techniques a request can name; the handler parses the request's string
 * into one of these constants.
 */
package dsml.pipeline.automl.model.explainability;

public enum Explainability {

	FEATUREIMPORTANCE, PARTIALDEPENDENCE, INDIVIDUALEXPLANATION, SUBPOPULATION;
}
