package oracle.dbtools.raptor.nls;

import java.sql.Connection;
import java.text.Format;
import java.text.ParseException;
import java.time.ZoneId;
import java.util.TimeZone;

import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.i18n.util.OraLocaleInfo;

/**
 * The NLS provider of an Oracle connection: dates and timestamps by Oracle masks, in the session's language.
 */
public class OracleNLSProvider extends NLSProvider {

    /** Oracle's DBTIMEZONE when the database was created without one */
    private static final String DEFAULT_DB_TIME_ZONE = "+00:00";

    public OracleNLSProvider(Connection conn) {
        super(conn);
    }

    private OraLocaleInfo locale() {
        Connection conn = connection();
        // The session locale is read on each call, so formats made later follow the session's
        // language.
        return OraLocaleInfo.getInstance(conn == null ? null : NLSUtils.getNLSSessionLocale(conn));
    }

    /**
     * @throws ParseException when the preferred date mask is not a valid Oracle mask
     */
    public OraDATEFormat getOraDATEFormat() throws ParseException {
        try {
            return new OraDATEFormat(getDateFormat(FormatType.PREFERRED), locale());
        } catch (IllegalArgumentException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    public OraTIMESTAMPFormat getOraTIMESTAMPFormat() {
        return new OraTIMESTAMPFormat(getTimeStampFormat(FormatType.PREFERRED), locale());
    }

    public OraTIMESTAMPTZFormat getOraTIMESTAMPTZFormat() {
        return new OraTIMESTAMPTZFormat(getTimeStampWithTimeZoneFormat(FormatType.PREFERRED), locale());
    }

    public OraTIMESTAMPLTZFormat getOraTIMESTAMPLTZFormat() {
        // Both time zones are fixed when the format is made; later zone changes don't reach it.
        return new OraTIMESTAMPLTZFormat(getTimeStampFormat(FormatType.PREFERRED), locale(),
                getDatabaseTimeZone(), getSessionTimeZone());
    }

    @Override
    protected Format dateFormat(String mask) {
        return new OraDATEFormat(mask, locale());
    }

    @Override
    protected Format timestampFormat(String mask) {
        return new OraTIMESTAMPFormat(mask, locale());
    }

    @Override
    protected Format timestampTZFormat(String mask) {
        return new OraTIMESTAMPTZFormat(mask, locale());
    }

    @Override
    protected Format timestampLTZFormat(String mask) {
        return new OraTIMESTAMPLTZFormat(mask, locale(), getDatabaseTimeZone(), getSessionTimeZone());
    }

    /**
     * @return the database time zone (DBTIMEZONE), an offset or region name
     */
    public String getDBTimeZone() {
        String tz = queryOne("select dbtimezone from dual");
        // Null from no connection or a failed query gives +00:00.
        return tz == null ? DEFAULT_DB_TIME_ZONE : tz.trim();
    }

    /**
     * @return the time zone of an Oracle offset (+05:00) or region name (Europe/Paris)
     */
    public TimeZone getTimeZone(String id) {
        // ZoneId.of takes offsets such as +05:00 and region IDs. Any other text throws
        // DateTimeException.
        return TimeZone.getTimeZone(ZoneId.of(id));
    }

    @Override
    public TimeZone getDatabaseTimeZone() {
        return getTimeZone(getDBTimeZone());
    }
}
