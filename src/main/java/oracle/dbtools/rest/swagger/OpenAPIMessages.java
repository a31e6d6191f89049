package oracle.dbtools.rest.swagger;

/**
 * Names the bundle {@code OpenAPIMessages.properties} of the OpenAPI messages.
 */
public final class OpenAPIMessages {
    /**
     * Holds no members; only the class itself names the bundle.
     */
    private OpenAPIMessages() {
    }
}
