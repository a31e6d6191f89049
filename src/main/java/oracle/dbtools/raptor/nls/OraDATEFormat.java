/*
 * Parses and prints Oracle DATE values by a date mask, building on the field handling of
 * OraTemporalFormat; printing uses the value's local date and time.
 */
package oracle.dbtools.raptor.nls;

import java.text.ParsePosition;
import java.time.temporal.TemporalAccessor;

import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.DATE;

/**
 * An Oracle DATE mask (e.g. DD-MON-RR) as a java.text.Format of {@link DATE} values.
 */
public class OraDATEFormat extends OraTemporalFormat {

    private static final long serialVersionUID = 1L;

    public OraDATEFormat(String mask, OraLocaleInfo locale) {
        super(mask, locale);
    }

    @Override
    public DATE parse(String text, ParsePosition pos) {
        TemporalAccessor t = parseFields(text, pos);
        // A null from parseFields gives null; withNano(0) drops fractional seconds, which a DATE
        // can't hold.
        return t == null ? null : new DATE(localDateTime(t).withNano(0));
    }

    @Override
    TemporalAccessor toPrintable(Object value) {
        return local(value);
    }
}
