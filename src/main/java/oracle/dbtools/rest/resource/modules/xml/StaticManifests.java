/*
 * Gathers the module paths, privilege names and built-in resource paths from every
 * META-INF/manifest.json visible to the class loader, once per application. Each manifest is
 * parsed into a StaticManifest and adds its three sets only when it counts as enabled under the
 * configuration. The results are merged into immutable sets, which StaticModules and
 * BuiltInResourcesProvider read back. An IOException from any manifest is rethrown as
 * unrecoverable, so a single unreadable manifest stops construction.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Sets;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;

/**
 * Provides access to all {@link StaticManifest} instances on the classpath.
 * 
 */
@Provides
@ApplicationScoped
public class StaticManifests {

  /**
   * Union of the module paths listed by all enabled manifests.
   */
  private final Set<String> modules;
  private final Set<String> privileges;
  private final Set<String> staticResourcePaths;

  private static final String MANIFEST = "META-INF/manifest.json";

  @Inject
  StaticManifests(Configuration conf, ClassLoaderResources classLoaderResources, JSONStreams json, Sets sets) {
    ImmutableSet.Builder<String> modules = sets.builder();
    ImmutableSet.Builder<String> privileges = sets.builder();
    ImmutableSet.Builder<String> staticResourcePaths = sets.builder();
    // Collect all manifests ...
    Iterable<Resource> manifests = classLoaderResources.getAll(MANIFEST);
    for (Resource manifest : manifests) {
      // Only the contents of enabled manifests are collected.
      try (InputStream in = manifest.inputStream()) {
        // read fills the three shared builders in place, so entries from all manifests accumulate
        // before anything is built.
        read(conf, in, modules, privileges, staticResourcePaths);
      } catch (IOException e) {
        // Wrapping in UnrecoverableException makes a broken manifest fail the provider rather than
        // quietly dropping its entries.
        throw UnrecoverableException.unrecoverable(e);
      }
    }
    // The builders are built only after every manifest has been read, so each set covers all
    // enabled manifests.
    this.modules = modules.build();
    this.privileges = privileges.build();
    this.staticResourcePaths = staticResourcePaths.build();
  }

  private void read(
      Configuration conf,
      InputStream in, 
      ImmutableSet.Builder<String> modules, 
      ImmutableSet.Builder<String> privileges,
      ImmutableSet.Builder<String> staticResourcePaths)
    throws IOException {
    StaticManifest manifest = StaticManifest.read(in);
    boolean enabled = manifest.isEnabled(conf);
    // A manifest with no enable property name always counts as enabled; one whose property is
    // absent from the configuration defaults to false and contributes nothing.
    if (enabled) {
      modules.add(manifest.modules());
      privileges.add(manifest.privileges());
      staticResourcePaths.add(manifest.builtInResourcePaths());
    }
  }

  Iterable<String> modules() {
    return modules;
  }

  Iterable<String> privileges() {
    return privileges;
  }

  Iterable<String> staticResourcePaths() {
    return staticResourcePaths;
  }
}
