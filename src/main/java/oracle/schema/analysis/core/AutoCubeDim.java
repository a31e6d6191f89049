package oracle.schema.analysis.core;

import java.util.ArrayList;

/** A dimension of a fact: the analysed dimension table and the join that reaches it. */
public class AutoCubeDim {
	/**
	 * headerText and dimGenColumns are the same lists as in build.autoCubeData, not copies.
	 * Changes show in both.
	 */
	public ArrayList<String> headerText;
	public int parentColumnId;
	public ArrayList<ArrayList<Integer>> dimGenColumns;
	public boolean isConstarain;
	private final String dimJoin;
	private final AutoCubeBuild build;

	public AutoCubeDim(String dimJoin, AutoCubeBuild build, boolean isConstraint) {
		this.dimJoin = dimJoin;
		this.build = build;
		this.headerText = build.autoCubeData.headerText;
		this.dimGenColumns = build.autoCubeData.dimGenColumns;
		this.isConstarain = isConstraint;
	}

	public String getDimJoin() {
		return dimJoin;
	}

	@Override
	public String toString() {
		return dimJoin + "\n" + build;
	}
}
