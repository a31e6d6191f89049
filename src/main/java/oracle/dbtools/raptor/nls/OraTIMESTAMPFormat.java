package oracle.dbtools.raptor.nls;

import java.text.ParsePosition;
import java.time.temporal.TemporalAccessor;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.TIMESTAMP;

/**
 * An Oracle TIMESTAMP mask (e.g. DD-MON-RR HH.MI.SSXFF AM) as a java.text.Format of {@link TIMESTAMP} values.
 */
public class OraTIMESTAMPFormat extends OraTemporalFormat {

    private static final long serialVersionUID = 1L;

    public OraTIMESTAMPFormat(String mask, OraLocaleInfo locale) {
        super(mask, locale);
    }

    @Override
    public TIMESTAMP parse(String text, ParsePosition pos) {
        TemporalAccessor t = parseFields(text, pos);
        // Keeps the nanoseconds, unlike DATE.
        return t == null ? null : new TIMESTAMP(localDateTime(t));
    }

    @Override
    TemporalAccessor toPrintable(Object value) {
        // Printed as stored, with no zone conversion.
        return local(value);
    }
}
