/*
 * Public run-time counters in nanoseconds for the analysis steps, with a total field and a query
 * field for each step, plus the time of the last display.
 */
package oracle.schema.analysis.util;

/** Accumulated run times (ns) of the analysis steps. */
public class Profiling {
	public Long totalBestCandidateForPKInTable = 0L;
	public Long queryBestCandidateForPKInTable = 0L;
	public Long totalCheckFKColumnWithBloomFilter = 0L;
	public Long queryCheckFKColumnWithBloomFilter = 0L;
	public Long totalLoadPKColumnToBloomFilter = 0L;
	public Long queryLoadPKColumnToBloomFilter = 0L;
	public Long totalJdbcReader = 0L;
	public Long queryJdbcReader = 0L;
	public long timeLastDisplay;
}
