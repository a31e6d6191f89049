package oracle.dbtools.raptor.nls;

import java.text.ParsePosition;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.TimeZone;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.TIMESTAMPLTZ;

/**
 * An Oracle TIMESTAMP WITH LOCAL TIME ZONE mask as a java.text.Format of {@link TIMESTAMPLTZ} values: text is in
 * the session time zone, the value is kept in the database time zone.
 */
public class OraTIMESTAMPLTZFormat extends OraTemporalFormat {

    private static final long serialVersionUID = 1L;

    private final TimeZone database;
    private final TimeZone session;

    public OraTIMESTAMPLTZFormat(String mask, OraLocaleInfo locale, TimeZone database, TimeZone session) {
        super(mask, locale);
        this.database = database;
        this.session = session;
    }

    @Override
    public TIMESTAMPLTZ parse(String text, ParsePosition pos) {
        TemporalAccessor t = parseFields(text, pos);
        return t == null ? null
                : new TIMESTAMPLTZ(localDateTime(t).atZone(session.toZoneId()).withZoneSameInstant(database.toZoneId())
                        .toLocalDateTime());
    }

    @Override
    TemporalAccessor toPrintable(Object value) {
        // A TIMESTAMPLTZ holds database wall time. Other values keep their own zone, or the JVM's,
        // before shifting to the session zone.
        ZonedDateTime stored = value instanceof TIMESTAMPLTZ ? local(value).atZone(database.toZoneId()) : zoned(value);
        return stored.withZoneSameInstant(session.toZoneId());
    }
}
