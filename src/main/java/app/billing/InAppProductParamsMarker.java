package app.billing;

/**
 * Empty type; InAppProductParams and its Builder take it only as a constructor parameter, always passed null.
 */
public abstract class InAppProductParamsMarker {
}
