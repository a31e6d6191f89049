package oracle.dbtools.rest.resource.modules.xml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A wrapper on top of the resources described in a manifest. Since each API
 * manifest can be either enabled or disabled, this class wraps the set of resources
 * along with the enable property. Thus the presence of these resources being exposed
 * is dependent on the conditional property value.
 *
 */
public class StaticManifest {

  private final String enablePropertyName;
  private final Set<String> modules;
  private final Set<String> privileges;
  private final Set<String> builtInResourcePaths;

  /**
   * Any of these sets is null when its key is absent from the manifest JSON.
   */
  @JsonCreator
  private StaticManifest(
    @JsonProperty("enablePropertyName") String enablePropertyName,
    @JsonProperty("modules") Set<String> modules,
    @JsonProperty("privileges") Set<String> privileges,
    @JsonProperty("builtInResourcePaths") Set<String> builtInResourcePaths) {
    this.enablePropertyName = enablePropertyName;
    this.modules = modules;
    this.privileges = privileges;
    this.builtInResourcePaths = builtInResourcePaths;
  }

  /**
   * A manifest without an enable property is always enabled. Otherwise the configured value
   * decides, and an unset property counts as "false".
   */
  boolean isEnabled(Configuration conf) {
    if (enablePropertyName == null) {
      return true;
    }
    return (Boolean) PrimitiveTypes.valueOf(conf.get(enablePropertyName, "false"), Boolean.class);
  }

  Set<String> modules() {
    return modules;
  }

  Set<String> privileges() {
    return privileges;
  }

  Set<String> builtInResourcePaths() {
    return builtInResourcePaths;
  }

  /**
   * A new mapper with snake_case naming is created for each read. Parse errors surface as
   * IOException.
   */
  static StaticManifest read(final InputStream in) throws IOException {
    return mapper().readValue(in, StaticManifest.class);
  }

  private static ObjectMapper mapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
    return mapper;
  }
}
