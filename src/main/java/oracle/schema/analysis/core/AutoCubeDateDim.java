/*
 * Declares the DateColumnType categories a date-related column can be sorted into, with unKnown
 * for any other column.
 */
package oracle.schema.analysis.core;

public class AutoCubeDateDim {
	public enum DateColumnType {
		DateRelated, WeekRelated, MonthRelated, QuarterRelated, YearRelated, DaysInWeekRelated, DaysInMonthRelated,
		WeeksInYearRelated, MonthsInYearRelated, QuartersInYearRelated, unKnown
	}
}
