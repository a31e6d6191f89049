/*
 * Describes a callable database object for resource generation: an immutable set of arguments plus
 * an optional call name, added on top of the inherited object metadata. A self-typed Builder
 * collects the arguments and the call name, and build() hands them to the constructor. The
 * constructor fixes the argument set and computes argument aliases once from argument names. Each
 * Argument wraps a plain generator member and adds a binding mode, delegating name, types and
 * aliasing to that member. getAlias answers for this object's arguments from the precomputed alias
 * map and defers everything else to the superclass, while modify() reopens an instance as a
 * builder seeded with its arguments and call name.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;

public class JDBCCallableGeneratorMetadata extends JDBCObjectGeneratorMetadata
{
  public static class Builder<T extends Builder<T>> extends JDBCObjectGeneratorMetadata.Builder<T>
  {
    /**
     * Arguments compare equal by name alone, so the resulting set holds at most one argument per
     * name.
     */
    private final ImmutableSet.Builder<Argument> arguments;
    /**
     * Name of the member to call inside the object; stays null unless objectCall(String) sets it
     * or it is copied from an existing instance.
     */
    private String objectCall;
       
    protected Builder()
    {
      super();
      arguments = Immutables.<Argument>sets().builder();
      // A fresh callable builder defaults to PROCEDURE; callers may still override the type later
      // through objectType.
      super.objectType(JDBCObjectType.PROCEDURE);
      objectCall = null;
    }

    protected Builder(JDBCObjectGeneratorMetadata metadata)
    {
      super(metadata);
      arguments = Immutables.<Argument>sets().builder();
      // Copying from generic object metadata forces the type back to PROCEDURE and starts with no
      // arguments and no call name.
      super.objectType(JDBCObjectType.PROCEDURE);
      objectCall = null;
    }

    protected Builder(JDBCCallableGeneratorMetadata metadata)
    {
      super(metadata);
      this.arguments = Immutables.<Argument>sets().builder();
      // Copies the source's arguments and call name and keeps its object type, so modify()
      // followed by build() reproduces the instance.
      this.arguments.add(metadata.arguments());
      this.objectCall = metadata.objectCall();
    }

    public T argument(Argument argument)
    {
      arguments.add(argument);
      // The unchecked cast to the self type lets chained calls keep the concrete builder type.
      return (T)this;
    }

    public T arguments(Iterable<Argument> arguments)
    {
      this.arguments.add(arguments);
      return (T)this;
    }

    @Override
    public JDBCCallableGeneratorMetadata build()
    {
      return new JDBCCallableGeneratorMetadata(this);
    }

    public T objectCall(String objectCall)
    {
      this.objectCall = objectCall;
      return (T)this;
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // Beyond the inherited state, only the argument sets are compared here.
    JDBCCallableGeneratorMetadata other = (JDBCCallableGeneratorMetadata)obj;
    if (arguments == null)
    {
      if (other.arguments != null)
        return false;
    }
    else if (!arguments.equals(other.arguments))
      return false;
    return true;
  }

  /**
   * Pairs a generator member with a BindingMode; name, datatype, Java type and aliasing all come
   * from the wrapped member.
   */
  public static class Argument implements JDBCObjectGeneratorMember
  {
    private final JDBCObjectGeneratorMember member;
    private final BindingMode bindingMode;

    Argument(JDBCObjectGeneratorMember member, BindingMode bindingMode)
    {
      super();
      this.member = member;
      this.bindingMode = bindingMode;
    }

    @Override
    public String aliasing()
    {
      return member.aliasing();
    }

    public BindingMode bindingMode()
    {
      return bindingMode;
    }

    @Override
    public DataType datatype()
    {
      return member.datatype();
    }

    public ParameterAccess direction()
    {
      // The parameter access is derived from the binding mode on each call, so the two values
      // always agree.
      return ParameterAccess.value(bindingMode());
    }

    /**
     * Equality and the hash below use only the name, so two arguments with the same name but
     * different types or modes count as equal in sets and lookups.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Argument other = (Argument)obj;
      if (name() == null)
      {
        if (other.name() != null)
          return false;
      }
      else if (!name().equals(other.name()))
        return false;
      return true;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name() == null) ? 0 : name().hashCode());
      return result;
    }

    @Override
    public final Builder modify()
    {
      // Reopens the wrapped member as a builder and reapplies the binding mode, so building it
      // again yields an argument equal to this one.
      return new Builder(member.modify()).access(bindingMode);
    }

    @Override
    public String name()
    {
      return member.name();
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("Argument [name=");
      builder.append(name());
      builder.append(", aliasing=");
      builder.append(aliasing());
      builder.append(", type=");
      builder.append(type());
      builder.append("]");
      return builder.toString();
    }

    /**
     * Uses the same layout as toString() but shows the alias that the given provider assigns
     * instead of the raw aliasing value.
     */
    public String toString(AliasProvider context)
    {
      StringBuilder builder = new StringBuilder();
      builder.append("Argument [name=");
      builder.append(name());
      builder.append(", alias=");
      builder.append(context.getAlias(this));
      builder.append(", type=");
      builder.append(type());
      builder.append("]");
      return builder.toString();
    }

    @Override
    public Class<?> type()
    {
      return member.type();
    }

    public static Builder builder()
    {
      // New arguments start from an empty member builder; the binding mode stays null until
      // access(...) is called.
      return new Builder(JDBCObjectGeneratorMemberImpl.builder());
    }

    public static class Builder implements JDBCObjectGeneratorMember.Builder
    {
      private final JDBCObjectGeneratorMember.Builder member;
      private BindingMode bindingMode;

      /**
       * This constructor is private, so builders come only from Argument.builder() or
       * Argument.modify().
       */
      private Builder(JDBCObjectGeneratorMember.Builder member)
      {
        this.member = member;
      }

      public Builder access(BindingMode bindingMode)
      {
        this.bindingMode = bindingMode;
        return this;
      }
      
      /**
       * Stores the BindingMode equivalent of the access, which direction() later converts back.
       */
      public Builder access(ParameterAccess access)
      {
        this.bindingMode = access.asBindingMode();
        return this;
      }

      @Override
      public Builder aliasing(String aliasing)
      {
        member.aliasing(aliasing);
        return this;
      }

      @Override
      public Argument build()
      {
        // The member is built first and then paired with the binding mode that was set last, which
        // may be null.
        return new Argument(member.build(), bindingMode);
      }

      @Override
      public Builder name(String name)
      {
        member.name(name);
        return this;
      }

      @Override
      public Builder type(Class<?> type)
      {
        member.type(type);
        return this;
      }

      @Override
      public Builder type(DataType datatype)
      {
        member.type(datatype);
        return this;
      }
    }
  }

  /**
   * Maps each argument name to its generated alias; it is filled in the constructor and read by
   * getAlias.
   */
  private final Map<String, String> argumentAliasing;
  private final Set<Argument>       arguments;
  private final String objectCall;

  JDBCCallableGeneratorMetadata(Builder<? extends Builder<?>> builder)
  {
    super(builder);
    this.arguments = builder.arguments.build();
    this.objectCall = builder.objectCall;
    // Aliases are generated from the finished argument set with the NAME2ALIASING strategy and are
    // later looked up by argument name.
    this.argumentAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, arguments);
  }

  public Set<Argument> arguments()
  {
    return arguments;
  }

  @Override
  public String getAlias(Aliasable aliasable)
  {
    if (aliasable instanceof Argument)
    {
      Argument col = (Argument)aliasable;
      // contains relies on name-only equality, so any Argument whose name matches one of these
      // arguments gets its alias from this map; anything else falls through to the superclass.
      if (arguments.contains(col))
      {
        return AliasingGenerator.getAlias(argumentAliasing, col.name());
      }
    }
    return super.getAlias(aliasable);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Combines the argument set with the inherited hash, matching equals, which also checks both.
    result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
    result = prime * result + super.hashCode();
    return result;
  }

  @Override
  public Iterable<? extends Argument> members()
  {
    // The arguments serve as this object's members under the inherited members() contract.
    return arguments();
  }

  @Override
  public Builder<?> modify()
  {
    return builderCallable(this);
  }

  public String objectCall()
  {
    return objectCall;
  }

  @Override
  protected StringBuilder toStringDebug(StringBuilder sb)
  {
    // Appends the argument list after the inherited debug fields, then a closing bracket.
    return super.toStringDebug(sb).append(", arguments=").append(argsToString(arguments.iterator())).append("]");
  }

  /**
   * Produces "[a, b]" from each argument's toString(this), so aliases come from this metadata; an
   * empty iterator gives "[]".
   */
  private String argsToString(Iterator<Argument> it)
  {
    if (!it.hasNext())
      return "[]";
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;)
    {
      Argument e = it.next();
      sb.append(e.toString(this));
      if (!it.hasNext())
        return sb.append(']').toString();
      sb.append(',').append(' ');
    }
  }

  public static Argument.Builder argumentBuilder()
  {
    return Argument.builder();
  }

  /**
   * The unchecked cast lets the caller choose the builder's self type, while the runtime object is
   * always a plain Builder.
   */
  public static <T extends Builder<T>> T builderForCallable()
  {
    return (T)new Builder();
  }

  public static <T extends Builder<T>> T builderCallable(JDBCCallableGeneratorMetadata metadata)
  {
    return (T)new Builder(metadata);
  }
}
