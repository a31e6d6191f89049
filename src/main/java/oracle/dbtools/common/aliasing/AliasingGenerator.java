package oracle.dbtools.common.aliasing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Works out the aliases of {@link Aliasable}s: the alias chosen for an item,
 * else its name in lower case.
 */
public final class AliasingGenerator {
    /**
     * Which way a map of aliases goes.
     */
    public enum Direction {
        /** from the database name to the alias */
        NAME_TO_ALIAS,
        /** from the alias to the database name */
        ALIAS_TO_NAME
    }

    /**
     * Short names for the Direction values.
     */
    public static final Direction NAME2ALIASING = Direction.NAME_TO_ALIAS;
    public static final Direction ALIASING2NAME = Direction.ALIAS_TO_NAME;
    public static final AliasingGenerator ALIASINGGENERATOR = new AliasingGenerator();

    private AliasingGenerator() {
    }

    /**
     * @return the name of each item mapped to its alias, or the other way
     *         round, in the items' order
     */
    public Map<String, String> generateAliasings(Direction direction, Iterable<? extends Aliasable> items) {
        // LinkedHashMap keeps the items' order.
        Map<String, String> aliases = new LinkedHashMap<>();
        for (Aliasable item : items) {
            String alias = alias(item);
            if (direction == Direction.NAME_TO_ALIAS) {
                aliases.put(item.name(), alias);
            } else {
                // A repeated key keeps its first position but takes the last value; two items with
                // the same alias leave only the later name.
                aliases.put(alias, item.name());
            }
        }
        return aliases;
    }

    /**
     * @return the alias of the name in the map, else the name in lower case
     */
    public static String getAlias(Map<String, String> aliases, String name) {
        String alias = aliases.get(name);
        // The name must not be null; "EMP_ID" with no entry gives "emp_id".
        return alias != null ? alias : name.toLowerCase(Locale.ROOT);
    }

    private static String alias(Aliasable item) {
        String aliasing = item.aliasing();
        // An empty alias counts as none.
        return aliasing == null || aliasing.isEmpty() ? item.name().toLowerCase(Locale.ROOT) : aliasing;
    }
}
