package oracle.dbtools.data.model;

/**
 * A column of a data load: its name and SQL type with precision and scale, the Oracle mask of its date values,
 * and the index of the source field it is loaded from.
 */
public class Column {

    private String name;
    private String type;
    /**
     * Raw SQL text, written after DEFAULT by the formattors.
     */
    private String defaultValue;
    /**
     * True by default, so NOT NULL is emitted only after setNullable(false).
     */
    private boolean nullable = true;
    /**
     * An Oracle mask. When null or empty, DateFormattor uses the session's NLS format.
     */
    private String format;
    private int sourceColID;
    /**
     * Precision and scale stay 0 until set.
     */
    private int precision;
    private int scale;

    public Column() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefault() {
        return defaultValue;
    }

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getSourceColID() {
        return sourceColID;
    }

    public void setSourceColID(int sourceColID) {
        this.sourceColID = sourceColID;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
