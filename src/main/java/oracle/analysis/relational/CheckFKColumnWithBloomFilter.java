/*
 * A thread that estimates which candidate primary-key columns one foreign-key column could
 * reference, by testing the column's values against the shared Bloom filter in data.bf and turning
 * per-bit hit counts into a bitmask whose bit i stands for data.pk[i]. For non-date columns it
 * first scores the in-memory fact column values. A database query of distinct values runs, over an
 * exclusive pooled connection, only when more than one bit passes the accuracy threshold or when
 * the column is a date. The final mask and hits are stored on data.fk[fKId], the matching PK
 * entries are flagged, and the timings are written into data.timings.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Each instance handles one foreign key, data.fk[fKId], and writes its results back into the
 * shared SchemaBrowseData when run finishes.
 */
public class CheckFKColumnWithBloomFilter extends Thread {
	SchemaBrowseData data;
	int fKId;
	/**
	 * One bit per candidate primary key, packed into 64-bit words; sized from bf.bloomWords().
	 */
	long[] mask;

	String columnName, tableName;
	BloomFilter bf;

	Exception ex;
	private double accuracy;
	private String pKString;

	private static int wordSizeBits = Long.SIZE;

	long executeQueryExecutionTime = 0L;
	long totalExecutionTime = 0L;
	private int numOfQueries = 0;
	private String sampleTableExtensionString;

	public CheckFKColumnWithBloomFilter(SchemaBrowseData data, int fKId) {
		this(data, fKId, data.getAccuracy());
	}

	public CheckFKColumnWithBloomFilter(SchemaBrowseData data, int fKId, double accuracy) {
		super();
		this.data = data;
		this.fKId = fKId;
		this.tableName = data.fk[fKId].FKTableName;
		sampleTableExtensionString = data.createSampledStringIfNeeded(tableName);
		this.columnName = data.fk[fKId].FKColumnName;
		// The lookup key is "column.table", matched against the first side of each entry in
		// data.constrainsList.
		this.pKString = getPK(this.columnName + "." + this.tableName);
		this.bf = data.bf;
		this.accuracy = accuracy;
	}

	/**
	 * The mask is built in one of two ways. It comes from in-memory sample counts when at most one
	 * bit qualifies, and from a distinct-value query otherwise; a failed query leaves the freshly
	 * allocated all-zero mask.
	 */
	@Override
	public void run() {
		long tt = System.nanoTime();
		long[] hits = null;
		String query = "internal";
		String errLog = "";
		Long rowCount = 0L;

		int bitCount = 0;
		Pair<Connection, Statement> p = null;
		// Date columns skip the in-memory check; bitCount = 2 forces the query path, which is the
		// only place their mask is allocated.
		if (!data.isColumnTypeDate(this.columnName, this.tableName)) {
			this.mask = new long[bf.bloomWords()];
			String[] names = data.columnNames.get(this.tableName);
			int cId = Arrays.asList(names).indexOf(this.columnName);
			hits = sampleNonAccurateMaMatch(data.factColumnsValues[cId]);

			// The last slot of hits is the reference count, scaled by accuracy. With reference
			// 1000 and accuracy 0.8, only bits with at least 800 hits are counted.
			long minHitCnt = (long) (hits[hits.length - 1] * this.accuracy);
			for (int bit = 0; bit < hits.length - 1; bit++) {
				if (hits[bit] >= minHitCnt) {
					bitCount += 1;
				}
			}
		} else {
			bitCount = 2;
		}
		// The mask is reset here, so in this branch the query result alone decides which bits are
		// set, replacing what sampleNonAccurateMaMatch marked.
		if (bitCount > 1) {
			this.mask = new long[bf.bloomWords()];
			try {
				p = data.getExclusiveRollingConnection();
				Statement stmt = p.getValue();

				sampleTableExtensionString = data.createSampledStringIfNeeded(tableName);

				query = this.genSampleQuery(stmt);

				synchronized (data.rowCounts) {
					rowCount = data.rowCounts.get(tableName);
					if (rowCount == null)
						rowCount = 0L;
				}

				// A large fetch size is used when the row count is unknown (0) or above 16384
				// rows.
				if (rowCount == 0L || rowCount > 16384L) {
					try {
						stmt.setFetchSize(8192);
					} catch (SQLException e) {
						AnalysisLogger.logError(e.getMessage());
					}
				}
				long st = System.nanoTime();
				try
				{
					try (ResultSet rset = stmt.executeQuery(query)) {
						// This time covers only the time until the result set opens; reading the
						// rows is not included.
						this.executeQueryExecutionTime += System.nanoTime() - st;
						this.numOfQueries += 1;
						hits = calculateNonAccurateMask(rset);
					}
				} catch (SQLException e) {
					// retry without the sample clause
					AnalysisLogger.log("fail over to full query distinct " + this.columnName + "." + this.tableName);
					// Everything from the last " sample " to the end is dropped. If that text is
					// absent, loc is -1 and the same query is retried unchanged.
					int loc = query.toLowerCase().lastIndexOf(" sample ");
					if (loc > 0)
						query = query.substring(0, loc);

					try (ResultSet rset2 = stmt.executeQuery(query)) {
						// st is not reset, so this time also includes the failed first attempt.
						this.executeQueryExecutionTime += System.nanoTime() - st;
						this.numOfQueries += 1;
						hits = calculateNonAccurateMask(rset2);
					} catch (
					Exception e2) {
						data.failedDQueryCount.incrementAndGet();
						// The log uses the first failure's message, while ex keeps the retry's
						// exception.
						errLog = this.columnName + "." + this.tableName + " -->: " + e.getMessage();
						AnalysisLogger.log(errLog);
						this.ex = e2;
					}
				}

				catch (Exception e) {
					data.failedDQueryCount.incrementAndGet();
					errLog = this.columnName + "." + this.tableName + " -->: " + e.getMessage();
					AnalysisLogger.log(errLog);
					this.ex = e;
				}

			} finally {
				// Runs on success and on failure, so the pooled connection is always handed back.
				data.returnExclusiveConnection(p);
			}

		}

		// Only the first word is checked, so a selection is logged only when one of the first 64
		// candidates matched.
		if (this.mask[0] != 0)

		{
			printFK2PKSelection(this.columnName + "." + this.tableName + " -->: ", this.mask, data);
		}

		for (
				int bit = 0;
				bit < this.mask.length * wordSizeBits; bit++)

		{
			if (isBitSet(this.mask, bit) && data.pk[bit] != null) {
				data.pk[bit].idByBloom = true;
			}
		}
		// The foreign key is marked as processed and gets this mask even when both queries failed.
		data.fk[fKId].idByBloom = true;
		data.fk[fKId].FKMasks = this.mask;
		data.fk[fKId].hits = hits;
		data.fk[fKId].setAlternateList(data);

		this.totalExecutionTime += System.nanoTime() - tt;

		// These store this thread's totals, replacing the values held before rather than adding to
		// them.
		synchronized (data.timings.totalCheckFKColumnWithBloomFilter) {
			data.timings.totalCheckFKColumnWithBloomFilter = totalExecutionTime;
		}
		synchronized (data.timings.queryCheckFKColumnWithBloomFilter) {
			data.timings.queryCheckFKColumnWithBloomFilter = executeQueryExecutionTime;
		}
		AnalysisLogger.log(
				"CheckFKColumnWithBloomFilter(" + numOfQueries + ")-> Total exec: " + totalExecutionTime / 1000000L
						+ " [ms]," + "query exec: " + executeQueryExecutionTime / 1000000L + " [ms], (" + query + ")");
	}

	private String genSampleQuery(Statement stmt) {

		String query;
		if (data.isColumnTypeDate(this.columnName, this.tableName)) {
			// Date values are converted with TO_CHAR so they reach the Bloom filter as strings,
			// like the other column types.
			query = "select distinct(TO_CHAR(" + SQLOperations.addDoubleQuoteForOracle(this.columnName) + ")) from "
					+ sampleTableExtensionString;
		} else {
			query = "select distinct(" + SQLOperations.addDoubleQuoteForOracle(this.columnName) + ") from "
					+ sampleTableExtensionString;
		}
		return query;
	}

	/**
	 * Logs the first mask word in hex, adds "..." when more words exist, and lists the
	 * "column.table" names of every matched PK; a null mask logs "no match".
	 */
	public static void printFK2PKSelection(String st, long[] mask, SchemaBrowseData data) {
		if (mask == null) {
			AnalysisLogger.log(st + " no match");
			return;
		}

		String n = "", comma = "";
		for (int bit = 0; bit < mask.length * wordSizeBits; bit++) {
			if (isBitSet(mask, bit) && data.pk[bit] != null) {
				n += comma + data.pk[bit].PKColumnName + "." + data.pk[bit].PKTableName;
				comma = ",";
			}
		}
		// Subsequent print statements includes pk details
		AnalysisLogger.log(st + String.format("%x", mask[0]) + (mask.length > 1 ? "... " : " ") + n);

	}

	// mask array to include a bit set in index bit (hit count)
	private long[] sampleNonAccurateMaMatch(HashMap<String, Integer> factColumnValues) {
		// There is one counter per filter bit plus a final reference slot, which is read back as
		// the threshold base.
		long[] hits = new long[this.bf.getMaxBits() + 1];

		for (String member : factColumnValues.keySet()) {
			if (member == null || member.isEmpty())
				continue;
			// The value's count from the fact map is passed with it, so frequent values weigh more
			// than rare ones.
			int cnt = factColumnValues.get(member);
			hits = bf.matchMemberHits(member, hits, cnt);
		}

		// Unlike calculateNonAccurateMask, there is no floor of 1. If the reference slot is 0,
		// minHitCnt is 0 and every bit is marked.
		long minHitCnt = (long) (hits[hits.length - 1] * this.accuracy); // make sure we write the bit if there is enough hits
		for (int bit = 0; bit < hits.length - 1; bit++) {
			if (hits[bit] >= minHitCnt) {
				this.mask = setBit(this.mask, bit);
			}
		}
		return hits;
	}

	// mask array to include a bit set in index bit (hit count)
	private long[] calculateNonAccurateMask(ResultSet rset) throws SQLException {
		long[] hits = new long[this.bf.getMaxBits() + 1];

		while (rset.next()) {
			String member = rset.getString(1);
			if (member == null || member.isEmpty())
				continue;
			hits = bf.matchMemberHits(member, hits);
		}
		// The floor of 1 keeps bits with zero hits unmarked even when the reference slot is 0.
		long minHitCnt = Long.max((long) (hits[hits.length - 1] * this.accuracy), 1L); // make sure we write the bit if there is enough hits
		for (int bit = 0; bit < hits.length - 1; bit++) {
			if (hits[bit] >= minHitCnt) {
				this.mask = setBit(this.mask, bit);
			}
		}
		return hits;
	}
	private void calculateAccurateMatch(long maskVal, ResultSet rset) throws SQLException {
		int i = 0;
		for (i = 0; i < this.mask.length - 1; i++) {
			this.mask[i] = maskVal;
		}

		this.mask[this.mask.length - 1] = maskVal >>> (wordSizeBits - (this.bf.getMaxBits() % wordSizeBits));
		while (rset.next()) {
			String member = rset.getString(1);
			if (member == null || member.isEmpty())
				continue;
			this.mask = bf.matchMember(member, this.mask);
			for (i = 0; i < this.mask.length; i++) {
				if (this.mask[i] != 0)
					break;
			}
			if (i >= this.mask.length) {
				AnalysisLogger.log(this.columnName + "." + this.tableName + " - no match");
				break;
			}
		}
	}

	/**
	 * Returns the second side of the first constraint whose first side equals fKString, or null
	 * when none matches.
	 */
	private String getPK(String fKString) {
		for (String join : data.constrainsList) {
			String fKJoin = JoinString.getTableColumn1(join);
			if (fKJoin.equals(fKString)) {
				return JoinString.getTableColumn2(join);
			}
		}
		return null;
	}

	/**
	 * Delegates to the filter's markBit and keeps the array it returns, which may differ from
	 * current.
	 */
	private long[] setBit(long[] current, int bit) {
		return this.bf.markBit(current, bit);
	}

	/**
	 * The word index is bit / 64 and the position inside it is bit % 64. For example, bit 70 tests
	 * bit 6 of mask[1].
	 */
	private static boolean isBitSet(long[] mask, int bit) {

		int word = bit / wordSizeBits;
		long w = mask[word];
		bit = bit % wordSizeBits;
		if ((w & (1L << bit)) != 0L)
			return true;
		else
			return false;
	}
}
