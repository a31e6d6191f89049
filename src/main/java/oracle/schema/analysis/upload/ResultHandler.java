/*
 * Writes analysis results to a text file under the directory given by AUTOCUBE_RESULT_PATH, in a
 * subdirectory chosen by the dimension designation mode. It also computes matching paths for
 * results and expected results. resultPath and suffix are static and shared by every instance: the
 * mode-based constructor rewrites resultPath, and the path-only constructor uses whatever value it
 * last got. The file is opened once during construction, and writeResult and close do nothing when
 * opening failed.
 */
package oracle.schema.analysis.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JDBCString;

public class ResultHandler {
  /**
   * Null until the mode-based constructor runs; while it is null, the path-only constructor
   * creates no file.
   */
  public static String resultPath = null;

  /**
   * Changes the extension of every file created afterwards, by any instance.
   */
  public static void setSuffix(String suffix) {
    ResultHandler.suffix = suffix;
  }
  public static String suffix = ".result";
  /**
   * Stays null when resultPath is unset or the file cannot be opened.
   */
  PrintWriter writer = null;

  public static final String DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS =
      "AttributesAsMultilevelResults";
  public static final String DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS =
      "AttributesAsFlatResults";
  public static final String DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS =
      "AttributesAsAttributesResults";
  public static final String DIR_DIM_DESIGNATION_MODE_ALL_FLAT =
      "AllFlat";
  public static final String DIR_CONVERT_TO_CSV =
      "ExcelToCsv";
  public static final String DIR_DIM_DESIGNATION_MODE_OAV =
      "OAV";
  public static final String DIR_DIM_DESIGNATION_MODE_OAV_DIM =
      "OAV_DIM";
  public static final String DIR_DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM =
      "OAV_SNOWFLAKE_DIM";


  /**
   * The environment value is read fresh on each construction, so the mode subdirectory is appended
   * only once. For example, AUTOCUBE_RESULT_PATH=/r, mode OAV and fileName sales.xlsx give
   * resultPath /r/OAV and the file /r/OAV/sales.xlsx.result. If the variable is unset, the process
   * exits with status 0.
   */
  public ResultHandler(String fileName, oracle.schema.analysis.core.AutoCubeData.DimDesignationMode dimMode) {
    resultPath = System.getenv("AUTOCUBE_RESULT_PATH");
    if(resultPath != null) {
      // new Directory based on mode
      addSubDirToBaseResultsDir(dimMode);
      try {
        // CreateFile keeps only the last component of this path, so what it changes is the name
        // given to sources containing "jdbc:".
        fileName = getResultPathForFile(fileName, dimMode);
      }catch(Exception e1)
      {
        AnalysisLogger.logError(e1.getMessage());
      }

      CreateFile(fileName);
    }
    else
    {
    AnalysisLogger.log("####################################################################");
    AnalysisLogger.log("AUTOCUBE_RESULT_PATH not defined in environment - please define it !");
    AnalysisLogger.log("####################################################################");
    System.exit(0);
    }
  }
  
  public  ResultHandler(String fullPathFile){
     CreateFile(fullPathFile);
  }

  /**
   * Places the file directly in resultPath, keeping only the name part of fileName and appending
   * suffix. mkdir creates just the last directory level, so the parent of resultPath must already
   * exist. Otherwise opening fails, the error is logged and writer stays null.
   */
  private void CreateFile(String fileName) {
    if (resultPath == null) {
      AnalysisLogger.log("AUTOCUBE_RESULT_PATH environment variable not defined. Skipping creation of result file.");
      return;
    }

    File fullPathFile = new File(fileName);
    File f = new File(resultPath, fullPathFile.getName() + suffix);
    String fullPath = f.getPath();

    File dir = new File(resultPath);
    if(!dir.exists())
    {
      dir.mkdir();
    }

    try
    {
      writer = new PrintWriter(fullPath);
    }catch(FileNotFoundException e){
      AnalysisLogger.log("Error can't write file " + fullPath + " Reason:" + e.getMessage());
    }
  }

  /**
   * Returns base/subdirectory/name without touching the file system, and throws when
   * AUTOCUBE_RESULT_PATH is unset. Sources containing "jdbc:" are named by JDBCString rather than
   * by the raw string.
   */
  public static String getResultPathForFile(String file, oracle.schema.analysis.core.AutoCubeData.DimDesignationMode dimMode) throws
      Exception {
    String path = System.getenv("AUTOCUBE_RESULT_PATH");
    if (path == null) {
      throw new Exception(
          "base path for results not set. Please set AUTOCUBE_RESULT_PATH");

    }
    String resultFileName = file;
    if (file.contains("jdbc:")) {
        resultFileName = JDBCString.combineNameFromJDBCString(file);
    }

    File fullPath = new File(path,getSubDirOfDimMode(dimMode));
    fullPath = new File(fullPath,resultFileName);
    return fullPath.getPath();
  }

  /**
   * Same layout as getResultPathForFile but rooted at AUTOCUBE_EXPECTED_RESULT_PATH, so the result
   * and expected files for one source and mode share a relative path.
   */
  public static String getExpectedResultPathForFile(String file, oracle.schema.analysis.core.AutoCubeData.DimDesignationMode dimMode) throws
      Exception {
    String path = System.getenv("AUTOCUBE_EXPECTED_RESULT_PATH");
    if (path == null) {
      throw new Exception(
          "base path for results not set. Please set AUTOCUBE_EXPECTED_RESULT_PATH");

    }
    String expectedResultFileName = file;
    if (file.contains("jdbc:")) {
      expectedResultFileName = JDBCString.combineNameFromJDBCString(file);
    }

    File fullPath = new File(path,getSubDirOfDimMode(dimMode));
    fullPath = new File(fullPath,expectedResultFileName);
    return fullPath.getPath();
  }

  /**
   * Rewrites the shared static resultPath, which changes the directory of every later file,
   * including those from the path-only constructor.
   */
  private void addSubDirToBaseResultsDir(oracle.schema.analysis.core.AutoCubeData.DimDesignationMode dimMode) {
    File path = new File(resultPath);
    String subDir = getSubDirOfDimMode(dimMode);
    path = new File(path,subDir);
    resultPath = path.getPath();
  }

  /**
   * Any mode not listed maps to UNKNOWN_DIM_DESIGNATION_MODE, and a null mode makes the switch
   * throw NullPointerException.
   */
  private static String getSubDirOfDimMode(oracle.schema.analysis.core.AutoCubeData.DimDesignationMode dimMode) {
    String subDir;
    switch (dimMode) {
      case DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS: {
        subDir = DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
        break;
      }
      case DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS: {
        subDir = DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
        break;
      }
      case DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS: {
        subDir = DIR_DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
        break;
      }
      case DIM_DESIGNATION_MODE_ALL_FLAT:{
        subDir = DIR_DIM_DESIGNATION_MODE_ALL_FLAT;
        break;
      }
      case CONVERT_TO_CSV:{
        subDir = DIR_CONVERT_TO_CSV;
        break;
      }
      case DIM_DESIGNATION_MODE_OAV:{
      subDir = DIR_DIM_DESIGNATION_MODE_OAV;
      break;
      }

      case DIM_DESIGNATION_MODE_OAV_DIM:{
      subDir = DIR_DIM_DESIGNATION_MODE_OAV_DIM;
      break;
      }
      case DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM:{
        subDir = DIR_DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
        break;
      }

      default: {
        subDir = "UNKNOWN_DIM_DESIGNATION_MODE";
        break;
      }
    }
    return subDir;
  }

  /**
   * print adds no line separator, so callers supply their own newlines; the writer was opened
   * without auto-flush, so output is certain to reach disk only after close.
   */
  public void writeResult(String fileContent) {
    if(writer!=null)
      writer.print(fileContent);
  }

public void close(){
  if(writer!=null)
  writer.close();
}

}
