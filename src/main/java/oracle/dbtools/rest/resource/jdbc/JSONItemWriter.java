package oracle.dbtools.rest.resource.jdbc;

import java.sql.SQLException;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.HyperlinkSerializer;
import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin;
import oracle.dbtools.rest.resource.jdbc.writer.JSONWriterPluginFactory;

/**
 * A helper class to write items and their hyperlinks in a JSON format.
 */
public class JSONItemWriter {

  private final Dependencies deps;
  private final JSONWriter json;
  private final HyperlinkSerializer linksSerializer;
  private final Log log;
  private final JSONItemWriterPlugin topLevelWriter;
  private final ResourceBundle resourceBundle;

  private static final String ALTERNATE_REL = "alternate";
  private static final String EXTENSION_SEPARATOR = ".";
  private static final String JSON_EXTENSION = "json";
  private static final String YAML_EXTENSION = "yaml";
  private static final String JSON_OPENAPI_CONTENT_TYPE = "application/vnd.open-api+json";
  private static final String YAML_OPENAPI_CONTENT_TYPE = "application/vnd.open-api+yaml";

  /**
   * @param deps the dependencies to use (logger, etc...)
   * @param uri the full uri of the current resource
   * @param json the JSON writer
   * @param resourceBundle a resource bundle used to translate title literals of columns identified
   *        with the ^title[...] qualifier; may be null
   */
  public JSONItemWriter(Dependencies deps, UriRequest uri, JSONWriter json, ResourceBundle resourceBundle) {
    this.deps = deps;
    this.log = deps.log;
    this.json = json;
    this.linksSerializer = new JSONHyperlinkSerializer(uri, json);
    // Plugins get a context holding this writer, so nested values can be written back through it.
    this.topLevelWriter = JSONWriterPluginFactory.getInstance().getJSONItemWriterPlugin(new ContextImpl());
    this.resourceBundle = resourceBundle;
  }

  /**
   * Writes all of the columns of the item as properties of the current object, without
   * opening or closing an enclosing object.
   *
   * @param item the item JSON column name/value pairs
   * @throws SQLException 
   */
  public void appendItem(Map<String, Object> item) throws SQLException {
    appendItem(item, false);
  }

  /**
   * Write all of the columns from the item into the configured writer.
   * 
   * @param item the item JSON column name/value pairs
   * @param graftToParent whether the child items should be appended to the parent object without
   *        intermediary nodes.
   * @throws SQLException 
   */
  public void appendItem(Map<String, Object> item, boolean graftToParent) throws SQLException {
    try {
      if (graftToParent) {
        // In graft mode, column names are not written and each value's children go straight into
        // the current object.
        json.graftChildren(true);
      }

      for (Map.Entry<String, Object> column : item.entrySet()) {
        if (!graftToParent) {
          json.propertyName(column.getKey());
        }
        writeValue(column.getValue(), graftToParent);
      }
    } finally {
      // Reset even on failure, so a later property is never grafted by mistake.
      json.graftChildren(false);
    }
  }

  /**
   * Writes item JSON column name/value pairs in a specific JSON format, using Options defaults
   *
   * @param item the item JSON column name/value pairs
   * @throws SQLException 
   */
  public void writeItem(Map<String, Object> item, HyperlinkSet links) throws SQLException {
    writeItem(item, links, Options.builder().build());
  }

  /**
   * Writes item JSON column name/value pairs in a specific JSON format, according to the given
   * Options
   *
   * @param item the item JSON column name/value pairs
   * @throws SQLException 
   */
  public void writeItem(Map<String, Object> item, HyperlinkSet links, Options options) throws SQLException {
    
    // A filter that returns null keeps the unfiltered item.
    if (options.itemFilter() != null) {
      Map<String, Object> filteredItem = options.itemFilter().filterColumns(item);
      if (filteredItem != null) {
        item = filteredItem;
      }
    }
    
    // Only plain supported values and inline JSON end up here; link and target attribute columns
    // never do.
    ImmutableMap.Builder<String, Object> columns = Immutables.maps().builder();

    // hyperlinks managed separately to handle templated rel 

    HyperlinkSet.Builder hyperlinks = links.modify();

    // In append mode the caller owns the enclosing object, so it is neither opened nor closed
    // here.
    if (!options.appendMode()){
      json.startObject();
    }

    for (Map.Entry<String, Object> column : item.entrySet()) {
      final String name = column.getKey();
      final Object value = column.getValue();

      // With hyperlinks off, every column is plain, even one whose name would mark a link or
      // inline JSON.
      ColumnClassification columnType =
          options.createHyperLinks() ? ColumnClassification.classify(name) : ColumnClassification.NONE;

      // Process Inline JSON
      if (columnType.isJson()) {
        // Inline JSON is stored under the classified name, not the raw column name.
        InlineJSONValue inlineJSON = new InlineJSONValue(columnType.name(), value);
        if (inlineJSON.isSupportedValue()) {
          columns.add(columnType.name(), inlineJSON);
        } else {
          log.fine("Column:" + columnType + "cannot be used as inline JSON - incompatible value");
        }
        // Process Hyperlink
      } else if (columnType.isHyperlink()) {
        // An unsupported value gives no path, and the column is dropped either way.
        String relPath = isSupportedHyperlinkValue(value) ? getHyperlinkValue(value) : null;
        if (relPath != null) {
          // A title is looked up only when the link column names a target attribute.
          String title = columnType.hasTargetAttributes() ? title(columnType.targetAttributeIdentifier(), item) : null;
          hyperlinks.add(columnType.name(), relPath, columnType.isTemplated(), title);
        } else {
          log.fine("Column:" + columnType + "cannot be used as a hyperlink - incompatible value");
        }
      } else if (columnType.isTargetAttribute()) {
        // no-op - if there is a corresponding target attribute column, it will be processed once the corresponding hyperlink column is detected   
        log.finest("Target attribute column: " + name + " found. It will be used if there is a corresponding link relation.");
      } else if (isSupportedValue(value)) {
        columns.add(name, value);
      } else {
        log.fine("Ignoring column: " + name + " of unsupported type: " + value.getClass().getName());
      }
    }

    item = columns.build();

    links = hyperlinks.build();

    // Links are filtered only after all link columns are collected; a null result keeps them
    // unfiltered.
    if (options.itemFilter() != null) {
      HyperlinkSet filteredLinks = options.itemFilter().filterLinks(links);
      if (filteredLinks != null) {
        links = filteredLinks;
      }
    }

    // Columns are written before links, so "links" is always the last property.
    appendItem(item, options.mapItemToRootObject());
    linksSerializer.write(links);

    if (!options.appendMode())
      json.endObject();
  }

  /**
   * "$title[id]" holds a literal title and wins; only if that column is absent is "^title[id]"
   * translated, e.g. id "emp" checks "$title[emp]", then "^title[emp]".
   */
  private String title(String targetAttributeIdentifier, Map<String, Object> item) {
    if (targetAttributeIdentifier != null){
      StringBuilder titleColumnNameBuilder = new StringBuilder();
      titleColumnNameBuilder.append("$");
      titleColumnNameBuilder.append("title");
      titleColumnNameBuilder.append("[");
      titleColumnNameBuilder.append(targetAttributeIdentifier);
      titleColumnNameBuilder.append("]");
      
      // A present but null "$title" column gives no title, and "^title" is not consulted.
      if (item.containsKey(titleColumnNameBuilder.toString())){
        Object titleValue = item.get(titleColumnNameBuilder.toString());
        return titleValue != null ? titleValue.toString() : null;
      }else{
        // ^title[...] columns hold a literal to translate through the resource bundle
        titleColumnNameBuilder.replace(0, 1, "^");

        if (item.get(titleColumnNameBuilder.toString()) != null){
          String literal = item.get(titleColumnNameBuilder.toString()).toString();
          
          // Without a bundle the literal itself becomes the title.
          if (resourceBundle()==null){
            log.info("No resource bundle defined. Can not translate a literal: " + literal);
            return literal;
          }
          
          // Any failure to translate falls back to the literal, so a title is not lost.
          try{
            return resourceBundle().getString(literal);
          }catch (Throwable e){
            log.info("Could not translate a literal: " + literal + ". Exception occurred: " + e.getMessage());
            return literal;
          }
        }else{
          return null;
        }
      }
    }else{
      return null;
    }
  }

  private ResourceBundle resourceBundle() {
	  return resourceBundle;
  }

  /**
   * Writes a single value without a name.
   * 
   * @param value the value to write.
   * @throws SQLException 
   */
  public void writeValue(Object value) throws SQLException {
    writeValue(value, false);
  }

  /**
   * Writes a single value. Plugins can override the behavior of how the value is written.
   * 
   * @param value the value to write.
   * @param toParentContainer whether the value should be associated directly with the parent or if
   *        there may be a need to create intermediate nodes
   * @throws SQLException 
   */
  public void writeValue(Object value, boolean toParentContainer) throws SQLException {
    try {
      // Grafting applies to this one value only and is reset afterwards, even on failure.
      json.graftChildren(toParentContainer);
      topLevelWriter.writeValue(value);
    } finally {
      json.graftChildren(false);
    }
  }

  private String getHyperlinkValue(Object value) {
    return topLevelWriter.getHyperlinkValue(value);
  }

  private boolean isSupportedHyperlinkValue(Object value) {
    boolean supported = topLevelWriter.isSupportedHyperlinkValue(value);
    if (!supported) {
      String className = value != null ? value.getClass().getName() : "null";
      log.fine("Values of type: " + className + " cannot be used as a hyperlink");
    }
    return supported;
  }

  private boolean isSupportedValue(Object value) {
    return topLevelWriter.isSupportedValue(value);
  }

  /**
   * The context shares this writer's dependencies and JSON stream with the plugins.
   */
  private class ContextImpl implements JSONItemWriterPlugin.Context {
    @Override
    public Dependencies getDependencies() {
      return deps;
    }

    @Override
    public JSONItemWriter getItemWriter() {
      return JSONItemWriter.this;
    }

    @Override
    public JSONWriter getJSONWriter() {
      return json;
    }
  }

  /**
   * Defaults: no filter, hyperlinks created, an object opened per item, columns not grafted.
   */
  public static class Options {

    private final ItemFilter itemFilter;
    private final boolean createHyperLinks;
    private final boolean appendMode;
    private final boolean mapItemToRootObject;

    protected Options(Builder builder) {
      this.itemFilter = builder.itemFilter;
      this.createHyperLinks = builder.createHyperLinks;
      this.appendMode = builder.appendMode;
      this.mapItemToRootObject = builder.mapItemToRootObject;
    }

    public ItemFilter itemFilter() {
      return itemFilter;
    }

    public boolean createHyperLinks() {
      return createHyperLinks;
    }

    public boolean appendMode() {
      return appendMode;
    }

    public boolean mapItemToRootObject(){
      return mapItemToRootObject;
    }
    
    public static Builder builder() {
      return new Builder();
    }

    public static Builder builder(Options options) {
      return new Builder(options);
    }

    public static Builder builder(Builder template) {
      return new Builder(template);
    }

    public static class Builder {

      private ItemFilter itemFilter = null;
      private boolean createHyperLinks = true;
      private boolean appendMode = false;
      private boolean mapItemToRootObject = false;

      protected Builder() {}

      /**
       * Copies all four settings; a new option must be added here, in the other copy constructor
       * and in Options.
       */
      protected Builder(Options options) {
        this.itemFilter = options.itemFilter();
        this.createHyperLinks = options.createHyperLinks();
        this.appendMode = options.appendMode();
        this.mapItemToRootObject = options.mapItemToRootObject();
      }

      protected Builder(Builder template) {
        this.itemFilter = template.itemFilter;
        this.createHyperLinks = template.createHyperLinks;
        this.appendMode = template.appendMode;
        this.mapItemToRootObject = template.mapItemToRootObject;
      }

      public Builder itemFilter(ItemFilter itemFilter) {
        this.itemFilter = itemFilter;
        return this;
      }

      public Builder createHyperLinks(boolean createHyperLinks) {
        this.createHyperLinks = createHyperLinks;
        return this;
      }

      public Options build() {
        return new Options(this);
      }

      public Builder appendMode(boolean val) {
        this.appendMode = val;
        return this;
      }

      public Builder mapItemToRootObject(boolean val) {
        this.mapItemToRootObject = val;
        return this;
      }      
    }
  }
}
