/*
 * Classifies the columns of a table from their header text into roles such as dimension, base
 * level, attribute, alias, UDA, measure, formula, time and ignored. Each column has one instance
 * in the shared `hint` array, indexed from 1, which comes from TableFormatScanner. The analysis
 * methods on any instance read and write through that array, and the code often calls them on
 * `hint[0]`. analyzeHeaderHints runs the passes in a fixed order: bracket hints and dotted names
 * first, then parent links and generation numbers, alias values, formula text taken from the data,
 * cell references inside formulas, and finally promotion of columns under the measures' parent.
 * Static word lists are loaded once behind a semaphore and give vocabulary guesses by exact,
 * postfix, prefix and contains matching. executeHeaderHints then copies the resulting roles into
 * AutoCubeData flags.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Semaphore;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.util.ExcelTypesParsing;

/**
 * One column's parsed hint, plus the helpers that work on the whole column array. Instance fields
 * describe a single column; the methods taking `colId` read other columns through `hint`.
 */
public class HeaderHint {

	/**
	 * Bracketed hint text after any recur/sum modifier is removed, for example "[dim]" or
	 * "[=a+b]". It is lowercased except for formula hints, which keep the header's case, and it
	 * becomes "" for an unrecognised hint on a date column.
	 */
	private String name;
	/**
	 * The level or object name: the header text after the dot that splitMakesSense accepts and
	 * before the bracket hint. When neither gives a name it falls back to the whole trimmed
	 * header.
	 */
	private String objectName;
	/**
	 * The parent name, meaning the text before the accepted dot. For UDA columns it is the whole
	 * header without its hint.
	 */
	private String referenceObjectName;
	/**
	 * Explicit type taken from a bracket hint or set by the analysis passes. vocabularyType holds
	 * the guess made from the word lists.
	 */
	private HintType type;
	private HintType vocabularyType;
	private boolean recurring;
	/**
	 * The first constructor sets -1, which the relation pass treats as a value it must not
	 * overwrite when it derives a parent's generation.
	 */
	private int generationNumber;
	/**
	 * Column index of this column's parent; 0 means no parent link. Lookups and loops treat a
	 * value above 0 as a link.
	 */
	private int referenceObjectColumnId;

	/**
	 * Column index of the leaf level reached from this column, set by the relation pass or by
	 * "[base]", "[0]" and time-expand hints; 0 means none found.
	 */
	private int baseLevelColumnId;

	/**
	 * Set by a ",sum]" or "[sum," modifier on the hint.
	 */
	private boolean measureSumDuplicates;

	/**
	 * Count of headers that did not split on exactly one usable dot. It stays -1 until
	 * analyzeHeaderHintsTypes resets it to 0 and counts.
	 */
	private int countHeadersWithoutOneDot = -1;
	private boolean generationsFound = false;
	/**
	 * Stays -1 unless a "[formula" hint carries "solveorder=".
	 */
	private int solveOrder = -1;

	private long headerRowNumber;

	/**
	 * Scanner column offset minus one. isStringHeaderCellIndex subtracts it from spreadsheet
	 * column numbers to get column ids.
	 */
	private int headerStartColNumber;

	/**
	 * The single distinct value found in an alias column that has no parent link.
	 */
	private String dimensionAlias;
	private String formula;

	/**
	 * These word tables are static and shared by all instances. They are filled on the first call
	 * to the second constructor and are null until then, so the static lookups return UNKNOWN
	 * before that.
	 */
	private static HashMap<String, HintType> namesVocabularyHash = null;
	private static ArrayList<HintPair> namesPrefixList;
	private static ArrayList<HintPair> namesPostfixList;
	private static ArrayList<HintPair> namesContainsList;

	/**
	 * Column header names read from `hint[0]` by the formula pass, indexed by spreadsheet column
	 * number plus one.
	 */
	private ArrayList<String> colNames = null;
	
	public void setColNames(ArrayList<String> colNames) {
		this.colNames = colNames;
	}

	/**
	 * True only when names were set and the list is not empty.
	 */
	public boolean isColNames() {
		return colNames != null && !colNames.isEmpty();
	}

	/**
	 * Guards the one-time load of the static word lists.
	 */
	private static Semaphore mutex = new Semaphore(1);

	/**
	 * Common parent name shared by all measure and formula columns, or "" once two different
	 * parents are seen.
	 */
	private String measureName;
	/**
	 * Per-column hints shared with the scanner; index 0 is not a column.
	 */
	public HeaderHint[] hint;

	private String columnPrefix;

	/**
	 * Per-column instance. Every name starts as "" and both types start as NONE, so later passes
	 * can tell a hint that was never set from UNKNOWN.
	 */
	public HeaderHint(TableFormatScanner tableFormatScanner) {
		this.name = "";
		this.objectName = "";
		this.setGenerationNumber(-1);
		this.referenceObjectName = "";
		this.type = HintType.NONE;
		this.vocabularyType = HintType.NONE;
		this.recurring = false;
		this.hint = tableFormatScanner.hint;
	}
	
	/**
	 * Resets the dot counter and the generations flag before a new analysis run.
	 */
	public void staticInit() {
		this.setCountHeadersWithoutOneDot(-1);
		this.generationsFound = false;
	}

	/**
	 * Records the header position from the scanner and loads the static word lists if this is the
	 * first such instance. It then shares the scanner's hint array.
	 */
	public HeaderHint(TableFormatScanner tableFormatScanner, int nf) {

		try {
			headerStartColNumber = tableFormatScanner.getColumnOffset() - 1;
			headerRowNumber = tableFormatScanner.nrh + 1L;
			// The semaphore is taken before the null check, so two threads cannot both see null
			// and load the lists twice.
			mutex.acquire();
			if (namesVocabularyHash == null) {

				loadWordFixedLists();
			}
		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
		} finally {
			mutex.release();
		}
		this.hint = tableFormatScanner.hint;
	}

	/**
	 * Creates a WordLists object and then copies the four tables from its static getters into this
	 * class's static fields.
	 */
	private void loadWordFixedLists() {
		new WordLists();
		namesVocabularyHash = WordLists.getNamesVocabularyHash();
		namesPrefixList = WordLists.getNamesPrefixList();
		namesPostfixList = WordLists.getNamesPostfixList();
		namesContainsList = WordLists.getNamesContainsList();
	}

	/**
	 * Guesses a column type from the vocabulary. At each stage the full name is tried first, then
	 * the name with columnPrefix removed, so an exact match on either form beats any partial
	 * match. Example: with prefix "src_" and name "src_region", the order is exact "src_region",
	 * exact "region", postfix on both, prefix on both, then contains on both.
	 */
	public static HintType headerHint(String name, String columnPrefix) {
		String name2 = name;

		// With an empty prefix, name2 equals name and each second lookup repeats the first.
		if (columnPrefix.length() > 0) {

			if (name.startsWith(columnPrefix)) {
				name2 = name.substring(columnPrefix.length());
			}
		}

		// Dont change logical order
		// 1. if you have full Match (both) return it.
		HintType res;

		res = vocabularyHint(name);

		if (res == HintType.UNKNOWN)
			res = vocabularyHint(name2);

		// 2. partial Match are postfix
		if (res == HintType.UNKNOWN)
			res = namesPostfixHint(name);

		if (res == HintType.UNKNOWN)
			res = namesPostfixHint(name2);
		// 3. partial Match are Prefix
		if (res == HintType.UNKNOWN)
			res = namesPrefixHint(name);

		if (res == HintType.UNKNOWN)
			res = namesPrefixHint(name2);

		// 4. partial Match are Contains
		if (res == HintType.UNKNOWN)
			res = namesContainsHint(name);

		if (res == HintType.UNKNOWN)
			res = namesContainsHint(name2);

		return res;
	}

	/**
	 * The candidate is lowercased but list entries are compared as stored, so only lowercase
	 * entries can match. The first matching entry in list order wins.
	 */
	private static HintType namesPostfixHint(String name) {

		if (namesPostfixList == null)
			return HintType.UNKNOWN;

		for (int i = 0; i < namesPostfixList.size(); i++) {
			if (name.toLowerCase().endsWith(namesPostfixList.get(i).name))
				return namesPostfixList.get(i).type;
		}
		return HintType.UNKNOWN;
	}

	/**
	 * Same first-match rule as the postfix search, testing startsWith.
	 */
	private static HintType namesPrefixHint(String name) {

		if (namesPrefixList == null)
			return HintType.UNKNOWN;

		for (int i = 0; i < namesPrefixList.size(); i++) {
			if (name.toLowerCase().startsWith(namesPrefixList.get(i).name)) {

				return namesPrefixList.get(i).type;
			}
		}
		return HintType.UNKNOWN;
	}

	/**
	 * Same first-match rule, testing contains; this is the last and loosest stage of headerHint.
	 */
	private static HintType namesContainsHint(String name) {

		if (namesContainsList == null)
			return HintType.UNKNOWN;

		for (int i = 0; i < namesContainsList.size(); i++) {
			if (name.toLowerCase().contains(namesContainsList.get(i).name)) {

				return namesContainsList.get(i).type;
			}
		}
		return HintType.UNKNOWN;
	}

	/**
	 * Exact lookup on the lowercased name. It returns UNKNOWN when the tables are not loaded or
	 * the word is absent.
	 */
	public static HintType vocabularyHint(String name) {

		if (namesVocabularyHash != null && namesVocabularyHash.containsKey(name.toLowerCase())) {

			return namesVocabularyHash.get(name.toLowerCase());

		}
		return HintType.UNKNOWN;
	}

	/**
	 * Exact, then postfix, then prefix matching, without prefix stripping or contains matching.
	 * Unlike the other lookups it reads the postfix and prefix lists without a null check, so the
	 * lists must already be loaded.
	 */
	public static HintType vocabularyHintAll(String name) {

		if (namesVocabularyHash != null && namesVocabularyHash.containsKey(name.toLowerCase())) {

			return namesVocabularyHash.get(name.toLowerCase());

		}

		for (int i = 0; i < namesPostfixList.size(); i++) {

			if (name.toLowerCase().endsWith(namesPostfixList.get(i).name))
				return namesPostfixList.get(i).type;
		}

		for (int i = 0; i < namesPrefixList.size(); i++) {

			if (name.toLowerCase().startsWith(namesPrefixList.get(i).name)) {
				return namesPrefixList.get(i).type;
			}
		}

		return HintType.UNKNOWN;
	}

	/**
	 * Plural guess: true for any name ending in "s" or "S".
	 */
	public static boolean multipleCountHint(String name) {

		return name.toLowerCase().endsWith("s");
	}

	/**
	 * Follows parent links upward to the top ancestor. Example: 3→5, 5→2, 2 has no link, so the
	 * result is 2. The walk stops if a link points to itself or back to the start, or after
	 * hint.length steps, so a cycle cannot loop forever.
	 */
	private int headerHintsTopColumnId(int colId) {

		int cId = colId;
		int start = colId;
		int refId;
		int cnt = hint.length;
		while (hint[cId].referenceObjectColumnId > 0) {
			refId = hint[cId].referenceObjectColumnId;
			if (refId == cId || refId == start || cnt-- <= 0)
				break;
			cId = refId;
		}

		return cId;
	}

	/**
	 * Walks downward from a column to its leaf level. Each pass looks for a column whose parent
	 * name equals the current level name, then continues from that column's object name. Example:
	 * col1 "Geo.Region", col2 "Region.City": starting at col1 the level is "Region", col2 matches
	 * and the level becomes "City", nothing matches "City", so the result is 2. For alias and
	 * attribute columns the walk starts from the parent name; a missing or self-named parent gives
	 * 0.
	 */
	private int headerHintsFindBaseColumnId(int colId) {

		String levelName;
		if (getTypeHint(colId) == HintType.ALIAS || getTypeHint(colId) == HintType.ATTRIBUTE) {

			levelName = hint[colId].getReferenceObjectName();
			if (levelName == null || levelName.equals("") || levelName.equals(hint[colId].getObjectName()))
				return 0;
		} else
			levelName = hint[colId].getObjectName();

		int baseColumnId = 0;
		int cId;
		boolean found = false;
		int count = 0;
		do {
			found = false;
			// Caps the search at about a thousand passes, in case names form a cycle.
			if (count++ > 1000)
				return 0;

			for (cId = 1; cId < hint.length; cId++) {

				if (hint[cId] == null)
					continue;

				if (hint[cId].getReferenceObjectName() == null)
					continue;

				if (hint[cId].getReferenceObjectName().equals(levelName) && !isHeaderHintSkip(cId)
						&& !isHardAttributeHint(cId) && !isHardAliasHint(cId) && !isHardUDAHint(cId)) {
					// A pass that meets the already chosen column again stops scanning, so the
					// walk does not bounce on a self-referencing level.
					if (baseColumnId == cId)
						break;
					baseColumnId = cId;
					found = true;
					levelName = hint[cId].getObjectName();
				}
			}
		} while (found);
		return baseColumnId;
	}

	/**
	 * Alias, UDA and expand columns describe another column rather than forming a level of their
	 * own.
	 */
	private boolean isObjectRefrence(int colId) {
		return isHardAliasHint(colId) || isHardUDAHint(colId) || isHardExpandHint(colId);
	}

	/**
	 * Links each column to its parent column, marks parents as dimensions and numbers generations.
	 * Columns run from 1 to headerText.size()-1. It returns true only when headerText is null.
	 */
	public boolean analyzeHeaderHintsRelations(ArrayList<String> headerText) {

		if (headerText == null)
			return true;

		int nf = headerText.size() - 1;

		for (int colId = 1; colId <= nf; colId++) {

			int rId;
			String referenceObjectName = hint[colId].referenceObjectName;
			String objectName = hint[colId].objectName;

			if (isHeaderHintSkip(colId)) {
				continue;
			}

			boolean objectIsRefrence = isObjectRefrence(colId);

			// A column is linked when it names a parent different from itself, or when it is an
			// alias, UDA or expand column.
			if ((referenceObjectName != null && !referenceObjectName.equals("")
					&& !referenceObjectName.equals(objectName)) || objectIsRefrence) {

				// First looks for a header spelled exactly "Parent.Object"; reference columns fall
				// back to a header equal to their own object name.
				rId = headerText.indexOf(referenceObjectName + "." + objectName);

				if (rId < 0 && objectIsRefrence)
					rId = headerText.indexOf(objectName);
				else if (rId == colId) {
					rId = headerText.lastIndexOf(referenceObjectName + "." + objectName);
					if (rId == colId)
						rId = -1;
				}

				// A reference column with no parent name takes its own object name as the parent
				// name for the searches below.
				if ((referenceObjectName == null || referenceObjectName.equals("")) && objectIsRefrence && rId > 0) {

					referenceObjectName = objectName;
				}

				// A direct link is kept only when the found column is a real level and this column
				// is a reference column.
				if (rId > 0 && !isObjectRefrence(rId) && isObjectRefrence(colId)) {
					hint[colId].setReferenceObjectId(rId);
					// An explicit child generation fixes its parent one generation lower; example:
					// child "[3]" gives its parent 2. A parent still at -1 is left alone.
					if (hint[colId].getGenerationNumber() > 0) {
						if (hint[rId].getGenerationNumber() != -1)
							hint[rId].setGenerationNumber(hint[colId].getGenerationNumber() - 1);
					}

				} else {
					// Otherwise the first other non-skipped, non-reference column whose object
					// name or full header equals the parent name becomes the parent. It is
					// promoted to DIMENSION unless it is hinted as measure, formula or time.
					for (int cId = 1; cId <= nf; cId++) {

						if (cId == colId || hint[cId].objectName == null)
							continue;

						if (!isObjectRefrence(cId) && !isHeaderHintSkip(cId) && (referenceObjectName.equals(hint[cId].objectName)
								|| referenceObjectName.equals(headerText.get(cId)))) {
							hint[colId].setReferenceObjectId(cId);

							if (hint[colId].getGenerationNumber() > 0) {
								if (hint[cId].getGenerationNumber() != -1)
									hint[cId].setGenerationNumber(hint[colId].getGenerationNumber() - 1);
							}
							if (!isHardMeasureHint(cId) && !isHardFormulaHint(cId) && !isHardTimeHint(cId)) {
								hint[cId].setType(HintType.DIMENSION);
							}
							break;
						}
					}

				}

				// Only columns without an explicit hint are considered. If no other non-reference
				// column shares this parent name, except one whose header is that name itself, the
				// column is the only child and becomes the base at generation 0. The exception is
				// a parent name that the vocabulary marks as a measure.
				if (!isHardHint(colId)) {

					boolean isFlatDimension = true;
					// if it is flat dimension in path from column to base
					// level.
					// Find leaf
					for (int cId = 1; cId <= nf; cId++) {

						if (cId == colId)
							continue;

						if (referenceObjectName.equals(hint[cId].referenceObjectName)
								&& !referenceObjectName.equals(headerText.get(cId)) && !isObjectRefrence(cId)) {
							isFlatDimension = false;
						}
					}

					if (isFlatDimension && vocabularyHint(referenceObjectName) != HintType.MEASURE) {
						hint[colId].setType(HintType.BASE);
						hint[colId].setGenerationNumber(0);
					}
				}
			} else if (referenceObjectName != null && !referenceObjectName.equals("")
					&& referenceObjectName.equals(objectName) && !isHardMeasureHint(colId)
					&& !isHardTimeHint(colId)) {

				hint[colId].setType(HintType.DIMENSION);
			}
		}

		// Second pass: the parent of an attribute column becomes a dimension unless it carries its
		// own explicit hint.
		setGenerationsFound(false);
		for (int colId = 1; colId <= nf; colId++) {

			int refId = hint[colId].getReferenceObjectId();
			if (hint[0].isHardAttributeHint(colId) && refId > 0) {
				// Find the father and make it level (if it has not a hint)
				if (!hint[refId].isHardHint()) {
					hint[refId].setType(HintType.DIMENSION);
				}
			}
		}
		// Third pass: from each column's base level the walk climbs the parent links and numbers
		// generations upward. Example: base col2→col1, col1 with no parent gives col2 gen 0 and
		// col1 gen 1. Any ancestor without an explicit hint becomes DIMENSION.
		for (int colId = 1; colId <= nf; colId++) {

			int baseLevelColumnId = headerHintsFindBaseColumnId(colId);
			hint[colId].setBaseLevelColumnId(baseLevelColumnId);

			// Set one Generation on entire column
			if (baseLevelColumnId > 0) {
				int cId = baseLevelColumnId;

				int genNum = 0;
				while (hint[cId].getReferenceObjectId() > 0 && hint[cId].getReferenceObjectId() != cId) {
					hint[cId].setGenerationNumber(genNum++);
					setGenerationsFound(true);
					cId = hint[cId].getReferenceObjectId();
					if (!isHardHint(cId))
						hint[cId].setType(HintType.DIMENSION);
					// Stops a cyclic chain after ten thousand steps.
					if (genNum > 10000)
						break;
				}

				// The last column reached, the top, gets the final generation number.
				if (cId > 0)
					hint[cId].setGenerationNumber(genNum);
			}
		}
		// Explicit dimensions, and any linked column, that still have no base become their own
		// base at generation 0.
		for (int colId = 1; colId <= nf; colId++) {
			if (hint[0].isHardDimensionHint(colId) && hint[colId].getBaseLevelColumnId() <= 0) {
				hint[colId].setBaseLevelColumnId(colId);
				hint[colId].setGenerationNumber(0);
			}
		}

		return false;
	}

	public void analyzeHeaderHints(AutoCubeData autoCubeData) {
		analyzeHeaderHints(autoCubeData.headerText, autoCubeData.tableFormatScanner);
	}

	public void analyzeHeaderHintsFormulas(AutoCubeData autoCubeData) {
		analyzeHeaderHintsFormulas(autoCubeData.headerText);
	}

	/**
	 * First pass over the headers. It parses a trailing bracket hint and modifiers into `type` and
	 * `name`, splits "Parent.Object" names, sets vocabulary guesses and counts headers without a
	 * usable dot.
	 */
	private void analyzeHeaderHintsTypes(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {
		if (headerText == null) {
			return;
		}
		this.columnPrefix = tableFormatScanner.columnPrefix;

		int nf = headerText.size() - 1;
		int hintIndex;
		int hintDotIndex;

		setCountHeadersWithoutOneDot(0);

		for (int colId = 1; colId <= nf; colId++) {

			String name = headerText.get(colId).trim();
			// A hint is recognised only when the first "]" is the header's last character; its
			// start is then the first "[". Example: "Sales[+]" gives 5, while "a]b]" has no hint.
			hintIndex = name.indexOf("]");
			if (hintIndex == name.length() - 1) {
				hintIndex = name.indexOf("[");
			} else {
				hintIndex = -1;
			}
			if (hintIndex != -1) {

				String hintStr = name.substring(hintIndex).toLowerCase();

				// At most one recur or sum modifier is removed, because of the else-if chain.
				// Example: "[dim,recur]" leaves "[dim]" with recurring set.
				if (hintStr.endsWith(",recur]") || hintStr.endsWith(",recurring]")) {

					hint[colId].setRecurring(true);
					tableFormatScanner.setRecurring(colId, true);
					hintStr = hintStr.substring(0, hintStr.lastIndexOf(",")) + "]";
				}

				else if (hintStr.startsWith("[recur,") || hintStr.startsWith("[recurring,")) {

					hint[colId].setRecurring(true);
					hintStr = "[" + hintStr.substring(hintStr.indexOf(",") + 1);
				}

				else if (hintStr.endsWith(",sum]")) {

					hint[colId].setMeasureSumDuplicates(true);
					hintStr = hintStr.substring(0, hintStr.length() - 5) + "]";

				} else if (hintStr.startsWith("[sum,")) {

					hint[colId].setMeasureSumDuplicates(true);
					hintStr = "[" + hintStr.substring(5);
				}

				// Treats the hint as a measure when it occurs at a position divisible by 3 inside
				// the packed string. Example: "[-]" is found at 3 and "[measure]" at 15, both
				// true; "[dim]" is not found, giving -1, which is false.
				boolean measureHint = "[+][-][~][meas][measure]".indexOf(hintStr) % 3 == 0;
				if (hintStr.equals("[dim]")) {
					hint[colId].setType(HintType.DIMENSION);
				} else if (hintStr.equals("[time]")) {
					hint[colId].setType(HintType.TIME);
				} else if (hintStr.equals("[attr]") || hintStr.equals("[attribute]")) {
					hint[colId].setType(HintType.ATTRIBUTE);
				} else if (hintStr.equals("[base]")) {
					hint[colId].setType(HintType.BASE);
					hint[colId].setGenerationNumber(0);
					hint[colId].setBaseLevelColumnId(colId);
				} else if (hintStr.equals("[alias]")) {
					hint[colId].setType(HintType.ALIAS);
				} else if (measureHint) {
					hint[colId].setType(HintType.MEASURE);
				} else if (hintStr.equals("[uda]")) {
					hint[colId].setType(HintType.UDA);
				}

				else if (hintStr.equals("[remove]") || hintStr.equals("[skip]")) {
					hint[colId].setType(HintType.IGNORE);
				}

				else if (hintStr.equals("[recur]")) {
					hint[colId].setRecurring(true);
				}

				else if (hintStr.matches("\\[[0-9]+[0-9]*\\]")) {

					int levelNumber = Integer.valueOf(hintStr.substring(1, hintStr.length() - 1));
					hint[colId].setGenerationNumber(levelNumber);
					if (levelNumber == 0) {

						hint[colId].setBaseLevelColumnId(colId);

					}
					hint[colId].setType(HintType.DIMENSION);

				} else if (hintStr.startsWith("[=") || hintStr.startsWith("[-=") || hintStr.startsWith("[+=")
						|| hintStr.startsWith("[~=") || hintStr.startsWith("[formula")) {
					hint[colId].setType(HintType.FORMULA);
					hintStr = name.substring(hintIndex);
					if (hintStr.toLowerCase().startsWith("[formula")) {

						hintStr = hintStr.replaceAll("(?i)\\[formula", "[=formula");
						if (hintStr.toLowerCase().indexOf("solveorder") > 0) {
							hint[colId].setSolveOrder(getSolveOrderFromString(hintStr.toLowerCase()));
						}
					}

				} else if (hintStr.startsWith("[expand:")) {
					hint[colId].setType(HintType.EXPAND);
				}

				else if (tableFormatScanner.getColTypes() == null
						|| tableFormatScanner.getColType(colId) == ColumnType.DATE) {
					boolean isTimeGen;
					isTimeGen = true;
					for (int i = 1; i < hintStr.length() - 1; i++) {
						String ch = hintStr.substring(i, i + 1);
						if ("yqmwd".indexOf(ch) == -1) {
							isTimeGen = false;
							hintStr = "";
							break;
						}
					}

					if (isTimeGen) {
						hint[colId].setType(HintType.TIME_EXPAND);
						hint[colId].setBaseLevelColumnId(colId);
					}
				}

				else if (hintStr.equals("[]")) {
					hint[colId].setType(HintType.UNKNOWN);
				}

				// Stores the hint after modifier removal, or "" when the time-letter check failed.
				hint[colId].setName(hintStr);
			}

			// The hint is removed from the shared header text only when column types are known and
			// the header does not begin with the hint.
			if (tableFormatScanner.getColTypes() != null && hintIndex > 0) {
				headerText.set(colId, name.substring(0, hintIndex));
			}

			String tmpName = name;
			if (hintIndex > 0) {
				tmpName = name.substring(0, hintIndex);
			}

			// Only the last dot before the hint is considered, and it is dropped if
			// splitMakesSense rejects the split of the full header.
			hintDotIndex = tmpName.lastIndexOf(".");

			if (hintDotIndex > 0) {

				if (!splitMakesSense(name, hintDotIndex)) {

					hintDotIndex = -1;
				}
			}

			// UDA columns keep their whole name, without the hint, as the parent name; the empty
			// object name is replaced by the full header below.
			if (hint[colId].getType() == HintType.UDA) {
				String n = hintIndex <= 0 ? name : name.substring(0, hintIndex);
				hint[colId].setReferenceObjectName(n);
				hint[colId].setObjectName("");
			} else if (hintDotIndex >= 1) {

				// A later dot in the full header, one inside the hint such as "City[=a.b]", also
				// counts the header as not having one dot.
				if (hintDotIndex != name.lastIndexOf(".")) {
					setCountHeadersWithoutOneDot(getCountHeadersWithoutOneDot() + 1);
				}
				hint[colId].setReferenceObjectName(name.substring(0, hintDotIndex));
				if (hintIndex >= 1) {

					hint[colId].setObjectName(name.substring(hintDotIndex + 1, hintIndex));
				} else {
					hint[colId].setObjectName(name.substring(hintDotIndex + 1));
				}

			} else {
				setCountHeadersWithoutOneDot(getCountHeadersWithoutOneDot() + 1);
			}
			// A hinted header without a usable dot uses the text before the hint as its object
			// name.
			if (hintIndex > 0 && hintDotIndex <= 0 && hint[colId].getType() != HintType.UDA) {
				hint[colId].setObjectName(name.substring(0, hintIndex));
			}

			// The vocabulary guess uses the full trimmed header, hint included.
			hint[colId].vocabularyType = headerHint(name, columnPrefix);

			if (hint[colId].objectName == null || hint[colId].objectName.equals("")) {
				hint[colId].setObjectName(name);
			}

		}

		// Second loop: non-skipped columns of the form "X.X", which are not measures or formulas,
		// become their own parent at generation 0. They are also marked DIMENSION unless they are
		// reference columns.
		for (int colId = 1; colId <= nf; colId++) {

			String referenceObjectName = hint[colId].referenceObjectName;
			String objectName = hint[colId].objectName;

			if (isHeaderHintSkip(colId)) {
				continue;
			}

			if (objectName == null || objectName.isEmpty()) {
				continue;
			}
			if (referenceObjectName == null || !referenceObjectName.equals(objectName) || isHardMeasureHint(colId)
					|| isHardFormulaHint(colId)) {
				continue;
			}

			{
				if (!isObjectRefrence(colId))
					hint[colId].setType(HintType.DIMENSION);
				hint[colId].setReferenceObjectId(colId);
				hint[colId].setGenerationNumber(0);
			}
		}
	}

	/**
	 * Reads the number after "solveorder=" up to the last character, which drops the closing
	 * bracket. Example: "[=formula solveorder=3]" gives 3. Any other text before the bracket makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private int getSolveOrderFromString(String s) {
		int ind = s.indexOf("solveorder=");

		if (ind >= 0) {

			String tmp = s.substring(ind + "solveorder=".length(), s.length() - 1);
			return Integer.valueOf(tmp);
		}
		return 0;
	}

	/**
	 * The passes must run in this order. Relations need types and names, aliases need parent
	 * links, formula text must be in place before cell references are converted, and measure
	 * promotion needs final formula and measure types.
	 */
	public void analyzeHeaderHints(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {
		analyzeHeaderHintsTypes(headerText, tableFormatScanner);
		analyzeHeaderHintsRelations(headerText);
		analyzeHeaderHintsDimAlias(headerText, tableFormatScanner);
		headerText = analyzeHeaderHintsDataFormula(headerText, tableFormatScanner);
		analyzeHeaderHintsFormulas(headerText);
		analyzeHeaderHintsMeasures(headerText);
	}

	/**
	 * Alias columns without a parent link take their only distinct data value as the dimension
	 * alias. The values come from the scanner, or from the SAX analysis when the scanner has none.
	 * Any other count is only logged.
	 */
	private void analyzeHeaderHintsDimAlias(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {

		if (tableFormatScanner == null)
			return;

		for (int colId = 1; colId <= headerText.size() - 1; colId++) {
			Set<String> valueSet = null;

			if (hint[colId].getType() == HintType.ALIAS && hint[colId].getReferenceObjectId() == 0) {

				@SuppressWarnings("unchecked")
				HashMap<String, Integer>[] columnsValues = tableFormatScanner.columnsValues;

				if (columnsValues == null && tableFormatScanner.saxExcelAnalysis != null && tableFormatScanner.saxExcelAnalysis.getColumnsValues() != null) {

					HashMap<String, Integer> values = tableFormatScanner.saxExcelAnalysis.getColumnsValues()[colId];
					valueSet = values.keySet();
				} else if (columnsValues != null && columnsValues[colId] != null
						&& columnsValues[colId].size() > 0) {

					valueSet = tableFormatScanner.columnsValues[colId].keySet();
				}

				if (valueSet != null && valueSet.size() == 1) {
					hint[colId].setDimensionAlias(valueSet.iterator().next());

				} else {

					AnalysisLogger.log("column " + colId + " contains multiple aliases ("
							+ (valueSet == null ? 0 : valueSet.size()) + ")");
				}

			}
		}
	}

	/**
	 * For "[formula" hints the real formula is taken from the data. A distinct column value
	 * different from the header is the candidate, and a cell in the first data row overrides it.
	 * Example: header "Margin[formula]" with first-row cell "Sales-Cost" becomes
	 * "Margin[=Sales-Cost]", and the hint name becomes "[=Sales-Cost]". The same list is changed
	 * in place and returned.
	 */
	private ArrayList<String> analyzeHeaderHintsDataFormula(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {

		for (int colId = 1; colId <= headerText.size() - 1; colId++) {

			if (hint[colId].getType() != HintType.FORMULA) {

				continue;
			}

			// Without a scanner the headers are returned unchanged at the first formula column.
			if (tableFormatScanner == null) {
				return headerText;
			}

			String hintStr = hint[colId].name;

			String formula = "";
			String header = headerText.get(colId).trim();
			String f = null;

			if (hintStr != null && (hintStr.startsWith("[formula") || hintStr.startsWith("[=formula"))) {

				if (tableFormatScanner.columnsValues != null && tableFormatScanner.columnsValues[colId] != null
						&& tableFormatScanner.columnsValues[colId].size() > 0) {

					int size = tableFormatScanner.columnsValues[colId].size();
					// Up to two distinct values, the header and one formula, are expected; more
					// are logged, and the last qualifying value in map order is kept.
					if (size > 2) {
						AnalysisLogger.log("column " + colId + " contains multiple formulas (" + size + ")");
					}
					for (String tmp : tableFormatScanner.columnsValues[colId].keySet()) {
						if (tmp != null && !tmp.isEmpty()
								&& !tmp.toLowerCase().equals(header.toLowerCase())) {
							f = tmp;
						}
					}
				}

				ReaderRow peekedRow = tableFormatScanner.getPeekedRow();
				if (peekedRow == null && tableFormatScanner.excelReader != null && tableFormatScanner.excelReader.getExcelReaderInternal() != null && tableFormatScanner.excelReader.getExcelReaderInternal().getSaxExcelAnalysis() != null
						&& tableFormatScanner.excelReader.getExcelReaderInternal().getSaxExcelAnalysis().getFirstDataRow() != null) {

					peekedRow = tableFormatScanner.excelReader.getExcelReaderInternal().getSaxExcelAnalysis().getFirstDataRow();
				}

				if (peekedRow != null && peekedRow.getCell(colId) != null) {
					f = peekedRow.getCell(colId).getValue();
				}

				if (f == null)
					continue;

				formula = "[=" + f + "]";

				hint[colId].setName(formula);

				// A hint at position 0, or no hint at all, keeps the whole header length as the
				// prefix.
				int hintIndex = header.indexOf("[");
				if (hintIndex <= 0)
					hintIndex = header.length();

				header = headerText.get(colId);
				header = header.substring(0, hintIndex) + formula;

				headerText.set(colId, header);
				tableFormatScanner.setHeaderText(headerText);
			}
		}
		return headerText;
	}

	/**
	 * When every measure and formula column's top ancestor has the same non-empty parent name,
	 * every other non-skipped column under that parent becomes a measure. Example:
	 * "Measures.Sales[+]" and "Measures.Units" make Units a measure. Two different parents set
	 * measureName to "" and nothing is promoted.
	 */
	private void analyzeHeaderHintsMeasures(ArrayList<String> headerText) {

		for (int colId = 1; colId <= headerText.size() - 1; colId++) {

			if (isHardFormulaHint(colId) || isHardMeasureHint(colId)) {
				int top = headerHintsTopColumnId(colId);
				String refName = hint[0].getReferenceObjectName(top);
				if (measureName == null && !refName.isEmpty()) {
					measureName = refName;
				} else if (!refName.isEmpty() && !measureName.equals(refName)) {
					// measures and formulas refer to different parents
					measureName = "";
					break;
				}
			}
		}

		if (measureName == null || measureName.isEmpty())
			return;

		for (int colId = 1; colId <= headerText.size() - 1; colId++) {

			if (isHardFormulaHint(colId) || isHardMeasureHint(colId))
				continue;

			int top = headerHintsTopColumnId(colId);
			if (!hint[0].getReferenceObjectName(top).equals(measureName))
				continue;
			if (hint[0].isHeaderHintSkip(colId))
				continue;

			hint[colId].setType(HintType.MEASURE);
		}
	}

	/**
	 * Replaces spreadsheet cell references in formula hints with the quoted header names from
	 * `hint[0].colNames`. Fields that already name a column, directly or with a "_N" suffix, are
	 * left unchanged. It does nothing unless column names were set.
	 */
	private void analyzeHeaderHintsFormulas(ArrayList<String> headerText) {

		if (headerText == null || hint[0].colNames == null)
			return;

		int nf = headerText.size() - 1;

		for (int colId = 1; colId <= nf; colId++) {

			if (!isHardFormulaHint(colId)) {
				continue;
			}

			boolean areReferenceInFormula = false;

			EssbaseFormula formula = new EssbaseFormula(hint[colId].getName());

			for (int fId = 0; fId < formula.getFormulaFields().length; fId++) {

				String ref = formula.getFormulaFields(fId).trim();
				if (ref == null || ref.equals("")) {
					continue;
				}

				int rId = findObjectCIdByName(ref);
				if (rId > 0)
					continue;

				if (!isStringHeaderCellIndex(ref)) {
					continue;
				}

				// colNames is indexed by the spreadsheet column number plus one.
				int cId = ExcelTypesParsing.stringToExcelColumnNumber(ref) + 1;

				String val = "";

				val = hint[0].colNames.get(cId);

				val = ("\"" + val + "\"");
				formula.setFormulaFields(fId, val);

				areReferenceInFormula = true;
			}
			if (areReferenceInFormula) {

				hint[colId].setName(formula.getConvertedFormula());

			}
		}
	}

	/**
	 * Accepts a reference only when its column number, shifted by the header start column, falls
	 * in 1..hint.length-1.
	 */
	private boolean isStringHeaderCellIndex(String ref) {

		int cId = ExcelTypesParsing.stringToExcelColumnNumber(ref) - headerStartColNumber;
		ExcelTypesParsing.stringToExcelRowNumber(ref);
		if (cId <= 0 || cId >= hint.length)
			return false;
		return true;
	}

	public static boolean isCharCJK(char c) {

		if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
				|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT
				|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS)
			return true;

		else // neither Japaneses nor Chinease
			return false;

	}

	/**
	 * Decides whether a dot splits a header into parent and object. Outside CJK text both parts
	 * need at least 2 characters, so "A.B" fails and "Geo.City" passes. When a space follows the
	 * dot, the part before it needs more than 2 characters, so "No. 5" fails and "Inc. Name"
	 * passes. In CJK text only a part of up to 2 characters starting with a non-letter or
	 * non-digit is rejected.
	 */
	public static boolean splitMakesSense(String name2, int hintDotIndex) {
		if (name2 == null || name2 == "" || hintDotIndex > name2.length() || hintDotIndex <= 0)
			return false;
		String first = name2.substring(0, hintDotIndex);
		char firstHead = first.toCharArray()[0];
		String second = name2.substring(hintDotIndex + 1);
		if (second.length() == 0) {

			return false;
		}
		char secondHead = second.toCharArray()[0];

		boolean isAcorn = name2.charAt(hintDotIndex) == '.' && secondHead == ' ';

		if (!isAcorn) {
			if (isCharCJK(firstHead) || isCharCJK(secondHead)) {
				// we are speaking East asia language

				if (first.length() <= 2 && !Character.isLetterOrDigit(firstHead)) {
					return false;
				}
				if (second.length() <= 2 && !Character.isLetterOrDigit(secondHead)) {
					return false;
				}
			} else { // neither Japaneses nor Chinease
				if (first.length() < 2 || second.length() < 2) {
					return false;
				}
			}
		} else {
			if (first.length() <= 2 || second.length() < 2) {
				return false;
			}

		}

		return true;
	}

	/**
	 * True only when every column carries an explicit hint or is skipped; one unhinted column
	 * returns false.
	 */
	public boolean isHardHint() {

		for (int cId = 1; cId < hint.length; cId++) {

			if (isHardHint(cId) || isHeaderHintSkip(cId))
				continue;
			return false; // one no hard hint is enough to prove that hints
							// affected Vocabulary.
		}
		return true;
	}

	/**
	 * Any explicit type counts, including UNKNOWN from "[]", while NONE does not. Any parent link
	 * also counts, through isHardDimensionHint.
	 */
	public boolean isHardHint(int colId) {

		return isHardAttributeHint(colId) || isHardDimensionHint(colId) || isHardMeasureHint(colId)
				|| isHardAliasHint(colId) || isHardUDAHint(colId) || isHardTimeHint(colId) || isHardUnKnownHint(colId)
				|| isHeaderHintSkip(colId) || isHardFormulaHint(colId) || isHardExpandHint(colId);
	}

	public boolean isHardAttributeHint(int colId) {

		return hint[colId].type == HintType.ATTRIBUTE;
	}

	/**
	 * Any column with a parent link counts as a dimension, whatever its type.
	 */
	public boolean isHardDimensionHint(int colId) {
		return hint[colId].type == HintType.DIMENSION || hint[colId].type == HintType.BASE
				|| hint[colId].getReferenceObjectId() != 0;
	}

	/**
	 * Measure type, unless the stored hint is "[skip]" in any case.
	 */
	public boolean isHardMeasureHint(int colId) {

		return !hint[colId].getName().equalsIgnoreCase("[skip]") && hint[colId].type == HintType.MEASURE;
	}

	public boolean isHardAliasHint(int colId) {

		return hint[colId].type == HintType.ALIAS;
	}

	/**
	 * An alias that names a whole dimension, because it has no parent link.
	 */
	public boolean isHardDimNameAliasHint(int colId) {

		return hint[colId].type == HintType.ALIAS && hint[colId].getReferenceObjectId() <= 0;
	}

	public boolean isHardUDAHint(int colId) {

		return hint[colId].type == HintType.UDA;
	}

	public boolean isHardFormulaHint(int colId) {

		return hint[colId].type == HintType.FORMULA;
	}

	public boolean isHardExpandHint(int colId) {

		return hint[colId].type == HintType.EXPAND;
	}

	public boolean isHardTimeHint(int colId) {
		return hint[colId].type == HintType.TIME || hint[colId].type == HintType.TIME_EXPAND;
	}

	public boolean isHardTimeExpandHint(int colId) {
		return hint[colId].type == HintType.TIME_EXPAND;
	}

	public boolean isHardUnKnownHint(int colId) {
		return hint[colId].type == HintType.UNKNOWN;
	}

	/**
	 * These overloads run the same tests on this instance's own fields instead of looking up
	 * `hint[colId]`.
	 */
	public boolean isHardMeasureHint() {

		return !getName().equalsIgnoreCase("[skip]") && type == HintType.MEASURE;
	}

	public boolean isHardAliasHint() {

		return type == HintType.ALIAS;
	}

	public boolean isHardDimNameAliasHint() {

		return type == HintType.ALIAS && getReferenceObjectId() <= 0;
	}

	public boolean isHardUDAHint() {

		return type == HintType.UDA;
	}

	public boolean isHardFormulaHint() {

		return type == HintType.FORMULA;
	}

	public boolean isHardExpandHint() {

		return type == HintType.EXPAND;
	}

	public boolean isHardTimeHint() {
		return type == HintType.TIME || type == HintType.TIME_EXPAND;
	}

	public boolean isHardTimeExpandHint() {
		return type == HintType.TIME_EXPAND;
	}
	public boolean isHardUnKnownHint() {
		return type == HintType.UNKNOWN;
	}

	/**
	 * True if any column carries a TIME or TIME_EXPAND type.
	 */
	public boolean doesHardTimeHintExists() {

		int cId;

		for (cId = 1; cId < hint.length; cId++) {
			if (isHardTimeHint(cId))
				return true;
		}
		return false;
	}

	/**
	 * Copies hint types into AutoCubeData. Ignored columns are flagged ignore, assigned and
	 * remove; measures and formulas are flagged measure and assigned; dimension-like types are
	 * left for later stages. The array must hold at least nf+1 entries.
	 */
	public void executeHeaderHints(AutoCubeData autoCubeData) {

		for (int colId = 1; colId <= autoCubeData.nf; colId++) {

			if (hint[colId].type == HintType.IGNORE) {
				autoCubeData.ignore[colId] = true;
				autoCubeData.assigned[colId] = true;
				autoCubeData.remove[colId] = true;
				continue;
			} else if (hint[colId].type == HintType.MEASURE) {
				autoCubeData.measure[colId] = true;
				autoCubeData.assigned[colId] = true;
				continue;
			} else if (hint[colId].type == HintType.DIMENSION || hint[colId].type == HintType.BASE
					|| hint[colId].type == HintType.ATTRIBUTE || hint[colId].type == HintType.ALIAS
					|| hint[colId].type == HintType.UDA || hint[colId].type == HintType.TIME) {
				continue;
			} else if (hint[colId].type == HintType.FORMULA) {
				autoCubeData.measure[colId] = true;
				autoCubeData.assigned[colId] = true;
			} else if (hint[colId].type == HintType.EXPAND) {

			}
		}
	}

	public void validateHeaderHints(AutoCubeData autoCubeData) {

		for (int colId = 1; colId <= autoCubeData.nf; colId++) {

			// TODO - validating error.

			if (hint[colId].type == HintType.IGNORE) {
				continue;
			} else if (hint[colId].type == HintType.MEASURE) {
				continue;
			} else if (hint[colId].type == HintType.DIMENSION || hint[colId].type == HintType.BASE
					|| hint[colId].type == HintType.ATTRIBUTE || hint[colId].type == HintType.ALIAS
					|| hint[colId].type == HintType.UDA || hint[colId].type == HintType.TIME
					|| hint[colId].type == HintType.EXPAND) {
				continue;
			} else if (hint[colId].type == HintType.FORMULA) {

			}
		}
	}

	public String getName() {
		return name;
	}

	public String getName(int columnId) {
		return hint[columnId].getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectName(int colId) {
		return hint[colId].objectName;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * Only earlier columns are compared, so the first of several duplicates counts as unique.
	 * Example: with "City" at columns 2 and 5, column 2 is unique and column 5 is not.
	 */
	public boolean isUniqueObjectName(int colId) {
		String uName = getObjectName(colId);

		for (int id = 1; id < colId; id++) {

			if (uName.equals(getObjectName(id)))
				return false;
		}
		return true;
	}

	/**
	 * A duplicate of an earlier name gets "_" and its own column id appended, for example
	 * "City_5". findObjectCIdByName can map that back.
	 */
	public String getUniqueObjectName(int colId) {
		String uName = getObjectName(colId);
		for (int id = 1; id < colId; id++) {

			if (uName.equals(getObjectName(id))) {
				uName = (uName + "_" + colId);
				break;
			}
		}
		return uName;
	}

	/**
	 * Alias, UDA and attribute columns keep their names. A duplicate is renamed only against an
	 * earlier non-reference column whose measure flag, or hard-measure status, matches this
	 * column's. Example: a measure "Sales" at column 4 and a dimension "Sales" at column 2 keep
	 * the same name.
	 */
	public String getUniqueObjectName(int colId, AutoCubeData autoCubeData) {

		if (autoCubeData == null || autoCubeData.measure == null)
			return getUniqueObjectName(colId);

		String uName = getObjectName(colId);

		if (isHardAliasHint(colId) || isHardUDAHint(colId) || isHardAttributeHint(colId)){
			return uName;
		}
		
		boolean measure = autoCubeData.measure[colId];
		if (isHardMeasureHint(colId))
			measure = true;

		int count = 0;

		for (int id = 1; id < colId; id++) {

			if (uName.equals(getObjectName(id))) {

				if (isHardAliasHint(id) || isHardUDAHint(id) || isHardAttributeHint(id))
					continue;

				if (!(autoCubeData.measure[id] == measure || isHardMeasureHint(id) == measure))
					continue;
				uName = (uName + "_" + colId);
				break;
			}
		}
		return uName;
	}

	/**
	 * Cuts the object name at its first "[" unless the name starts with it.
	 */
	public String getCleanObjectName(int colId) {
		String cleanName = hint[colId].objectName;
		if (cleanName.indexOf("[") > 0) {
			cleanName = cleanName.substring(0, cleanName.indexOf("["));
		}
		return cleanName;
	}

	public String getCleanObjectName() {
		String cleanName = objectName;
		if (cleanName.indexOf("[") > 0) {
			cleanName = cleanName.substring(0, cleanName.indexOf("["));
		}
		return cleanName;
	}

	public void setObjectName(String levelName) {
		this.objectName = levelName;
	}

	public String getReferenceObjectName() {
		return referenceObjectName;
	}

	public String getReferenceObjectName(int colId) {
		return hint[colId].referenceObjectName;
	}

	public void setReferenceObjectName(String referenceObjectName) {
		this.referenceObjectName = referenceObjectName;
	}

	public HintType getType() {
		return type;
	}

	public void setType(HintType type) {
		this.type = type;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	/**
	 * Removes the "[=", "[+=", "[-=" or "[~=" wrapper and quotes the formula, making sure a
	 * semicolon is present. Examples: "[=a+b]" gives "a+b;" in quotes, and "[=a+b;]" gives quoted
	 * "a+b" followed by ";". A formula with a semicolon only in the middle is quoted with no
	 * semicolon added.
	 */
	public String getFormula(int colId) {
		String formula = getName(colId);

		if (formula.startsWith("[=") && formula.endsWith("]"))
			formula = formula.substring(2, formula.length() - 1);
		else if ((formula.startsWith("[+=") || formula.startsWith("[-=") || formula.startsWith("[~="))
				&& formula.endsWith("]"))
			formula = formula.substring(3, formula.length() - 1);

		formula = "\"" + formula;
		if (formula.endsWith(";")) {
			formula = formula.substring(0, formula.length() - 1) + "\";";

		} else {
			if (formula.contains(";")) {
				formula = formula + "\"";
			} else {
				formula = formula + ";\"";
			}
		}

		return formula;
	}

	/**
	 * Reads the consolidation operator of another column, optionally with a default.
	 */
	public String getConsolidation(int colId, String consolidateDefault) {

		return hint[colId].getConsolidation(consolidateDefault);

	}

	public String getConsolidation(int colId) {

		return hint[colId].getConsolidation("");

	}

	public String getConsolidation() {

		return getConsolidation("");

	}

	/**
	 * The operator is the character after "[" when it is +, - or ~, for example "[+=a]" gives "+".
	 * Any other hint, or a name not ending in "]", gives the default.
	 */
	public String getConsolidation(String consolidateDefault) {

		String consolidate;
		consolidate = getName();
		if (consolidate == null || consolidate.isEmpty() || !consolidate.endsWith("]")) {
			consolidate = consolidateDefault;
		} else {
			if (consolidate.startsWith("[+")) {
				consolidate = "+";

			} else if (consolidate != null && consolidate.startsWith("[-")) {

				consolidate = "-";

			} else if (consolidate != null && consolidate.startsWith("[~")) {

				consolidate = "~";
			} else {
				consolidate = consolidateDefault;
			}
		}

		return consolidate;
	}

	/**
	 * True when either the explicit type or the vocabulary guess is a dimension-related role.
	 */
	public boolean isHeaderHintPartOfDimension(int colId) {
		return hint[colId].type == HintType.DIMENSION || hint[colId].type == HintType.ATTRIBUTE
				|| hint[colId].type == HintType.ALIAS || hint[colId].type == HintType.UDA
				|| hint[colId].type == HintType.GENERATION || hint[colId].type == HintType.TIME
				|| hint[colId].type == HintType.TIME_EXPAND || hint[colId].type == HintType.BASE
				|| hint[colId].vocabularyType == HintType.DIMENSION || hint[colId].vocabularyType == HintType.ATTRIBUTE
				|| hint[colId].vocabularyType == HintType.PARENT || hint[colId].vocabularyType == HintType.ALIAS
				|| hint[colId].vocabularyType == HintType.UDA || hint[colId].vocabularyType == HintType.TIME
				|| hint[colId].vocabularyType == HintType.BASE;
	}

	public boolean isVocabularyHeaderHintPartOfDimension(int colId) {
		return hint[colId].vocabularyType == HintType.DIMENSION ||
			   hint[colId].vocabularyType == HintType.ATTRIBUTE ||
			   hint[colId].vocabularyType == HintType.ALIAS ||
			   hint[colId].vocabularyType == HintType.UDA ||
			   hint[colId].vocabularyType == HintType.TIME ||
			   hint[colId].vocabularyType == HintType.BASE ||
			   hint[colId].vocabularyType == HintType.PARENT;
	}

	/**
	 * Treats object names ending in "_id" or "_sk", in any case, as generation keys.
	 */
	public boolean isVocabularyHeaderHintGeneration(int colId) {
		
		String name = hint[colId].getObjectName().toLowerCase();
		return name.endsWith("_id") ||
			   name.endsWith("_sk");
	}
	public boolean isVocabularyHeaderHintBase(int colId) {
		return hint[colId].vocabularyType == HintType.BASE;
	}

	public boolean isVocabularyHeaderHintAttribute(int colId) {
		return hint[colId].vocabularyType == HintType.ATTRIBUTE;
	}

	/**
	 * True for explicit measures or formulas, or a vocabulary measure guess.
	 */
	public boolean isHeaderHintMeasure(int colId) {
		return hint[colId].type == HintType.MEASURE || hint[colId].type == HintType.FORMULA
				|| hint[colId].vocabularyType == HintType.MEASURE;
	}

	public boolean isAliasLeader(int colId) {
		return hint[colId].vocabularyType == HintType.BASE;
	}


	public boolean isHeaderHintSkip(int colId) {
		return hint[colId].type == HintType.IGNORE;
	}

	/**
	 * Prefers the explicit type unless it is UNKNOWN; an explicit NONE is returned as-is.
	 * getTypeVocabularyHint below also lets the vocabulary decide when the type is NONE.
	 */
	public HintType getTypeHint(int colId) {

		if (hint[colId].type != HintType.UNKNOWN)
			return hint[colId].type;

		if (hint[colId].vocabularyType != HintType.UNKNOWN) {
			return hint[colId].vocabularyType;
		}
		return HintType.UNKNOWN;
	}

	public HintType getTypeVocabularyHint(int colId) {
		if (hint[colId].type != HintType.UNKNOWN && hint[colId].type != HintType.NONE)
			return hint[colId].type;

		if (hint[colId].vocabularyType != HintType.UNKNOWN) {
			return hint[colId].vocabularyType;
		}
		return HintType.UNKNOWN;
	}

	public boolean isRecurring(int colId) {

		return hint[colId].isRecurring();
	}

	public int getGenerationNumber(int colId) {
		return hint[colId].generationNumber;
	}

	public int getGenerationNumber() {
		return generationNumber;
	}

	public void setGenerationNumber(int levelNumber) {
		this.generationNumber = levelNumber;
	}

	public int getReferenceObjectId(int colId) {
		return hint[colId].referenceObjectColumnId;
	}

	public int getReferenceObjectId() {
		return referenceObjectColumnId;
	}

	public void setReferenceObjectId(int referenceObjectId) {
		this.referenceObjectColumnId = referenceObjectId;
	}

	/**
	 * Returns the first column with that parent name, or 0.
	 */
	public int findRefrenceCIdByName(String rName) {
		int cId;

		for (cId = 1; cId < hint.length; cId++) {

			if (getReferenceObjectName(cId).equals(rName))
				return cId;
		}

		return 0;
	}

	/**
	 * Looks for an exact object name first, then reverses getUniqueObjectName. Example: "City_5"
	 * returns 5 when column 5 is named "City". A suffix that is not a number, is out of range, or
	 * names a different column gives 0.
	 */
	public int findObjectCIdByName(String oName) {
		int cId;

		for (cId = 1; cId < hint.length; cId++) {

			if (getObjectName(cId).equals(oName))
				return cId;
		}

		int ind = oName.lastIndexOf("_");
		cId = 0;
		if (ind > 0) {

			try {
				cId = Integer.valueOf(oName.substring(ind + 1));
			} catch (Exception e) {
				cId = 0;
			}

			if (cId < 1 || cId >= hint.length || !getObjectName(cId).equals(oName.substring(0, ind))) {
				cId = 0;
			}
		}

		return cId;
	}

	public boolean isHeaderHintAttribute(int colId) {

		return (hint[colId].type == HintType.ATTRIBUTE || hint[colId].vocabularyType == HintType.ATTRIBUTE
				|| hint[colId].vocabularyType == HintType.ALIAS || hint[colId].type == HintType.ALIAS)
				&& !isHardAliasHint(colId) && !isHardUDAHint(colId);
	}

	public int getBaseLevelColumnId() {
		return baseLevelColumnId;
	}

	public void setBaseLevelColumnId(int baseLevelColumnId) {
		this.baseLevelColumnId = baseLevelColumnId;
	}

	public boolean getMeasureSumDuplicates() {
		return measureSumDuplicates;
	}

	public boolean getMeasureSumDuplicates(int colId) {
		return hint[colId].measureSumDuplicates;
	}

	public void setMeasureSumDuplicates(boolean measureSumDuplicates) {
		this.measureSumDuplicates = measureSumDuplicates;
	}

	/**
	 * hint.length includes index 0. Example: length 11, that is 10 columns, gives a threshold of
	 * 5, so at most 4 headers may lack a dot.
	 */
	public boolean areMostHeadersWithOneDot() {
		return getCountHeadersWithoutOneDot() < (hint.length / 2);
	}

	public void setAllHeaderWithOneDot(int countHeadersWithoutOneDot) {

		this.setCountHeadersWithoutOneDot(countHeadersWithoutOneDot);

	}

	public boolean isGenerationsFound() {
		return generationsFound;
	}

	public void setGenerationsFound(boolean generationsFound) {
		this.generationsFound = generationsFound;
	}

	/**
	 * Dotted header names are trusted to define dimensions only when no generations were numbered
	 * and most headers have one dot.
	 */
	public boolean isIntrinsicHints() {
		return !generationsFound && areMostHeadersWithOneDot();
	}

	public boolean isIntrinsicHints(int colId1, int colId2) {
		return isIntrinsicHints(colId1, colId2, generationsFound);
	}

	/**
	 * Also requires both columns to share the same non-empty parent name.
	 */
	public boolean isIntrinsicHints(int colId1, int colId2, boolean generationsFound) {

		// Intrinsic Word && both are on level generation

		return !generationsFound && areMostHeadersWithOneDot() && getReferenceObjectName(colId2) != null
				&& getReferenceObjectName(colId1) != null && !getReferenceObjectName(colId1).equals("")
				&& getReferenceObjectName(colId1).equals(getReferenceObjectName(colId2));
	}

	public String getIntrisicDimensionNmae(int colId) {

		return getReferenceObjectName(colId);
	}

	public boolean isHeaderHintGeneration(int colId) {
		return hint[colId].type == HintType.GENERATION;
	}
	public boolean isHardBase(int colId) {
		return hint[colId].type == HintType.BASE;
	}

	/**
	 * True only when both names are vocabulary TIME words; any other pair gives false.
	 */
	public static boolean nameRelates(String name1, String name2) {

		HintType t1 = vocabularyHint(name1);
		HintType t2 = vocabularyHint(name2);

		if (t1 == HintType.TIME || t2 == HintType.TIME) {
			// if time dimension found together then abort dimensions
			// discovery.
			return t1 == t2;
		}

		return false;
	}

	/**
	 * Case-insensitive match of the literal "Grand Total".
	 */
	public static boolean isBIGrandTotal(String string) {

		return string.equalsIgnoreCase("Grand Total");
	}

	public int getCountHeadersWithoutOneDot() {
		return countHeadersWithoutOneDot;
	}

	public void setCountHeadersWithoutOneDot(int countHeadersWithoutOneDot) {
		this.countHeadersWithoutOneDot = countHeadersWithoutOneDot;
	}

	@Override
	public String toString() {
		String s = "";
		s += "Hint=" + name;
		s += ", objectName=" + objectName;
		s += ", referenceObjectName(" + referenceObjectColumnId + ")=" + referenceObjectName;
		s += ", type=" + type;
		s += ", vocabularyType=" + vocabularyType;
		s += ", baseLevelColumnId=" + baseLevelColumnId;

		return s;
	}

	public int getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(int solveOrder) {
		this.solveOrder = solveOrder;
	}

	public String getDimensionAlias() {
		return dimensionAlias;
	}

	public void setDimensionAlias(String dimensionAlias) {
		this.dimensionAlias = dimensionAlias;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * True when more than one column's vocabulary guess is BASE.
	 */
	public boolean areMultiBaseNames() {
		int cId;
		int countBase=0;
		for (cId = 1; cId< hint.length; cId++) {
			if(hint[cId].vocabularyType ==HintType.BASE) countBase++;
		}
		
		return countBase >1;
	}

}
