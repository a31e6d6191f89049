/*
 * Turns date and timestamp column values into SQL text and Oracle Java objects for loading.
 * formatColumn builds a column definition clause. formatData wraps a value in to_date,
 * to_timestamp or to_timestamp_tz with the column's optional mask. formatDataForJava parses the
 * text into DATE or TIMESTAMP objects using either that mask with the formatter's locale or the
 * NLS default formats of the inherited connection. getSqlType maps type names to JDBC type codes.
 */
package oracle.dbtools.data.formattors;

import java.sql.Types;
import java.text.ParseException;
import java.text.ParsePosition;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.dbtools.raptor.nls.OraDATEFormat;
import oracle.dbtools.raptor.nls.OraTIMESTAMPFormat;
import oracle.dbtools.raptor.nls.OraTIMESTAMPLTZFormat;
import oracle.dbtools.raptor.nls.OraTIMESTAMPTZFormat;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class DateFormattor extends BaseFormattor {

    @Override
    public String formatColumn(Column col) {
        String retVal = null;
        // The column name is double-quoted to keep its case
        retVal = addDoubleQuote(col.getName()) + " " + col.getType();
        // A default that is only whitespace is skipped, so no empty DEFAULT clause is emitted.
        if (col.getDefault() != null && col.getDefault().trim().length() > 0)
            retVal += " DEFAULT " + col.getDefault();
        if (!col.isNullable())
            retVal += " NOT NULL";
        return retVal;
    }

    @Override
    public String formatData(Object data, Column c) {
        String result = "NULL";
        String fmt = c.getFormat();
        String fmtParm = "";
        if (fmt != null && fmt.length() > 0) {
            // This closes the value literal and opens the mask literal, e.g. value 01-JAN-20 with
            // mask DD-MON-RR gives to_date('01-JAN-20', 'DD-MON-RR'), and with no mask gives
            // to_date('01-JAN-20').
            fmtParm = "', '" + escapeQuotes(fmt);
        }
        if (data != null) {
            // Single quotes are doubled so that O'X becomes O''X inside the literal.
            String value = escapeQuotes(data.toString());
            // Types are compared ignoring case; any type other than the three timestamp kinds,
            // DATE included, falls through to to_date.
            if (c.getType().equalsIgnoreCase("timestamp")) {
                result = "to_timestamp('" + value + fmtParm + "')";
            } else if (c.getType().equalsIgnoreCase("timestamp with time zone") ||
                    c.getType().equalsIgnoreCase("timestamp with local time zone")) {
                result = "to_timestamp_tz('" + value + fmtParm + "')";
            } else {
                result = "to_date('" + value + fmtParm + "')";
            }
        }
        return result;
    }

    private static String escapeQuotes(String s) {
        return s.replace("'", "''");
    }

    @Override
    public Object formatDataForJava(Object data, Column c) throws Exception {
        // Null data, empty text and the literal text NULL all return the string "NULL" instead of
        // a parsed object.
        Object result = "NULL";
        String fmt = c.getFormat();
        if (data != null) {
            String dataStr = data.toString();
            if (dataStr.length() > 0 && (!dataStr.equals("NULL"))) {
                if (c.getType().equalsIgnoreCase("TIMESTAMP")) {
                    OraTIMESTAMPFormat format;
                    if (fmt == null || fmt.length() == 0) {
                        // With no column mask, the session's NLS timestamp format for this
                        // connection is used.
                        format = ((OracleNLSProvider) NLSProvider.getProvider(m_connection))
                                .getOraTIMESTAMPFormat();
                    } else {
                        format = new OraTIMESTAMPFormat(fmt, OraLocaleInfo.getInstance(getLocale()));
                    }
                    TIMESTAMP tst = format.parse(dataStr, new ParsePosition(0));
                    result = tst;
                } else if (c.getType().equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
                    OraTIMESTAMPTZFormat format;
                    if (fmt == null || fmt.length() == 0) {
                        format = ((OracleNLSProvider) NLSProvider.getProvider(m_connection)).
                                getOraTIMESTAMPTZFormat();
                    } else {
                        format = new OraTIMESTAMPTZFormat(fmt, OraLocaleInfo.getInstance(getLocale()));
                    }
                    TIMESTAMPTZ tstz = format.parse(dataStr, new ParsePosition(0));
                    result = tstz;
                } else if (c.getType().equalsIgnoreCase("TIMESTAMP WITH LOCAL TIME ZONE")) {
                    // The local time zone format needs both the database and session time zones,
                    // so the provider is fetched before either branch.
                    OracleNLSProvider nlsProvider = (OracleNLSProvider) NLSProvider.getProvider(m_connection);
                    OraTIMESTAMPLTZFormat format;
                    if (fmt == null || fmt.length() == 0) {
                        format = nlsProvider.getOraTIMESTAMPLTZFormat();
                    } else {
                        format = new OraTIMESTAMPLTZFormat(fmt, OraLocaleInfo.getInstance(getLocale()),
                                nlsProvider.getTimeZone(nlsProvider.getDBTimeZone()), nlsProvider.getSessionTimeZone());
                    }
                    TIMESTAMPLTZ tst = format.parse(dataStr, new ParsePosition(0));
                    result = tst;
                } else {
                    OraDATEFormat format;
                    if (fmt == null || fmt.length() == 0) {
                        try {
                            format = ((OracleNLSProvider) NLSProvider.getProvider(m_connection)).getOraDATEFormat();
                        } catch (ParseException pe) {
                            format = null;
                        }
                    } else {
                        format = new OraDATEFormat(fmt, OraLocaleInfo.getInstance(getLocale()));
                    }
                    // Parsing starts at the first character of the text.
                    DATE tst = format.parse(dataStr, new ParsePosition(0));
                    result = tst;
                }
            }
        }
        return result;
    }

    @Override
    public int getSqlType( String type) {
      // Matching here is exact and case-sensitive, unlike formatData; any other name, including
      // TIMESTAMP itself, maps to Types.TIMESTAMP.
      if (type.equals("DATE")) {
        return Types.DATE;
      } else if (type.equals("TIMESTAMP WITH TIME ZONE")) {
        return -101; // Oracle TIMESTAMPTZ type code
      } else if (type.equals("TIMESTAMP WITH LOCAL TIME ZONE")) {
        return Types.TIMESTAMP;
      }
      return Types.TIMESTAMP;
    }
}
