/*
 * Writes a plain-text run log through a single OutputStreamWriter held in _out. Each constructor
 * picks the sink (a supplied writer, a supplied stream, or a file named from a base name plus the
 * start timestamp) and then calls setWriter, which builds the stream, buffer and writer chain
 * where needed and fixes the line terminator. log and logLabel write into _out, while the tool,
 * process and step methods frame sections with ToolLoggerResources messages and keep each name for
 * the matching end message. closeLog flushes and closes the writer and sets _out to null, after
 * which every write call does nothing.
 */
package oracle.dbtools.raptor.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.dbtools.util.Logger;

public class ToolLogger
{
  /**
   * Stays null for the writer and stream constructors unless setFile is called, and then getURL
   * returns null and isFileUsed returns false.
   */
  private File _file;

  /**
   * _outs feeds _bouts, which feeds _out; only _out is written to, and every write first checks it
   * for null.
   */
  private OutputStream _outs;
  private BufferedOutputStream _bouts;
  protected OutputStreamWriter _out;

  /**
   * Read from the file.encoding system property while fields are initialised; the constructors
   * that take an encoding overwrite it before setWriter builds the writer.
   */
  private String _encoding = getEncoding();
  /**
   * Null until setTerm() copies the platform line separator in, which setWriter does.
   */
  private String _eol;
  private String _logName;
  /**
   * Starts empty, so logToolEnd before logToolStart reports an empty tool name.
   */
  private String _toolName = "";
  private String _processName;
  private String _stepName;

  /**
   * Pattern with no spaces or colons, used both for the file name suffix and for the end time.
   */
  private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
  private String _startTime;
  private String _endTime;

  public ToolLogger() {
    
  }
    /**
     * @param osWriter
     */
    public ToolLogger(OutputStreamWriter osWriter) {
        // The writer is used as given, so its own encoding applies; setWriter only sets the
        // terminator here.
        _startTime = getStartTime();
        _out = osWriter;
        setWriter();
    }

    /**
     * @param outputStream
     */
    public ToolLogger(OutputStream outputStream) {
        // setWriter wraps the stream in a buffer and a writer using the encoding in _encoding.
        _startTime = getStartTime();
        _outs = outputStream;
        setWriter();
    }
    
    /**
     * @param file
     */
    public ToolLogger(File file) {
        // setWriter opens a FileOutputStream on this file, which replaces any existing contents.
        _startTime = getStartTime();
        _file = file;
        setWriter();
    }
    
    /**
     * @param file
     * @param encoding
     */
    public ToolLogger(File file, String encoding) {
    	// The encoding must be stored before setWriter, because that is where the writer is
    	// created with it.
    	_startTime = getStartTime();
        _file = file;
    	_encoding = encoding;
        setWriter();
    }
    
  /**
   * @param encoding
   */
  public ToolLogger(String encoding) {
    // Uses the TOOL resource string as the base file name, placed in the user's home directory
    // with a .log extension.
    this(ToolLoggerResources.getString(ToolLoggerResources.TOOL), encoding);
  }

  /**
   * @param importFileName
   * @param encoding
   */
  public ToolLogger(String importFileName, String encoding) {
      // The null extension and directory fall back to .log and the user's home directory in the
      // four-argument constructor.
      this(importFileName, encoding,null);
  }
    /**
     * @param importFileName
     * @param encoding
     * @param extension
     */
    public ToolLogger(String importFileName, String encoding, String extension) {
        this(importFileName, encoding, extension, null);
    }
    
    /**
     * @param importFileName
     * @param encoding
     * @param extension
     * @param genDirPath
     */
    public ToolLogger(String importFileName, String encoding, String extension, String genDirPath) {
        // The extension is appended as given, so it needs its own dot; for example, base name
        // export with null extension and null directory gives the home directory, then export_,
        // the start timestamp and .log.
        final String ext = extension==null?".log":extension;
      this._encoding = encoding;
      _startTime = getStartTime();
        final String dir;
        if(genDirPath==null || genDirPath.isEmpty())
            dir = getUserDirectory();
        else
            dir = genDirPath;
        String tmpdir = dir;
      // A separator is added only when the directory lacks one, so a directory given with or
      // without a trailing separator yields exactly one.
      if (!tmpdir.endsWith(File.separator))
        tmpdir = tmpdir + File.separator;
      this._logName = (tmpdir + importFileName + "_" + this._startTime + ext);
      this._file = new File(this._logName);
    
      setWriter();
    }
 
    public String getStartTime()
    {
      // The first call fixes the timestamp; constructors call this first, so the value is
      // construction time and later calls, including logToolStart, reuse it.
      if (_startTime == null) {
        _startTime = _dateFormat.format(new Date());
      }
  
      return _startTime;
    }
  
    public File getFile()
    {
      return _file;
    }
    
    /**
     * @param file
     */
    public void setFile(File file)
    {
        _file = file;
    }

  
    /** 
     * create the stream writer if it was not passed into the constructor 
     */
    public void setWriter()
    {
        try {
            // A writer passed to the constructor is left alone; otherwise a file stream is opened
            // unless a stream was supplied, then wrapped in a buffer and a writer in _encoding.
            if (_out == null) {
                if( _outs == null)
                    this._outs = new FileOutputStream(_file.getPath());
                this._bouts =  new BufferedOutputStream(this._outs);
                this._out = new OutputStreamWriter(this._bouts, this._encoding);
            }
            // Runs for every sink, including a supplied writer, and keeps any terminator already
            // set.
            setTerm();
        } catch (IOException io) {
            // Failing to open the file or an unknown encoding lands here; _out stays null, so
            // later log calls write nothing, and the failure appears only as Logger warnings.
            if (_file != null) {
                String msg1 = ToolLoggerResources.getString(ToolLoggerResources.LOG_FILE_CREATION_ERROR);
                String msg2 = _file.getPath() + _file.getName();
                error(io,msg1,msg2);
            } else {
                String msg1 = ToolLoggerResources.getString(ToolLoggerResources.LOG_FILE_CREATION_ERROR);
                String msg2 = "ExtractLog";
                error(io,msg1,msg2);
            }
        }
    }

    public OutputStreamWriter getWriter()
    {
        return this._out;
    }

    public String getLogName()
    {
      return _logName;
    }
    
    /**
     * @return default termination character
     */
    /* 
     * getDefaultTerm should be used to get the default string that terminates a text line appended to the log.
     * term should then be used by the other internal methods to decide how to terminate a line.
     * setTerm should be used by clients of ToolLogger to change the termination string from the defalt value e.g. from "\n" to " "
     */
    public String getDefaultTerm()
    {
      return System.getProperty("line.separator");
    }
    /**
     * @return encoding
     */
    public String getEncoding()
    {
    	return System.getProperty("file.encoding");
    }

    /**
     * @return user home directory
     */
    public String getUserDirectory()
    {
        return System.getProperty("user.home");
    }
    /**
     * @param text, written followed by the line terminator
     */
    public void log( String text )
    { 
        log(text,false);
    }
    /**
     * @param text, written followed by the line terminator
     */
    public void log(String text, boolean forceDisplay)
    {
      // The terminator is added only when the text does not already end with it, so with
      // terminator \n the text done is written as done\n and done\n is written unchanged.
      try {
        if (_out != null)
          _out.write(text + (text.endsWith(getTerm()) ? "" : getTerm()));
      } catch (IOException e) {
        Logger.warn(ToolLogger.class,e);
      }
    }
    /**
     * @param text, written without a line terminator
     */
    public void logLabel( String text )
    { 
        logLabel(text,false);
    }
    /**
     * @param text, written without a line terminator
     */
    public void logLabel(String text, boolean forceDisplay)
    {
      try {
        if (_out != null)
          _out.write(text);
      } catch (IOException e) {
          Logger.warn(ToolLogger.class,e);
      }
    }
    /**
     * @param text
     */
    public void logToolStart( String text )
    {
      _toolName = text;
      // The text equals the terminator, so it is written once with nothing added, giving a blank
      // line before the start message.
      log(getTerm());
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_TOOL_START, text, _startTime));
    }

    public void logToolEnd()
    {
      // The end time is taken at this call, while the tool name is whatever logToolStart last
      // stored.
      _endTime = _dateFormat.format(new Date());
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_TOOL_END, _toolName, _endTime));
    }
  
    /**
     * @param text
     */
    public void logProcessStart( String text )
    {
      _processName = text;
      // The separator comes before the start message here and after the end message in
      // logProcessEnd, so each process block is framed by separators.
      log(ToolLoggerResources.getString(ToolLoggerResources.LOG_SEPARATOR));
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_PROCESS_START, text));
    }

    public void logProcessEnd()
    {
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_PROCESS_END, _processName));
      log(ToolLoggerResources.getString(ToolLoggerResources.LOG_SEPARATOR));
    }
    /**
     * @param text
     */
    public void logStepStart( String text )
    {
      // Only one step name is kept, so starting a second step before ending the first makes both
      // end messages use the second name.
      _stepName = text;
      log(ToolLoggerResources.getString(ToolLoggerResources.LOG_SEPARATOR));
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_STEP_START, text));
    }

    public void logStepEnd()
    {
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_STEP_END, _stepName));
      log(ToolLoggerResources.getString(ToolLoggerResources.LOG_SEPARATOR));
    }
    /**
     * @param start
     */
    public void logElapsedTime( long start )
    {
      // start must be a System.currentTimeMillis value; getElapsedTime renders the difference as
      // hh:mm:ss.mmm.
      log(ToolLoggerResources.format(ToolLoggerResources.TIMINGELAPSED, getElapsedTime(start)));
    }
  
    /**
     * @param start
     */
    public void logElapsedTotalTime( long start )
    {
      log(ToolLoggerResources.format(ToolLoggerResources.TIMINGELAPSEDTOTAL, getElapsedTime(start)));
    }
  
    /**
     * @param text
     */
    public void logWarning( String text )
    {
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_WARNING, text), true);
    }
  
    /**
     * @param text
     */
    public void logError( String text )
    {
      log(ToolLoggerResources.format(ToolLoggerResources.LOG_ERROR, text), true);
    }
  
    /**
     * @param t
     */
    public void logException( Throwable t )
    {
      if (t != null) {
        final String text = getExceptionText( t );
        log(ToolLoggerResources.format(ToolLoggerResources.EXCEPTION, text));
      }
    }
  
    /**
     * @param t
     */
    protected String getExceptionText( Throwable t )
    {
      // Prefer the cause's description; fall back to the throwable itself
      // when there is no message
      String text = t.getLocalizedMessage();
      // A cause takes precedence over the throwable's own message, and its toString includes the
      // cause's class name.
      if (t.getCause() != null) {
        text = t.getCause().toString();
      }
      // Reached only when there is no cause and no message, so the throwable's own toString is
      // used.
      if (text == null) {
        text = String.valueOf(t);
      }
  
      return text;
    }
  
    /**
     * @param url
     */
    public void logHref( final URL url )
    {
      if (_out != null)
        log(url.toExternalForm());
    }

    public void flushLog()
    {
      try {
        if (_out != null)
          _out.flush();
      } catch (IOException e) {
          Logger.warn(ToolLogger.class,e);
      }
    }
  
    public void finished()
    {
      closeLog();
    }
  
    public void closeLog()
    {
      try {
        if (_out != null) {
          _out.flush();
          _out.close();
          _out = null;
        }
        // Dropping the stream references means a later setWriter would open _file again from the
        // start, replacing what was written.
        this._outs=null;
        this._bouts=null;
      } catch (IOException e) {
          Logger.warn(ToolLogger.class,e);
      }
    }
  
    public boolean isFileUsed()
    {
        // True only when the file exists with some content; text still buffered in an open writer
        // does not count until it is flushed.
        return (_file != null && _file.exists() && _file.length() > 0);
    }
  
    public void deleteEmptyFile()
    {
        // Call this after closeLog or flushLog, because unflushed text leaves the file at length
        // zero and the file would be deleted.
        if(_file != null && _file.exists() && _file.length() == 0)
            _file.delete();
    }
    /**
     * set default terminator for log output
     */
    public void setTerm()
    {
    	// Only fills an unset terminator, so one chosen with setTerm(String) survives a later
    	// setWriter call.
    	if (_eol == null) {
    		_eol = getDefaultTerm();
    	}
    }
    
    /**
     * @return the current terminator for log output
     */
    public String getTerm()
    {
    	return _eol;
    }
    
    /**
     * @param eol, set terminator for log output
     */
    public void setTerm(String eol) 
    {
    	// Affects later log calls; for example a space makes successive log lines run together on
    	// one line.
    	_eol = eol;
    }
  
    public URL getURL()
    {
      // Null when there is no file or when the conversion fails; a failure is logged as a warning.
      URL url = null;
      try {
          if(_file==null)
              return null;
        url = _file.toURI().toURL();
      } catch (Exception ex) {
          Logger.warn(ToolLogger.class,ex);
      }
      return url;
    }
  
    public static String getTempDir() throws IOException {
      // A throwaway temp file is created only to learn the default temp directory and is then
      // deleted; an IOException comes from the creation.
      File tmpFile = File.createTempFile("pref", "suf");
      String tmpDir = tmpFile.getParentFile().getPath();
      tmpFile.delete();

      return tmpDir;
    }

    /**
     * @param start
     * @return elapsed time as hh:mm:ss.mmm
     */
    public static String getElapsedTime(long start) 
    {
      long stop = System.currentTimeMillis();
      long interval = stop-start;
  
      // For 3723456 ms: 456 ms remain, 3723 s gives 3 s and 62 min, and 62 min gives 2 min and 1
      // h, so the result is 01:02:03.456; hours are not wrapped, so 100 h prints as 100.
      long totalMilliseconds = stop - start;
      long remainderMilliseconds = totalMilliseconds % 1000;
      long totalSeconds = totalMilliseconds / 1000;
      long remainderSeconds = totalSeconds % 60;
      long totalMinutes = totalSeconds / 60;
      long remainderMinutes = totalMinutes % 60;
      long totalHoures = totalMinutes / 60;
  
      return leadingZeroIfLessThanTen(totalHoures) + 
             ":" +leadingZeroIfLessThanTen(remainderMinutes) +
             ":" +leadingZeroIfLessThanTen(remainderSeconds) +
             "." + leadingTwoZerosIfLessThanTen(remainderMilliseconds);
    }
  
    private static String leadingZeroIfLessThanTen(long in) {
      String prepend = "";
      if (in < 10) prepend = "0";
      return prepend + in;
    }
  
    /**
     * Pads to three digits, so 7 gives 007 and 45 gives 045.
     */
    private static String leadingTwoZerosIfLessThanTen(long in) {
      String prepend = "";
      if (in < 100) prepend = "0";
      if (in < 10) prepend = "00";
      return prepend + in;
    }
  
  
  
    // Error reporting
  
    public void error(Exception e) {
        Logger.warn(ToolLogger.class,e);
    }
    
    public void error(String msg) {
        Logger.warn(ToolLogger.class,msg);
    }
    
    /**
     * Each non-null argument goes out as its own warning, exception first.
     */
    public void error(Exception e, String msg1, String msg2) {
        if(e!=null)
            Logger.warn(ToolLogger.class,e);
        if(msg1 != null)
            Logger.warn(ToolLogger.class,msg1);
        if(msg2 != null)
            Logger.warn(ToolLogger.class,msg2);
    }
}
