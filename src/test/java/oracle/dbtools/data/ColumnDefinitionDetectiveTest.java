/*
 * Checks what ColumnDefinitionDetective infers for each column of a sample that has a header row
 * and two data rows: the detected type, precision and scale, and the format mask it sets on the
 * column. It also pins the results of the static precision helpers for a few types. Each detect
 * call builds a fresh Column and LoadField for one source index, so nothing detected for one
 * column carries over to the next.
 */
package oracle.dbtools.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import oracle.dbtools.data.loadservice.ColumnDefinitionDetective;
import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.model.DataType;
import oracle.dbtools.data.model.LoadField;

/** The column type, precision and Oracle date mask a data load detects from sample rows. */
class ColumnDefinitionDetectiveTest {

    /**
     * Row 0 holds the column names; only rows 1 and 2 hold values, and every value is a string.
     */
    private static final List<Object[]> ROWS = List.of(
            new Object[] { "ID", "HIRED", "UPDATED", "NAME", "CODE", "BAD_DATE" },
            new Object[] { "1", "2024-01-15", "2024-01-15 10:20:30.5", "Ann", "0123", "2024-02-28" },
            new Object[] { "25.5", "2024-02-29", "2024-02-01 00:00:00.123", "Bobby", "42", "2023-02-30" });

    private static String detect(int index) {
        Column column = new Column();
        column.setSourceColID(index);
        LoadField field = new LoadField(column);
        new ColumnDefinitionDetective(Locale.US, null).detect(ROWS, field, true);
        // The result reads "TYPE(precision,scale)", followed by the format mask when detection set
        // one on the column, for example "DATE(10,0) RRRR-MM-DD".
        return field.getDetectedType() + "(" + field.getDetectedPrecision() + "," + field.getDetectedScale() + ")"
                + (column.getFormat() == null ? "" : " " + column.getFormat());
    }

    @Test
    void detectsNumbersDatesTimestampsAndText() {
        // "1" and "25.5" give precision 3 and scale 1, the digits of 25.5.
        assertEquals("NUMBER(3,1)", detect(0));
        assertEquals("DATE(10,0) RRRR-MM-DD", detect(1));
        assertEquals("TIMESTAMP(23,0) YYYY-MM-DD HH24:MI:SS.FF", detect(2));
        // "Bobby" is the longest name, so the length is 5.
        assertEquals("VARCHAR2(5,0)", detect(3));
        // a number with a leading zero is a code, and February 30th is no date
        assertEquals("VARCHAR2(4,0)", detect(4));
        // "2023-02-30" fails as a date, so the column falls back to text with length 10.
        assertEquals("VARCHAR2(10,0)", detect(5));
    }

    @Test
    void precisionRulesByType() {
        // The expected values pin the helpers' results: VARCHAR2 length 5 rounds to 26, NVARCHAR2
        // 1200 to 2048, CHAR 1200 to 2000, NUMBER 37 to 38.
        assertEquals(26, ColumnDefinitionDetective.getRoundedPrecision(5, DataType.VARCHAR2.toString()));
        assertEquals(2048, ColumnDefinitionDetective.getRoundedPrecision(1200, DataType.NVARCHAR2.toString()));
        assertEquals(2000, ColumnDefinitionDetective.getRoundedPrecision(1200, DataType.CHAR.toString()));
        assertEquals(38, ColumnDefinitionDetective.getRoundedPrecision(37, DataType.NUMBER.toString()));
        assertEquals(4000, ColumnDefinitionDetective.getDefaultPrecision(0, DataType.VARCHAR2.toString()));
        assertEquals(126, ColumnDefinitionDetective.getMaxPrecision(3, DataType.FLOAT.toString()));
    }
}
