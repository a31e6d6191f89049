/*
 * Tests how AnalyzeColumnCharDistributionDateTime derives an Oracle format mask for a column of
 * date strings. The helper formats 500 spread-out timestamps with a Java pattern and counts them
 * as the column's value frequencies. It then asks for the mask and checks it with verifyTimeFormat
 * before returning it trimmed.
 */
package oracle.schema.analysis.charDistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;

/** The Oracle format mask of a column of dates held as text. */
class DateFormatTest {

	private static String mask(String javaPattern) {
		HashMap<String, Integer> values = new HashMap<String, Integer>();
		LocalDateTime t = LocalDateTime.of(2020, 1, 15, 10, 20, 30);
		// Each step adds 2237 minutes and 13 more seconds, so minutes, hours, days and months all
		// vary. For example, i = 1 gives 2020-01-16 23:37:43, and the 500 values span about two
		// years.
		for (int i = 0; i < 500; i++)
			values.merge(t.plusMinutes(i * 2237L).plusSeconds(i * 13L).format(DateTimeFormatter.ofPattern(javaPattern)), 1, Integer::sum);
		AnalyzeColumnCharDistributionDateTime dt = new AnalyzeColumnCharDistributionDateTime(
				new ColumnDataAttribute("T", "C", values));
		StringBuilder mask = dt.getTimeDateFormat();
		assertTrue(dt.verifyTimeFormat(mask, values), mask.toString());
		return mask.toString().trim();
	}

	@Test
	void givesTheMaskOfDatesAndTimes() {
		assertEquals("YYYY-MM-DD HH24:MI:SS", mask("yyyy-MM-dd HH:mm:ss"));
		assertEquals("DD/MM/YYYY", mask("dd/MM/yyyy"));
	}

	@Test
	void givesTheMaskOfPlainTimes() {
		assertEquals("HH24:MI:SS", mask("HH:mm:ss"));
	}

	@Test
	void givesTheMaskOfDatesThatBeginWithTheMonthName() {
		assertEquals("MMM DD YYYY", mask("MMM dd yyyy"));
	}
}
