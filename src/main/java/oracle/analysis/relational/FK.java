package oracle.analysis.relational;

/** A fact column that may reference key columns (PK ids are the bits of its masks). */
public class FK {
	/**
	 * Table and column of the fact side; findFKId matches them case-insensitively.
	 */
	public String FKTableName;
	public String FKColumnName;
	public boolean idByBloom = false;
	public boolean idByPLSQL = false;
	public long[] FKMasks;
	public long[] hits;
	public int FKCompetitors;
	public double FKGrade;

	public FK(String tableName, String columnName) {
		this.FKTableName = tableName;
		this.FKColumnName = columnName;
	}

	/** counts the key columns this column matches and grades the best match by its share of hits */
	public void setAlternateList(SchemaBrowseData data) {
		FKCompetitors = 0;
		FKGrade = 0;
		if (FKMasks == null)
			return;
		// Bit n lives in word n / 64 at position n % 64 (bit 70 is word 1, bit 6); bits at or past
		// PKColumnCount are ignored.
		for (int bit = 0; bit < FKMasks.length * Long.SIZE && bit < data.PKColumnCount; bit++) {
			if ((FKMasks[bit / Long.SIZE] & (1L << (bit % Long.SIZE))) == 0L)
				continue;
			FKCompetitors++;
			// The last hits entry is the total. A key with 45 hits out of 50 grades 0.9, and the
			// best key's share is kept.
			if (hits != null && hits[hits.length - 1] > 0)
				FKGrade = Math.max(FKGrade, (double) hits[bit] / hits[hits.length - 1]);
		}
	}

	@Override
	public String toString() {
		return "FK [FKColumnName=" + FKColumnName + ", FKTableName=" + FKTableName + " " + (idByPLSQL ? "S" : "")
				+ (idByBloom ? "B" : "") + "]";
	}
}
