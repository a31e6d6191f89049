/*
 * Profiles which characters occur at each position of a column's values, weighting each value by
 * how often it occurs. Values arrive as a value-to-count map, either passed in or fetched through
 * SQLColumnCharDistribution from a Connection or a JDBC URL. The constructors turn that map into
 * three CharacterDistributionArrays: values read from the start, values reversed so they are read
 * from the end, and all characters pooled without position. The position queries compare
 * occurrence counts with the accuracy fraction, and they read the left-justified arrays unless
 * rightJustify is true. charDistributionDistance separately scores how far one string is from a
 * reference string.
 */
package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;

public class AnalyzeColumnCharDistribution implements Serializable {
	private CharacterDistributionArrays leftJustified = null;
	private CharacterDistributionArrays rightJustified = null;
	private CharacterDistributionArrays noJustification = null;

	/**
	 * Sum of all value counts, with null counts taken as zero; isFixedPosition and
	 * getFixedPosition measure against this total.
	 */
	private long valCnt;
	/**
	 * isDigit and isDelimiter need strictly more than this share of occurrences, while the match
	 * and fixed-position tests also accept an equal share.
	 */
	private double accuracy = 0.90;
	/**
	 * Set by the constructor to the number of distinct values, which is the map size; setCD can
	 * replace it.
	 */
	private long cd = -1;

	public String toString() {
		return "AnalyzeColumnCharDistribution { valCnt:" + valCnt + ", accuracy:" + accuracy + ", cd:" + cd + ", lJ:"
				+ leftJustified.toString() + ", rJ:" + rightJustified.toString() + ", nP:" + noJustification.toString()
				+ "}";
	}

	protected final static String digits = "0123456789";

	protected final static String seperators = "-/:";
	protected final static String timeSeperator = ":";

	/**
	 * columnValues maps each distinct value to its occurrence count; for example, {"12":3,"13":1}
	 * gives cd 2 and valCnt 4.
	 */
	public AnalyzeColumnCharDistribution(String tableName, String columnName,
			HashMap<String, Integer> columnValues) {
		this.leftJustified = new CharacterDistributionArrays(columnValues, -1);
		this.rightJustified = new CharacterDistributionArrays(columnValues, 1);
		this.noJustification = new CharacterDistributionArrays(columnValues, 0);
		this.cd = columnValues.size();

		for (Integer v : columnValues.values()) {
			valCnt += v != null ? v : 0;
		}
	}

	public AnalyzeColumnCharDistribution(Connection conn, String tableName, String columnName) {
		this(tableName, columnName, SQLColumnCharDistribution.getColumnValues(conn, tableName, columnName));
	}

	public AnalyzeColumnCharDistribution(String connStr, String tableName, String columnName) {
		this(tableName, columnName,
				getColumnValuesAndClose(connStr, tableName, columnName));
	}

	/**
	 * The connection is closed in the finally block even when fetching throws; a failure to close
	 * is only printed.
	 */
	private static HashMap<String, Integer> getColumnValuesAndClose(String connStr, String tableName,
			String columnName) {
		Connection conn = generateConnection(connStr);
		try {
			return SQLColumnCharDistribution.getColumnValues(conn, tableName, columnName);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns null after printing the message when DriverManager cannot connect, so callers get
	 * null rather than an exception.
	 */
	public static Connection generateConnection(String connStr) {
		Connection conn = null;

		try {
			conn = DriverManager.getConnection(connStr);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return conn;
	}

	/**
	 * Returns the table's row count, or -1 when preparing or running the query fails (the failure
	 * is logged) or no row comes back.
	 */
	private static long getTableCD(Connection conn, String tableName) {
		long cd = -1;

		final String query = "select count(*) from " + tableName;
		try (PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);) {
			try (ResultSet rs = preparedStatement.executeQuery()) {

				if (rs.next()) {
					cd = rs.getLong(1);
				}

			} catch (Exception ex) {
				AnalysisLogger.logError(
						"AnalyzeColumnCharDistribution.rs(" + query + ") was aborted due to Exception: "
								+ ex.getMessage());
			}
		} catch (Exception e) {
			AnalysisLogger.logError(
					"AnalyzeColumnCharDistribution.pr(" + query + ") was aborted due to Exception: " + e.getMessage());
		}
		return cd;
	}

	/**
	 * Walks distr in its stored order and rebuilds statistics per position: digitCnt sums the
	 * counts of digit characters, distrIndex records the index where each new position starts, and
	 * charCnt receives the running entry count of the position just left. valCnt is reset to the
	 * first entry's count when that entry is at position 1, and it grows with each later
	 * position-1 entry. cnt is a byte, so it wraps past 127. An empty distr changes nothing.
	 */
	private void analyzeColumnCharDistributionInit(CharacterDistributionArrays cda) {
		CharDistribution last = null;
		byte cnt = 0;
		int indx = 0;

		for (CharDistribution d : cda.distr) {
			cnt++;
			if (last != null && last.pos == d.pos) {
				cda.digitCnt[d.pos] += Character.isDigit(d.c) ? d.cnt : 0;
				if (d.pos == 1) {
					valCnt += d.cnt;
				}
			} else {
				if (last == null && d.pos == 1) {
					valCnt = d.cnt;
				}
				if (last != null) {
					cda.distrIndex[d.pos] = indx;
					cda.charCnt[last.pos] = cnt;
					cnt = 0;
				}
				cda.digitCnt[d.pos] = Character.isDigit(d.c) ? d.cnt : 0;
			}
			last = d;
			indx++;
		}

		if (last != null) {
			// The slot after the last position holds the end of the final slice, so that
			// [distrIndex[p], distrIndex[p+1]) bounds that position too.
			cda.distrIndex[last.pos + 1] = indx;
			cda.charCnt[last.pos] = ++cnt;

			sortCda(cda);
		}
	}

	/**
	 * Bubble-sorts each slice between consecutive distrIndex entries by character code, starting
	 * with [distrIndex[1], distrIndex[2]); the slice that starts at distrIndex[0] is not visited.
	 */
	private void sortCda(CharacterDistributionArrays cda) {
		for (int pos = 2; pos < cda.distrIndex.length; pos++) {
			int startLoc = cda.distrIndex[pos - 1];
			int endLoc = cda.distrIndex[pos];

			boolean bubled = true;

			while (bubled) {
				bubled = false;
				for (int i = startLoc + 1; i < endLoc; i++) { // bubble sort within one position bucket
					CharDistribution d0 = cda.distr.get(i - 1);
					CharDistribution d1 = cda.distr.get(i);
					if (d0.c > d1.c) {
						cda.distr.set(i - 1, d1);
						cda.distr.set(i, d0);
						bubled = true;
					}
				}
				// Each pass carries the slice's largest character to its end, so the next pass can
				// stop one slot earlier.
				endLoc--;
			}
		}
	}

	/**
	 * The loop runs downward and overwrites l, so the result is the smallest i in 1..25 whose
	 * position i-1 has exactly one distinct character that is not '\0', or 25 if there is none.
	 * Example: charCnt[3]==1 and charCnt[7]==1 give 4.
	 */
	private int getFieldSize(CharacterDistributionArrays cda) {
		int l = 25;

		for (int i = 25; i > 0; i--) {
			if (cda.charCnt[i - 1] == 1 && cda.distr.get(cda.distrIndex[i - 1]).c != (char) 0) {
				l = i;
			}
		}

		return l;
	}

	/**
	 * Weights each character at loc by its count; for example, 95 digit occurrences out of 100
	 * give true, while 90 out of 100 give false because the comparison is strict.
	 */
	private boolean isDigit(int loc, CharacterDistributionArrays cda) {
		long digits = 0;
		long chars = 0;
		for (int i = cda.distrIndex[loc]; i < (loc - 1 < cda.distrIndex.length ? cda.distrIndex[loc + 1]
				: cda.distrIndex.length); i++) {
			if (Character.isDigit(cda.distr.get(i).c)) {
				digits += cda.distr.get(i).cnt;
			}
			chars += cda.distr.get(i).cnt;
		}

		return digits > (chars * accuracy);
	}

	/**
	 * Uses the same weighting as isDigit, but counts the characters ':', '|', '-' and '/' instead
	 * of digits.
	 */
	private boolean isDelimiter(int loc, CharacterDistributionArrays cda) {
		long digits = 0;
		long chars = 0;
		String s = null;
		for (int i = cda.distrIndex[loc]; i < (loc - 1 < cda.distrIndex.length ? cda.distrIndex[loc + 1]
				: cda.distrIndex.length); i++) {
			s = "" + cda.distr.get(i).c;
			if (":|-/".contains(s)) {
				digits += cda.distr.get(i).cnt;
			}
			chars += cda.distr.get(i).cnt;
		}
		return digits > (chars * accuracy);
	}

	public int getFixedPos(int startPos) {
		return getFixedPos(startPos, false);
	}

	public int getFixedPos(int startPos, boolean rightJustify) {
		return rightJustify ? getFixedPos(startPos, rightJustified) : getFixedPos(startPos, leftJustified);
	}

	/**
	 * Scans the positions after startPos and keeps the last i where distrIndex[i] exceeds
	 * distrIndex[i+1] by exactly one, distrIndex[i] is non-negative, and the entry there is not
	 * '\0'; returns -1 if no position qualifies.
	 */
	private int getFixedPos(int startPos, CharacterDistributionArrays cda) {
		int pos = -1;

		for (int i = startPos + 1; i < cda.distrIndex.length - 1; i++) {
			if (cda.distrIndex[i] - cda.distrIndex[i + 1] == 1 && cda.distrIndex[i] >= 0
					&& cda.distr.get(cda.distrIndex[i]).c != (char) 0) { // Ensure
																		// not
																		// EOS
				pos = i;
			}
		}

		return pos;
	}

	/**
	 * Adds up c's count over every position in cda.
	 */
	private long getCharCountInField(char c, CharacterDistributionArrays cda) {
		long cnt = 0;

		for (CharDistribution d : cda.distr) {
			if (d.c == c) {
				cnt += d.cnt;
			}
		}
		return cnt;
	}

	public boolean isMatchPosition(int p, String m) {
		return isMatchPosition(p, m, false);
	}

	public boolean isMatchPosition(int p, String m, boolean rightJustify) {
		return rightJustify ? isMatchPosition(p, m, rightJustified) : isMatchPosition(p, m, leftJustified);
	}

	/**
	 * Sums the counts in p's slice and is true when the share whose character appears in m reaches
	 * accuracy; an empty slice gives false through tot > 0. Example: with m set to the ten digits,
	 * 9 of 10 occurrences gives 9 >= 9.0, which is true.
	 */
	private boolean isMatchPosition(int p, String m, CharacterDistributionArrays cda) {
		long inRange = 0;
		long tot = 0;
		for (int l = cda.distrIndex[p]; l < cda.distrIndex[p + 1]; l++) {
			tot += cda.distr.get(l).cnt;
			if (m.indexOf(cda.distr.get(l).c) >= 0) {
				inRange += cda.distr.get(l).cnt;
			}
		}
		return (inRange >= tot * accuracy) && tot > 0;
	}

	public boolean isMatchPositionIgnoreCase(int p, String m) {
		return isMatchPositionIgnoreCase(p, m, false);
	}

	public boolean isMatchPositionIgnoreCase(int p, String m, boolean rightJustify) {
		return rightJustify ? isMatchPositionIgnoreCase(p, m, rightJustified)
				: isMatchPositionIgnoreCase(p, m, leftJustified);
	}

	public boolean isMatchPositionIgnoreCase(int p, String m, CharacterDistributionArrays cda) {
		long inRange = 0;
		long tot = 0;
		// Joining the lower-case and upper-case forms lets a letter in m match either case.
		String mi = m.toLowerCase() + m.toUpperCase();

		for (int l = cda.distrIndex[p]; l < cda.distrIndex[p + 1]; l++) {
			tot += cda.distr.get(l).cnt;
			if (mi.indexOf(cda.distr.get(l).c) >= 0) {
				inRange += cda.distr.get(l).cnt;
			}
		}
		return inRange >= tot * accuracy && tot > 0;
	}

	public boolean isFixedPosition(int p) {
		return isFixedPosition(p, false);
	}

	public boolean isFixedPosition(int p, boolean rightJustify) {
		return rightJustify ? isFixedPosition(p, rightJustified) : isFixedPosition(p, leftJustified);
	}

	/**
	 * Compares the most frequent single character at p with valCnt rather than with p's own total,
	 * so values too short to reach p count against it. With valCnt 200, one character needs at
	 * least 180 occurrences.
	 */
	private boolean isFixedPosition(int p, CharacterDistributionArrays cda) {
		long maxCnt = 0;

		for (int l = cda.distrIndex[p]; l < cda.distrIndex[p + 1]; l++) {
			if (cda.distr.get(l).cnt > maxCnt) {
				maxCnt = cda.distr.get(l).cnt;
			}
		}

		return maxCnt >= valCnt * accuracy;
	}

	public char getFixedPosition(int p) {
		return getFixedPosition(p, false);
	}

	public char getFixedPosition(int p, boolean rightJustify) {
		return rightJustify ? getFixedPosition(p, rightJustified) : getFixedPosition(p, leftJustified);
	}

	/**
	 * Returns that character, or 0 below the threshold; because of the strict >, the first of
	 * several equal counts is kept, which is the lowest character when the slice is sorted.
	 */
	private char getFixedPosition(int p, CharacterDistributionArrays cda) {
		char maxCntChar = 0;

		long maxCnt = 0;

		for (int l = cda.distrIndex[p]; l < cda.distrIndex[p + 1]; l++) {
			if (cda.distr.get(l).cnt > maxCnt) {
				maxCnt = cda.distr.get(l).cnt;
				maxCntChar = cda.distr.get(l).c;
			}
		}
		return maxCnt >= valCnt * accuracy ? maxCntChar : 0;
	}


	public ArrayList<String> getStrings() {
		return getStrings(false);
	}

	public ArrayList<String> getStrings(boolean rightJustify) {
		return rightJustify ? getStrings(rightJustified) : getStrings(leftJustified);
	}

	/**
	 * Builds, for each position, a string of its characters in distr order, skipping '\0' and
	 * escaping '"' and '\'; list index equals CharDistribution.pos, and gaps are padded with empty
	 * strings. Each result is wrapped in double quotes, so a gap becomes "\"\"".
	 */
	private ArrayList<String> getStrings(CharacterDistributionArrays cda) {
		ArrayList<String> res = new ArrayList<>();
		for (CharDistribution d : cda.distr) {
			if (d.c > (char) 0) { // ignore distribution of '\0' / EOS which
									// probably means string is not that long
									// here...
				while (d.pos >= res.size()) {
					res.add("");
				}
				res.set(d.pos, res.get(d.pos)
						+ ((d.c == '\"' || d.c == '\\') ? ("\\" + d.c) : "" + d.c));
			}
		}
		for (int i = 0; i < res.size(); i++) {
			res.set(i, "\"" + res.get(i) + "\"");
		}
		return res;
	}

	private String getString(CharacterDistributionArrays cda) {
		return null;
	}
	
	public void setCD(long cd) {
		this.cd = cd;
	}

	public long getCD() {
		return cd;
	}

	public CharacterDistributionArrays getlJ() {
		return leftJustified;
	}

	public CharacterDistributionArrays getrJ() {
		return rightJustified;
	}

	public CharacterDistributionArrays getnP() {
		return noJustification;
	}

	public byte[] getCharCnt() {
		return getCharCnt(false);
	}

	/**
	 * Returns the internal array itself, not a copy, so changes to it write through to this
	 * analysis; the same holds for getDistrIndex and getDistr.
	 */
	public byte[] getCharCnt(boolean rightJustify) {
		return rightJustify ? this.rightJustified.charCnt : this.leftJustified.charCnt;
	}

	public int[] getDistrIndex() {
		return getDistrIndex(false);
	}

	public int[] getDistrIndex(boolean rightJustify) {
		return rightJustify ? this.rightJustified.distrIndex : this.leftJustified.distrIndex;
	}

	public ArrayList<CharDistribution> getDistr() {
		return getDistr(false);
	}

	public ArrayList<CharDistribution> getDistr(boolean rightJustify) {
		return rightJustify ? this.rightJustified.distr : this.leftJustified.distr;
	}

	public static double costOfSubstitution(char a, char b) {
		return a == b ? 0 : 1;
	}

	private static int minimum(int a, int b, int c) {
		if (a < b) {
			return (a < c) ? a : c;
		} else {
			return (b < c) ? b : c;
		}
	}

	private static int maximum(int a, int b, int c) {
		if (a > b) {
			return (a > c) ? a : c;
		} else {
			return (b > c) ? b : c;
		}
	}

	private static double minimum(double a, double b, double c) {
		if (a < b) {
			return (a < c) ? a : c;
		} else {
			return (b < c) ? b : c;
		}
	}

	private static double maximum(double a, double b, double c) {
		if (a > b) {
			return (a > c) ? a : c;
		} else {
			return (b > c) ? b : c;
		}
	}

	/**
	 * Weighted edit distance in which dp[i][j] is the cost of turning the first i characters of
	 * str into the first j of ref. Dropping a character of str costs 1, substituting one costs 1,
	 * and adding a character of ref costs only 0.1. The total is then divided by a length that
	 * counts ref's extra characters at a tenth.
	 */
	static double charDistributionDistance(String str, String ref) {
		double[][] dp = new double[str.length() + 1][ref.length() + 1];

		for (int i = 0; i <= str.length(); i++) {
			for (int j = 0; j <= ref.length(); j++) {
				if (i == 0) {
					dp[i][j] = (double) j / 10;
				} else if (j == 0) {
					dp[i][j] = i;
				} else {
					dp[i][j] = minimum(
							dp[i - 1][j - 1] + costOfSubstitution(str.charAt(i - 1), ref.charAt(j - 1)),
							dp[i - 1][j] + 1, dp[i][j - 1] + .1);

				}
			}
		}
		// Characters missing from a shorter string only count a tenth toward the length
		double len = maximum(str.length(), ref.length(), 1);
		// Examples: "ab" against "abcd" costs 0.2 over length 2.2, giving about 0.091; "abcd"
		// against "ab" costs 2 over length 4, giving 0.5; two empty strings give 0 over 1.
		if (str.length() < ref.length()) {
			len = ((double) (ref.length() - str.length()) / 10) + str.length();
		}

		double res = dp[str.length()][ref.length()] / (len);

		return res;
	}

}
