package oracle.dbtools.data.validators;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.model.DataType;
import oracle.dbtools.raptor.nls.OraMask;

/**
 * Checks that a value is a valid date or timestamp under the Oracle mask of its column (strict: 2023-02-30 and
 * trailing text fail; a TIMESTAMP WITH TIME ZONE value needs its zone).
 */
public class DateValidator {

    /**
     * Formatters are built for this locale. Changing it must go through setLocale so the cache is
     * cleared.
     */
    private Locale locale = Locale.getDefault();
    /** Formatters by mask, for the current locale */
    private final Map<String, DateTimeFormatter> formatters = new HashMap<>();

    public DateValidator() {
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        // Cached formatters hold the old locale, so they are dropped.
        formatters.clear();
    }

    /**
     * @return true when the value fits the column's format
     */
    public boolean validateData(Column column, String value) {
        try {
            // Formatters are cached by mask. The value is trimmed, so surrounding spaces are
            // accepted.
            TemporalAccessor t = formatters.computeIfAbsent(column.getFormat(), m -> OraMask.toFormatter(m, locale, false))
                    .parse(value.trim());
            // Only a column whose type is exactly "TIMESTAMP WITH TIME ZONE" needs a zone in the
            // parsed value.
            return !DataType.TIMESTAMPTZ.toString().equals(column.getType())
                    || t.query(TemporalQueries.zone()) != null;
        } catch (RuntimeException e) {
            // Any runtime failure counts as invalid. This includes a parse error, or a null value
            // failing on trim().
            return false;
        }
    }
}
