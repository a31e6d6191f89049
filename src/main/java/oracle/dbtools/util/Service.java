package oracle.dbtools.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text utilities shared by the language server and the script runner validators:
 * line maps, Oracle identifier case rules, resource and file reading.
 */
public class Service {

  /** @return 0-based char offsets of the starts of the lines of text (line 0 starts at 0) */
  public static int[] lineMap(String text) {
    // Only '\n' ends a line, so a preceding '\r' stays in that line. "ab\ncd" gives {0, 3}; empty
    // text gives {0}.
    List<Integer> starts = new ArrayList<>();
    starts.add(0);
    for (int i = 0; i < text.length(); i++)
      if (text.charAt(i) == '\n')
        starts.add(i + 1);
    int[] ret = new int[starts.size()];
    for (int i = 0; i < ret.length; i++)
      ret[i] = starts.get(i);
    return ret;
  }

  /** @param line 0-based  @return char offset of the line start (the text end past the last line) */
  public static int lineNo2CharPos0(int[] lineMap, int line) {
    if (line < 0)
      return 0;
    // A line past the last one gives the start offset of the last line.
    if (lineMap.length <= line)
      return lineMap[lineMap.length - 1];
    return lineMap[line];
  }

  /** @param line 1-based */
  public static int lineNo2CharPos1(int[] lineMap, int line) {
    return lineNo2CharPos0(lineMap, line - 1);
  }

  /** @return 0-based line number of the char offset pos */
  public static int charPos2LineNo0(int[] lineMap, int pos) {
    // Binary search for the last line start that is <= pos. mid rounds up so that lo = mid always
    // makes progress. With {0, 3}, pos 4 gives 1; a negative pos gives 0.
    int lo = 0, hi = lineMap.length - 1;
    while (lo < hi) {
      int mid = (lo + hi + 1) / 2;
      if (lineMap[mid] <= pos)
        lo = mid;
      else
        hi = mid - 1;
    }
    return lo;
  }

  /** @return 1-based line number of the char offset pos */
  public static int charPos2LineNo1(int[] lineMap, int pos) {
    return charPos2LineNo0(lineMap, pos) + 1;
  }

  /** Reads the resource name beside the class c */
  public static String readFile(Class<?> c, String name) throws IOException {
    try (InputStream in = c.getResourceAsStream(name)) {
      if (in == null)
        throw new IOException(name + " not found beside " + c.getName());
      // The name is relative to the package of c unless it starts with '/'.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Reads a file (a path or a file: URI) */
  public static String readFile(String file) throws IOException {
    return Files.readString(Paths.get(cleanFileName(file)), StandardCharsets.UTF_8);
  }

  /** Oracle identifier rule: a quoted name keeps its case (quotes removed), other names are upper case */
  public static String handleMixedCase(String name) {
    return handleMixedCase(name, true);
  }

  /** As {@link #handleMixedCase(String)}; keeps the quotes of a quoted name when stripQuotes is false */
  public static String handleMixedCase(String name, boolean stripQuotes) {
    if (name == null)
      return null;
    String s = name.trim();
    // A lone '"' (length 1) is not a quoted name and is upper-cased as is.
    if (2 <= s.length() && s.startsWith("\"") && s.endsWith("\""))
      return stripQuotes ? s.substring(1, s.length() - 1) : s;
    // Locale.ROOT keeps the result the same in every default locale.
    return s.toUpperCase(Locale.ROOT);
  }

  /** Quotes a dictionary name when it is not a plain upper case identifier; null stays null */
  public static String addDoubleQuote(String name) {
    // A name that already starts with a quote is returned unchanged. Embedded quotes are doubled:
    // a"b becomes "a""b".
    if (name == null || name.startsWith("\"") || name.matches("[A-Z][A-Z0-9_$#]*"))
      return name;
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /** Wraps the identifier in the quote character, doubling the quote characters inside */
  public static String quoteIdentifier(String name, char quote) {
    String q = String.valueOf(quote);
    return q + name.replace(q, q + q) + q;
  }

  /** @return s padded with blanks on the right to length n */
  public static String padln(String s, int n) {
    StringBuilder sb = new StringBuilder(s);
    while (sb.length() < n)
      sb.append(' ');
    return sb.toString();
  }

  /** File name as typed: blanks and surrounding quotes removed, a file: URI made a path */
  public static String cleanFileName(String name) {
    String s = name.trim();
    // Either kind of quote is removed, but only when both ends match.
    if (2 <= s.length() && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")))
      s = s.substring(1, s.length() - 1);
    if (s.startsWith("file:"))
      s = Paths.get(java.net.URI.create(s.replace(" ", "%20"))).toString();
    return s;
  }
}
