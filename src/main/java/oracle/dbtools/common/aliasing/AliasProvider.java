package oracle.dbtools.common.aliasing;

/**
 * Knows the aliases of {@link Aliasable}s.
 */
public interface AliasProvider {
    /**
     * @return the alias the item is shown under
     */
    String getAlias(Aliasable aliasable);
}
