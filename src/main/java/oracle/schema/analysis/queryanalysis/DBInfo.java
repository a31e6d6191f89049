package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

/** The columns a schema has (from ALL_TAB_COLUMNS), to keep only real columns out of parsed SQL. */
public class DBInfo {
	private final HashSet<String> columns = new HashSet<String>();

	public DBInfo() {
	}

	/**
	 * Each call adds to the same set, so loading several owners merges them.
	 */
	public void load(Connection conn, String owner) throws SQLException {
		try (PreparedStatement ps = conn
				.prepareStatement("select TABLE_NAME, COLUMN_NAME from ALL_TAB_COLUMNS where OWNER = ?")) {
			ps.setString(1, owner);
			try (ResultSet rs = ps.executeQuery()) {
				// Keys are OWNER.TABLE.COLUMN, spelled as the dictionary returns them. isValid
				// only matches that exact spelling, with no case folding and no quote stripping.
				while (rs.next())
					columns.add(owner + "." + rs.getString(1) + "." + rs.getString(2));
			}
		}
	}

	/** true when the column exists, or when nothing was loaded */
	public boolean isValid(String schema, String table, String column) {
		return columns.isEmpty() || columns.contains(schema + "." + table + "." + column);
	}
}
