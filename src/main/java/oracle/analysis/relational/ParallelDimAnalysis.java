/*
 * Profiles one dimension table of a relational join on its own thread and turns it into
 * cube-building results. The constructor takes a permit from a semaphore shared by every instance
 * and records the join's table and column in the shared analyzed list, so a repeated table-column
 * is marked to skip. run() calls analyzeDim(), which reads the whitelisted columns over an
 * exclusive JDBC connection and scans them. It then builds AutoCubeData and derives autoCubeBuild
 * and relations. The permit is released when run() ends, so run() must follow construction.
 */
package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import oracle.analysis.jdbc.JdbcReader;
import oracle.schema.analysis.core.Analyze;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.ColumnType;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;

public class ParallelDimAnalysis extends Thread
{

    public String dimJoin;
    public String dimTable = null;
    private String excelPath;

    public boolean skip = false;
    public AutoCubeBuild autoCubeBuild = null;
    // Limit multi thread analysis
    private static final Semaphore okToexecute = new Semaphore(SchemaBrowseData.DimAnalysisThreadPoolSize);

    /**
     * Holds the message of the exception that ended run(); it stays empty on success.
     */
    public String err = "";

    private SchemaBrowseData data;
    public boolean  wasCopied = false;
    public String relations;
    private PLSQLAVPackage pLSQLResults= null;
    public UnifiedReader excelReaderd= null;
    private String progressIndicatorName= "";

  public String getProgressIndicatorName()
  {
    return progressIndicatorName;
  }

  public void setProgressIndicatorName(String progressIndicatorName)
  {
    this.progressIndicatorName= progressIndicatorName;
  }

    public ParallelDimAnalysis(String dimJoin, String excelPath, SchemaBrowseData data)
    {
        this.dimJoin = dimJoin;
        this.data = data;
        this.excelPath = excelPath;
        
        // This local hides the dimTable field and only feeds the thread name; the field is set
        // later in analyzeDim().
        String dimTable= "skipped";
        String dimTableColumn= null;
        
        // the table name that will be analyzed
        if (dimJoin != null)
        {
            try
            {
                // The permit is taken only when dimJoin is non-null, matching the release in
                // run(), which is also guarded by dimJoin != null.
                okToexecute.acquire();
            } catch (InterruptedException e)
            {
            }
            
            // table and join column name
            dimTableColumn = JoinString.getTableColumn2(dimJoin);
            dimTable = JoinString.getTable2(dimJoin);

            // The first instance to register a table-column pair does the analysis; later
            // instances for the same pair are marked skip but still hold a permit until run()
            // releases it.
            if (!data.analyzedDimTableList.containsKey(dimTableColumn))
            {
                data.analyzedDimTableList.put(dimTableColumn, dimJoin);
                
                // signal to Jdbc Excel that the excel table (oav) is a result of a dim table belonging to a join
                int loc = excelPath.lastIndexOf(";");
                // For example, with excelPath "a;b;c", loc is 3, so the path becomes "a;b;OAV:"
                // plus the table. With no ";" at all, or one only at index 0, the path is left
                // unchanged.
                if (loc > 0)
                {
                    this.excelPath= excelPath.substring(0, loc + 1) + "OAV:" + dimTable;                   
                }
            } else
            {
                dimTable= "skipped";
                skip = true;
            }

        }

        setName("ParallelDimAnalysis " + dimTable);
    }

    public void run()
    {
        if (dimJoin != null)
        {
            AnalysisLogger.log("-- Started " + getName());
            try
            {
                // A skipped instance still reaches the finally block, so its permit is returned.
                if (!skip)
                    analyzeDim();
            } catch (SQLException e)
            {
                AnalysisLogger.logError(e.getMessage());
                try 
                    {
                    // If the failure came before the reader was created, this call throws on null
                    // and the inner catch logs it.
                    this.excelReaderd.finish();
                    }
                catch (Exception ex)
                    {
                    AnalysisLogger.logError("Failed dAnalyzeDim finish:" +ex.getMessage());
                    }
                err = e.getMessage();
            } catch (Exception e)
            {
                err = e.getMessage();
                AnalysisLogger.logError(e.getMessage());
            } finally
            {
                okToexecute.release();
            }
            AnalysisLogger.log("-- Finish " + getName());
        }
    }

    public AutoCubeBuild getAutoCubeBuild()
    {
        return autoCubeBuild;
    }

  /**
   * Returns 0 until analyzeDim() has created the PL/SQL package.
   */
  public int getPlqsqlErrCount()
  {
    if (this.pLSQLResults !=null)
      return this.pLSQLResults.getPlsqlErrorCounter();
    
    return 0;
  }

    private void analyzeDim() throws Exception
    {
        String pKColumnName= null;
       
        // the table name that will be analyzed
        if (dimJoin != null && !dimJoin.isEmpty())
        {
            // Side 2 of the join is the dimension's key and side 1 is the referencing foreign key.
            pKColumnName= JoinString.getColumn2(dimJoin);
            dimTable= JoinString.getTable2(dimJoin);

        // The connection is held for the whole analysis and handed back in the finally block, even
        // on failure.
        Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
        try
        {
          this.pLSQLResults= new PLSQLAVPackage(p.getKey(), data.getProjectName());       
          this.pLSQLResults.setProgressIndicatorName(this.progressIndicatorName);
                    
        String fKColumnName = JoinString.getColumn1(dimJoin);

        String colNames = data.getWhiteListColumnsOfTable(dimTable);

        // Schema and table are quoted for Oracle, while the column list comes prebuilt from the
        // whitelist.
        String query = "select " + colNames + " from " + SQLOperations.addDoubleQuoteForOracle(data.schema) + "." + SQLOperations.addDoubleQuoteForOracle(dimTable);

        String secureConnectionString = "jdbcConnection:" + excelPath;

        JdbcReader readerInterface = new JdbcReader(query, p.getKey(), this.pLSQLResults);
        readerInterface.setSchema(data.dimAndColumnFilterSchema);
        this.excelReaderd = new UnifiedReader(readerInterface);

        TableFormatScanner scanExceld = new TableFormatScanner(excelReaderd);
        scanExceld.loadExcel(excelReaderd);
        // The reader is finished as soon as the scan has loaded all rows; later steps work from
        // the scanner.
        this.excelReaderd.finish();
        
    // When enabled, the one-to-many and one-to-one results computed by the PL/SQL package replace
    // the scanner's own. They are copied into saxExcelAnalysis so both objects use the same
    // arrays.
    if (GlobalEnv.usePLSQL4O2M)
    {
      scanExceld.o2m = pLSQLResults.getO2m();
      scanExceld.o2o = pLSQLResults.getO2o();
      
      scanExceld.saxExcelAnalysis.o2m= scanExceld.o2m;
      scanExceld.saxExcelAnalysis.o2o= scanExceld.o2o;
      
    }
        
        AnalysisLogger.logDebug("o2m:"+  dimTable + "\n"+ scanExceld.saxExcelAnalysis.toString(scanExceld.o2m));
        
        ColumnType[] columnTypesd = scanExceld.setAndRetrieveColumnsType();

        AutoCubeData autoCubeDatad = new AutoCubeData(scanExceld, columnTypesd, secureConnectionString,query);
        autoCubeDatad.dimDesignationMode= data.analyzeSnowFlake ? AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM : AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM;

        autoCubeDatad.setPKColumn(pKColumnName);
        autoCubeDatad.setFKColumn(fKColumnName);
        autoCubeDatad.setTableName(dimTable);
        autoCubeDatad.setColumnsCounts(scanExceld.getColumns());
        autoCubeDatad.setColumnOffset(scanExceld.getColumnOffset());
        autoCubeDatad.setAccuracy(data.getAccuracy());
        
        // The Analyze is prepared before constraints are attached and before generateCubeData uses
        // it.
        Analyze analyzeExceld = generateAnalyze(autoCubeDatad);

        ArrayList<Integer> constraintCId = getConstrait(dimTable, autoCubeDatad.headerText);
        autoCubeDatad.setConstraint(constraintCId);

        autoCubeBuild = autoCubeDatad.generateCubeData(analyzeExceld, scanExceld, false);

        autoCubeBuild.generateColumnNames();

        relations = analyzeExceld.allRelationships(autoCubeBuild);

        AnalysisLogger.logDebug(relations);

        // heavy gc
        autoCubeDatad.cleanMemoryFromDimStructure();

        // Counted only when every step above has succeeded.
        data.dimAnalyzed.getAndIncrement();
        } finally
        {
            data.returnExclusiveConnection(p);
        }
        }
    }

    /**
     * Returns null when no entry in constrainsList names this table on side 1. Otherwise it
     * returns a list, possibly empty, holding at most one header index per matching constraint.
     * Index 0 of headerText is never checked. For example, with headers [x, ID, CITY] and a
     * constraint column equal to the quoted form of CITY, index 2 is added.
     */
    private ArrayList<Integer> getConstrait(String dimTable2, ArrayList<String> headerText)
    {
        ArrayList<Integer> res = null;
        for (String join : data.constrainsList)
        {

            String tableName = JoinString.getTable1(join);
            if (dimTable2.equals(tableName))
            {
                String columnName = JoinString.getColumn1(join);
                if (res == null)
                {
                    res = new ArrayList<Integer>();
                }
                for (int cId = 1; cId < headerText.size(); cId++)
                {
                    if (columnName.equals(SQLOperations.addDoubleQuoteForOracle(headerText.get(cId))))
                    {
                        res.add(cId);
                        break;
                    }
                }
            }
        }

        return res;
    }
    
    /**
     * Logs the matrix from index 1 on as a grid, writing "*" for each false cell under a header
     * row of column numbers mod 10. Without a scanner, all rows go out as one final log line.
     */
    private void debugPrint(String string, boolean[][] o2m, TableFormatScanner tableFormatScanner)
    {
    AnalysisLogger.log(string);
      StringBuilder sbLog = new StringBuilder();
      sbLog.append("\t");
      for (int i= 1; i < o2m.length; i++)
      {
        sbLog.append(i % 10); sbLog.append(" ");
      }
      AnalysisLogger.log(sbLog.toString());
      sbLog= new StringBuilder();
      for (int i= 1; i < o2m.length; i++)
      {
        sbLog.append(i); sbLog.append("\t");
        for (int j= 1; j < o2m.length; j++)
        {
          sbLog.append(o2m[i][j] ? "  " : "* ");
        }
        if (tableFormatScanner != null)
          {
          AnalysisLogger.log(sbLog.toString() + tableFormatScanner.getHeaderText(i)+"("+getCD(i)+")");
          sbLog= new StringBuilder();
          }
      }
      AnalysisLogger.log(sbLog.toString());
    } 

  /**
   * Same layout as the single-matrix form, but "*" marks the cells where the two matrices differ.
   */
  private void debugPrint(String string, boolean[][] o2m1, boolean[][] o2m2, TableFormatScanner tableFormatScanner)
  {
  AnalysisLogger.log(string);
    StringBuilder sbLog = new StringBuilder();
    sbLog.append("\t");
    for (int i= 1; i < o2m1.length; i++)
    {
      sbLog.append(i % 10); sbLog.append(" ");
    }
    AnalysisLogger.log(sbLog.toString());
    sbLog= new StringBuilder();
    for (int i= 1; i < o2m1.length; i++)
    {
      sbLog.append(i); sbLog.append("\t");
      for (int j= 1; j < o2m1.length; j++)
      {
        sbLog.append(o2m1[i][j] == o2m2[i][j] ? "  " : "* ");
      }
      if (tableFormatScanner != null)
        {
        AnalysisLogger.log(sbLog.toString() + tableFormatScanner.getHeaderText(i)+"("+getCD(i)+")");
        sbLog= new StringBuilder();
        }
      }
      AnalysisLogger.log(sbLog.toString());
    } 
 
    private void debugPrint(String string, int[] o2o)
    {
    AnalysisLogger.log(string);
      for (int i= 0; i < o2o.length; i++)
      {
          AnalysisLogger.logNoLF(o2o[i] + " ");
      }
      AnalysisLogger.log();
    }

    /**
     * Depends on pLSQLResults, which exists only after analyzeDim() has started.
     */
    long getCD(int colId)
    {
        return    pLSQLResults.getCD(colId);
    }

    private Analyze generateAnalyze(AutoCubeData autoCubeData)
    {
        Analyze analyze = new Analyze(autoCubeData);
        analyze.prepareAnalyzeTabularData();
        return analyze;
    }

}
