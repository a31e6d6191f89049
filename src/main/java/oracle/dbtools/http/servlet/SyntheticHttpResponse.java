/*
 * Captures a servlet's output in memory instead of sending it. The wrapped response is a dynamic
 * proxy that answers every call with false for a boolean result, 0 for an int and null otherwise,
 * so any method not overridden here has no effect and reports nothing. The overrides send both the
 * output stream and the writer into one shared byte buffer and keep the content type. Read getBody
 * once the servlet has finished writing.
 */
package oracle.dbtools.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response that is not sent: what is written to it is kept in memory ({@link #getBody()}); headers, status and
 * the like are dropped.
 */
public class SyntheticHttpResponse extends HttpServletResponseWrapper {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private PrintWriter writer;
    private String contentType;

    SyntheticHttpResponse() {
        // The proxy is what the wrapper delegates to, so setStatus, setHeader and similar calls
        // reach it and are answered with these defaults.
        super((HttpServletResponse) Proxy.newProxyInstance(SyntheticHttpResponse.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                }));
    }

    /** @return the bytes written so far (the writer's text as UTF-8) */
    public byte[] getBody() {
        // The writer's OutputStreamWriter can hold encoded text in its buffer, so without this
        // flush text written through getWriter could be missing from the bytes.
        if (writer != null) {
            writer.flush();
        }
        return body.toByteArray();
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Each call returns a new stream, but every stream writes straight into the same body
        // buffer.
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                // Always ready, since a write to the in-memory buffer never blocks.
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
                throw new UnsupportedOperationException("a synthetic response is written at once");
            }
        };
    }

    @Override
    public PrintWriter getWriter() {
        // Created once and then reused, so repeated getWriter calls share one buffer; it encodes
        // in UTF-8 to match getCharacterEncoding.
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        }
        return writer;
    }

    @Override
    public void setContentType(String type) {
        // Kept here because the proxy would drop it and getContentType would then return null.
        this.contentType = type;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getCharacterEncoding() {
        return StandardCharsets.UTF_8.name();
    }
}
