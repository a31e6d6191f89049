/*
 * Stand-in for the SQL*Plus-style script runner host: a statement with the kind the runner recognised.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SQLCommand implements ISQLCommand {

    /** The statement kinds the stand-in runner tells apart */
    public enum StmtSubType {
        G_S_SET_ARGUMENT, G_S_SET, G_S_SHOW, G_S_HELP, G_S_PROMPT, G_S_TTITLE, G_S_AT, G_S_ATNESTED, G_S_START, G_S_SQL,
        G_S_UNKNOWN
    }

    private final String sql;
    private final StmtSubType subType;
    private final Map<String, Object> properties = new HashMap<>();

    public SQLCommand(String sql, StmtSubType subType) {
        this.sql = sql;
        this.subType = subType;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public String getLoweredTrimmedSQL() {
        return sql.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public StmtSubType getStmtSubType() {
        return subType;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }
}
