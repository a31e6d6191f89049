/*
 * Produces generator metadata for REST resources whose source type is object/execute. It first
 * reads the enabled object's row by module id to get owner, name, alias and object type, and lets
 * the resource's source head override the object name and supply a call name. It then loads
 * program metadata for that object and turns each argument of the selected signature into a typed
 * Argument on a callable builder. The lookup is timed; other source types and a program lookup
 * that does not yield exactly one program return null. A missing row raises NotFoundException, and
 * SQL errors are mapped to servlet response exceptions.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;

@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCCallableResources implements JDBCResource
{
  /**
   * The owner comes from the session's current user rather than a stored column, and the id bind
   * receives the chosen resource's module id.
   */
  private static final String CHOSEN_OBJECT = 
      "SELECT /* + opt_param('container_data', 'CURRENT_DICTIONARY') */ "
    + "sys_context('USERENV', 'CURRENT_USER') OWNER, "
    + "o.parsing_object OBJECT_NAME, "
    + "o.object_alias ALIASING, "
    + "o.type OBJECT_TYPE "
    + "FROM ords_metadata.user_ords_enabled_objects o "
    + "WHERE o.id = :id";
  private final Connection conn;
  private final JDBCStatements jdbc;
  private final Statement chosenObject;
  private final ExecutionTimer timer;

  @Inject
  public JDBCCallableResources(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts, ExecutionTimers timers)
  {
    this.conn = conn;
    this.jdbc = jdbc;
    // The statement is prepared once per instance with a single id parameter typed as BigDecimal,
    // and each call binds a new value.
    this.chosenObject = stmts.query()
                             .append(CHOSEN_OBJECT)
                             .parameter("id", BigDecimal.class)
                             .build();
    this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
  }

  @Override
  public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen)
  {
    //Currently only handles procedures with a single program
  
    if (chosen.sourceType().equals("object/execute"))
    {
      // Timing is stopped in the finally block, so lookups in this branch that throw or return
      // null are timed too.
      ExecutionTiming timing0 = timer.start();
      try
      {
        Number objectId = chosen.moduleId();
        String object_name = null;
        String object_call = null;
        String owner = null;
        String aliasing = null;
        String objectType = null;
        Integer overload = null;
        
        JDBCCallableGeneratorMetadata.Builder<?> builder = JDBCCallableGeneratorMetadata.builderForCallable();
        

        Map<String, Object> parameters = Immutables.<String, Object>maps().builder().add("id", objectId).build();
        // Try-with-resources closes the query and result set before the program metadata lookup
        // runs.
        try (BindableQuery query = jdbc.query(conn, chosenObject).bind(parameters);
             ResultSet rs = query.executeQuery())
        {
          if (rs.next())
          {
            builder.pattern(chosen.pattern());
            builder.sourceType(chosen.sourceType());
            builder.pagination(chosen.pagination());
            builder.editable(chosen.editable());
            builder.hasMetadata(true);
            // A nonzero resource id selects an overload, while 0 leaves overload null; for
            // example, id 2 asks for overload 2.
            if (chosen.id().intValue() != 0)
            {
              overload = chosen.id().intValue();
            }
            if (chosen.sourceHead() != null)
            {
              // Splits on a literal dot, so "PKG.PROC" gives object name PKG and call PROC, "PROC"
              // gives only a name, and any third part is ignored. An empty head still yields one
              // empty identifier, which is not null and so skips the fallback below.
              String[] identifiers = chosen.sourceHead().split("[.]");
              if (identifiers != null)
              {
                if (identifiers.length >= 1)
                {
                  object_name = identifiers[0];
                }
                if (identifiers.length >= 2)
                {
                  object_call = identifiers[1];
                }
              }
            }
            owner = rs.getString("owner");
            aliasing = rs.getString("aliasing");
            // Without a source head, the object's parsing name from the row is used.
            if (object_name == null)
            {
              object_name = rs.getString("object_name");
            }
            objectType = rs.getString("object_type");
            
            builder.objectName(object_name);
            builder.objectCall(object_call);
            builder.aliasing(aliasing);
            // Replaces the builder's PROCEDURE default with the stored type; Enum.valueOf throws
            // IllegalArgumentException if the text matches no constant.
            builder.objectType(JDBCObjectType.valueOf(objectType));
          }
          else
          {
            // No enabled object has this id.
            throw new NotFoundException();
          }
        }
        catch (SQLException e)
        {
          throw JDBCServletResponseExceptions.handle(e);
        }

        try
        {
          Map<ProgMetadata.ProgIdentifier, ProgMetadata> programMap = MetadataUtil.getProgMetadata(conn, object_name, owner, object_call, overload);
          // Only a single program is handled; a null map, an empty map or several programs all
          // lead to the null return below.
          if ((programMap != null) && (programMap.size() == 1))
          {
            JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
            for (Map.Entry<ProgMetadata.ProgIdentifier, ProgMetadata> programEntry : programMap.entrySet())
            {
              //Handle each "program"
              ProgMetadata programMetatdata = programEntry.getValue();
              
              // overload may be null here, meaning no overload was chosen.
              SigMetadata sigMetadata = programMetatdata.getSignature(overload);
              // Positions are walked inclusively from min to max; when either bound is null, no
              // arguments are added and metadata without arguments is still returned.
              if ((sigMetadata.getMinArgPosition() != null) && (sigMetadata.getMaxArgPosition() != null))
              {
                for (int paramPos=sigMetadata.getMinArgPosition(); paramPos <= sigMetadata.getMaxArgPosition(); paramPos++)
                {
                ArgMetadata argMetadata = sigMetadata.getArgument(paramPos);
                NamedValue<TypeMetadata> namedMetadata = factory.extractTypeMetadata(argMetadata);
                TypeMetadata typeMetadata = namedMetadata.getValue();
                String datatype = typeMetadata.get_data_type();
                BindingMode bindingMode = argMetadata.getMode();
                String argumentName = namedMetadata.getName();
                // An unnamed RETURN argument is given the name ~RET, so it has a name to be
                // compared and aliased by.
                if ((argumentName == null) && (bindingMode == BindingMode.RETURN))
                {
                  argumentName = "~RET";
                }
                // Arguments whose datatype name is null or empty are skipped.
                if ((datatype != null) && (datatype.length() > 0 ))
                {
                  DataType dt = factory.getDataType(conn, typeMetadata);
                  
                  JDBCCallableGeneratorMetadata.Argument.Builder argumentBuilder = JDBCCallableGeneratorMetadata.argumentBuilder().name(argumentName).access(bindingMode);
                  // Cursor-typed arguments are described by the ResultSet class instead of their
                  // DataType.
                  if (dt instanceof CURSOR)
                  {
                    argumentBuilder.type(ResultSet.class);
                  }
                  else
                  {
                    argumentBuilder.type(dt);
                  }
                  builder.argument(argumentBuilder.build());
                }
              }
              }
              }
              // Building inside the loop is enough because the map was checked to hold exactly one
              // entry.
              JDBCCallableGeneratorMetadata md = builder.build();
              return md;
            }
          else
          {
            return null;
          }
        }
        catch (SQLException e)
        {
          throw JDBCServletResponseExceptions.handle(e);
        }
      }
      finally
      {
        timing0.stop();
      }
    }
    else
    {
      return null;
    }
  }
}
