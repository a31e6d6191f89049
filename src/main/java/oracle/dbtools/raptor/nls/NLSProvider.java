package oracle.dbtools.raptor.nls;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.time.temporal.Temporal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.util.Logger;
import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * The NLS settings of a connection and the formatting of values by them. The preferred settings start from the
 * Oracle defaults and take the tool's preferences ({@link #updateDefaults}); the server settings are the session's
 * (NLS_SESSION_PARAMETERS, read by {@link #populateNLS}).
 */
public abstract class NLSProvider {

    /**
     * Keys are weak, so an entry goes once its connection is unreachable. This works only because
     * the provider holds its connection weakly too. The null key (no connection) is never dropped.
     */
    private static final Map<Connection, NLSProvider> PROVIDERS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<String, String> ORACLE_DEFAULTS = Map.of(NLSUtils.NLS_DATE_FORM, "DD-MON-RR",
            NLSUtils.NLS_TS_FORM, "DD-MON-RR HH.MI.SSXFF AM", NLSUtils.NLS_TS_TZ_FORM, "DD-MON-RR HH.MI.SSXFF AM TZR",
            NLSUtils.NLS_DEC_SEP, ".", NLSUtils.NLS_GRP_SEP, ",");
    /** NLS_SESSION_PARAMETERS names of the settings */
    private static final Map<String, String> SESSION_NAMES = Map.of("NLS_DATE_FORMAT", NLSUtils.NLS_DATE_FORM,
            "NLS_TIMESTAMP_FORMAT", NLSUtils.NLS_TS_FORM, "NLS_TIMESTAMP_TZ_FORMAT", NLSUtils.NLS_TS_TZ_FORM);

    /**
     * @return the provider of the connection (one per connection; a shared one for no connection)
     */
    public static NLSProvider getProvider(Connection conn) {
        // computeIfAbsent on the synchronized map runs under its lock, so each connection gets
        // exactly one provider.
        return PROVIDERS.computeIfAbsent(conn, OracleNLSProvider::new);
    }

    /** Weak, so that the provider cache does not keep a closed connection */
    private final WeakReference<Connection> connection;
    /**
     * Starts as a copy of the Oracle defaults, so every key of ORACLE_DEFAULTS always has a
     * preferred value.
     */
    private final Map<String, String> preferred = new HashMap<>(ORACLE_DEFAULTS);
    /**
     * Null until first read. It is reset to null after the session is altered, so the next SERVER
     * read queries it again.
     */
    private Map<String, String> server;
    private String nullDisplay = "(null)";

    protected NLSProvider(Connection conn) {
        this.connection = new WeakReference<>(conn);
    }

    /** @return the connection, null for the provider of no connection */
    protected Connection connection() {
        return connection.get();
    }

    /** @return the setting of the kind, the Oracle default when it has none */
    protected String setting(String key, FormatType type) {
        Map<String, String> settings = type == FormatType.SERVER ? serverSettings() : preferred;
        // A key absent from the settings falls back to the default. A key that is in neither map
        // gives null.
        return settings.getOrDefault(key, ORACLE_DEFAULTS.get(key));
    }

    /**
     * Synchronized so that concurrent first reads query the session once.
     */
    private synchronized Map<String, String> serverSettings() {
        if (server == null) {
            populateNLS();
        }
        return server;
    }

    /** Applies the preferred date and number settings to the database session */
    public void setNlsFromPrefs() {
        Connection conn = connection();
        if (conn == null) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            for (Map.Entry<String, String> e : SESSION_NAMES.entrySet()) {
                // Single quotes in the mask are doubled to keep the SQL literal closed.
                st.execute("ALTER SESSION SET " + e.getKey() + " = '" + preferred.get(e.getValue()).replace("'", "''") + "'");
            }
            // NLS_NUMERIC_CHARACTERS takes the decimal character and then the group character,
            // e.g. ".," with the defaults.
            st.execute("ALTER SESSION SET NLS_NUMERIC_CHARACTERS = '" + getDecimalSeparator()
                    + setting(NLSUtils.NLS_GRP_SEP, FormatType.PREFERRED) + "'");
        } catch (SQLException e) {
            // A failing statement skips the ones after it; earlier ones stay applied.
            Logger.warn(NLSProvider.class, "NLS settings not applied to the session: " + e.getMessage());
        }
        // Cleared even on failure, because some statements may have run.
        server = null;
    }

    /** Takes the given settings (keys of {@link NLSUtils}) as the preferred ones */
    public void updateDefaults(Map<String, String> map) {
        preferred.putAll(map);
    }

    /** Reads the session's settings; where the session has none, the Oracle defaults stand */
    public synchronized void populateNLS() {
        // Assigned before the query, so a failed or connectionless read leaves the defaults, and
        // these are kept until the cache is cleared.
        server = new HashMap<>(ORACLE_DEFAULTS);
        Connection conn = connection();
        if (conn == null) {
            return;
        }
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("select parameter, value from nls_session_parameters")) {
            while (rs.next()) {
                String key = SESSION_NAMES.get(rs.getString(1));
                if (key != null) {
                    server.put(key, rs.getString(2));
                } else if ("NLS_NUMERIC_CHARACTERS".equals(rs.getString(1)) && rs.getString(2).length() == 2) {
                    server.put(NLSUtils.NLS_DEC_SEP, rs.getString(2).substring(0, 1));
                    server.put(NLSUtils.NLS_GRP_SEP, rs.getString(2).substring(1));
                }
            }
        } catch (SQLException e) {
            Logger.warn(NLSProvider.class, "No session NLS settings: " + e.getMessage());
        }
    }

    public String getDateFormat(FormatType type) {
        return setting(NLSUtils.NLS_DATE_FORM, type);
    }

    public String getTimeStampFormat(FormatType type) {
        return setting(NLSUtils.NLS_TS_FORM, type);
    }

    public String getTimeStampWithTimeZoneFormat(FormatType type) {
        return setting(NLSUtils.NLS_TS_TZ_FORM, type);
    }

    public char getDecimalSeparator() {
        // Always the preferred setting's first character, whatever the session uses.
        return setting(NLSUtils.NLS_DEC_SEP, FormatType.PREFERRED).charAt(0);
    }

    public Format getFormat(int sqlType) {
        return getFormat(sqlType, FormatType.PREFERRED);
    }

    /**
     * @return the format of values of the JDBC type (dates and timestamps by their mask, numbers with the decimal
     *         separator), or null for other types
     */
    public Format getFormat(int sqlType, FormatType type) {
        switch (sqlType) {
        case Types.DATE:
            return dateFormat(getDateFormat(type));
        case Types.TIMESTAMP:
            return timestampFormat(getTimeStampFormat(type));
        case Types.TIMESTAMP_WITH_TIMEZONE:
        case -101: // Oracle TIMESTAMP WITH TIME ZONE
            return timestampTZFormat(getTimeStampWithTimeZoneFormat(type));
        case -102: // Oracle TIMESTAMP WITH LOCAL TIME ZONE
            // Uses the TIMESTAMP mask: the value is shown as wall time in the session zone, with
            // no zone element.
            return timestampLTZFormat(getTimeStampFormat(type));
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.SMALLINT:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            // A new format on each call, with the default locale's symbols except the two
            // separators.
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator(setting(NLSUtils.NLS_DEC_SEP, type).charAt(0));
            symbols.setGroupingSeparator(setting(NLSUtils.NLS_GRP_SEP, type).charAt(0));
            DecimalFormat f = new DecimalFormat("0.#", symbols);
            // Lifts the pattern's single fraction digit so that no digits are lost, e.g. 1.25
            // prints as 1.25 rather than 1.2.
            f.setMaximumFractionDigits(340);
            return f;
        default:
            return null;
        }
    }

    protected abstract Format dateFormat(String mask);

    protected abstract Format timestampFormat(String mask);

    protected abstract Format timestampTZFormat(String mask);

    protected abstract Format timestampLTZFormat(String mask);

    /** The JDBC type a value is formatted as, or null */
    private static Integer sqlType(Object obj) {
        // Oracle types are checked first so that each gets its own mask. java.util.Date covers
        // java.sql.Timestamp and java.sql.Date, which both format as timestamps.
        if (obj instanceof DATE) {
            return Types.DATE;
        } else if (obj instanceof TIMESTAMPTZ) {
            return -101;
        } else if (obj instanceof TIMESTAMPLTZ) {
            return -102;
        } else if (obj instanceof TIMESTAMP || obj instanceof Date || obj instanceof Temporal) {
            return Types.TIMESTAMP;
        } else if (obj instanceof Number) {
            return Types.NUMERIC;
        }
        return null;
    }

    public Object getValue(Object obj) {
        return getValue(obj, FormatType.PREFERRED);
    }

    /**
     * @return the value to show: the null display for null, numbers and text as they are, dates formatted
     */
    public Object getValue(Object obj, FormatType type) {
        if (obj == null) {
            return getNullDisplay();
        }
        Integer sqlType = sqlType(obj);
        // Numbers and unknown types pass through unchanged; only datetime values become text.
        return (obj instanceof Number || sqlType == null) ? obj : getFormat(sqlType, type).format(obj);
    }

    /**
     * @return the value as text by the preferred settings; the null display for null
     */
    public String format(Object obj) {
        // Null here is harmless: instanceof is false for null, so sqlType is null.
        Integer sqlType = sqlType(obj);
        if (obj == null) {
            return getNullDisplay();
        }
        if (obj instanceof BigDecimal) {
            // toPlainString avoids exponent notation, e.g. 1E+3 prints as 1000, and 1.5 prints as
            // 1,5 when the separator is ','.
            return ((BigDecimal) obj).toPlainString().replace('.', getDecimalSeparator());
        }
        return sqlType == null ? obj.toString() : getFormat(sqlType).format(obj);
    }

    /**
     * @return the value as a SQL literal: NULL, a number, a quoted string, or a conversion of the formatted date
     */
    public String getSQL(Object obj) {
        if (obj == null) {
            return "NULL";
        }
        if (obj instanceof Number) {
            // A SQL literal always uses '.', whatever the NLS separator.
            return obj instanceof BigDecimal ? ((BigDecimal) obj).toPlainString() : obj.toString();
        }
        // The text is formatted with the preferred mask and converted back with the same mask, so
        // the literal does not depend on the session's format.
        String text = "'" + format(obj).replace("'", "''") + "'";
        Integer sqlType = sqlType(obj);
        if (sqlType == null) {
            return text;
        }
        // TIMESTAMP and TIMESTAMP WITH LOCAL TIME ZONE values both go through to_timestamp with
        // the TIMESTAMP mask.
        String function = sqlType == Types.DATE ? "to_date" : sqlType == -101 ? "to_timestamp_tz" : "to_timestamp";
        String mask = sqlType == Types.DATE ? getDateFormat(FormatType.PREFERRED)
                : sqlType == -101 ? getTimeStampWithTimeZoneFormat(FormatType.PREFERRED)
                        : getTimeStampFormat(FormatType.PREFERRED);
        return function + "(" + text + ", '" + mask.replace("'", "''") + "')";
    }

    /**
     * @return the database character set, or null when it can't be read
     */
    public String getDBCharset() {
        return queryOne("select value from nls_database_parameters where parameter = 'NLS_CHARACTERSET'");
    }

    /**
     * Returns the first column of the first row. Returns null for no connection, no row or a SQL
     * error.
     */
    protected String queryOne(String sql) {
        Connection conn = connection();
        if (conn == null) {
            return null;
        }
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            Logger.warn(NLSProvider.class, e.getMessage());
            return null;
        }
    }

    public abstract TimeZone getDatabaseTimeZone();

    /** The session time zone: the driver sets it to the client's (JVM's) time zone */
    public TimeZone getSessionTimeZone() {
        return TimeZone.getDefault();
    }

    public String getNullDisplay() {
        return nullDisplay;
    }

    public void setNullDisplay(String nullDisplay) {
        this.nullDisplay = nullDisplay;
    }

    /** @return the null display for null (or the null display text), else the formatted value */
    public String yieldNullDisplay(Object obj) {
        return isNullOrEquiv(obj) ? getNullDisplay() : format(obj);
    }

    /** @return true for null and for the null display text */
    public boolean isNullOrEquiv(Object obj) {
        return obj == null || isNullDisplay(obj);
    }

    /** @return true when the value is the null display text */
    public boolean isNullDisplay(Object obj) {
        // With the default display, the string "(null)" counts as null.
        return obj != null && obj.toString().equals(getNullDisplay());
    }
}
