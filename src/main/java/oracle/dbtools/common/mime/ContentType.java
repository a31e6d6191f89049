package oracle.dbtools.common.mime;

import java.util.Locale;

/**
 * A MIME content type such as {@code application/json; charset=UTF-8}: its
 * media type (lower case, without parameters) and parameters.
 */
public final class ContentType {
    private final String mediaType;
    private final String text;

    private ContentType(String mediaType, String text) {
        this.mediaType = mediaType;
        this.text = text;
    }

    /**
     * @return the content type of the text, or null for null
     */
    public static ContentType contentType(String text) {
        if (text == null) {
            return null;
        }
        int semicolon = text.indexOf(';');
        // The media type is everything before the first ';', trimmed and lower-cased with
        // Locale.ROOT so the default locale cannot change it: "Application/JSON ; charset=UTF-8"
        // gives "application/json".
        String mediaType = (semicolon < 0 ? text : text.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
        return new ContentType(mediaType, text.trim());
    }

    /**
     * @return the media type, such as {@code application/json}
     */
    public String mediaType() {
        return mediaType;
    }

    /**
     * @return the content type as given, parameters included
     */
    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses the whole trimmed text, case and parameters included, so two types with
        // the same media type can differ; compare mediaType() to ignore parameters.
        return other instanceof ContentType && text.equals(((ContentType) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
