/*
 * Immutable generator member made of a DataIdentifier, which carries the name and types, plus an
 * aliasing string stored beside it. Instances come only from the private Builder, which is reached
 * through builder() or modify(). The Builder forwards name and type calls to a DataIdentifier
 * builder and keeps the aliasing itself. modify() reopens the identifier as a builder and copies
 * the aliasing, so a rebuilt member matches the original.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.DataIdentifierImpl;
import oracle.dbtools.raptor.datatypes.DataType;

public class JDBCObjectGeneratorMemberImpl implements JDBCObjectGeneratorMember
{
    /**
     * Supplies the name, datatype and Java type that the accessors below delegate to.
     */
    private final DataIdentifier dataIdentifier;
    /**
     * Held separately from the identifier; it is null if the builder never set it.
     */
    private final String aliasing;

    private JDBCObjectGeneratorMemberImpl(DataIdentifier dataIdentifier, String aliasing)
    {
        super();
        this.dataIdentifier = dataIdentifier;
        this.aliasing = aliasing;
    }

    public final DataIdentifier identifier()
    {
        return dataIdentifier;
    }

    @Override
    public final String name()
    {
        return dataIdentifier.name();
    }

    @Override
    public final DataType datatype()
    {
        return dataIdentifier.datatype();
    }

    @Override
    public final Class<?> type()
    {
        return dataIdentifier.type();
    }

    @Override
    public final String aliasing()
    {
        return aliasing;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("JDBCObjectGeneratorMember [dataIdentifier=");
        builder.append(dataIdentifier);
        builder.append(", aliasing=");
        builder.append(aliasing());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Ignores the alias provider and returns the same text as toString().
     */
    public String toString(AliasProvider context)
    {
        return toString();
    }

    @Override
    public final JDBCObjectGeneratorMember.Builder modify()
    {
        return new Builder(dataIdentifier.modify()).aliasing(aliasing);
    }

    /**
     * Starts from an empty DataIdentifierImpl builder with no aliasing.
     */
    public static JDBCObjectGeneratorMember.Builder builder()
    {
        return new Builder(DataIdentifierImpl.builder());
    }

    private static class Builder implements JDBCObjectGeneratorMember.Builder
    {
        private DataIdentifier.Builder dataIdentifier;
        private String                 aliasing;

        private Builder(DataIdentifier.Builder dataIdentifier)
        {
            this.dataIdentifier = dataIdentifier;
        }

        public JDBCObjectGeneratorMember build()
        {
            // The identifier is built only here, so all name and type calls made before build()
            // take effect.
            return new JDBCObjectGeneratorMemberImpl(dataIdentifier.build(), aliasing);
        }

        public Builder name(String name)
        {
            dataIdentifier.name(name);
            return this;
        }

        public Builder aliasing(String aliasing)
        {
            this.aliasing = aliasing;
            return this;
        }

        public Builder type(Class<?> type)
        {
            dataIdentifier.type(type);
            return this;
        }

        public Builder type(DataType type)
        {
            dataIdentifier.type(type);
            return this;
        }
    }
}
