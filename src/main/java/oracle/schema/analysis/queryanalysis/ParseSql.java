/*
 * Tokenizes the statement, cuts the top-level tokens into clauses, and reads each clause into
 * lists of qualified names. FROM is read first so that tables and aliases are known before SELECT,
 * WHERE, GROUP BY and HAVING references are resolved; ON conditions are merged with the WHERE
 * tokens, and both go through parseConditions. The reading is token-based rather than grammatical:
 * subqueries stay among the tokens of the enclosing clause, and only the first use of each clause
 * keyword at depth 0 starts a clause.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One SELECT statement read into fully qualified column references (SCHEMA.TABLE.COLUMN):
 * the columns used, group-by columns, joins ("a=b" between two columns) and the columns
 * under SUM, COUNT, AVG, MIN and MAX. Table aliases are resolved; unqualified columns
 * belong to the only table of the FROM clause.
 */
public class ParseSql {
	/**
	 * A word in this set is taken as a name only when quoted, so NULL or SYSDATE in a condition is
	 * never resolved as a column.
	 */
	private static final HashSet<String> KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE",
			"GROUP", "BY", "HAVING", "ORDER", "AND", "OR", "NOT", "NULL", "IS", "IN", "LIKE", "BETWEEN", "AS", "ON",
			"JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "DISTINCT", "CASE", "WHEN", "THEN", "ELSE",
			"END", "ASC", "DESC", "EXISTS", "UNION", "ALL", "SYSDATE", "FETCH", "FIRST", "ROWS", "ONLY", "WITH"));
	private static final List<String> CLAUSES = Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER");
	private static final List<String> AGGREGATES = Arrays.asList("SUM", "COUNT", "AVG", "MIN", "MAX");

	public String q;
	private final String defaultSchema;
	private final ArrayList<String> tables = new ArrayList<String>();
	private final HashMap<String, String> aliases = new HashMap<String, String>();
	private final ArrayList<String> column = new ArrayList<String>();
	private final ArrayList<String> groupBy = new ArrayList<String>();
	private final ArrayList<String> join = new ArrayList<String>();
	private final HashMap<String, ArrayList<String>> aggregates = new HashMap<String, ArrayList<String>>();

	public ParseSql(String sql, String defaultSchema) {
		this.q = sql.trim();
		this.defaultSchema = defaultSchema;
		for (String a : AGGREGATES)
			aggregates.put(a, new ArrayList<String>());
		parse(tokenize(q));
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '"';
	}

	private static ArrayList<String> tokenize(String s) {
		ArrayList<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				// A doubled quote inside a literal ('it''s') is stepped over as two characters, so
				// the literal ends at the first lone quote; an unterminated literal runs to the
				// end of the text.
				int e = i + 1;
				while (e < s.length() && (s.charAt(e) != '\'' || (e + 1 < s.length() && s.charAt(e + 1) == '\'')))
					e += s.charAt(e) == '\'' ? 2 : 1;
				tokens.add(s.substring(i, Math.min(e + 1, s.length())));
				i = e + 1;
			} else if (isNameStart(c)) {
				int e = i;
				// A dotted name such as s."My Tab".c becomes one token. Each part is either a
				// quoted run up to its closing quote or a run of letters, digits, _, $ and #, and
				// a dot joins parts only when a name start follows it, so a.* yields "a", ".",
				// "*".
				while (true) { // a dotted name is one token
					if (s.charAt(e) == '"') {
						int close = s.indexOf('"', e + 1);
						e = close < 0 ? s.length() : close + 1;
					} else
						while (e < s.length() && (Character.isLetterOrDigit(s.charAt(e)) || "_$#".indexOf(s.charAt(e)) >= 0))
							e++;
					if (e + 1 < s.length() && s.charAt(e) == '.' && isNameStart(s.charAt(e + 1)))
						e++;
					else
						break;
				}
				tokens.add(s.substring(i, e));
				i = e;
			} else if (Character.isDigit(c)) {
				int e = i;
				while (e < s.length() && (Character.isDigit(s.charAt(e)) || s.charAt(e) == '.'))
					e++;
				tokens.add(s.substring(i, e));
				i = e;
			} else {
				// Two-character operators are kept whole so that "<>" is not read as "<" followed
				// by ">".
				String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("||")) {
					tokens.add(two);
					i += 2;
				} else {
					tokens.add(String.valueOf(c));
					i++;
				}
			}
		}
		return tokens;
	}

	private static boolean isName(String t) {
		// Quoted words such as "SELECT" count as names; unquoted ones must start with a letter or
		// underscore and must not be keywords.
		return isNameStart(t.charAt(0)) && (t.startsWith("\"") || !KEYWORDS.contains(t.toUpperCase()));
	}

	private void parse(ArrayList<String> tokens) {
		// split the top level statement into its clauses
		HashMap<String, List<String>> clauses = new HashMap<String, List<String>>();
		String current = null;
		int start = 0, depth = 0;
		// The loop runs one step past the end with t null so that the last clause gets closed.
		for (int i = 0; i <= tokens.size(); i++) {
			String t = i < tokens.size() ? tokens.get(i) : null;
			if (t != null && t.equals("("))
				depth++;
			else if (t != null && t.equals(")"))
				depth--;
			// For "select a from t where x = 1" the clauses are SELECT [a], FROM [t] and WHERE [x,
			// =, 1]; a keyword inside parentheses, or a second WHERE, stays inside the current
			// clause's tokens.
			if (t == null || (depth == 0 && CLAUSES.contains(t.toUpperCase()) && !clauses.containsKey(t.toUpperCase()))) {
				if (current != null)
					clauses.put(current, tokens.subList(start, i));
				if (t != null) {
					current = t.toUpperCase();
					start = i + 1;
					if ((current.equals("GROUP") || current.equals("ORDER")) && start < tokens.size()
							&& tokens.get(start).equalsIgnoreCase("BY"))
						start++;
				}
			}
		}
		ArrayList<String> conditions = new ArrayList<String>();
		if (clauses.containsKey("FROM"))
			parseFrom(clauses.get("FROM"), conditions);
		if (clauses.containsKey("SELECT"))
			parseSelect(clauses.get("SELECT"));
		if (clauses.containsKey("WHERE"))
			conditions.addAll(clauses.get("WHERE"));
		parseConditions(conditions);
		// Each GROUP BY token is resolved on its own; commas and expressions give null and are
		// dropped.
		if (clauses.containsKey("GROUP"))
			for (String t : clauses.get("GROUP"))
				addResolved(groupBy, t);
		// HAVING is read like SELECT, so aggregated columns there are recorded too.
		if (clauses.containsKey("HAVING"))
			parseSelect(clauses.get("HAVING"));
	}

	private void parseFrom(List<String> from, ArrayList<String> conditions) {
		boolean inOn = false;
		for (int i = 0; i < from.size(); i++) {
			String t = from.get(i);
			String u = t.toUpperCase();
			// A comma or JOIN ends an ON condition; INNER, LEFT and OUTER are keywords and fall
			// through unused.
			if (t.equals(",") || u.equals("JOIN")) {
				inOn = false;
			} else if (u.equals("ON")) {
				inOn = true;
			} else if (inOn) {
				conditions.add(t);
			} else if (isName(t)) {
				ArrayList<String> parts = MiscUtil.splitName(t);
				// An unqualified table gets defaultSchema, and its own last name part is
				// registered as an alias as well. With defaultSchema HR, "emp e" adds HR.emp and
				// maps both EMP and E to it.
				String qualified = parts.size() > 1 ? t : defaultSchema + "." + t;
				tables.add(qualified);
				aliases.put(MiscUtil.oracleName(parts.get(parts.size() - 1)), qualified);
				int a = i + 1;
				if (a < from.size() && from.get(a).equalsIgnoreCase("AS"))
					a++;
				if (a < from.size() && isName(from.get(a))) {
					aliases.put(MiscUtil.oracleName(from.get(a)), qualified);
					i = a;
				}
			}
		}
	}

	/** SCHEMA.TABLE.COLUMN of a column reference, or null */
	private String resolve(String t) {
		if (!isName(t))
			return null;
		ArrayList<String> parts = MiscUtil.splitName(t);
		// A bare column resolves only when FROM has exactly one table; two parts are alias.column,
		// and three or more are taken as already qualified.
		if (parts.size() == 1)
			return tables.size() == 1 ? tables.get(0) + "." + t : null;
		if (parts.size() == 2) {
			String table = aliases.get(MiscUtil.oracleName(parts.get(0)));
			return table == null ? null : table + "." + parts.get(1);
		}
		return t;
	}

	private void addResolved(ArrayList<String> list, String token) {
		String r = resolve(token);
		if (r != null && !list.contains(r))
			list.add(r);
	}

	private void parseSelect(List<String> select) {
		String aggregate = null;
		int aggDepth = 0, depth = 0;
		String previous = null;
		for (int i = 0; i < select.size(); i++) {
			String t = select.get(i);
			String next = i + 1 < select.size() ? select.get(i + 1) : "";
			if (t.equals("(")) {
				depth++;
			} else if (t.equals(")")) {
				depth--;
				// The aggregate ends once a ")" drops depth below the level its own "(" opened, so
				// in SUM(a) + b only a is recorded under SUM, while nested parentheses inside the
				// call keep it open.
				if (aggregate != null && depth < aggDepth)
					aggregate = null;
			} else if (next.equals("(") && AGGREGATES.contains(t.toUpperCase())) {
				aggregate = t.toUpperCase();
				aggDepth = depth + 1;
			} else if (!next.equals("(") && isName(t)) {
				// A name after ")", after another name or after AS is a column alias and is
				// skipped: in "sum(x) total, y" total is dropped, while DISTINCT is a keyword and
				// does not hide the column after it.
				boolean isAlias = previous != null && (previous.equals(")") || isName(previous) || previous.equalsIgnoreCase("AS"));
				if (!isAlias) {
					addResolved(column, t);
					if (aggregate != null)
						addResolved(aggregates.get(aggregate), t);
				}
			}
			previous = t;
		}
	}

	private void parseConditions(List<String> cond) {
		for (int i = 0; i < cond.size(); i++) {
			String t = cond.get(i);
			String a = resolve(t);
			// A name followed by "(" is a function, not a column.
			if (a == null || (i + 1 < cond.size() && cond.get(i + 1).equals("(")))
				continue;
			if (!column.contains(a))
				column.add(a);
			// With defaultSchema HR and aliases e and d, "e.dept_id = d.id" records the join
			// HR.emp.dept_id=HR.dept.id and consumes both sides; "x = 1" records only x, because a
			// number does not resolve.
			if (i + 2 < cond.size() && cond.get(i + 1).equals("=")) {
				String b = resolve(cond.get(i + 2));
				if (b != null && !(i + 3 < cond.size() && cond.get(i + 3).equals("("))) {
					if (!join.contains(a + "=" + b))
						join.add(a + "=" + b);
					if (!column.contains(b))
						column.add(b);
					i += 2;
				}
			}
		}
	}

	/** the tables of the FROM clause, as SCHEMA.TABLE */
	public ArrayList<String> getTables() {
		return tables;
	}

	public ArrayList<String> getColumn() {
		return column;
	}

	public ArrayList<String> getGroupBy() {
		return groupBy;
	}

	public ArrayList<String> getJoin() {
		return join;
	}

	public ArrayList<String> getSum() {
		return aggregates.get("SUM");
	}

	public ArrayList<String> getCount() {
		return aggregates.get("COUNT");
	}

	public ArrayList<String> getAverage() {
		return aggregates.get("AVG");
	}

	public ArrayList<String> getMin() {
		return aggregates.get("MIN");
	}

	public ArrayList<String> getMax() {
		return aggregates.get("MAX");
	}

	/**
	 * Equal query text gives an equal hash, which Column uses as the key of the queries that
	 * referenced it.
	 */
	public int getQueryHash() {
		return q.hashCode();
	}

	@Override
	public String toString() {
		return q;
	}
}
