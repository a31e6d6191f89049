/*
 * Stand-in for the XDK's DOM parser: parses with the JDK's parser and hands the document on as an
 * XMLDocument, each node reached from it being an XMLNode (a proxy over the JDK node).
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DOMParser {

    private XMLDocument document;

    public void parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Any DOCTYPE declaration makes this parse fail, while the XDK parser accepts
            // documents that carry a DTD.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = (XMLDocument) wrap(factory.newDocumentBuilder().parse(in), Document.class);
        } catch (SAXException | ParserConfigurationException e) {
            // Parse errors surface here as IOException; the XDK parser throws a SAXException for
            // them.
            throw new IOException(e.getMessage(), e);
        }
    }

    public XMLDocument getDocument() {
        return document;
    }

    /** The value as the XDK type of the declared type: a node as an {@link XMLNode}, a node list of them */
    private static Object wrap(Object value, Class<?> declared) {
        if (value instanceof Node && Node.class.isAssignableFrom(declared) && !(value instanceof XMLNode)) {
            Class<?> type = value instanceof Document ? XMLDocument.class : XMLNode.class;
            return Proxy.newProxyInstance(DOMParser.class.getClassLoader(), new Class<?>[] { type }, new View(value));
        }
        if (value instanceof NodeList && declared == NodeList.class) {
            NodeList list = (NodeList) value;
            return new NodeList() {
                @Override
                public Node item(int index) {
                    return (Node) wrap(list.item(index), Node.class);
                }

                @Override
                public int getLength() {
                    return list.getLength();
                }
            };
        }
        return value;
    }

    private static Object unwrap(Object value) {
        if (value != null && Proxy.isProxyClass(value.getClass()) && Proxy.getInvocationHandler(value) instanceof View) {
            return ((View) Proxy.getInvocationHandler(value)).node;
        }
        return value;
    }

    /** Calls the JDK node; nodes and node lists it returns are wrapped, proxies passed in are unwrapped. */
    private static final class View implements InvocationHandler {
        private final Object node;

        View(Object node) {
            this.node = node;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object[] plain = args == null ? null : new Object[args.length];
            for (int i = 0; plain != null && i < args.length; i++) {
                plain[i] = unwrap(args[i]);
            }
            try {
                return wrap(method.invoke(node, plain), method.getReturnType());
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
