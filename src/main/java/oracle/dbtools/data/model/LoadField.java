/*
 * Pairs a load column, fixed at construction, with the type, precision and scale detected for its
 * data; until set, these read as null, 0 and 0.
 */
package oracle.dbtools.data.model;

/**
 * A field of the loaded data, the column it goes to and the type detected for it.
 */
public class LoadField {

    private final Column column;
    /**
     * Kept apart from the column's own type, so setting it leaves getColumn().getType() unchanged.
     */
    private String detectedType;
    private int detectedPrecision;
    private int detectedScale;

    public LoadField(Column column) {
        this.column = column;
    }

    public Column getColumn() {
        return column;
    }

    public String getDetectedType() {
        return detectedType;
    }

    public void setDetectedType(String detectedType) {
        this.detectedType = detectedType;
    }

    public int getDetectedPrecision() {
        return detectedPrecision;
    }

    public void setDetectedPrecision(int detectedPrecision) {
        this.detectedPrecision = detectedPrecision;
    }

    public int getDetectedScale() {
        return detectedScale;
    }

    public void setDetectedScale(int detectedScale) {
        this.detectedScale = detectedScale;
    }
}
