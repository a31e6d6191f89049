/*
 * Builds a module tree through the provider's builders, writes it as XML, then reads the bytes
 * back and checks that the name, page size, template pattern, handler type, source text and
 * parameter survive the round trip. A second test passes a truncated document to read and expects
 * an unchecked exception.
 */
package oracle.dbtools.rest.resource.modules.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.xml.JAXBContexts;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * REST module documents read and written.
 */
class XMLResourceModulesProviderTest {
    /**
     * The same provider instance supplies the builders and also does the reading and writing.
     */
    private final XMLResourceModules modules = new XMLResourceModulesProvider(new JAXBContexts());

    @Test
    void writesAModuleAndReadsItBack() throws Exception {
        XMLResourceModule module = modules.moduleBuilder().name("hr").uriPrefix("/hr/").pageSize(10)
                .add(modules.templateBuilder().pattern("emp/:id")
                        .add(modules.handlerBuilder().method("GET").type("csv/query")
                                .content(modules.contentBuilder().text("select * from emp where id = :id and x < 1").build())
                                .add(modules.parameterBuilder().name("id").kind(ResourceGeneratorParameter.Kind.URI)
                                        .access(ParameterAccess.IN).type("int").build())
                                .build())
                        .build())
                .build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        modules.write(module, out);
        String xml = out.toString(StandardCharsets.UTF_8);
        // The SQL contains a less-than sign, so finding it verbatim inside CDATA shows that the
        // text is not entity-escaped.
        assertTrue(xml.contains("<![CDATA[select * from emp where id = :id and x < 1]]>"), xml);
        assertTrue(xml.contains("xmlns=\"http://xmlns.oracle.com/apex/resource-template\""), xml);

        // Reading back from the written bytes, rather than using the built object, is what proves
        // the round trip.
        XMLResourceModule read = modules.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("hr", read.name());
        assertEquals(Integer.valueOf(10), read.pageSize());
        XMLResourceTemplate template = read.templates().iterator().next();
        assertEquals("emp/:id", template.pattern());
        XMLResourceHandler handler = template.handlers().iterator().next();
        assertEquals("csv/query", handler.type());
        assertEquals("select * from emp where id = :id and x < 1", handler.content());
        ResourceParameter parameter = handler.parameters().iterator().next();
        assertEquals(ParameterAccess.IN, parameter.access());
        // The declared type int is turned into an XML type name and back again, and it ends at
        // Integer.class.
        assertEquals(Integer.class, ResourceGeneratorParameter.Kind.xmlType(
                ResourceGeneratorParameter.Kind.xmlTypeName(parameter.type(), parameter.typeSystem())));
    }

    @Test
    void aDocumentThatIsNotAModuleIsUnrecoverable() {
        // The input stops inside the start tag, so parsing cannot complete; only RuntimeException
        // is asserted, whatever subtype read throws.
        assertThrows(RuntimeException.class,
                () -> modules.read(new ByteArrayInputStream("<module".getBytes(StandardCharsets.UTF_8))));
    }
}
