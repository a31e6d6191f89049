/*
 * A legacy query resource whose field metadata is rebuilt for each result set. It keeps the
 * ignored columns that the superclass computed, but replaces the first argument with a set that
 * holds only column index 1.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

@Provides(LegacyFeedResource.class)
public class LegacyFeedResource extends LegacyQueryResource {

  @Inject
  LegacyFeedResource(Log log, JSONStreams json, ResourceIdentifiers ids, LegacyResultSets resultSets) {
    super(log, json, ids, resultSets);
  }

  @Override
  protected FieldMetadata fieldMetadata(ResultSet rs) throws SQLException {
    FieldMetadata fields = super.fieldMetadata(rs);
    // The ignored set comes from the superclass, and the other argument is always the first-column
    // set.
    return new FieldMetadata(FIRST_COLUMN, fields.ignored(), rs);
  }

  private final static Set<Integer> FIRST_COLUMN;
  static {
    // Built once and shared: an immutable set that contains only column index 1.
    FIRST_COLUMN = Immutables.sets().builder().add(Iterables.iterable(new Integer[] {new Integer(1)})).build();
  }
}
