package oracle.dbtools.raptor.nls;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.sql.Timestamp;
import java.util.Date;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMPTZ;

/**
 * A java.text.Format over an Oracle datetime mask: parses text to the Oracle value type of the subclass and formats
 * those values (and java.util.Date / java.sql.Timestamp / java.time values) as text.
 */
abstract class OraTemporalFormat extends Format {

    private static final long serialVersionUID = 1L;

    /**
     * The parse and print formatters differ in digit widths; see OraMask.toFormatter.
     */
    private final transient DateTimeFormatter parser;
    private final transient DateTimeFormatter printer;

    OraTemporalFormat(String mask, OraLocaleInfo locale) {
        this.parser = OraMask.toFormatter(mask, locale.getLocale(), false);
        this.printer = OraMask.toFormatter(mask, locale.getLocale(), true);
    }

    /**
     * @return the parsed fields, or null (with the error index set) when the text does not fit the mask
     */
    TemporalAccessor parseFields(String text, ParsePosition pos) {
        try {
            // The whole rest of the text must fit the mask; trailing text fails the parse. On
            // success the index moves to the end.
            TemporalAccessor t = parser.parse(text.substring(pos.getIndex()));
            pos.setIndex(text.length());
            return t;
        } catch (RuntimeException e) {
            // Any runtime failure is reported as an error at the start index, and the index itself
            // is left unchanged.
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    static LocalDateTime localDateTime(TemporalAccessor t) {
        return OraMask.toLocalDateTime(t);
    }

    /** The value as a date and time in the zone it is shown in */
    abstract TemporalAccessor toPrintable(Object value);

    /** The value's date and time as stored (DATE, TIMESTAMP, java.sql.Timestamp, java.util.Date, java.time) */
    static LocalDateTime local(Object value) {
        // Zoned values come first, so their wall time is read in their own offset.
        if (value instanceof TIMESTAMPTZ || value instanceof OffsetDateTime || value instanceof ZonedDateTime) {
            return zoned(value).toLocalDateTime();
        } else if (value instanceof Datum) {
            // Oracle Datums other than TIMESTAMPTZ go through timestampValue. Timestamp comes
            // before Date so that its nanoseconds are kept.
            return ((Datum) value).timestampValue().toLocalDateTime();
        } else if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime();
        } else if (value instanceof Date) {
            // A plain Date is an instant, so it is shown as wall time in the JVM zone.
            return LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
        }
        // Any other value must be a LocalDateTime; otherwise this throws ClassCastException.
        return (LocalDateTime) value;
    }

    /** The value with its time zone; one without is taken in the session's (JVM's) time zone */
    static ZonedDateTime zoned(Object value) {
        if (value instanceof TIMESTAMPTZ) {
            return OffsetDateTime.parse(((TIMESTAMPTZ) value).stringValue()).toZonedDateTime();
        } else if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).toZonedDateTime();
        } else if (value instanceof ZonedDateTime) {
            return (ZonedDateTime) value;
        }
        return local(value).atZone(ZoneId.systemDefault());
    }

    @Override
    public StringBuffer format(Object value, StringBuffer to, FieldPosition pos) {
        return to.append(printer.format(toPrintable(value)));
    }

    @Override
    public Object parseObject(String text, ParsePosition pos) {
        return parse(text, pos);
    }

    public abstract Datum parse(String text, ParsePosition pos);
}
