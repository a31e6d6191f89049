package oracle.dbtools.rest.errors;

/**
 * Names the bundle {@code RestServicesErrors.properties} of the numbered REST services errors.
 */
public final class RestServicesErrors {
    /**
     * No instances: the class only names the bundle.
     */
    private RestServicesErrors() {
    }
}
