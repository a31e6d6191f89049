package oracle.dbtools.common.immutables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The builder rules the installer's settings maps rely on: null values are
 * kept, a later key replaces an earlier one, order is kept, and the result
 * cannot be changed.
 */
class ImmutablesTest {
    @Test
    void mapsKeepNullsAndLetLaterKeysWin() {
        Map<String, String> settings = Immutables.maps().builder()
                .add(Map.of("sys.user", "ADMIN", "db.name", "ORCL"))
                .add("sys.user", "SYS")
                .add("cdb.db.domain", null)
                .build();
        assertEquals("SYS", settings.get("sys.user"));
        assertTrue(settings.containsKey("cdb.db.domain"));
        assertEquals(3, settings.size());
        assertEquals(List.of("cdb.db.domain"), List.copyOf(settings.keySet()).subList(2, 3));
        assertThrows(UnsupportedOperationException.class, () -> settings.put("x", "y"));
    }

    @Test
    void setsSkipNulls() {
        Set<String> names = Immutables.sets().builder().add((Object) null).add(Arrays.asList("b", null, "a", "b")).build();
        assertEquals(List.of("b", "a"), List.copyOf(names));
        assertEquals(Collections.emptySet(), Immutables.sets().empty());
    }
}
