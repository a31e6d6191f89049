package oracle.dbtools.plugin.api.servlet;

/**
 * An HTTP entity tag; {@link #toString()} gives it quoted, as the ETag header holds it.
 */
public interface EntityTag {
    /**
     * Includes the double quotes, ready for the ETag header.
     */
    @Override
    String toString();
}
