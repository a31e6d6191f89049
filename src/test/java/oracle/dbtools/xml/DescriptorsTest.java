/*
 * Parses small XML strings with the Oracle DOM parser and hands the documents to ActionFile and
 * ConnectionFile, then feeds a JSON stream to MetadataManifest, checking the parsed fields and the
 * defaults each reader fills in. ActionFile and MetadataManifest are also given input they do not
 * accept, and both return null.
 */
package oracle.dbtools.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.xml.actions.ActionFile;
import oracle.dbtools.xml.actions.ItemElement;
import oracle.dbtools.xml.connections.AttributeElement;
import oracle.dbtools.xml.connections.ConnectionFile;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/** Navigator action, connection descriptor and metadata.json readers. */
class DescriptorsTest {

    /**
     * The string is encoded as UTF-8 and parsed in full before getDocument is called, so the DOM
     * that comes back is complete.
     */
    private static XMLDocument parse(String xml) throws IOException {
        DOMParser parser = new DOMParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser.getDocument();
    }

    @Test
    void readsActionItemsAndFolders() throws IOException {
        ActionFile file = ActionFile.createDescriptor(parse("<items>"
                + "<item type=\"TABLE\" className=\"x.Drop\" reload=\"true\"><title>Drop</title>"
                + "<sql><![CDATA[drop table #OBJECT_NAME#]]></sql>"
                + "<prompt type=\"check\"><label>Cascade</label><value>CASCADE CONSTRAINTS</value></prompt>"
                + "<confirmation><title>Confirm</title><prompt>Table dropped</prompt></confirmation></item>"
                + "<folder type=\"TABLE\" weight=\"x\"><name>Constraints</name><item type=\"TABLE\"><title>Enable</title></item></folder>"
                + "<item><title>Untyped</title></item></items>"));
        ItemElement drop = file.getItems().get(0);
        // reloadParent is never set in the markup, so the expected "false" comes from the reader's
        // default.
        assertEquals(List.of("Drop", "x.Drop", "drop table #OBJECT_NAME#", "true", "false"), List.of(drop.getTitle(),
                drop.getClassName(), drop.getSql(), drop.getReload().toString(), drop.getReloadParent().toString()));
        assertEquals("CASCADE CONSTRAINTS", drop.getPrompts().get(0).getValue());
        assertEquals("Table dropped", drop.getConfirmation().getPrompt());
        assertEquals("Enable", file.getFolders().get(0).getItems().get(0).getTitle());
        // The folder's weight "x" is not a number, and it comes back as NaN instead of failing the
        // read.
        assertTrue(file.getFolders().get(0).getWeight().isNaN());
        // Two entries are filed under TABLE; the untyped item has no type to be filed under.
        assertEquals(2, file.getTypeMap().get("TABLE").size());
        // Only direct children of the root count as items, so the list holds the drop and untyped
        // items and not the one inside the folder.
        assertEquals(2, file.getItems().size());
        // A root element other than items gives null instead of an exception.
        assertNull(ActionFile.createDescriptor(parse("<other/>")));
    }

    @Test
    void readsConnectionDescriptor() throws IOException {
        ConnectionFile file = ConnectionFile.createDescriptor(parse("<connection id=\"oracle\"><label>Oracle</label>"
                + "<attribute id=\" hostname \" type=\"text\" group=\"basic\" default=\"localhost\"><label>Host</label></attribute>"
                + "<attribute id=\"role\" type=\"choice\" when=\"advanced\"><label>Role</label>"
                + "<option value=\"SYSDBA\"><label>As SYSDBA</label></option></attribute></connection>"));
        assertEquals("oracle", file.getId());
        assertEquals("Oracle", file.getLabel());
        // The id is written with spaces around it, yet the lookup by the bare name succeeds, so
        // ids are trimmed when the map is built.
        AttributeElement host = file.getConnection().getIdAttributeMap().get("hostname");
        assertEquals(List.of("Host", "text", "basic", "localhost"),
                List.of(host.getLabel(), host.getType(), host.getGroup(), host.getDefaultValue()));
        assertEquals("As SYSDBA", file.getConnection().getIdAttributeMap().get("role").getOptions().get(0).getLabel());
    }

    @Test
    void readsMetadataManifest() throws IOException {
        MetadataManifest m = MetadataManifest.createManifest(new ByteArrayInputStream(("{\"types\":[\"t.xml\"],"
                + "\"actions\":[\"a.xml\"],\"oracleddlinfo\":[{\"clazz\":\"x.Ddl\",\"objectType\":\"TABLE\","
                + "\"ddlId\":\"d\",\"queryXML\":\"q.xml\",\"binds\":[{\"name\":\"OWNER\",\"value\":\"HR\"}]}]}")
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("t.xml"), List.copyOf(m.types()));
        MetadataManifest.DDLInfo ddl = m.getOracleDDLInfo().iterator().next();
        // The DDLInfo string form is its object type, and the binds print as name->value pairs.
        assertEquals("TABLE x.Ddl q.xml [OWNER->HR]", ddl + " " + ddl.getClazz() + " " + ddl.getQueryXML() + " " + ddl.getBinds());
        // JSON that holds only an unrecognised key gives null rather than an empty manifest.
        assertNull(MetadataManifest.createManifest(new ByteArrayInputStream("{\"colours\":[]}".getBytes(StandardCharsets.UTF_8))));
    }
}
