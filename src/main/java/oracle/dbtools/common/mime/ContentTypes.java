package oracle.dbtools.common.mime;

/**
 * The content types the services read and write.
 */
public enum ContentTypes {
    CSV("text/csv"),
    JSON("application/json"),
    SQL("application/sql"),
    FORM_DATA("application/x-www-form-urlencoded"),
    OPEN_API_V2_JSON("application/vnd.oai.openapi+json;version=2.0"),
    OPEN_API_V3_JSON("application/vnd.oai.openapi+json;version=3.0"),
    OPEN_API_JSON("application/vnd.oai.openapi+json");

    private final ContentType type;

    ContentTypes(String text) {
        // Parsed once per constant; toString keeps the parameters as written here.
        this.type = ContentType.contentType(text);
    }

    /**
     * @return the media type, without parameters
     */
    public String mediaType() {
        return type.mediaType();
    }

    /**
     * @return true when the content type has this media type
     */
    public boolean matches(ContentType contentType) {
        // Only media types are compared, so parameters are ignored: "application/json;
        // charset=UTF-8" matches JSON, and each of the three OpenAPI constants matches any
        // openapi+json type. Null never matches.
        return contentType != null && type.mediaType().equals(contentType.mediaType());
    }

    /**
     * @return the content type with its parameters
     */
    @Override
    public String toString() {
        return type.toString();
    }
}
