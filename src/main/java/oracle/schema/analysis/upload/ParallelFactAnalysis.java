/*
 * Runs one fact-table analysis on its own thread. The constructor takes a permit from a shared
 * semaphore. run then loads the table through the reader into the scanner, may swap in the PL/SQL
 * o2m matrix, builds AutoCubeData and an Analyze over it, and generates the cube build. The
 * accuracy, ratio and always-allowed-rows setters must be called before start, because run reads
 * those fields. Results stay in public fields: analyzeExcel, autoCubeData, autoCubeBuild,
 * factTableRowCount and timeForFactAnalysis. err holds the message of any exception run caught.
 */
package oracle.schema.analysis.upload;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

import oracle.schema.analysis.core.Analyze;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.ColumnType;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.GlobalEnv;

public class ParallelFactAnalysis implements Runnable {
  /**
   * Set by run once AutoCubeData is built; stays null if an earlier step throws.
   */
  public Analyze analyzeExcel;
  private TableFormatScanner tableFormatScanner;
  private boolean createResultFile = false;
  /**
   * Set on the first call to start; while it is non-null, start creates no further thread.
   */
  public Thread thread;
  public AutoCubeData autoCubeData;
  public AutoCubeBuild autoCubeBuild;
  private String threadName = "ParallelFactAnalysis Thread";
  /**
   * Reset to empty by the constructor and by start; run stores a caught exception's message here,
   * so a caller can check it after joining thread.
   */
  public String err;
  private UnifiedReader reader;
  private String excelPathOrEssDatasoure;
  private String specifiedSheetName;
  public boolean emptyDimList = false;

  /**
   * Nanoseconds from the start of loading to the end of cube generation; stays 0 if run throws
   * before the end.
   */
  public long timeForFactAnalysis = 0L;
  public long factTableRowCount;
  private Object jdbc;
  private String factTable;
  private float factDimRatio;
  private int dimAlwaysAllowedRows;
  private double accuracy;
  /**
   * Supplies the replacement o2m matrix and the CD values shown in the debug dumps; it must be
   * non-null whenever GlobalEnv.usePLSQL4O2M is set.
   */
  private PLSQLAVPackage pLSQLResults  = null;

  private static final Semaphore okToexecute = new Semaphore(4); // at most 4 analyses run at once


  public ParallelFactAnalysis(UnifiedReader reader,
                              TableFormatScanner scanExcel_,
                              String excelPathOrEssDatasoure_,
                              String specifiedSheetName_,
                              boolean _emptyDimList,
                              PLSQLAVPackage pLSQLResults
                              ) {
    this.reader = reader;

    this.tableFormatScanner = scanExcel_;
    this.specifiedSheetName = specifiedSheetName_;
    this.excelPathOrEssDatasoure = excelPathOrEssDatasoure_;
    // The fact table name is the source string itself; it names the thread and becomes the
    // AutoCubeData table name for database sources.
    this.factTable = excelPathOrEssDatasoure;
    this.threadName = "ParallelFactAnalysis " + factTable;
    this.emptyDimList = _emptyDimList;
    this.pLSQLResults = pLSQLResults;
    
    this.err = "";
    
    // The permit is taken here in the caller's thread, so a fifth construction blocks until some
    // run releases one in its finally block; run must therefore be invoked for each instance.
    try {
      okToexecute.acquire();
    }catch (InterruptedException e) {
      
    }
    AnalysisLogger.log("Created " + this.threadName);
  }

  public String getFactTable() {
    return factTable;
  }

  @Override
  public void run() {
   
    AnalysisLogger.log("-- Started " + this.threadName);

    try {
      // Timing starts before loading, so the logged time covers load, merge, analysis and cube
      // generation.
      long tmp = System.nanoTime();
      this.factTableRowCount = loadData(reader, tableFormatScanner);
      // Must follow loadData, because it overwrites the o2m matrix the scanner built while
      // loading.
      mergepLSQLResultsInToScanExcel();

      autoCubeData = this.generateAutoCubeData(excelPathOrEssDatasoure, specifiedSheetName, tableFormatScanner, reader.getReaderType());
      // The cap starts at the scanned row count and is scaled only above dimAlwaysAllowedRows,
      // e.g. 10000 rows with 500 allowed and ratio 0.1 gives 1000, while 400 rows stay 400; a
      // ratio of 0 or below leaves the full count.
      long maxAlowedDimRows = autoCubeData.tableFormatScanner.excelReader.getRowCount();
      if(maxAlowedDimRows > this.dimAlwaysAllowedRows)
      {
        if(this.factDimRatio > 0)
          maxAlowedDimRows = ((long) (maxAlowedDimRows * this.factDimRatio));
      }
      autoCubeData.setMaxAlowedDimRows(maxAlowedDimRows);
      analyzeExcel = generateAnalyzeExcel(autoCubeData);

      // These assignments replace any mode set in generateAutoCubeData; with emptyDimList true the
      // working mode becomes ATTRIBS_AS_ATTRIBS while the original mode stays OAV.
      autoCubeData.origDimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV;

      if(!emptyDimList)
        autoCubeData.dimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
      else
        autoCubeData.dimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;

      autoCubeBuild =autoCubeData.generateCubeData(analyzeExcel, tableFormatScanner ,createResultFile);
      reader.finish();

      this.timeForFactAnalysis = System.nanoTime() - tmp;
      // Dividing nanoseconds by 1,000,000 gives whole milliseconds, e.g. 2,500,000,000 ns logs
      // 2500 ms.
      AnalysisLogger.log("ParallelFactAnalysis " + factTable + " Execution Time: " +
                         this.timeForFactAnalysis / 1000000 + " ms");
      
    }catch (SQLException e) {
      AnalysisLogger.log("ParallelFactAnalysis Failed");
      err = e.getMessage();
      // Only the SQLException path finishes the reader after a failure; the general catch below
      // leaves it as it is.
      try {
        reader.finish();
      }catch (Exception e1) {}
    }catch (Exception e) {
      AnalysisLogger.log("ParallelFactAnalysis Failed");
      err = e.getMessage();
    }finally {
          // Released on success and on failure alike, letting a blocked constructor proceed.
          okToexecute.release();
    }

    AnalysisLogger.log("-- Finished " + this.threadName);
  }


  /**
   * Skips scanning entirely when every header has a forced designation and the reader is not smart
   * XLSX. Otherwise smart XLSX readers load metadata first, JDBC readers report their row count,
   * and the scanner loads the rows. Exceptions are only logged, so run continues with whatever the
   * scanner holds. The returned count is updated only on the JDBC path.
   */
  private long loadData(UnifiedReader reader, TableFormatScanner tableFormatScanner) {
    ReaderType type = reader.getReaderType();
    try
    {
      if (tableFormatScanner.loadHeaderRowAreAllHardHints() && type !=  ReaderType.READER_SMART_XLSX)
      {
        AnalysisLogger.log("All headers are with Forced Designations");
      }
      else
      {
        if (type == ReaderType.READER_SMART_XLSX)
        {
          reader.loadMetadata();
        }
        else if (type == ReaderType.READER_JDBC)
        {
          factTableRowCount = reader.getRowCount();
        }

        tableFormatScanner.loadExcel(reader);
        AnalysisLogger.logDebug("fact:\n" +
                                tableFormatScanner.saxExcelAnalysis.toString(tableFormatScanner.saxExcelAnalysis.o2m));
      }
    }
    catch (Exception e)
    {
      AnalysisLogger.log(e.getMessage());
    }

    return factTableRowCount;
  }
  
  /**
   * With the debug flag set, both matrices, their differences and o2o are logged before
   * replacement. The same array is then assigned to saxExcelAnalysis, so both objects share one
   * matrix.
   */
  private void mergepLSQLResultsInToScanExcel() {
    if (GlobalEnv.usePLSQL4O2M) {
      if (GlobalEnv.usePLSQL4O2MDEBUG) {
        debugPrint("tableFormatScanner.o2m", tableFormatScanner.o2m);      
        debugPrint("pLSQLResults.o2m", pLSQLResults.getO2m());
        debugPrint("diffs", tableFormatScanner.o2m, pLSQLResults.getO2m());
        debugPrint("pLSQLResults.o2o", pLSQLResults.getO2o());
      }
      tableFormatScanner.o2m = pLSQLResults.getO2m();
      tableFormatScanner.saxExcelAnalysis.o2m = tableFormatScanner.o2m;
    }
  
  }

  /**
   * Logs a square matrix starting at index 1. The first line holds column numbers mod 10, so
   * column 12 prints 2. Each row line then shows a blank for true and '*' for false, followed by
   * that column's header text and CD value. Row width is taken from o2m.length, so the matrix must
   * be square.
   */
  private void debugPrint(String string, boolean[][] o2m) {
    
    AnalysisLogger.log(string);
     
    StringBuilder sbLog = new StringBuilder();
    
    sbLog.append("\t");
    for (int i = 1; i < o2m.length; i++) {
      sbLog.append(i % 10);
      sbLog.append(" ");
    }
    AnalysisLogger.log(sbLog.toString());
    
    int ind = 0;
    
    reader.getHeaderRow();
    
    for (int i = 1; i < o2m.length; i++) {
      sbLog = new StringBuilder();
      sbLog.append(i);
      sbLog.append("\t");
      for (int j = 1; j < o2m.length; j++) {             
        sbLog.append(o2m[i][j] ? "  " : "* ");
      }
      AnalysisLogger.log(sbLog.toString() +tableFormatScanner.getHeaderText(i) + "(" + getCD(i) + ")");
    }
    AnalysisLogger.log();
  }
  
  /**
   * Same layout, but '*' marks cells where the two matrices differ; both sizes follow o2m1.length,
   * so o2m2 must be at least that large.
   */
  private void debugPrint(String string, boolean[][] o2m1, boolean[][] o2m2) {
    
    AnalysisLogger.log(string);
     
    StringBuilder sbLog = new StringBuilder(string);
    
    sbLog.append("\t");
    for (int i = 1; i < o2m1.length; i++) {
      sbLog.append(i % 10);
      sbLog.append(" ");
    }
    AnalysisLogger.log(sbLog.toString());
    
    for (int i = 1; i < o2m1.length; i++) {
      sbLog = new StringBuilder();
      sbLog.append(i);
      sbLog.append("\t");
      for (int j = 1; j < o2m1.length; j++) {             
        sbLog.append(o2m1[i][j] == o2m2[i][j] ? "  " : "* ");
      }
      AnalysisLogger.log(sbLog.toString() +tableFormatScanner.getHeaderText(i) + "(" + getCD(i) + ")");
    }
    AnalysisLogger.log();
  }
  
  /**
   * Delegates to pLSQLResults, so it needs that package to be non-null.
   */
  long getCD(int colId) {
    return pLSQLResults.getCD(colId);
  }
  
  long getCD(String colName) {
    return pLSQLResults.getCD(colName);
  }

  /**
   * Logs the title directly followed by each o2o value and a space, all on one line.
   */
  private void debugPrint(String string, int[] o2o) {
     StringBuilder sbLog = new StringBuilder(string);
     for (int i = 0; i < o2o.length; i++) {
       sbLog.append(o2o[i]);
       sbLog.append(" ");         
     }
     AnalysisLogger.log(sbLog.toString());
  }
  
  /**
   * Builds AutoCubeData from the scanner's column types, column count and offset, plus
   * this.accuracy. For Essbase or JDBC readers the table name is set to factTable when jdbc is
   * non-null, when the source contains both "jdbc:" and "OAV:", or when the sheet is
   * discoverDimensionTables. An Essbase reader with jdbc set also gets OAV mode.
   */
  private AutoCubeData generateAutoCubeData(String excelPathOrEssDatasoure,
                                            String sheetName,
                                            TableFormatScanner tableFormatScanner,
                                            ReaderType type)
  {
    ColumnType[] columnTypes = tableFormatScanner.setAndRetrieveColumnsType();
    AutoCubeData autoCubeData = new AutoCubeData(tableFormatScanner, columnTypes, excelPathOrEssDatasoure, sheetName);
    autoCubeData.setColumnsCounts(tableFormatScanner.getColumns());
    autoCubeData.setColumnOffset(tableFormatScanner.getColumnOffset());
    autoCubeData.setAccuracy(this.accuracy);

    boolean oav =excelPathOrEssDatasoure.contains("jdbc:") && excelPathOrEssDatasoure.contains("OAV:");
    if ((type == ReaderType.READER_ESSBASE || type == ReaderType.READER_JDBC) &&
        (jdbc != null || oav || "discoverDimensionTables".equals(sheetName)))
    {
      if(type == ReaderType.READER_ESSBASE && jdbc !=null)
        autoCubeData.dimDesignationMode = oracle.schema.analysis.core.AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
      autoCubeData.setTableName(factTable);
    }

    return autoCubeData;
  }

  public double getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(double accuracy) {
    this.accuracy = accuracy;
  }

  /**
   * prepareAnalyzeTabularData must run before run hands this Analyze to generateCubeData.
   */
  public Analyze generateAnalyzeExcel(AutoCubeData autoCubeData) {
    Analyze analyzeExcel = new Analyze(autoCubeData);
    analyzeExcel.prepareAnalyzeTabularData();
    return analyzeExcel;
  }

  public boolean isOracleDB() {
    // A plain substring test on the source string; null gives false.
    return excelPathOrEssDatasoure != null && excelPathOrEssDatasoure.contains("jdbc:oracle");
  }

  /**
   * Clears err before launching; the thread is created and started only on the first call.
   */
  public void start () {

    this.err = "";
    if (this.thread == null) {
      this.thread = new Thread(this, threadName);
      this.thread.start ();
   }
  }

  /**
   * Read by run when capping dimension rows; values of 0 or below disable the scaling.
   */
  public void setFactDimRatio(float factDimRatio)
  {
    this.factDimRatio = factDimRatio;
  }
  public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows)
  {
    this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
  }

}
