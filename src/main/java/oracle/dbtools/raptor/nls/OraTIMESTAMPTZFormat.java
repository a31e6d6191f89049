package oracle.dbtools.raptor.nls;

import java.text.ParsePosition;
import java.time.ZoneId;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.TIMESTAMPTZ;

/**
 * An Oracle TIMESTAMP WITH TIME ZONE mask (with TZH:TZM or TZR) as a java.text.Format of {@link TIMESTAMPTZ}
 * values; text without a zone is taken in the session's (JVM's) time zone.
 */
public class OraTIMESTAMPTZFormat extends OraTemporalFormat {

    private static final long serialVersionUID = 1L;

    public OraTIMESTAMPTZFormat(String mask, OraLocaleInfo locale) {
        super(mask, locale);
    }

    @Override
    public TIMESTAMPTZ parse(String text, ParsePosition pos) {
        TemporalAccessor t = parseFields(text, pos);
        if (t == null) {
            return null;
        }
        // A zone is present only when the mask has TZH or TZR.
        ZoneId zone = t.query(TemporalQueries.zone());
        // Only the offset is kept; a region name is lost. A wall time in a daylight-saving gap
        // moves forward by the gap.
        return new TIMESTAMPTZ(localDateTime(t).atZone(zone == null ? ZoneId.systemDefault() : zone).toOffsetDateTime());
    }

    @Override
    TemporalAccessor toPrintable(Object value) {
        return zoned(value);
    }
}
