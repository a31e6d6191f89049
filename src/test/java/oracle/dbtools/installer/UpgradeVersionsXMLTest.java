/*
 * Checks the upgrade plan built from the upgrade versions file on the class path, and the version
 * ordering it relies on. Each plan is built from a settings map and the schema version already
 * installed.
 */
package oracle.dbtools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The upgrade plan read from db/upgrade/upgrade_versions.xml on the class
 * path.
 */
class UpgradeVersionsXMLTest {
    /**
     * The only setting given; the test at the end shows that an empty map instead makes the plan
     * fail with an IOException.
     */
    private final Map<String, String> params = Collections.singletonMap("schema.version", "23.4.0");

    @Test
    void plansTheVersionsLaterThanTheSchema() throws IOException {
        // With the schema at 23.4.0, only the 24.1.0 step remains, so the plan maps that one
        // version to one folder and reports that an upgrade is needed.
        UpgradeVersionsXML plan = UpgradeVersionsXML.getUpgradeVersions(new ClassLoaderResources(), params, "23.4.0");
        assertEquals(Collections.singletonMap("24.1.0", List.of("upgrade/24.1.0/ords/")), plan.getVersionFolders());
        assertTrue(plan.isUpgradeRequired());
        Scripts.Script init = plan.getInitialScripts().getScripts().get(0);
        assertEquals("upgrade/ords_upgrade_init.sql", init.getPath());
        // The init script gets the installed schema version as its one argument.
        assertEquals(List.of("23.4.0"), init.getArgs());
        assertEquals("ords_upgrade_final.sql", plan.getFinalScripts().getScripts().get(0).getName());

        // A schema already at the last listed version needs no upgrade.
        assertFalse(UpgradeVersionsXML.getUpgradeVersions(new ClassLoaderResources(), params, "24.1.0").isUpgradeRequired());
        // An older schema picks up more steps: from 3.0.9 the plan lists two versions.
        assertEquals(2, UpgradeVersionsXML.getUpgradeVersions(new ClassLoaderResources(), params, "3.0.9").getVersions().size());
    }

    @Test
    void failsOnAMissingSettingOrSchemaVersion() {
        assertThrows(IOException.class,
                () -> UpgradeVersionsXML.getUpgradeVersions(new ClassLoaderResources(), Collections.emptyMap(), "23.4.0"));
        // An empty schema version fails just as a missing setting does.
        assertThrows(IOException.class, () -> UpgradeVersionsXML.getUpgradeVersions(new ClassLoaderResources(), params, ""));
    }

    @Test
    void comparesVersionsNumberByNumber() {
        // Parts compare as numbers, not text: 9 < 10, although "10" sorts before "9" as a string.
        assertTrue(VersionFormat.isEarlierVersion("3.0.9", "3.0.10"));
        // Extra trailing parts make a version later, so 3.0.4 comes before 3.0.4.000.0954.
        assertTrue(VersionFormat.isEarlierVersion("3.0.4", "3.0.4.000.0954"));
        // "24.1.0" is not earlier than "24.1", so a trailing zero part adds nothing.
        assertFalse(VersionFormat.isEarlierVersion("24.1.0", "24.1"));
        assertFalse(VersionFormat.isEarlierVersion("24.1.0", "23.4.0"));
    }
}
