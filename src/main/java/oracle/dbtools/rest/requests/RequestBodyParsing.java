package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemStream;


/**
 * How a handler takes the request body: as form or JSON fields ({@link #AUTOMATIC}), or whole, as bytes bound to
 * {@code :body} or as text bound to {@code :body_text}.
 */
public enum RequestBodyParsing {
    AUTOMATIC, BODY, BODY_TEXT;

    /** @return {@link #BODY} when the statement binds {@code :body}, {@link #BODY_TEXT} for {@code :body_text} */
    public static RequestBodyParsing requestBodyParsing(oracle.dbtools.common.stmt.Statement statement) {
        // BODY wins, so a statement using both binds gets only :body.
        if (statement.usesParameter(ImplicitParameter.BODY.parameterName())) {
            return BODY;
        }
        return statement.usesParameter(ImplicitParameter.BODY_TEXT.parameterName()) ? BODY_TEXT : AUTOMATIC;
    }

    /** @return the binds of the whole body; none for {@link #AUTOMATIC} */
    public Map<String, Object> bind(HttpServletRequest request) throws IOException {
        // AUTOMATIC leaves the stream unread for form or JSON field parsing.
        if (this == AUTOMATIC) {
            return Map.of();
        }
        // With no declared charset the text is read as UTF-8. An unknown charset name makes
        // Charset.forName throw.
        String encoding = request.getCharacterEncoding();
        try (InputStream in = request.getInputStream()) {
            return bind(in, encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
        }
    }

    /** @return the binds of an uploaded file; none for {@link #AUTOMATIC} */
    public Map<String, Object> bind(FileItemStream upload) throws IOException {
        if (this == AUTOMATIC) {
            return Map.of();
        }
        // Upload text is always read as UTF-8, whatever charset the part declares.
        try (InputStream in = upload.openStream()) {
            return bind(in, StandardCharsets.UTF_8);
        }
    }

    private Map<String, Object> bind(InputStream in, Charset charset) throws IOException {
        // Reads the whole body into memory. An empty body gives an empty array or an empty string.
        byte[] body = in.readAllBytes();
        return this == BODY ? Map.of(ImplicitParameter.BODY.parameterName(), body)
                : Map.of(ImplicitParameter.BODY_TEXT.parameterName(), new String(body, charset));
    }
}
