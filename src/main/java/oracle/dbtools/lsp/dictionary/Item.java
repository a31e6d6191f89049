/*
 * Models one dictionary object by name, type and owner, and ranks types through a fixed table.
 * Lists sort with synonyms, tables and views first and unknown types or the limit marker last. The
 * same ranks decide which types count as second class.
 */
package oracle.dbtools.lsp.dictionary;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.util.Service;

public class Item 
implements Comparable<Item>
{
    public String name, type, owner;

    public Item(String name, String type, String owner) { 
      // Names and owners are stored double-quoted, except the name of a LIMIT_TYPE marker.
      this.name=LIMIT_TYPE.equals(type) ? name : Service.addDoubleQuote(name); 
      this.type=type; 
      this.owner=Service.addDoubleQuote(owner);
    }

    static public String LIMIT_TYPE = "LIMIT_TYPE";
    /**
     * LIMIT_TYPE must be initialized before MORE, because MORE's constructor compares against it;
     * orderedTypes is not built yet at this point, but the constructor does not use it.
     */
    static public Item MORE = new Item("...", LIMIT_TYPE, null);

    @Override
    public String toString() {
      return (owner==null? "" : owner) + "." + type + "." + name;
    }

    final static Map<String,Integer> orderedTypes = new HashMap<String,Integer>();
    static {
      int order = 0;
      orderedTypes.put("SYNONYM", order++);
      orderedTypes.put("TABLE", order++);
      orderedTypes.put("VIEW", order++);
      orderedTypes.put("PACKAGE", order++);
      orderedTypes.put("PACKAGE BODY", order++);
      orderedTypes.put("PROCEDURE", order++);
      orderedTypes.put("FUNCTION", order++);
      orderedTypes.put("TRIGGER", order++);
      orderedTypes.put("TYPE", order++);
      orderedTypes.put("INDEX", order++);
      orderedTypes.put("MATERIALIZED VIEW", order++);
      orderedTypes.put("MATERIALIZED VIEW LOG", order++);
      orderedTypes.put("OPERATOR", order++);
      orderedTypes.put("QUEUE", order++);
      orderedTypes.put("QUEUE TABLES", order++);
      orderedTypes.put("SEQUENCES", order++);
      orderedTypes.put("DATABASE LINKS", order++);
      orderedTypes.put("DIRECTORIES", order++);
      orderedTypes.put("EDITIONS", order++);
      orderedTypes.put("PUBLIC SYNONYMS", order++);
      orderedTypes.put(LIMIT_TYPE, 999);
    }
    
    /**
     * True for SYNONYM (rank 0), for every type ranked after TRIGGER (7) and for unknown types;
     * for example TABLE (1) gives false and INDEX (9) gives true.
     */
    public boolean secondClassCitizen() {
      Integer ord = orderedTypes.get(type);
      if (ord==null) ord = 999;
      if (ord==0) return true;
      if (7<ord) return true;
      return false;
    }
    
    @Override
    public int compareTo(Item that) {
      Integer thisOrd = orderedTypes.get(this.type);
      if (thisOrd==null) thisOrd = 999;
      Integer thatOrd = orderedTypes.get(that.type);
      if (thatOrd==null) thatOrd = 999;
      return thisOrd - thatOrd;
    }

    public String pluralType() {
      // Plural forms, for example VIEW to VIEWS and INDEX to INDEXES.
      if ("INDEX".equalsIgnoreCase(type)) return "INDEXES";
      if ("DICTIONARY".equalsIgnoreCase(type)) return "DICTIONARIES";
      if ("PACKAGE BODY".equalsIgnoreCase(type)) return "PACKAGE BODIES";
      return type+"S"; 
    }

    @Override
    public int hashCode() {
      // Hashes the quoted name only, so items of different type or owner with the same name share
      // a hash.
      return name.hashCode();
    }
    
}
