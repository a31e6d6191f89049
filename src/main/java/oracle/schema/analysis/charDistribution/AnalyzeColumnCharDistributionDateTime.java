/*
 * Infers a date/time format mask, using tokens such as YYYY, MM, MMM, DD, HH, HH24, MI and SS, for
 * a column from per-position character statistics that the column's ColumnDataAttribute supplies.
 * Private search helpers scan the positions for the best candidate of each field, ranking
 * candidates by their summed charCnt values. getDateFormat and getTimeFormat write the fields they
 * find into blank column templates. getTimeDateFormat joins those templates with the fixed
 * separator characters. verifyTimeFormat turns a mask into a SimpleDateFormat pattern and checks
 * that most column values parse with it.
 */
package oracle.schema.analysis.charDistribution;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;

public class AnalyzeColumnCharDistributionDateTime {

	/**
	 * Every search reads this statistics object, which is fetched from the column attribute once
	 * in the constructor.
	 */
	private AnalyzeColumnCharDistribution accd = null;
	private ColumnDataAttribute cda = null;

	/**
	 * cda must be non-null, because its char distribution is read right away.
	 */
	public AnalyzeColumnCharDistributionDateTime(ColumnDataAttribute cda) {
		this.cda = cda;
		this.accd = cda.getCharDistr();
	}

	/**
	 * Function to compute the position of the best match of the seconds
	 * position of a HH:MM:SS.FFFF string.
	 * 
	 * @param startPos
	 *            The position from which to start the search.
	 * @return The best match position.
	 */
	private int fndBestSecondsNumPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		// The loop stops one column early so that p + 1 stays inside charCnt. A candidate is a
		// column whose first digit is 0-5 followed by any digit.
		for (int p = startPos; p < charCnt.length - 1; p++) {
			if (this.accd.isMatchPosition(p, "012345")
					&& this.accd.isMatchPosition(p + 1, "0123456789")) {
				// The candidate whose two columns have the larger combined charCnt wins. Because
				// the test is strict, the earlier column wins a tie. The bestPos < 0 test
				// short-circuits, so index -1 is never read.
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p] + charCnt[p + 1]) {
					bestPos = p;
				}
			}
		}
		return bestPos;
	}

	/**
	 * Find best dot '.' position for second fraction in HH:MI:SS.FFFF format.
	 * 
	 * @param startPos
	 *            The seconds position in the HH:MI:SS.FFFF format.
	 * @return The dot '.' position for the second fraction in the HH:MI:SS.FFFF
	 *         format.
	 */
	private int fndBestSecondsFractionDotPosition(int startPos) {
		// The search starts two columns past the seconds position to skip both seconds digits. It
		// takes the first dot it finds, not the best one, and a negative startPos yields -1.
		int p = startPos + 2;
		int bestPos = -1;
		if (startPos >= 0) {
			for (; p < accd.getCharCnt().length - 1; p++) {
				if (accd.isMatchPosition(p, ".")) {
					bestPos = p;
					break;
				}
			}
		}
		return bestPos;
	}

	/**
	 * Returns the distance from the dot at startPos to the best isolated two-digit group after it.
	 * If no group is found, the result is -1 - startPos, which is negative, so getTimeFormat's
	 * fracSize > 0 check drops it. A negative startPos returns -1.
	 */
	private int fndBestSecondsFractionSize(int startPos) {
		int p = startPos + 1, bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		if (startPos >= 0) {
			for (; p < this.accd.getCharCnt().length - 1; p++) {
				if (this.accd.isMatchPosition(p, "012345")
						&& this.accd.isMatchPosition(p + 1, "0123456789")) {
					if (bestPos < 0
							|| this.accd.getCharCnt()[bestPos]
									+ this.accd.getCharCnt()[bestPos + 1] < this.accd
									.getCharCnt()[p]
									+ this.accd.getCharCnt()[p + 1]) {
						// A candidate must not touch a digit on either side, so it is a standalone
						// two-digit field and not part of a longer number. Position 0 is excluded
						// here.
						if (p > 0
								&& !(this.accd
										.isMatchPosition(p - 1, "0123456789")
										|| this.accd.isMatchPosition(p + 2,
												"0123456789"))) {
							bestPos = p;
						}
					}
				}
			}
			return bestPos - startPos;
		}
		return (-1);
	}

	/**
	 * Find best minutes position for MI in HH24:MI:SS.FFFF format.
	 * 
	 * @param startPos
	 *            the start position.
	 * @return the position in the CD string value.
	 */
	private int fndBestMinutsNumPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 1; p++) {
			if (this.accd.isMatchPosition(p, "012345")
					&& this.accd.isMatchPosition(p + 1, "0123456789")) {
				if (bestPos < 0
						|| this.accd.getCharCnt()[bestPos]
								+ this.accd.getCharCnt()[bestPos + 1] < this.accd
								.getCharCnt()[p] + this.accd.getCharCnt()[p + 1]) {
					// The same isolation rule as the fraction search applies, so minutes never
					// come from the middle of a longer digit run.
					if (p > 0
							&& !(this.accd.isMatchPosition(p - 1, "0123456789") || this.accd
									.isMatchPosition(p + 2, "0123456789"))) {
						bestPos = p;
					}
				}
			}
		}
		return bestPos;
	}

	/**
	 * Hour candidates start with 0, 1 or 2. Besides the usual two-column ranking, a candidate must
	 * not follow a ':' column, since those are minutes or seconds.
	 */
	private int fndBestHours24NumPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 1; p++) {
			if (this.accd.isMatchPosition(p, "012")
					&& this.accd.isMatchPosition(p + 1, "0123456789")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
								+ charCnt[p + 1]) {
					// skip candidates preceded by ':' (those are minutes or seconds)
					if (p == 0 && this.accd.isMatchPosition(p + 2, ":")
							|| p > 0 && !this.accd.isMatchPosition(p - 1, ":")) {
						// At position 0 no isolation test applies, because the test above already
						// demanded a ':' two columns later. Elsewhere the pair must not touch a
						// digit.
						if (p == 0 || p > 0
								&& !(this.accd
										.isMatchPosition(p - 1, "0123456789") || this.accd
										.isMatchPosition(p + 2, "0123456789"))) {
							bestPos = p;
						}
					}
				}
			}
		}
		return bestPos;
	}

	/**
	 * Find the best position of the AM PM string in an HH:MI:SS.FFFF format
	 * date time string.
	 * 
	 * @param startPos
	 *            The start position for the search.
	 * @return the position of the AMPM best match string.
	 */
	private int fndBestAMPMPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 1; p++) {
			// A single letter a, m or p in any case counts as a match, and it is ranked by its own
			// column plus the next one.
			if (accd.isMatchPositionIgnoreCase(p, "amp")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
								+ charCnt[p + 1]) {
					bestPos = p;
				}
			}
		}
		return bestPos;
	}

	/**
	 * Find the best position of the Hours in the HH:HH in AM/PM format.
	 * 
	 * @param startPos
	 *            The start position for the search.
	 * @return The best position of the Hours in the HH:HH in AM/PM format.
	 */
	private int fndBestHours12NumPosition(int startPos) {
		int p = startPos;
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		// An AM/PM marker must appear somewhere from column 0, whatever startPos is. The p > 0
		// test below means hours at column 0 are never chosen.
		if (fndBestAMPMPosition(0) < 0) {
			return bestPos;
		}
		for (; p < charCnt.length - 3; p++) {
			if (this.accd.isMatchPosition(p, "01")
					&& this.accd.isMatchPosition(p + 1, "0123456789")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
								+ charCnt[p + 1]) {
					if (p > 0
							&& !(this.accd.isMatchPosition(p - 1, "0123456789") || this.accd
									.isMatchPosition(p + 2, "0123456789"))) {
						bestPos = p;
					}
				}
			}
		}
		return bestPos;
	}

	private int findBestQtrPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 1; p++) {
			// A quarter is a 'Q' followed by a digit from 1 to 4.
			if (this.accd.isMatchPosition(p, "Q")
					&& this.accd.isMatchPosition(p + 1, "1234")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
								+ charCnt[p + 1]) {
					// For p > 0, neither neighbour may be a digit. At p == 0, only the column
					// after the pair is checked.
					if (!(p > 0
							&& (this.accd.isMatchPosition(p - 1, "0123456789") || this.accd
									.isMatchPosition(p + 2, "0123456789")))) {
						if (p > 0
								|| p == 0
								&& !this.accd.isMatchPosition(p + 2,
										"0123456789")) {
							bestPos = p;
						}
					}
				}
			}
		}
		return bestPos;
	}

	private int findBestWeekPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 1; p++) {
			// A week candidate is a 'W' followed by a digit from 0 to 5 and then any digit.
			if (this.accd.isMatchPosition(p, "W")
					&& this.accd.isMatchPosition(p + 1, "012345")
					&& this.accd.isMatchPosition(p + 2, "0123456789")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
								+ charCnt[p + 1]) {
					if (!(p > 0
							&& (this.accd.isMatchPosition(p - 1, "0123456789") || this.accd
									.isMatchPosition(p + 2, "0123456789")))) {
						if (p > 0
								|| p == 0
								&& !this.accd.isMatchPosition(p + 2,
										"0123456789")) {
							bestPos = p;
						}
					}
				}
			}
		}
		return bestPos;
	}

	private int findBestMonthTxtPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = accd.getCharCnt();
		// Each of the three columns must come from its own letter set, compared ignoring case, so
		// "Jan" matches as J, a, n. The bound keeps p + 2 inside the array, and the ranking sums
		// all three columns.
		for (int p = startPos; p < charCnt.length - 2; p++) {
			if (accd.isMatchPositionIgnoreCase(p, "jfmajsond")
					&& accd.isMatchPositionIgnoreCase(p + 1, "aepuc")
					&& accd.isMatchPositionIgnoreCase(p + 2, "nbrylgptvc")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1]
								+ charCnt[bestPos + 2] < charCnt[p]
								+ charCnt[p + 1] + charCnt[p + 2]) {
					bestPos = p;
				}
			}
		}
		return bestPos;
	}

	private int findBestMonthNumPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 1; p++) {
			if (this.accd.isMatchPosition(p, "01")
					&& this.accd.isMatchPosition(p + 1, "0123456789")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
								+ charCnt[p + 1]) {
					// For values shaped like 2021-03-15, the pair at column 0 is rejected because
					// column 2 holds a digit. The pair 03 at column 5 is accepted because dashes
					// surround it.
					if (!(p > 0
							&& (this.accd.isMatchPosition(p - 1, "0123456789") || this.accd
									.isMatchPosition(p + 2, "0123456789")))) {
						if (p > 0
								|| p == 0
								&& !this.accd.isMatchPosition(p + 2,
										"0123456789")) {
							bestPos = p;
						}
					}
				}
			}
		}
		return bestPos;
	}

	private int fndBestDayNumPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 1; p++) {
			// Day candidates have no isolation test, so one can land inside the year or on the
			// month. getDateFormat corrects both cases afterwards.
			if (this.accd.isMatchPosition(p, "0123")
					&& this.accd.isMatchPosition(p + 1, "0123456789")) {
				if (bestPos < 0
						|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
								+ charCnt[p + 1]) {
					bestPos = p;
				}
			}
		}
		return bestPos;
	}

	private int findBestYearPosition(int startPos) {
		int bestPos = -1;
		byte charCnt[] = this.accd.getCharCnt();
		for (int p = startPos; p < charCnt.length - 3; p++) {
			// The first year digit is 2 or 1 and the second is 0 or 9, followed by two more
			// digits. Only the first two columns count toward the ranking.
			if (this.accd.isMatchPosition(p, "21")
					&& this.accd.isMatchPosition(p + 1, "09")) {
				if (this.accd.isMatchPosition(p + 2, "0123456789")
						&& this.accd.isMatchPosition(p + 3, "0123456789")) {
					if (bestPos < 0
							|| charCnt[bestPos] + charCnt[bestPos + 1] < charCnt[p]
									+ charCnt[p + 1]) {
						bestPos = p;
					}
				}
			}
		}
		return bestPos;
	}

	public StringBuilder getDateFormat() {
		return getDateFormat(0);
	}

	public StringBuilder getDateFormat(int startPos) {
		// Returns a 26-column template with YYYY, MM or MMM, DD or q placed at their columns and
		// fixed characters copied into the blanks. It returns an empty builder when no year is
		// found, or when a day is found without a month.
		int yPos = findBestYearPosition(startPos);
		int mPos, dPos, qPos = -1;
		int mPosx = findBestMonthTxtPosition(startPos);
		int mPosn = findBestMonthNumPosition(startPos);
		// A text month is preferred. mPosx is kept so the month is later written as MMM or as MM.
		if (mPosx >= 0) {
			mPos = mPosx;
		} else {
			mPos = mPosn;
		}
		int d = -1, m = -1;
		dPos = d = fndBestDayNumPosition(startPos);
		// month and day candidates overlap: look for separate positions
		if (yPos >= 0 && countSeperators() > 1 && Math.abs(mPos - dPos) <= 1) {
			m = findBestMonthNumPosition(mPos + 1);
			d = fndBestDayNumPosition(dPos + 1);
			// The new day is taken only if it exists and lies more than one column from the
			// re-searched month. Otherwise the month moves instead, possibly to -1.
			if (d != -1 && Math.abs(m - d) > 1) {
				dPos = d;
			} else {
				mPos = m;
			}
		}
		// checking year and day
		if ((dPos - yPos) <= 3 && dPos >= yPos) {
			dPos = fndBestDayNumPosition(yPos + 3);
		}
		// checking month and day
		if ((dPos - mPos) <= 1 && dPos >= mPos) {
			// With several separator groups, a day further right is accepted if it sits at least
			// two columns past the month. With one group or none and a year present, the day is
			// dropped.
			if (countSeperators() > 1) {
				d = fndBestDayNumPosition(mPos + 1);
				if (d - mPos > 1 && d > mPos + 1) {
					dPos = d;
				}
			} else {
				if (yPos >= 0) {
					dPos = -1;
				}
			}
		}
		if ((dPos - yPos) <= 3 && dPos >= yPos) {
			d = fndBestDayNumPosition(yPos + 3);
			if ((d - yPos) <= 3 && d >= yPos) {
				dPos = d;
			}
		}
		// Quarter and week are tried only for a year at column 0 or 1 with exactly one separator
		// group and no month or day. The search starts right after the four year digits.
		if (yPos >= 0 && countSeperators() == 1 && dPos < 0 && mPos < 0) {
			if (yPos <= 1) {
				qPos = findBestQtrPosition(yPos + 4);
			}
		}
		if (yPos >= 0 && countSeperators() == 1 && dPos < 0 && mPos < 0
				&& qPos < 0) {
			if (yPos <= 1) {
				qPos = findBestWeekPosition(yPos + 4);
			}
		}
		// The template has 26 blank columns, and any field left unplaced stays blank.
		StringBuilder f = new StringBuilder("                          ");
		if (yPos >= 0) {
			f.replace(yPos, yPos + 4, "YYYY");
		} else {
			return new StringBuilder("");
		}
		if (mPos < 0 && dPos >= 0) {
			return new StringBuilder("");
		}
		if (qPos >= 0) {
			// Only the 'Q' column becomes 'q'. The quarter digit column stays blank unless a fixed
			// character fills it.
			f.replace(qPos, qPos + 1, "q");
		}
		if (mPos >= 0) {
			if (mPos == mPosx) {
				f.replace(mPos, mPos + 3, "MMM");
			} else {
				f.replace(mPos, mPos + 2, "MM");
			}
		}
		if (dPos >= 0) {
			f.replace(dPos, dPos + 2, "DD");
		}
		int p = 0;
		// Each column that getFixedPos reports and that is still blank receives that column's
		// representative character. For example, "YYYY MM DD" with dashes at columns 4 and 7
		// becomes "YYYY-MM-DD".
		while ((p = accd.getFixedPos(p + 1)) >= 0) {
			if (f.charAt(p) == ' ') {
				f.replace(
						p,
						p + 1,
						""
								+ accd.getDistr()
										.get(accd.getDistrIndex()[p]).c);
			}
		}
		return f;
	}

	/**
	 * Space is in this set, so blank columns survive getFixedTemplate's filtering.
	 */
	static String seperators = "-:/. ";

	private int countSeperators() {
		int cnt = 0;
		int lastSepPos = -1;
		for (CharDistribution cd : accd.getDistr(false)) {
			for (int i = 0; i < seperators.length(); i++) {
				if (seperators.charAt(i) == cd.c) {
					// Separators on adjacent columns count as one group. Positions 4, 5 and 8,
					// visited in that order, give a count of 2.
					if (cd.pos > lastSepPos + 1) {
						cnt++;
					}
					lastSepPos = cd.pos;
				}
			}
		}
		return cnt;
	}

	public StringBuilder getTimeFormat() {
		return getTimeFormat(0);
	}

	public StringBuilder getTimeFormat(int startPos) {
		// Returns 26 blanks when no hour can be chosen. Otherwise it returns HH or HH24, then MI,
		// SS and a fraction, each field placed at its column.
		int h12Pos = fndBestHours12NumPosition(startPos);
		int h24Pos = fndBestHours24NumPosition(startPos);
		int hPos = -1;
		int hAMPMPos = fndBestAMPMPosition(startPos);
		StringBuilder f = new StringBuilder("                          ");
		// An AM/PM marker pairs with a 12-hour hour, and its absence pairs with a 24-hour hour. A
		// marker without a 12-hour hour falls through to the blank result.
		if (hAMPMPos >= 0 && h12Pos >= 0) {
			hPos = h12Pos;
			h24Pos = -1;
		} else if (hAMPMPos < 0 && h24Pos >= 0) {
			hPos = h24Pos;
			h12Pos = -1;
			hAMPMPos = -1;
		} else {
			return f;
		}
		// Each field is searched after the one before it. A -1 from an earlier search restarts the
		// next search at 0, so the checks below require earlier fields to be present.
		int mPos = fndBestMinutsNumPosition(hPos + 1);
		int sPos = fndBestSecondsNumPosition(mPos + 1);
		int dotPos = fndBestSecondsFractionDotPosition(sPos);
		int fracSize = fndBestSecondsFractionSize(dotPos);
		// "HH24" is two characters longer than the hours it stands for
		int ampmOffset = (hAMPMPos >= 0) ? 0 : 2;
		// Hours are written only when minutes were found at a different column.
		if (hPos >= 0 && mPos > 0 && hPos != mPos) {
			f.replace(hPos, hPos + 2, "HH");
			if (hAMPMPos < 0) {
				f.replace(hPos + 2, hPos + 4, "24");
			}
		}
		if (mPos >= 0 && mPos > hPos) {
			f.replace(mPos + ampmOffset, mPos + ampmOffset + 2, "MI");
		}
		if (sPos >= 0 && mPos >= 0 && mPos > hPos && sPos > mPos) {
			f.replace(sPos + ampmOffset, sPos + ampmOffset + 2, "SS");
			// The substring keeps the leading dot, so a fracSize of 3 writes ".FF" starting just
			// after the seconds.
			if (dotPos > 0 && fracSize > 0) {
				f.replace(sPos + ampmOffset + 2, sPos + ampmOffset + 2
						+ fracSize + 1, ".FFFFFFFFFFF".substring(0, fracSize));
			}
		}
		return f;
	}

	private StringBuilder getFixedTemplate(int startPos) {
		// The template has 37 columns. After both loops, it holds separator characters at the
		// fixed positions and blanks everywhere else.
		StringBuilder res = new StringBuilder(
				"                                     ");
		for (int p = startPos; p < accd.getCharCnt().length - 1; p++) {
			if (accd.isFixedPosition(p)) {
				res.setCharAt(p, accd.getFixedPosition(p));
			}
		}
		for (int i = 0; i < res.length(); i++) {
			if (!seperators.contains(res.charAt(i) + ""))
				res.setCharAt(i, ' ');
		}
		return res;
	}

	/**
	 * Returns the combined date and time mask, or a date-only or time-only mask, with separators
	 * filled in from the fixed template. It returns null when a template is too long, when a
	 * date-only merge starts with a blank, or when neither format is found.
	 */
	public StringBuilder getTimeDateFormat() {
		StringBuilder dFormat = trimRight(getDateFormat());
		StringBuilder tFormat = trimRight(getTimeFormat());
		StringBuilder template = trimRight(getFixedTemplate(0));
		if (tFormat.length() > 40 || template.length() > 40) {
			return null;
		} else if (!dFormat.toString().trim().isEmpty()
				&& !tFormat.toString().trim().isEmpty()) {
			// The shorter result is recomputed, starting where the longer one ends, so the two
			// parts do not overlap.
			if (dFormat.length() > tFormat.length()) {
				dFormat = trimRight(this.getDateFormat(tFormat.length()));
			} else {
				tFormat = trimRight(getTimeFormat(dFormat.length()));
			}
			if (tFormat != null) {
				// The template gets two blanks inserted at the HH24 column, so its separators stay
				// aligned with the mask that HH24 widened.
				int fixt = tFormat.indexOf("HH24");
				if (fixt >= 0 && fixt < template.length())
					template.insert(fixt, "  ");
			}
			// The date fills blanks in the time mask, and the template fills whatever stays blank.
			return mergeStrings(template, dFormat, tFormat);
		} else if (!dFormat.toString().trim().isEmpty()) {
			String fmt = mergeStrings(template, dFormat).toString();
			// The merged copy has the date's length, so a shorter trimmed length means it starts
			// with a blank, which gives null.
			if (fmt.trim().length() != dFormat.toString().length()) {
				return null;
			} else {
				return new StringBuilder(fmt);
			}
		} else if (!tFormat.toString().trim().isEmpty()) {
			if (tFormat != null) {
				int fixt = tFormat.indexOf("HH24");
				if (fixt >= 0 && fixt < template.length())
					template.insert(fixt, "  ");
			}
			return mergeStrings(template, tFormat);
		}
		return null;
	}

	private static StringBuilder mergeStrings(StringBuilder t, StringBuilder s1,
			StringBuilder s2) {
		// Merges the date into the time mask first, then merges the template into that result.
		StringBuilder res = mergeStrings(s1, s2);
		return mergeStrings(t, res);
	}

	/**
	 * Trims the builder in place and returns it. An all-blank builder is left unchanged, which is
	 * why callers test toString().trim().isEmpty() rather than length.
	 */
	private static StringBuilder trimRight(StringBuilder s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (!Character.isWhitespace(s.charAt(i))) {
				s.replace(i + 1, s.length(), "");
				break;
			}
		}
		return s;
	}

	/**
	 * Returns a copy of s2 in which s1's non-space characters fill s2's blanks, within s2's length
	 * only. For example, s1 "    -  -" over s2 "YYYY MM DD" gives "YYYY-MM-DD". A null argument
	 * returns the other one.
	 */
	private static StringBuilder mergeStrings(StringBuilder s1, StringBuilder s2) {
		if (s1 == null) {
			return s2;
		}
		if (s2 == null) {
			return s1;
		}
		StringBuilder res = new StringBuilder(s2);
		StringBuilder s = s1;
		for (int i = 0; i < s1.length(); i++) {
			if (s.charAt(i) != ' ' && i < s2.length() && s2.charAt(i) == ' ') {
				res.setCharAt(i, s.charAt(i));
			}
		}
		return res;
	}

	/**
	 * Each distinct value is weighted by its count. The result is true only when the parsing
	 * values make up more than 90 percent of the counted total.
	 */
	public boolean verifyTimeFormat(StringBuilder tdf,
			HashMap<String, Integer> columnValues) {
		ParseException pe = null;
		Exception ge = null;
		int ver = 0, tot = 0;
		String jtdf = convertPLSQLTimeDateFormatToJavaFormat(tdf.toString());
		DateFormat df = null;
		try {
			// An illegal pattern makes SimpleDateFormat throw, and the outer catch logs it. Both
			// totals then stay 0, so the result is false.
			df = new SimpleDateFormat(jtdf);
			for (Map.Entry<String, Integer> entry : columnValues.entrySet()) {
				if (entry == null)
					continue;
				String val = entry.getKey();
				Integer cnt = entry.getValue();
				if (val != null && val.length() > 0 && cnt != null)
					try {
						df.setLenient(false);
						df.parse(val);
						ver += cnt;
					} catch (ParseException e) {
						pe = e;
					} catch (Exception e) {
						ge = e;
					} finally {
						// Every attempted value adds to the total, whether it parsed or not. Only
						// the last exception of each kind is kept for logging.
						tot += cnt;
					}
			}
		} catch (Exception e) {
			AnalysisLogger.logInfo(
					"AnalyzeColumnCharDistributionDateTime.verifyTimeFormat: not verified - jtdf="
							+ jtdf + " - " + e.getMessage());
		}
		if (pe != null || ge != null) {
			AnalysisLogger
					.logError("AnalyzeColumnCharDistributionDateTime.verifyTimeFormat:tdf="
							+ tdf.toString() + ", jtdf=" + jtdf);
			if (pe != null) {
				AnalysisLogger
						.logError("AnalyzeColumnCharDistributionDateTime.verifyTimeFormat:"
								+ pe.getMessage());
			}
			if (ge != null) {
				AnalysisLogger
						.logError("AnalyzeColumnCharDistributionDateTime.verifyTimeFormat:"
								+ ge.getMessage());
			}
		}
		// With 100 values, 90 successes give false and 91 give true. An empty map gives 0 > 0,
		// which is false.
		return (ver > tot * 0.9);
	}

	/**
	 * Maps mask tokens to SimpleDateFormat letters; for example, "YYYY-MM-DD HH24:MI" becomes
	 * "yyyy-MM-dd HH:mm". MM, MMM and SS pass through unchanged. HH24 must be handled before plain
	 * HH.
	 */
	private static String convertPLSQLTimeDateFormatToJavaFormat(String str) {
		String s = str;
		// Year
		if (s.contains("YY"))
			s = s.replaceAll("YY", "yy");
		// Day
		if (s.contains("DD"))
			s = s.replaceAll("DD", "dd");
		// Hours
		if (s.contains("HH24"))
			s = s.replaceAll("HH24", "HH");
		else if (s.contains("HH"))
			s = s.replaceAll("HH", "hh");
		// MI
		if (s.contains("MI"))
			s = s.replaceAll("MI", "mm");
		if (s.contains("AM"))
			s = s.replaceAll("AM", "a");
		else if (s.contains("PM"))
			s = s.replaceAll("PM", "a");

		// Trimming removes the blank padding that the templates leave, while inner blanks stay as
		// literal spaces.
		return s.trim();
	}

	/**
	 * Tries to parse several quarter spellings against one DateTimeFormatter pattern and prints
	 * any failures.
	 */
	public static void main(String[] arg) {
		DateTimeFormatter df = null;
		String jtdf = "yyyy  'Q'q";
		try {
			df = DateTimeFormatter.ofPattern(jtdf);
			String val1 = "1999 Q2";
			String val2 = "1999 qtr2";
			String val3 = "1999 Qtr 2";
			String val4 = "1999 Q 2";
			try {
				parse(df, val1);
				parse(df, val2);
				parse(df, val3);
				parse(df, val4);
			} catch (Exception e) {
				System.out.println("Format String:" + jtdf + "-Exception:"
						+ e.getMessage());
			}
		} catch (Exception e) {
			AnalysisLogger
					.logInfo("bad format-" + jtdf + "- data not verified:"
							+ e.getMessage());
		}
		System.out.println("test ended");
	}

	/**
	 * Prints the value and error and returns null when parsing fails.
	 */
	private static TemporalAccessor parse(DateTimeFormatter df, String jtdf) {
		try {
			TemporalAccessor t = df.parse(jtdf);
			return t;
		} catch (Exception e) {
			System.out.println(jtdf + "-Exception:" + e.getMessage());
		}
		return null;
	}

}
