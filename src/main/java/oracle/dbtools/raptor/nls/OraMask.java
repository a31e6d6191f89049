package oracle.dbtools.raptor.nls;

import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translates an Oracle datetime format mask (DD, MM, MON, MONTH, DY, DAY, YYYY, YY, RRRR, RR, HH24, HH12, HH, MI,
 * SS, FF[1-9], X, AM/PM, TZH, TZM, TZR, punctuation and "quoted text") into a strict java.time formatter. The case
 * of a name element (MON, Mon, mon) gives the case of the text it prints; parsing ignores case.
 */
public final class OraMask {

    private OraMask() {
    }

    /**
     * @param forPrinting true for a formatter that prints (FF gives at least 6 digits), false for parsing (FF takes
     *        1 to 9 digits)
     * @throws IllegalArgumentException for an element the translator does not know
     */
    public static DateTimeFormatter toFormatter(String mask, Locale locale, boolean forPrinting) {
        // Parsing accepts MON, Mon or mon text in any case.
        DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().parseCaseInsensitive();
        DateFormatSymbols names = DateFormatSymbols.getInstance(locale);
        // Read once, so the YY and RR pivots are fixed when the formatter is built.
        int thisYear = LocalDate.now().getYear();
        int i = 0;
        while (i < mask.length()) {
            String rest = mask.substring(i);
            String up = rest.toUpperCase(Locale.ROOT);
            char c = rest.charAt(0);
            if (c == '"') {
                // An unclosed quote takes the rest of the mask as literal text. In that case end +
                // 1 passes the end and stops the loop.
                int end = mask.indexOf('"', i + 1);
                end = end < 0 ? mask.length() : end;
                b.appendLiteral(mask.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            String token;
            // The order of checks matters: longer elements must come before their prefixes (YYYY
            // before YY, MONTH before MON, DAY before DY, HH24 before HH, TZH:TZM before TZH).
            if (up.startsWith("YYYY") || up.startsWith("RRRR")) {
                // Exactly four digits when parsing.
                b.appendValue(ChronoField.YEAR, 4);
                token = "YYYY";
            } else if (up.startsWith("YY")) {
                // Two digits within this century. For example, in year 2037 the base is 2000, so
                // 99 parses as 2099.
                b.appendValueReduced(ChronoField.YEAR, 2, 2, thisYear / 100 * 100);
                token = "YY";
            } else if (up.startsWith("RR")) {
                // Oracle's RR window. In 2024 the base is 1950, so 49 gives 2049 and 50 gives
                // 1950. In 2070 the base is 2050, so 49 gives 2149.
                b.appendValueReduced(ChronoField.YEAR, 2, 2, thisYear / 100 * 100 + (thisYear % 100 < 50 ? -50 : 50));
                token = "RR";
            } else if (up.startsWith("MONTH")) {
                // Keyed from 1 because MONTH_OF_YEAR counts January as 1.
                b.appendText(ChronoField.MONTH_OF_YEAR, names(names.getMonths(), rest, 1));
                token = "MONTH";
            } else if (up.startsWith("MON")) {
                b.appendText(ChronoField.MONTH_OF_YEAR, names(names.getShortMonths(), rest, 1));
                token = "MON";
            } else if (up.startsWith("MM")) {
                number(b, ChronoField.MONTH_OF_YEAR, forPrinting);
                token = "MM";
            } else if (up.startsWith("MI")) {
                number(b, ChronoField.MINUTE_OF_HOUR, forPrinting);
                token = "MI";
            } else if (up.startsWith("DAY")) {
                // DAY_OF_WEEK is ISO, so the Sunday-first names are reordered first.
                b.appendText(ChronoField.DAY_OF_WEEK, names(weekdays(names.getWeekdays()), rest, 1));
                token = "DAY";
            } else if (up.startsWith("DY")) {
                b.appendText(ChronoField.DAY_OF_WEEK, names(weekdays(names.getShortWeekdays()), rest, 1));
                token = "DY";
            } else if (up.startsWith("DD")) {
                number(b, ChronoField.DAY_OF_MONTH, forPrinting);
                token = "DD";
            } else if (up.startsWith("HH24")) {
                number(b, ChronoField.HOUR_OF_DAY, forPrinting);
                token = "HH24";
            } else if (up.startsWith("HH")) {
                // HH and HH12 are the 1–12 clock hour; only HH24 is 0–23.
                number(b, ChronoField.CLOCK_HOUR_OF_AMPM, forPrinting);
                token = up.startsWith("HH12") ? "HH12" : "HH";
            } else if (up.startsWith("SS")) {
                number(b, ChronoField.SECOND_OF_MINUTE, forPrinting);
                token = "SS";
            } else if (up.startsWith("FF")) {
                int digits = up.length() > 2 && Character.isDigit(up.charAt(2)) ? up.charAt(2) - '0' : 0;
                // FFn gives exactly n digits, e.g. FF3 prints 123 for 123456789 nanoseconds. Plain
                // FF prints 6 to 9 digits and parses 1 to 9.
                b.appendFraction(ChronoField.NANO_OF_SECOND, digits > 0 ? digits : forPrinting ? 6 : 1,
                        digits > 0 ? digits : 9, false);
                // Only the token's length is used here: three characters skip FF and its digit.
                token = digits > 0 ? "FF0" : "FF";
            } else if (up.startsWith("AM") || up.startsWith("PM")) {
                // AM and PM text is fixed, not localised. PM in the mask prints AM or PM by the
                // hour, like AM does.
                b.appendText(ChronoField.AMPM_OF_DAY, Map.of(0L, "AM", 1L, "PM"));
                token = "AM";
            } else if (up.startsWith("TZH:TZM")) {
                b.appendOffset("+HH:MM", "+00:00");
                token = "TZH:TZM";
            } else if (up.startsWith("TZH")) {
                b.appendOffset("+HH", "+00");
                token = "TZH";
            } else if (up.startsWith("TZR")) {
                // Accepts and prints a region ID or an offset.
                b.appendZoneId();
                token = "TZR";
            } else if (up.startsWith("X")) {
                // X is the radix character, always '.' here.
                b.appendLiteral('.');
                token = "X";
            } else if (" -/,.;:".indexOf(c) >= 0) {
                b.appendLiteral(c);
                // A one-character token, so exactly one punctuation character is consumed.
                token = " ";
            } else {
                throw new IllegalArgumentException("Unknown format element at " + rest + " in " + mask);
            }
            i += token.length();
        }
        // STRICT rejects impossible values, such as day 31 of a 30-day month.
        return b.toFormatter(locale).withResolverStyle(ResolverStyle.STRICT);
    }

    /** Two digits when printing (05); one or two when parsing (5 or 05) */
    private static void number(DateTimeFormatterBuilder b, ChronoField field, boolean forPrinting) {
        if (forPrinting) {
            b.appendValue(field, 2);
        } else {
            b.appendValue(field, 1, 2, SignStyle.NOT_NEGATIVE);
        }
    }

    /**
     * @return the date and time of the parsed fields; Oracle's defaults for absent ones: this year, this month, day 1,
     *         midnight (an hour without AM/PM is taken as AM)
     */
    static LocalDateTime toLocalDateTime(TemporalAccessor t) {
        LocalDate today = LocalDate.now();
        // "03 PM" resolves to HOUR_OF_DAY 15. "03" without AM/PM leaves HOUR_OF_AMPM 3, which
        // becomes hour 3.
        int hour = t.isSupported(ChronoField.HOUR_OF_DAY) ? t.get(ChronoField.HOUR_OF_DAY)
                : t.isSupported(ChronoField.HOUR_OF_AMPM) ? t.get(ChronoField.HOUR_OF_AMPM) % 12 : 0;
        return LocalDateTime.of(get(t, ChronoField.YEAR, today.getYear()), get(t, ChronoField.MONTH_OF_YEAR,
                today.getMonthValue()), get(t, ChronoField.DAY_OF_MONTH, 1), hour, get(t, ChronoField.MINUTE_OF_HOUR, 0),
                get(t, ChronoField.SECOND_OF_MINUTE, 0), get(t, ChronoField.NANO_OF_SECOND, 0));
    }

    private static int get(TemporalAccessor t, ChronoField field, int absent) {
        return t.isSupported(field) ? t.get(field) : absent;
    }

    /** Sunday-first names of DateFormatSymbols (index 1..7) in ISO order (Monday = 1) */
    private static String[] weekdays(String[] sundayFirst) {
        String[] iso = new String[7];
        for (int d = 1; d <= 7; d++) {
            // Monday (d = 1) takes index 2, Calendar.MONDAY; Sunday (d = 7) takes index 1.
            iso[d - 1] = sundayFirst[d % 7 + 1];
        }
        return iso;
    }

    /** The names keyed from {@code first}, in the case of the mask element: all upper, capitalised or lower */
    private static Map<Long, String> names(String[] names, String element, int first) {
        // Only the first two letters decide: MON is all upper, Mon is capitalised, and mon or mON
        // is lower.
        boolean upper = Character.isUpperCase(element.charAt(0));
        boolean allUpper = upper && element.length() > 1 && Character.isUpperCase(element.charAt(1));
        Map<Long, String> map = new HashMap<>();
        // Stops at the first empty name. DateFormatSymbols month arrays end with an empty
        // thirteenth entry.
        for (int n = 0; n < names.length && !names[n].isEmpty(); n++) {
            String name = names[n];
            name = allUpper ? name.toUpperCase() : upper ? name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase()
                    : name.toLowerCase();
            map.put((long) (n + first), name);
        }
        return map;
    }
}
