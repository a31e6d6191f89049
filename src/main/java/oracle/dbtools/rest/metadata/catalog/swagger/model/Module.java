/*
 * Holds one module's data for Swagger generation: public descriptive fields, a map of templates, a
 * list of primary-key parameters and a payload prefix sanitised from a name.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.rest.metadata.catalog.swagger.Template;

/**
 * Represents a module that is exposed through Swagger
 *
 */
public class Module {
  public String name;
  public String prefix;
  public Integer items;
  public String status;
  public String comments;
  public Boolean isProtected;
  public String jsonSchema;
  public Integer id;
  public Boolean isAutoREST = false;
  private String payloadPrefix;

  /**
   * TreeMap keeps templates ordered by key, but setTemplates swaps in the caller's map, so
   * ordering then depends on that map.
   */
  Map<String, Template> templates = new TreeMap<String, Template>();
  public Map<String, Template> getTemplates() {
    return templates;
  }
  public void setTemplates(Map<String, Template> newTemplates) {
    this.templates = newTemplates;
  }

  
  
  List<Parameter> primaryKeys = new ArrayList<Parameter>();
  /**
   * Returns the live list, so callers add primary keys through it.
   */
  public List<Parameter> getPrimaryKyes() {
   return primaryKeys;
  }

  /**
   * Turns slashes into underscores, drops dots, trims one underscore from each end and falls back
   * to PAYLOAD when empty. For example, "/hr.emp/" becomes "_hremp_" and then "hremp". A lone "/"
   * stays "_" because of the length checks.
   */
  public void setPayloadPrefix(String name) {
    payloadPrefix = name.replace("/","_");
    payloadPrefix=payloadPrefix.replace(".","");
    payloadPrefix =  payloadPrefix.startsWith("_") && payloadPrefix.length()>1 ? payloadPrefix.substring(1) : payloadPrefix;
    payloadPrefix = payloadPrefix.endsWith("_") && payloadPrefix.length()>1? payloadPrefix.substring(0, payloadPrefix.length()-1):payloadPrefix;
    if (payloadPrefix.length()==0) {
      payloadPrefix="PAYLOAD";
    }
  }
  public String getPayloadPrefix() {
    return payloadPrefix;
  }

}
