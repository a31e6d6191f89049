package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.Queries.ValidatorQuery;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

/**
 * Abstract parent to all validator service classes. Concrete classes define
 * how a raw String is converted to the generic type T through
 * {@link #getParameter(String)} and may add further checks by overriding
 * {@link #advancedCheck()}.
 * 
 * {@link #validate(String)} does the following in order:
 * 
 * 1. It trims the given String and converts it with
 * {@link #getCleanParm(String)}, which strips leading or trailing double quotes
 * and calls {@link #getParameter(String)}. The result is kept in
 * {@link #parmValue}.
 * 
 * 2. It checks for nullness against {@link #allowNull}.
 * 
 * 3. It calls {@link #advancedCheck()}. Subclasses can use the connection
 * _conn with {@link #executeQuery} or {@link #existsQuery} to run existence
 * checks against the database.
 */
public abstract class AbstractValidatorService<T> {
	/**
	 * Converted value from the last validate call. advancedCheck and the subclass checks read it,
	 * so it must be set before they run.
	 */
	T parmValue;
	/**
	 * A null or empty list accepts any value. StringToTypeList may return null when an element
	 * fails to convert, and that turns the check off.
	 */
	List<T> allowedValues = new ArrayList<T>();
	Boolean allowNull = false;
	String pName;
	Connection _conn;
	ScriptRunnerContext _ctx;
	String dateFmtStr;

	/**
	 * Checks that parmValue is one of allowedValues when such a list is set.
	 * Strings are compared ignoring case.
	 * 
	 * Override in subclasses for any further checking.
	 * 
	 * @throws ParameterFailedValidationException
	 *             if the value is not in the allowed values
	 */
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		if (allowedValues != null && allowedValues.size() > 0) {
			// check if the given parmValue is in the set, throw error if not
			for (T e : allowedValues) {
				// Two strings match ignoring case, so an allowed "YES" accepts "yes". Any other
				// pairing uses equals of the allowed element.
				if (e instanceof String && parmValue instanceof String) {
					String s = (String) e;
					String p = (String) parmValue;
					if (s.equalsIgnoreCase(p)) {
						return;
					}
				} else {
					if (e.equals(parmValue)) {
						return;
					}
				}
			}
			// Reached only when a non-empty list holds no match.
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
		}
	}

	/**
	 * Execute the given query as in executeQuery with the single bind variable
	 * "VALUE". If the result of the query is 0 or null then a
	 * ParameterFailedValidationException is thrown using the bad value message
	 * key as its message.
	 * 
	 * @param conn
	 *            - Connection, usually {@link #_conn}
	 * @param queryId
	 *            - the key of the query in ValidatorQuery
	 * @param bind
	 *            - a String which is put in the map binds with the key
	 *            "VALUE"
	 * @throws SQLException
	 *             see {@link #executeQuery}
	 * @throws ParameterFailedValidationException
	 *             if the query result is 0 or null
	 */
	protected void existsQuery(Connection conn, String queryId, String bind)
			throws SQLException, ParameterFailedValidationException, ConnectionNotValidException {
		Map<String, String> binds = new HashMap<String, String>();
		binds.put("VALUE", bind);
		existsQuery(conn, queryId, binds);
	}

	/**
	 * Execute the given query passing binds as in executeQuery. If the result
	 * of the query is 0 or null then a ParameterFailedValidationException is
	 * thrown using the bad value message key as its message.
	 * 
	 * @param conn
	 *            - Connection, usually {@link #_conn}
	 * @param queryId
	 *            - the key of the query in ValidatorQuery
	 * @param binds
	 *            - a Map<String,String> of bind variables and values
	 * @throws SQLException
	 *             see {@link #executeQuery}
	 * @throws ParameterFailedValidationException
	 *             if the query result is 0 or null
	 */
	protected void existsQuery(Connection conn, String queryId, Map<String, String> binds)
			throws SQLException, ParameterFailedValidationException, ConnectionNotValidException {
		String result = executeQuery(conn, queryId, binds);
		// Only null or the exact text "0" counts as not found. Any other result, such as "1" or
		// "2", passes.
		if (result != null && !result.equals("0")) {

		} else {
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
		}
	}

	/**
	 * Execute the given query passing binds and return its single column
	 * result.
	 * 
	 * @param conn
	 *            - Connection, usually {@link #_conn}
	 * @param queryId
	 *            - the key of the query in ValidatorQuery
	 * @param binds
	 *            - a Map<String,String> of bind variables and values
	 * @throws SQLException
	 *             wrapping any other error raised by the query
	 * @throws ParameterFailedValidationException
	 *             if the query fails with error 44001
	 * @throws ConnectionNotValidException
	 *             if there is no connection or it is closed
	 */
	protected String executeQuery(Connection conn, String queryId, Map<String, String> binds)
			throws SQLException, ParameterFailedValidationException, ConnectionNotValidException {
		// This is checked before any query is built. A closed connection is detected only when the
		// query fails with 17008.
		if (conn == null) {
			throw new ConnectionNotValidException(ParmResources.format("CONN_REQ"));
		}
		String query = ValidatorQuery.getQuery(queryId, conn);
		DBUtil dBUtil = DBUtil.getInstance(conn);
		// This call does not throw on failure. The error is read back from getLastException, so
		// that check must follow it directly.
		String result = dBUtil.executeReturnOneCol(query, binds);
		SQLException e = dBUtil.getLastException();
		if (e != null) {

			/* invalid schema */
			if (e.getErrorCode() == 44001) {
				throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
			} else if (e.getErrorCode() == 17008) {
				/* connection closed */
				throw new ConnectionNotValidException(ParmResources.format("CONN_CLOSED", pName));
			} else {
				// Other errors are rethrown with a fixed message, and the database error stays
				// reachable as the cause.
				String message = ParmResources.getString("SQL_ERR_MESSAGE");
				SQLException e2 = new SQLException(message, e);
				throw e2;
			}
		}
		return result;
	}

	/**
	 * Execute the given query as in executeQuery with the single bind variable
	 * "VALUE" and return its single column result.
	 * 
	 * @param conn
	 *            - Connection, usually {@link #_conn}
	 * @param queryId
	 *            - the key of the query in ValidatorQuery
	 * @param bind
	 *            - String which is set as the bind variable "VALUE"
	 * @throws SQLException
	 *             see {@link #executeQuery}
	 * @throws ParameterFailedValidationException
	 *             see {@link #executeQuery}
	 * @throws ConnectionNotValidException
	 *             see {@link #executeQuery}
	 */
	protected String executeQuery(Connection conn, String queryId, String bind)
			throws SQLException, ParameterFailedValidationException, ConnectionNotValidException {
		Map<String, String> binds = new HashMap<String, String>();
		binds.put("VALUE", bind);
		return executeQuery(conn, queryId, binds);
	}

	/**
	 * Converts the String to the type handled by this class, be it String,
	 * Number, Date, Boolean etc.
	 * 
	 * @param parm
	 *            the String to be converted to a value
	 * @return the converted value
	 * @throws ParameterFailedValidationException
	 */
    protected abstract T getParameter(String parm) throws ParameterFailedValidationException;

	/**
	 * Cleans the parameter of white space and leading or trailing double
	 * quotes, then converts it with {@link #getParameter(String)}.
	 * 
	 * @param value
	 *            the string form of the parameter
	 * @return getParameter(value cleaned), or null for a null value
	 */
	public T getCleanParm(String value) throws ParameterFailedValidationException {
		if (value == null) {
			return null;
		}
		// Trimming comes first so that quotes behind spaces are found. At most one quote is
		// removed from each end: ""x"" becomes "x", and " a " keeps its inner spaces.
		value = value.trim().replaceAll("^\"|\"$", "");
		return getParameter(value);
	}


	public abstract String parmToString();

	// stores the settings for this validator; the comma separated
	// allowedValues are converted to a list of T
	public void setupValidator(boolean allowNulls, String allowedValues, String dateformat, String name, ScriptRunnerContext ctx) {
		// ctx must not be null. The connection is taken once here, so later validations use it
		// even if the context's current connection changes. A null allowedValues keeps the current
		// list.
		allowNull = allowNulls;
		if (allowedValues != null) {
			this.allowedValues = StringToTypeList(allowedValues);
		}
		pName = name;
		_conn = ctx.getCurrentConnection();
		_ctx = ctx;
		this.dateFmtStr = dateformat;
	}

	public abstract List<T> StringToTypeList(String stringList);

	public void validate(String parmValue) throws ParameterFailedValidationException, ConnectionNotValidException {
		try {
			// A null input stays null, and getCleanParm then returns null without calling
			// getParameter.
			if (parmValue != null) {
				parmValue = parmValue.trim();
			}
			this.parmValue = getCleanParm(parmValue);
		} catch (Exception e) {
			if (e instanceof ParameterFailedValidationException) {
				throw (ParameterFailedValidationException) e;
			}
			throw new ParameterFailedValidationException(pName, e);
		}
		// The null test is on the input string. An empty string is therefore not null here and
		// goes on to getParameter and advancedCheck.
		if (!allowNull && parmValue == null) {
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", "NULL", pName));
		} else if (allowNull && parmValue == null) {
			return;
		}
		// Runs only when an input string was given.
		advancedCheck();
	}
}
