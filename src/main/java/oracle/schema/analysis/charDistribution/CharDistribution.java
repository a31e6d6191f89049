/*
 * Holds one weighted character occurrence: a position, a character, a summed count and a
 * justification code. Static helpers build such records from a value-to-count map, or collect
 * distinct characters from lists of strings such as those returned by getStrings. Ordering
 * compares characters only, so sorting one position's entries puts them in character order.
 */
package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CharDistribution implements Serializable, Comparable<CharDistribution> {
	public int pos = 0;
	public char c = 0;
	public long cnt = 0;

	/*
	 * -1 - left justified, 0 - no justification, 1 - right justified
	 */
	public int jR = 0;

	public CharDistribution(int pos, char c, long cnt, int justification) {
		this.pos = pos;
		this.c = c;
		this.cnt = cnt;
		this.jR = justification;
	}

	/**
	 * A null or empty c becomes '\0'.
	 */
	public CharDistribution(int pos, String c, long cnt, int justification) {
		this(pos, (char) 0, cnt, justification);
		if (c == null || c.isEmpty()) {
			this.c = 0;
		} else {
			this.c = c.charAt(0);
		}
	}

	/**
	 * Pads every value to 25 positions with '\0', so a shorter value adds its count to '\0' at
	 * each missing position, and characters past 25 are ignored. Each count is unboxed, so it must
	 * be non-null. Example: {"ab":2} gives 'a' and 'b' with count 2 at positions 0 and 1, and '\0'
	 * with count 2 at positions 2–24. Within a position, order follows HashMap iteration, and
	 * every entry gets justification 0.
	 */
	public static ArrayList<CharDistribution> getColumnCharDistribution(HashMap<String, Integer> vals) {
		ArrayList<CharDistribution> distr = new ArrayList<>();
		HashMap<Integer, HashMap<Character, Long>> chr = new HashMap<>();
		for (int pos = 0; pos < 25; pos++) {
			chr.put(pos, new HashMap<>());
		}

		for (Map.Entry<String, Integer> e : vals.entrySet()) {
			String key = e.getKey();

			long cnt = (long) e.getValue();
			for (int pos = 0; pos < 25; pos++) { // Left justified only
				char c = pos < key.length() ? key.charAt(pos) : 0;
				HashMap<Character, Long> p = chr.get(pos);
				Long v = p.get(c);
				if (v != null) {
					v += cnt;
				} else {
					v = new Long(cnt);
				}
				p.put(c, v);

			}
		}
		for (int pos = 0; pos < 25; pos++) { // Left justified only
			HashMap<Character, Long> p = chr.get(pos);
			for (Character c : p.keySet()) {
				Long v = p.get(c);
				distr.add(new CharDistribution(pos, c, v, 0));
			}
		}
		return distr;
	}

	/**
	 * Distinct characters found at pos, in first-seen order; strings too short to reach pos are
	 * skipped.
	 */
	public static String getCharsInLocDistr(ArrayList<String> list, int pos) {
		String res = "";

		for (String v : list) {
			if (pos < v.length()) {
				char c = v.charAt(pos);
				if (res.indexOf(c) < 0) {
					res += c;
				}
			}
		}

		return res;
	}

	public static String getGlobalCharsInLocDistr(ArrayList<String> list) {
		String res = "";
		for (String v : list) {
			// A single pair of surrounding quotes is stripped, such as the pair getStrings adds.
			if (v.startsWith("\"") && v.endsWith("\"")) { // strip surrounding double quotes
				v = v.substring(1, v.length() - 1);
			}
			for (char c : v.toCharArray()) {
				if (res.indexOf(c) < 0) {
					res += c;
				}
			}
		}
		
		char[] chars = res.toCharArray();
		Arrays.sort(chars);
		res = new String(chars);
		
		return res;
	}

	public String toString() {
		return "pos=" + pos+",cnt=" + cnt + ",c=" + c;
	}

	@Override
	public int compareTo(CharDistribution o) {
		// Only c is compared, so pos and cnt do not affect the order.
		return c > o.c ? 1 : (c < o.c ? -1 : 0);
	}
}
