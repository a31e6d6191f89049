/*
 * Pairs a column name with a date column type, which is either given directly or parsed from a
 * string.
 */
package oracle.schema.analysis.core;

public class HintDatePair {
    public String name;
    public AutoCubeDateDim.DateColumnType type;

    public  HintDatePair(String name, AutoCubeDateDim.DateColumnType type){
        this.name=name;
        this.type=type;
    }

    /**
     * Delegates to stringToType, so text it does not recognise never fails but becomes unKnown.
     */
    public  HintDatePair(String name, String type){
        this.name=name;
        this.type=stringToType(type);
    }

    /**
     * Parsing ignores case against the enum names, e.g. "monthRelated" gives MonthRelated, and any
     * other text falls back to unKnown. A null type throws NullPointerException from toUpperCase,
     * so the string constructor needs a non-null type.
     */
    public static AutoCubeDateDim.DateColumnType stringToType(String type){
        switch (type.toUpperCase()){
            case "DATERELATED": return AutoCubeDateDim.DateColumnType.DateRelated;
            case "WEEKRELATED": return AutoCubeDateDim.DateColumnType.WeekRelated;
            case "MONTHRELATED": return AutoCubeDateDim.DateColumnType.MonthRelated;
            case "QUARTERRELATED": return AutoCubeDateDim.DateColumnType.QuarterRelated;
            case "YEARRELATED": return AutoCubeDateDim.DateColumnType.YearRelated;
            case "DAYSINWEEKRELATED": return AutoCubeDateDim.DateColumnType.DaysInWeekRelated;
            case "DAYSINMONTHRELATED": return AutoCubeDateDim.DateColumnType.DaysInMonthRelated;
            case "WEEKSINYEARRELATED": return AutoCubeDateDim.DateColumnType.WeeksInYearRelated;
            case "MONTHSINYEARRELATED": return AutoCubeDateDim.DateColumnType.MonthsInYearRelated;
            case "QUARTERSINYEARRELATED": return AutoCubeDateDim.DateColumnType.QuartersInYearRelated;
            case "UNKNOWN": return AutoCubeDateDim.DateColumnType.unKnown;
            default: return AutoCubeDateDim.DateColumnType.unKnown;
        }
    }
}
