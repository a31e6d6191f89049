/*
 * Splits a formula string into alternating runs of separator characters and operand fields, so
 * callers can read or replace a field by its position and then rejoin the runs into text. The
 * constructor strips a "[...=" prefix and trailing "]" when both brackets are present, and records
 * in fieldIndex where each field sits in parts; getConvertedFormula puts the prefix back.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;

/**
 * A "[=...]" header formula split into operand fields and the text between them,
 * so operands (cell references) can be replaced and the formula rebuilt.
 */
public class EssbaseFormula {
	private static final String OPERATORS = "+-*/%(),;<>=!&|^ ";
	private final String prefix;
	private final ArrayList<String> parts = new ArrayList<String>(); // separators and fields, alternating
	private final ArrayList<Integer> fieldIndex = new ArrayList<Integer>();

	public EssbaseFormula(String hintText) {
		String f = hintText == null ? "" : hintText;
		int start = f.indexOf('=');
		// start > 0 requires the '=' to come after the opening bracket; if it does not, the whole
		// text is tokenized and no prefix is restored.
		if (f.startsWith("[") && start > 0 && f.endsWith("]")) {
			prefix = f.substring(0, start + 1);
			f = f.substring(start + 1, f.length() - 1);
		} else
			prefix = null;
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		boolean inField = false;
		for (char c : f.toCharArray()) {
			boolean sep = !inQuote && OPERATORS.indexOf(c) >= 0;
			if (c == '"')
				inQuote = !inQuote;
			// Quoted characters never count as separators, so a quoted string keeps its spaces and
			// operators inside one field. For "a+b" the first 'a' flushes an empty run that add
			// drops, '+' flushes field "a", 'b' flushes separator "+", and the final add stores
			// "b": parts becomes [a, +, b] and fieldIndex becomes [0, 2].
			if (sep == inField) { // switching between a field and separators
				add(sb.toString(), inField);
				sb.setLength(0);
				inField = !sep;
			}
			sb.append(c);
		}
		add(sb.toString(), inField);
	}

	private void add(String s, boolean field) {
		if (s.isEmpty())
			return;
		if (field)
			fieldIndex.add(parts.size());
		parts.add(s);
	}

	public String[] getFormulaFields() {
		String[] res = new String[fieldIndex.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = parts.get(fieldIndex.get(i));
		return res;
	}

	public String getFormulaFields(int id) {
		return parts.get(fieldIndex.get(id));
	}

	public void setFormulaFields(int id, String value) {
		parts.set(fieldIndex.get(id), value);
	}

	public String getConvertedFormula() {
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			sb.append(p);
		return prefix == null ? sb.toString() : prefix + sb + "]";
	}
}
