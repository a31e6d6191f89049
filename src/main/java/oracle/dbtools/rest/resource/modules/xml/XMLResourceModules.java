/*
 * Declares a codec for REST module definitions: read parses an XML stream into a module, write
 * serialises one back, and the builder factories give the templates, handlers, parameters and
 * content a module is assembled from.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.common.mime.ContentType;

/**
 * Reads and writes REST module definitions as XML documents.
 */
public interface XMLResourceModules {
    ContentType contentType();

    XMLResourceModule read(InputStream in) throws IOException;

    void write(XMLResourceModule module, OutputStream out);

    XMLResourceModule.Builder moduleBuilder();

    XMLResourceTemplate.Builder templateBuilder();

    XMLResourceHandler.Builder handlerBuilder();

    XMLResourceParameter.Builder parameterBuilder();

    XMLResourceHandlerContent.Builder contentBuilder();
}
