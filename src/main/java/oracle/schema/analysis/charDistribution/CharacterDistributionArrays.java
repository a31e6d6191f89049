/*
 * Indexes the weighted characters of a column's values by position for one justification, in a
 * flat list with a start offset and a distinct-character count for each position. The constructor
 * does all the work: it tallies counts per position and character, concatenates the buckets in
 * position order with each bucket sorted by character, and then records the offsets.
 */
package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CharacterDistributionArrays implements Serializable {
	protected static int analysisChars = 25;

	protected ArrayList<CharDistribution> distr = new ArrayList<>(); // List of
																		// character
																		// distributions
																		// by
																		// col
																		// pos
																		// and
																		// char
																		// occurences
	protected byte[] charCnt = new byte[analysisChars]; // Distinct chars per position
	/**
	 * The extra slot lets the end of the last non-empty position be stored; positions with no
	 * entries keep -1.
	 */
	protected int[] distrIndex = new int[analysisChars + 1]; // Start index in distr for each position
	/**
	 * Not filled by the constructor, so it stays zero until a caller sets it.
	 */
	public long[] digitCnt = new long[analysisChars];

	/**
	 * Justification -1 reads each value from its start; other values are reversed, so position 0
	 * holds the last character. Only the first 25 characters are used, and no padding is added. A
	 * null key is skipped, and a null count counts as 0.
	 */
	public CharacterDistributionArrays(HashMap<String, Integer> columnValues, int justification) {
		ArrayList<HashMap<Character, CharDistribution>> tmpArray = new ArrayList<>();

		for (int pos = 0; pos < analysisChars; pos++) {
			tmpArray.add(new HashMap<Character, CharDistribution>());
			distrIndex[pos] = -1;
		}

		for (Map.Entry<String, Integer> entry : columnValues.entrySet()) {
			String val = null;
			if (entry.getKey() != null) {
				val = justification == -1 ? entry.getKey()
						: new StringBuffer(entry.getKey()).reverse().toString();
			}
			long cnt = 0;
			cnt = entry.getValue() != null ? entry.getValue() : 0;

			if (val == null) {
				continue;
			}

			for (int pos = 0; pos < Math.min(analysisChars, val.length()); pos++) {

				Character key = new Character(val.charAt(pos));
				// With justification 0, every character lands in bucket 0, so position is lost and
				// only the character totals remain.
				CharDistribution cd = tmpArray.get(justification == 0 ? 0 : (pos)).get(key);

				if (cd == null) {
					cd = new CharDistribution(justification == 0 ? 0 : (pos), val.charAt(pos), cnt, justification);
					tmpArray.get(justification == 0 ? 0 : (pos)).put(key, cd);
				} else {
					cd.cnt += cnt;
				}
			}
		}
		if (justification == 0) {
			if (!tmpArray.get(0).isEmpty()) {
				ArrayList<CharDistribution> dis = new ArrayList<CharDistribution>(tmpArray.get(0).values());
				Collections.sort(dis);
				distr.addAll(dis);
			}
		} else if (justification == -1) { // LeftJustifiedorLeadingCharsDistribution
			for (int pos = 0; pos < Math.min(tmpArray.size(), analysisChars); pos++) {
				if (!tmpArray.get(pos).isEmpty()) {
					ArrayList<CharDistribution> dis = new ArrayList<CharDistribution>(tmpArray.get(pos).values());
					Collections.sort(dis);
					distr.addAll(dis);
				}
			}
		} else {
			// Right-justified buckets are appended from the highest position down, so distrIndex
			// decreases as position grows. Example: {"ab":3,"ac":1} reversed gives distr [a@1,
			// b@0, c@0] with distrIndex[1]=0, distrIndex[0]=1 and distrIndex[2]=3.
			int tmp = 0;
			for (tmp = 0; tmp < Math.min(tmpArray.size(), analysisChars); tmp++) {
				int pos = Math.min(tmpArray.size(), analysisChars) - tmp - 1;
				if (!tmpArray.get(pos).isEmpty()) {
					ArrayList<CharDistribution> dis = new ArrayList<CharDistribution>(tmpArray.get(pos).values());
					Collections.sort(dis);
					distr.addAll(dis);
				}
			}
		}

		// Left-justified example: {"ab":3,"ac":1} gives distr [a@0, b@1, c@1], distrIndex
		// [0,1,3,-1,…] and charCnt [1,2,0,…]. charCnt is a byte, so more than 127 distinct
		// characters at one position wraps.
		int cnt = 0;
		int lastPos = 0;
		for (CharDistribution c : distr) {
			charCnt[c.pos]++;
			if (distrIndex[c.pos] == -1) {
				distrIndex[c.pos] = cnt;
			}
			cnt++;
			lastPos = Math.max(lastPos, c.pos);
		}
		distrIndex[lastPos + 1] = cnt;
		// With empty input, lastPos stays 0 and distrIndex[1] becomes 0, so forcing distrIndex[0]
		// to 0 leaves slice 0 empty.
		if (distrIndex[0] == -1) {
			distrIndex[0] = 0;
		}
	}

	/**
	 * Emits one quoted group of characters per position, with quotes and backslashes escaped; an
	 * empty distr gives "[ \"\" ]".
	 */
	public String toString() {
		String res = "";

		CharDistribution last = distr.isEmpty() ? null : distr.get(0);
		for (CharDistribution loop : distr) {
			String c = "" + loop.c;
			if (loop.c == '\"' || loop.c == '\\') {
				c = "\\" + c;
			}
			if (loop.pos == last.pos) { // Add char
				res += c;
			} else { // start a new quoted group for the next position
				res += "\",\"" + c;
			}
			last = loop;
		}
		return "[ \"" + res + "\" ]";
	}
}
