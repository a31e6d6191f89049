/*
 * Turns a date and a letter hint into hierarchy levels, always in this order: y for year, q for
 * quarter, m for month name, w for week, "dd" for weekday, and an odd count of d for day of month.
 * The Calendar overload builds the labels for one date, while the list overload builds a matching
 * column skeleton using the same tests. The two step methods choose the calendar field and amount
 * for stepping through dates at the finest level in the hint. The formatters are static and shared
 * by every call.
 */
package oracle.schema.analysis.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TimeExpandOperations {
    private static SimpleDateFormat yearFormat= new SimpleDateFormat("y");
    private static SimpleDateFormat monthFormat= new SimpleDateFormat("MMMM");
    private static SimpleDateFormat weekFormat= new SimpleDateFormat("w");
    private static SimpleDateFormat dayInMonthFormat= new SimpleDateFormat("d");
    private static SimpleDateFormat dayInWeekFormat= new SimpleDateFormat("EEE");

    /**
     * Appends each level's label followed by ';', then the original string, and splits on ';'. For
     * hint "qm" and Calendar.MONTH 7, the quarter is 7/3+1 = 3, giving {"Q3", month name,
     * originalString}. A ';' inside originalString adds elements, and split drops trailing empty
     * strings.
     */
    static String[] dateHierarchyTree(Calendar d,String hint,String originalString) {
        String hierStr="";
        if (hint.contains("y"))
        {
            hierStr +=yearFormat.format(d.getTime())+";";
        }
        if (hint.contains("q"))
        {
            hierStr +="Q"+((d.get(Calendar.MONTH)/ 3) + 1) +";";
        }
        if (hint.contains("m"))
        {
            hierStr +=monthFormat.format(d.getTime())+";";
        }
        if (hint.contains("w"))
        {
            hierStr +="W"+weekFormat.format(d.getTime())+";";
        }
        // "ddd" adds both the weekday and the day of month, "dd" adds only the weekday, and "d"
        // adds only the day of month.
        if (hint.contains("dd"))
        {
            hierStr +=dayInWeekFormat.format(d.getTime())+";";
        }
        // an odd number of 'd' in the hint adds the day of month
        if ((hint.length()-hint.replaceAll("d", "").length()) % 2 ==1)
        {
            hierStr +=dayInMonthFormat.format(d.getTime())+";";
        }
        hierStr +=originalString;
        String[] hierArr =hierStr.split(";");
        return hierArr;
    }

    /**
     * Returns colId followed by one 0 for each level the Calendar overload would emit under the
     * same hint, so both results have one element per level plus one.
     */
    static ArrayList<Integer> dateHierarchyTree(String hint,int colId) {
        ArrayList<Integer> hier = new ArrayList<Integer>();
        hier.add(colId);
        if (hint.contains("y"))
        {
            hier.add(0);
        }
        if (hint.contains("q"))
        {
            hier.add(0);
        }
        if (hint.contains("m"))
        {
            hier.add(0);
        }
        if (hint.contains("w"))
        {
            hier.add(0);
        }
        if (hint.contains("dd"))
        {
            hier.add(0);
        }
        // Same odd-count test as the other overload; for example, "ddd" has three d and adds this
        // level.
        if ((hint.length()-hint.replaceAll("d", "").length()) % 2 ==1)
        {
            hier.add(0);
        }
        return hier;
    }

    /**
     * Tests the finest unit first, so a hint holding both d and m steps by day. A week steps by
     * days (seven, per getMinimalDateStepAmount) and a quarter steps by months (three).
     */
    static int getMinimalDateStepType(String hint) {
        if (hint.contains("d"))
        {
            return Calendar.DAY_OF_MONTH;
        }
        if (hint.contains("w"))
        {
            return Calendar.DAY_OF_MONTH;
        }
        if (hint.contains("m"))
        {
            return Calendar.MONTH;
        }
        if (hint.contains("q"))
        {
            return Calendar.MONTH;
        }
        if (hint.contains("y"))
        {
            return Calendar.YEAR;
        }
        return Calendar.DAY_OF_MONTH;
    }

    static int getMinimalDateStepAmount(String hint) {
        if (hint.contains("d"))
        {
            return 1;
        }
        if (hint.contains("w"))
        {
            return 7;
        }
        if (hint.contains("m"))
        {
            return 1;
        }
        if (hint.contains("q"))
        {
            return 3;
        }
        if (hint.contains("y"))
        {
            return 1;
        }
        // With no recognized letter the step is 5 units of Calendar.DAY_OF_MONTH.
        return 5;
    }
}
