/*
 * Tabular generator metadata for a duality view, whose statements come from DualityViewStatements.
 * During construction it scans the inherited parameters for the first one named DATA with IN or
 * INOUT access and keeps it as the implied root parameter, or null if none matches. That parameter
 * is derived state: it is transient and left out of equals and hashCode, which defer entirely to
 * the superclass. modify() returns a new builder, so the next build recomputes it.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.object.DualityViewStatements;
import oracle.dbtools.rest.resource.generator.object.ObjectStatementGenerator;

public class JDBCDualityViewGeneratorMetadata extends JDBCTabularGeneratorMetadata
{
  public final static String OBJ_ID_COLUMN = "OBJECT_ID";
  public final static String OBJ_ETAG_COLUMN = "OBJECT_ETAG";

  private final static String DATA_COLUMN_NAME = "DATA";

  public static class Builder<T extends Builder<T>> extends JDBCTabularGeneratorMetadata.Builder<T>
  {
    protected Builder()
    {
      super();
    }

    protected Builder(JDBCObjectGeneratorMetadata metadata)
    {
      super(metadata);
    }

    protected Builder(JDBCTabularGeneratorMetadata metadata)
    {
      super(metadata);
    }

    /**
     * Copies from another duality view; the implied root parameter is not copied but recomputed
     * when the builder builds.
     */
    protected Builder(JDBCDualityViewGeneratorMetadata metadata)
    {
      super(metadata);
    }

    @Override
    public JDBCDualityViewGeneratorMetadata build()
    {
      return new JDBCDualityViewGeneratorMetadata(this);
    }
  }

  private final transient ResourceGeneratorParameter impliedRootParameter;

  protected JDBCDualityViewGeneratorMetadata(Builder<? extends Builder<?>> builder)
  {
      super(builder);
      //calculate the implied root parameter
      ResourceGeneratorParameter impliedRootParameter = null;

      // The first match wins, the name test is case-sensitive, and an OUT parameter named DATA is
      // ignored.
      for (ResourceGeneratorParameter parameter : parameters()) 
      {
          ParameterAccess access = parameter.access();
          if ((ParameterAccess.IN == access || ParameterAccess.INOUT == access) && "DATA".equals(parameter.name())) 
          {
              impliedRootParameter = parameter;
              break;
          }
      }
      this.impliedRootParameter = impliedRootParameter;
  }

  @Override
  public boolean equals(Object obj)
  {
      if (this == obj)
          return true;
      // No extra state is compared, so two views with equal inherited state are equal whatever
      // their implied root parameter.
      if (!super.equals(obj))
          return false;
      return true;
  }

  @Override
  public int hashCode()
  {
      final int prime = 31;
      int result = 1;
      // Wraps the superclass hash so that it stays consistent with equals.
      result = prime * result + super.hashCode();
      return result;
  }

  @Override
  public ResourceGeneratorParameter impliedRootParameter()
  {
      return impliedRootParameter;
  }

  @Override
  public Builder<?> modify()
  {
      return builderForDualityView(this);
  }

  public static <T extends Builder<T>> T builderForDualityView()
  {
      return (T)new Builder();
  }

  public static <T extends Builder<T>> T builderForDualityView(JDBCTabularGeneratorMetadata metadata)
  {
      return (T)new Builder(metadata);
  }

  public static <T extends Builder<T>> T builderForDualityView(JDBCDualityViewGeneratorMetadata metadata)
  {
      return (T)new Builder(metadata);
  }

  @Override
  protected StringBuilder toStringDebug(StringBuilder sb)
  {
      return super.toStringDebug(sb);
  }

  @Override
  public ObjectStatementGenerator objectStatementGenerator()
  {
    // All duality views share the single DualityViewStatements instance.
    return DualityViewStatements.INSTANCE;
  }
}
