/*
 * Reads and writes XML resource module documents with JAXB and hands out builders for modules,
 * templates, handlers, parameters and content. Every read and write binds the same five model
 * classes. Written output is indented, starts with an XML declaration, and emits the content, etag
 * and sql elements as CDATA sections. A JAXBException from either direction is rethrown as an
 * unrecoverable exception, so callers see no checked JAXB errors.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.xml.JAXBContexts;
import oracle.dbtools.common.xml.XMLSerializerOptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class XMLResourceModulesProvider implements XMLResourceModules {

    @Inject
    XMLResourceModulesProvider(JAXBContexts xml) {
        this.xml = xml;
        // Serializer options are built once here and reused by every write.
        this.formatting = xml.xmlSerializers().options()
                .indent(1)
                .emitDecl(true)
                .cdata(ETAG, CONTENT, SQL)
                .build();
    }

    @Override
    public XMLResourceHandlerContent.Builder contentBuilder() {
        return new Content.Builder();
    }

    @Override
    public ContentType contentType() {
        // The media type used for these module documents.
        return ContentType.contentType("application/vnd.oracle.apex+xml");
    }

    @Override
    public XMLResourceHandler.Builder handlerBuilder() {
        return new Handler.Builder();
    }

    @Override
    public XMLResourceModule.Builder moduleBuilder() {
        return new Module.Builder();
    }

    @Override
    public XMLResourceParameter.Builder parameterBuilder() {
        return new Parameter.Builder();
    }

    @Override
    public XMLResourceModule read(InputStream stream) throws IOException {
        try {
            // All five classes are bound so nested templates, handlers, parameters and content
            // deserialize into the concrete types.
            Module module = this.xml.read(stream, Module.class, Template.class, Handler.class, Parameter.class, Content.class);
            return module;
        } catch (JAXBException e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    @Override
    public XMLResourceTemplate.Builder templateBuilder() {
        return new Template.Builder();
    }

    @Override
    public void write(XMLResourceModule module, OutputStream out) {
        try {
            // Writing binds the same classes as reading, so a written module can be read back by
            // read.
            this.xml.write(out, this.formatting, module, Module.class, Template.class, Handler.class, Parameter.class, Content.class);
        } catch (JAXBException e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    private final XMLSerializerOptions formatting;
    private final JAXBContexts xml;

    // elements written as CDATA sections
    private static final QName CONTENT = new QName("http://xmlns.oracle.com/apex/resource-template","content");
    private static final QName ETAG = new QName("http://xmlns.oracle.com/apex/resource-template","etag");
    private static final QName SQL = new QName("http://xmlns.oracle.com/apex/resource-template","sql");
}
