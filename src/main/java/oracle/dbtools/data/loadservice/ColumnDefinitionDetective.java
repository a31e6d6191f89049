/*
 * Guesses a column's SQL type, precision, scale and date mask from sample rows of loaded data.
 * detect walks one field's rows, testing each non-empty value as a number through the locale-aware
 * parser and, once the number test fails, as a date or timestamp by trying masks through
 * DateValidator; a mask is kept only when it validates every row. Temporal search state is kept in
 * fields between rows, so temporalInit runs at the start of each detect and detectFormat call.
 * Static helpers round, default or cap a precision by type.
 */
package oracle.dbtools.data.loadservice;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.model.DataType;
import oracle.dbtools.data.model.LoadField;
import oracle.dbtools.data.validators.DateValidator;

public class ColumnDefinitionDetective {
        
  /**
   * Matches a whole value of 2 to 10 lowercase letters, digits, '-', '.' or '+' ending in a colon,
   * such as "http:", which is then never taken as temporal.
   */
  private static Pattern _uriPattern = Pattern.compile( "^[a-z0-9-\\.\\+]{2,10}:$");
  private Locale _locale;
  /**
   * Parses numbers with the locale's grouping and decimal separators, or the JVM default locale
   * when none is given.
   */
  private NumberFormat _fmt;
  private DateValidator _dateValidator = new DateValidator();
 
  
  
  public ColumnDefinitionDetective() {
    this( null, null);
  }

  /**
   * A non-null separator replaces the decimal separator of the number parser after the locale is
   * applied.
   */
  public ColumnDefinitionDetective(Locale locale, Character nlsDecimalSeparator) {
    _locale = locale;
    if (_locale != null) {
      _fmt = (DecimalFormat) DecimalFormat.getInstance(_locale);
      _dateValidator.setLocale(_locale);
    } else {
      _fmt = (DecimalFormat) DecimalFormat.getInstance();
    }
    if( nlsDecimalSeparator != null) {
      if( _fmt instanceof DecimalFormat) {
        DecimalFormatSymbols symbols = ((DecimalFormat)_fmt).getDecimalFormatSymbols();
        symbols.setDecimalSeparator(nlsDecimalSeparator);
        ((DecimalFormat)_fmt).setDecimalFormatSymbols(symbols);
      }      
    }
  }
  
  /**
   * The arrays are stored as given and replace the defaults for every later detection.
   */
  public void setMasks( String[] dateMasks, String[] timestampMasks, String[] timestamptzMasks) {
    _dateMasks = dateMasks;
    _timestampMasks = timestampMasks;
    _timestamptzMasks = timestamptzMasks;
  }

  public void detect(List<Object[]> dataList, LoadField field, boolean isHeader) {
    boolean canBeNumber = true;
    boolean canBeTemporal = true;
    Column column = field.getColumn(); 
    // The field's source column id indexes each row array.
    int columnIndex = field.getColumn().getSourceColID();
    // Scratch column that receives each value's parsed precision and scale and, once found, the
    // temporal type and mask.
    Column dColumn = new Column();
    dColumn.setSourceColID( column.getSourceColID());
    int defPrecision = column.getPrecision();
    int intPrecision = 0;
    // A preset precision is restored if the column ends up as text; without one, the scan must
    // read every row to find the longest value.
    boolean isDefPrecision = (column.getPrecision() != 0);
    boolean _isHeader = isHeader;

    temporalInit();
    // Precision is cleared so it can collect the longest text length seen.
    column.setPrecision(0);
    
    // Scanning stops early only when neither a number nor a temporal type is still possible and a
    // preset precision exists.
    for (Iterator<Object[]> it = dataList.iterator(); it.hasNext() && (canBeNumber || canBeTemporal || !isDefPrecision);) {
      
      dColumn.setPrecision(0);
      dColumn.setScale(0);
      dColumn.setFormat( "");
      
      // The first row is skipped once as a header.
      if( _isHeader) {
        it.next();
        _isHeader = false;
      }  else {
        
        Object[] row = it.next();
        String data = null;
        // Short rows and null cells count as empty and rule out no type.
        if( columnIndex < row.length && row[columnIndex] != null) {
          data = row[columnIndex].toString();
        }
        if( data != null && data.length() > 0) {
          // Passing true rejects whole numbers of two or more digits with a leading zero, e.g.
          // "0123", so codes stay text; "0" and "07" still pass.
          if( canBeNumber && isNumber( data, dColumn, true)) {
           // Integer digits (precision minus scale) and scale are tracked separately. Example:
           // "12.5" gives 2 integer digits and scale 1, and "1234" gives 4 and 0, so the final
           // type is NUMBER(5,1).
           if( dColumn.getPrecision() - dColumn.getScale() > column.getPrecision() - column.getScale()) {
             if( intPrecision < dColumn.getPrecision() - dColumn.getScale()) {
               intPrecision = dColumn.getPrecision() - dColumn.getScale();
             }               
            }
            if( column.getScale() < dColumn.getScale()) {
              column.setScale( dColumn.getScale());
            }
          } else {
            // Precision is measured in characters only from this row onward.
            canBeNumber = false;
            if( column.getPrecision() < data.length()) {
              column.setPrecision( data.length());
            }
          }

          // A value still accepted as a number clears canBeTemporal, so a column can only become
          // temporal if the number test fails on its first non-empty value.
          if ( !(!canBeNumber && canBeTemporal && isTemporal(data, dColumn, dataList, isHeader)) ) {
            canBeTemporal = false;
          }
        }
      }
      // Once both number and temporal are ruled out, the preset precision returns and the loop
      // condition ends the scan.
      if(    !canBeNumber && !canBeTemporal && isDefPrecision) {
        column.setPrecision(defPrecision);
      }
    }
    if( canBeNumber) {
      // Final precision is the widest integer part plus the largest scale. Both are zero only when
      // no non-empty value was seen, which sends the column to VARCHAR2.
      column.setPrecision( intPrecision + column.getScale());
      if( column.getPrecision() == 0 && column.getScale() == 0) {
        canBeNumber = false;
      }
    }
    if( canBeNumber) {
      column.setType( DataType.NUMBER.toString());
    } else if( canBeTemporal && dColumn.getType() != null) {
      column.setType(dColumn.getType());
      column.setFormat(dColumn.getFormat());
    } else {
      column.setType( DataType.VARCHAR2.toString());
      column.setScale( 0);
      if( isDefPrecision) {
        column.setPrecision(defPrecision);
      }
    }
    // The chosen type, precision and scale are also recorded on the field as detected values.
    field.setDetectedType(column.getType());
    field.setDetectedPrecision(column.getPrecision());
    field.setDetectedScale(column.getScale());
  }
  
  /**
   * For a column already typed as a date or timestamp kind, sets its format to the first mask in
   * the matching list that fits a data value and validates every row.
   */
  public void detectFormat( List<Object[]> dataList, Column column, boolean isHeader){
    int columnIndex = column.getSourceColID();
    if (columnIndex < 0)
      return;
    boolean _isHeader = isHeader;
    String columnFormat = column.getFormat();
    temporalInit();
    
    String[] masks;
    // Type names are matched exactly; local time zone timestamps share the timestamp masks, and
    // any other type leaves the column untouched.
    if( column.getType().equals(DataType.DATE.toString())) {
      masks = _dateMasks;
    } else if( column.getType().equals(DataType.TIMESTAMP.toString())) {
      masks = _timestampMasks;
    } else if( column.getType().equals(DataType.TIMESTAMPTZ.toString())) {
      masks = _timestamptzMasks;
    } else if( column.getType().equals(DataType.TIMESTAMPLTZ.toString())) {
      masks = _timestampMasks;
    } else {
      return;
    }          
    
    int formatIndex = 0;
    for (Iterator<Object[]> it = dataList.iterator(); it.hasNext();) {
      if( formatIndex == -1) 
        return;
      if( _isHeader) {
        it.next();
        _isHeader = false;
      } else {
        Object[] row = it.next();
        if( columnIndex < row.length && row[columnIndex] != null ) {
          String data = row[columnIndex].toString();
          
          // A mask that fits this value but fails on another row moves the search to the next
          // mask.
          while (formatIndex != -1) {
            formatIndex = findValidFormat(data, column, masks, formatIndex);
            if (formatIndex != -1) {
              column.setFormat(masks[formatIndex]);
              if (isFormatValid(dataList, column, isHeader)) {
                return;
              } 
              formatIndex++;
              if (formatIndex >= masks.length) { 
               formatIndex = -1;
               // Running past the last mask puts the column's original format back.
               column.setFormat(columnFormat);
              }
            }
          }
        }
      }
    }
    // Reached when the rows run out without a full match; the original format is put back.
    column.setFormat(columnFormat);
  }
      
  
   /**
    * Succeeds only when the parser consumes the whole text; the value goes through its double
    * string form with a trailing ".0" removed, then BigDecimal. Example: with an English locale,
    * "1,234.50" gives 1234.5, so precision 5 and scale 1. Only on success are type, precision and
    * scale written to the given column; any exception gives false.
    */
   public boolean isNumber(String data, Column column, boolean detectCode) {
    String result = "";
    try {
      ParsePosition pp = new ParsePosition(0);
      Number num = _fmt.parse(data.toString(), pp);
      if (num == null) {
        return false;
        }
      result = "" + num.doubleValue();
      if ((pp.getIndex() < data.length()))
        return false;
      if (result.endsWith(".0")) {
        result = result.substring(0, result.length() - 2);
        }
      
      BigDecimal number = new BigDecimal(result);
      if (detectCode && number.scale() == 0 && number.precision() > 1 &&
          data.startsWith("0"))
        return false;
      column.setType(DataType.NUMBER.toString());
      column.setPrecision(number.precision());
      column.setScale(number.scale());
      
    } catch (Exception e) {
      return false;
    }
    return result.length() != 0;
  }

  /**
   * Masks are tried in this order, so an earlier mask wins when several validate the same data.
   */
  public static final String[] DATE_MASKS =
  {"DD-MON-RR", "RRRR-MM-DD", "RR-MM-DD", "RRRR-MON-DD","RR-MON-DD", "YYYY-MM-DD",  "YY-MM-DD", "YYYY-MON-DD", "YY-MON-DD", 
    "YYYY-MM-DD:HH24:MI:SS", "YYYY-MM-DD HH24:MI:SS",       
    "MM/DD/RRRR", "MM/DD/YY", "MM/DD/YYYY", 
    "MONTH DD, YYYY", "DD/MM/YYYY", 
    "Day, Month, RRRR" };

  
  public static final String[] TIMESTAMP_MASKS = {
    "YYYY-MM-DD HH24:MI:SS.FF", "YYYY-MM-DD:HH24:MI:SS.FF", 
    "YYYY-MM-DD HH24:MI:SS", "YYYY-MM-DD:HH24:MI:SS" };

  public static final String[] TIMESTAMPTZ_MASKS = {
    "YYYY-MM-DD HH24:MI:SS.FF TZH:TZM", "YYYY-MM-DD HH24:MI:SS.FF TZR"};

  /**
   * Active mask lists, initially the constants above and replaced by setMasks.
   */
  String[] _dateMasks = DATE_MASKS;
  String[] _timestampMasks = TIMESTAMP_MASKS;
  String[] _timestamptzMasks = TIMESTAMPTZ_MASKS;
  
  /**
   * Temporal search state kept across the rows of one detect call: the type and mask found, and
   * the next mask index to try.
   */
  String _temporalType;
  int    _formatIndex;
  String _format;
  
  public void temporalInit() {
    _formatIndex = 0;
    _temporalType=null;
    _format=null;
  }
  
  /**
   * Date masks are tried from the saved index, then timestamp masks from index 0; a mask counts
   * only if it fits this value and isFormatValid confirms it on every row. Any exception gives
   * false.
   */
  public boolean isTemporal(String data, Column column, List<Object[]> dataList, boolean isHeader) {
    
    try {
      Matcher matcher = _uriPattern.matcher(data);
      if( matcher.find()) {
        return false;
      }
      
      boolean mayContainTime = true;
      if( _temporalType == null) {
        if( data.contains(":")){
          mayContainTime = true;
        }
        if (data.contains("-") || data.contains("/") || data.contains(",") || mayContainTime) {
          while( _formatIndex != -1){
            _temporalType = DataType.DATE.toString();
            column.setType(_temporalType);
            _formatIndex = findValidFormat(data, column, _dateMasks, _formatIndex);
            if (_formatIndex != -1) {
              column.setType(_temporalType);
              _format = _dateMasks[_formatIndex];
              column.setFormat(_format);
              if (isFormatValid(dataList, column, isHeader)) {
                return true;
              } 
              _formatIndex++;
              if (_formatIndex >= _dateMasks.length) { 
                _formatIndex = -1;
              }
            }
          }
        }
        
        if( mayContainTime) {
          // The date search ends with the index at -1, so it is reset before the timestamp masks
          // are tried.
          _formatIndex = 0;
          while( _formatIndex != -1){
            _temporalType = DataType.TIMESTAMP.toString();
            column.setType(_temporalType);
            _formatIndex = findValidFormat(data, column, _timestampMasks, _formatIndex);
            if (_formatIndex != -1) {
              column.setType(_temporalType);
              _format = _timestampMasks[_formatIndex];
              column.setFormat(_format);
              if (isFormatValid(dataList, column, isHeader)) {
                return true;
              } 
              _formatIndex++;
              if (_formatIndex >= _timestampMasks.length) { 
                _formatIndex = -1; 
              }
            }
          }
        } else {
          return false;
        }
      } else {
        // Once a type and mask are found, later rows reuse them without checking, because
        // isFormatValid has already validated every row.
        column.setType(_temporalType);
        column.setFormat(_format);
        return true;
      }
      
    } catch( Exception e) {
      return false;
    }
    return false;
  }
  
  /**
   * Returns false if any non-null data cell fails the column's current type and mask; the header
   * row and short rows are skipped.
   */
  public boolean isFormatValid(List<Object[]> dataList, Column column, boolean isHeader) {
    boolean rtn  = true;
    Iterator<Object[]> it = dataList.iterator();
    int columnIndex = column.getSourceColID();
    int formatIndex = -1;
    while (it.hasNext()) {
      if( isHeader) {
        it.next();
        isHeader = false;
      } else {
        Object[] row = it.next();
        if( columnIndex < row.length && row[columnIndex] != null ) {
          String data = row[columnIndex].toString();
          if( !_dateValidator.validateData( column, data)) {
            rtn = false;  
          }
        }
      }
    }
    return rtn;
  }
  
  /**
   * Returns the index of the first mask that validates the value, or -1; the column is left
   * holding the last mask tried.
   */
  public int findValidFormat(String data, Column column, String[] formats) {
    int i = 0;
    for (String format : formats) {
      column.setFormat(format);
      if (_dateValidator.validateData(column, data))
        return i;
      i++;
    } 
    return -1;
  }
  
  /**
   * Same search but starting at index i, so callers can resume after a mask that fit one value but
   * not the whole column.
   */
  public int findValidFormat(String data, Column column, String[] formats, int i) {
    for ( ;i < formats.length; i++) {
      column.setFormat(formats[i]);
      if( _dateValidator.validateData(column, data))
        return i;
    } 
    return -1;
  }

  /**
   * Rounds a detected length up to a bucket size, e.g. 50 gives 128 and 0 to 16 give 26, with
   * VARCHAR2 lengths above 1500 giving 4000 and CHAR lengths above 1000 giving 2000. NUMBER and
   * FLOAT add 2 of headroom, capped at 38 and 126, e.g. NUMBER 10 gives 12. Other types keep their
   * precision.
   */
  public static int getRoundedPrecision(int precision, String type) {
    if (type.equals(DataType.VARCHAR2.toString()) || type.equals(DataType.NVARCHAR2.toString())) {
      if (isBetween(precision, 0, 16))
        return 26; 
      if (isBetween(precision, 17, 100))
        return 128; 
      if (isBetween(precision, 101, 200))
        return 256; 
      if (isBetween(precision, 201, 1000))
        return 1024; 
      if (isBetween(precision, 1001, 1500))
        return 2048; 
      return 4000;
    } 
    if (type.equals(DataType.CHAR.toString()) || type.equals(DataType.NCHAR.toString())) {
      if (isBetween(precision, 0, 16))
        return 26; 
      if (isBetween(precision, 17, 100))
        return 128; 
      if (isBetween(precision, 101, 200))
        return 256; 
      if (isBetween(precision, 201, 1000))
        return 1024; 
      return 2000;
    } 
    if (type.equals(DataType.NUMBER.toString()))
      return (precision < 36) ? (precision + 2) : 38; 
    if (type.equals(DataType.FLOAT.toString()))
      return (precision < 124) ? (precision + 2) : 126; 
    return precision;
  }
  
  public static boolean isBetween(int x, int lower, int upper) {
    // Both bounds are inclusive.
    return (lower <= x && x <= upper);
  }
  
  /**
   * A zero precision becomes the maximum length for character types; NUMBER and FLOAT always get
   * 38 and 126 whatever the input, and other types keep their precision.
   */
  public static int getDefaultPrecision(int precision, String type) {
    if (precision == 0) {
      if (type.equals(DataType.VARCHAR2.toString()) || type.equals(DataType.NVARCHAR2.toString()))
        return 4000; 
      if (type.equals(DataType.CHAR.toString()) || type.equals(DataType.NCHAR.toString()))
        return 2000; 
    } 
    if (type.equals(DataType.NUMBER.toString()))
      return 38; 
    if (type.equals(DataType.FLOAT.toString()))
      return 126; 
    return precision;
  }
  
  public static int getMaxPrecision(int precision, String type) {
    // NCHAR is capped at 4000 alongside VARCHAR2, while CHAR is capped at 2000; other types keep
    // their precision.
    if (type.equals(DataType.VARCHAR2.toString()) || type.equals(DataType.NCHAR.toString()) || type
      .equals(DataType.NVARCHAR2.toString()))
      return 4000; 
    if (type.equals(DataType.NUMBER.toString()))
      return 38; 
    if (type.equals(DataType.FLOAT.toString()))
      return 126; 
    if (type.equals(DataType.CHAR.toString()))
      return 2000; 
    return precision;
  }
}
