/*
 * Classifies the columns of a table held in an AutoCubeData object using its pairwise o2m flag
 * matrix, and writes the results back onto that object's flag arrays. prepareAnalyzeTabularData
 * runs the steps in a fixed order: allocate the count arrays, mark "extreme" columns, group
 * one-to-one chains under a single alias leader, then hand one-to-many refinement to AutoCubeData.
 * Each step reads flags such as extreme and ignore that earlier steps set. allRelationships
 * renders the final classification as sorted, tab-separated lines.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Analyze {
  /**
   * Per-column counts indexed 1..nf, with slot 0 unused, filled by reCalculateCounts.
   */
  private int[] o2mCnt, m2oCnt, o2oCnt;
  private int nf;
  /**
   * The same array object as a.o2m, so changes made through AutoCubeData are seen here;
   * relationship reads o2m[i][j] true with o2m[j][i] false as O2M.
   */
  private boolean o2m[][];
  /**
   * Incremented only in the first marking pass of analyzeExtreme; the second pass adds extremes
   * without counting them.
   */
  private int extremeCount=0;
  public  AutoCubeData a;
  public Analyze(AutoCubeData autoCubeData) {
    this.a=autoCubeData;
    this.nf=autoCubeData.nf;
    this.o2m=autoCubeData.o2m;
  }
  public int getExtremeCount() {
    return extremeCount;
  }

  private boolean analyzeAllocation() {
// allocate a o2mCnt, m2oCnt, o2oCnt count arrays for counting the o2m, m2o, o2o counts on a given column
    o2mCnt=new int[nf+1];
    m2oCnt=new int[nf+1];
    o2oCnt=new int[nf+1];
    return true;
  }

  /**
   * Extreme columns are skipped as partners, so recounting after marking changes the totals, and
   * pairs flagged in both directions land in no count; e.g. nf=3 with only o2m[1][2] set gives
   * column 1 o2mCnt=1 and o2oCnt=1.
   */
  private void reCalculateCounts() {
    int i,j;
// count the one-to-many, many-to-one and one-to-one relations of each column against all non-extreme columns
    for (i=1;i<=nf;i++) { // pick a column
      o2oCnt[i]=m2oCnt[i]=o2mCnt[i]=0;
      for (j=1;j<=nf;j++) {
        if (a.extreme[j]||i==j) continue;
        if (o2m[i][j]&&!o2m[j][i]) {
          o2mCnt[i]++;
        } else if (!o2m[i][j]&&o2m[j][i]) {
          m2oCnt[i]++;
        } else if (!o2m[i][j]&&!o2m[j][i]) {
          o2oCnt[i]++;
        }
     }
    }
  }

  private boolean analyzeExtreme() {
    int i;
    long realRowCount=0;
    try{                                              // calculate realRowCount
      realRowCount=a.tableFormatScanner.excelReader.getNumberOfRowsInCurrentSheet();
    }catch(Exception e){}
    // Tolerance for near-unique columns, scaled by sample size over sheet rows and floored at 1;
    // if the row count can't be read, nr=10000 gives 10 here and 50 for floats.
    int sampleErrorSize=(int)(a.nr*0.0010000000000000009/(realRowCount>0?realRowCount:1));
    int floatSampleErrorSize=(int)(a.nr*0.0050000000000000044/(realRowCount>0?realRowCount:1));
    sampleErrorSize = Integer.max(sampleErrorSize, 1);
    floatSampleErrorSize = Integer.max(floatSampleErrorSize, 1);
// identify some extreme values in each column and process
    reCalculateCounts();
    for (i=1;i<=nf;i++) {
      // Columns with at most one distinct value are also caught here; a sole value equal to the
      // header text removes the column through an IGNORE hint.
      if (o2mCnt[i]+o2oCnt[i]==nf||m2oCnt[i]+o2oCnt[i]==nf||a.uniqCount[i]<=1) {
        a.extreme[i]=true;
        if(a.tableFormatScanner.getColType(i)==ColumnType.FLOAT&&o2mCnt[i]+o2oCnt[i]>=nf-1)
          a.none[i]=true;
        a.noChild[i]=true;
        a.noParent[i]=true;
        a.ignore[i]=true;
        extremeCount++;
        if (m2oCnt[i]+o2oCnt[i]>=nf-1)
          a.extremeColumnExists=true;
        if(a.uniqCount[i]==1&&a.columnsValues[i].containsKey(a.headerText.get(i))) {
          a.remove[i]=true;
          a.tableFormatScanner.hint[i].setType(HintType.IGNORE);
        }
      }
    }
    // Recount without the newly extreme partners, with extremeCount added back as allowance for
    // them.
    reCalculateCounts();
    for (i=1;i<=nf;i++) {
      if (o2mCnt[i]+o2oCnt[i]+extremeCount>=nf||m2oCnt[i]+o2oCnt[i]+extremeCount>=nf) {
        if(!a.extreme[i]){
          a.extreme[i]=true;
          if(a.tableFormatScanner.getColType(i)==ColumnType.FLOAT&&o2mCnt[i]+o2oCnt[i]>=nf-1)
            a.none[i]=true;
          a.noChild[i]=true;
          a.noParent[i]=true;
          a.ignore[i]=true;
          if (m2oCnt[i]+o2oCnt[i]>=nf-1)
            a.extremeColumnExists=true;
        }
      }
    }
    for(i=1;i<=nf;i++){
      // Empty columns without a hard hint are ignored and flagged used and assigned.
      if(a.tableFormatScanner.getColType(i)==ColumnType.EMPTY&&!a.tableFormatScanner.hint[0].isHardHint(i)){
    	  a.ignore[i]=true;
    	  a.used[i]=a.assigned[i]=true;
      }
    }
    for (i=1;i<=nf;i++) {
      // A two-value column becomes extreme if one value is empty or any value occurs once;
      // {"A":5,"":3} is marked, {"A":5,"B":4} is not.
      if (!a.extreme[i]&&a.columnsValues[i].size()==2) { // hash can have as little as 2 entries, one legitimate and an empty
        for(int value:a.columnsValues[i].values()) {
          if(value>1&&!a.columnsValues[i].containsKey(""))
            continue;
          a.extreme[i]=true;
          a.noChild[i]=true;
          a.noParent[i]=true;
          a.ignore[i]=true;
          break;
        }
      }
      // Near-unique check: with nr=1000 and tolerance 1, 999 or more distinct values marks the
      // column extreme.
      if (!a.extreme[i]&&a.columnsValues[i].size()>=a.nr-(a.tableFormatScanner.getColType(i)==ColumnType.FLOAT ?floatSampleErrorSize:sampleErrorSize)) {
        a.extreme[i]=true;
        a.noChild[i]=true;
        a.noParent[i]=true;
        a.ignore[i]=true;
      }
    }
    return a.extremeColumnExists;
  }

  private void analyzeUpdateOneMany(boolean clear) {
    a.analyzeUpdateOneMany(clear);
  }

  private boolean analyzeOne2One() {
    analyzeUpdateOneMany(false); // step2: update association counts
// step3: analyze o2o's
    int c,m;
    // a.o2o links each column to the next in its one-to-one chain, with 0 ending the chain.
    for (int i=nf;i>0;i--) { // pick a column to check
      // if more than one in o2o is selected baseRef is set for m2one replacement and alias for others
      if (a.o2o[i]!=0&&a.alias[i]==0) {
        c=i; m=0;
        // The walk stops at the first ignored column, and getBetterAliasLeader may set ignore on
        // the way.
        while (c!=0&&!a.ignore[c]) {
          m=getBetterAliasLeader(c, m);
          c=a.o2o[c];
        }
        // If no leader was chosen, the starting column leads its own chain and is un-ignored.
        if (m==0&&a.alias[i]==0) { //must take care of one element
          a.ignore[i]=false;
          m=i;
        }
        c=i;
        // Every chain member gets baseRef m, and every member other than m gets alias m.
        while (c!=0) {
          if (c!=m)
            a.alias[c]=m;
          a.baseRef[c]=m;
          c=a.o2o[c];
        }
        m=0;
      }
    }
    return true;
  }

  /**
   * Keeps the first qualifying column as leader and ignores later ones, but a constrained or
   * INTEGER column replaces the current leader.
   */
  private int getBetterAliasLeader(int c, int m) {
    ColumnType baseType= a.tableFormatScanner.getColType(a.PKColumnId);
	ColumnType type= a.tableFormatScanner.getColType(c);
	// take c as the alias leader of the chain or mark it ignored
    if (a.isOAVDim()&&baseType==ColumnType.DATE&&a.tableFormatScanner.hint[c].isAliasLeader(c)) {
      if (m==0&&a.o2o[c]==0)
        m=c;
      else
        a.ignore[c]=true;
    } else if (!a.isConstarain(c)&&type!=ColumnType.INTEGER) {
      if (m==0&&a.o2o[c]==0)
        m=c;
      else
        a.ignore[c]=true;
    } else {
      if (m!=0&&!a.isConstarain(c)) {
        a.ignore[c]=true;
      } else {
        m=c;
      }
    }
    return m;
  }

  private void analyzeModifyOneMany() {
    analyzeUpdateOneMany(true); // step4: o2m and m2o identification
    a.analyzeModifyOneMany();
  }

    public String allRelationships(AutoCubeBuild ab){
		List<String> resultList=new ArrayList<>();
		String res = "";
		for(int i=1;i<=nf;i++){
			if(a.extreme[i]){
				res=ab.autoCubeData.headerText.get(i);
				if(a.isHardExtremeMultiValue(i)){
					res=res+"\tHEMV";
				}else if(a.isSoftExtremeMultiValue(i)){
					res=res+"\tSEMV";
				}else if(a.isHardExtremeSingleValue(i)){
					res=res+"\tHESV";
				}else if(a.isSoftExtremeSingleValue(i)){
					res=res+"\tSESV";
				}else{
					res=res+"\trelationships can't be identified";
				}
				resultList.add(res);
			}else{
				for(int j=i+1;j<=nf;j++){
					// An empty result means both directions are flagged, so the pair is skipped.
					if(relationship(i, j).isEmpty()){
						continue;
					}
					if(!a.extreme[j]){
						if(relationship(i, j).equals("O2M")){
							resultList.add(ab.autoCubeData.headerText.get(i) + "\tO2M\t" + ab.autoCubeData.headerText.get(j));
						} else if (relationship(i, j).equals("M2O")){
							// Reversed so every line states the one-to-many direction left to
							// right.
							resultList.add(ab.autoCubeData.headerText.get(j) + "\tO2M\t" + ab.autoCubeData.headerText.get(i));
						}else if (relationship(i, j).equals("O2O")){
							resultList.add(ab.autoCubeData.headerText.get(i) + "\tO2O\t" + ab.autoCubeData.headerText.get(j));
						}
					}
				}
			}
		}
		// Sorting makes the output independent of column order.
		Collections.sort(resultList);
		res = "";
		for(String l: resultList)
			res = res + l + "\n";
		return res;
	}

    private String relationship(int col1, int col2){
		String res;
		if(a.o2m[col1][col2]){
			if(a.o2m[col2][col1]){
				res = "";
			}else{
				res = "O2M";
			}
		}
		else if(a.o2m[col2][col1]){
			res = "M2O";
		}else{
			res = "O2O";
		}
		return res;
	}
    
  public int[] geto2mCnt()
  { return o2mCnt;}
  public int[] getm2oCnt()
  { return m2oCnt;}
  public int[] geto2oCnt()
  { return o2oCnt;}
  public void prepareAnalyzeTabularData(){
	  analyzeAllocation();
      analyzeExtreme();      // identify attribute Extremes
      analyzeOne2One();      // 3 identify equivalents
      analyzeModifyOneMany();// 4 identify one-to-many relationships
  }

}
