package oracle.dbtools.common.version;

/**
 * The product's name and version, as the launcher shows them.
 */
public enum Version {
    /**
     * The only instance, held as an enum constant.
     */
    INSTANCE;

    public String getProductName() {
        // Fixed text; no product data is read at run time.
        return "Oracle REST Data Services";
    }
}
