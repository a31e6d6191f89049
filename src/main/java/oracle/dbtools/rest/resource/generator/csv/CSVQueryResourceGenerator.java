/*
 * Runs the request's bound query and streams every row of the result set to the response as CSV
 * text, one line per row. service opens the statement and result set, sets the CSV content type,
 * and writes each line built by commaSeparatedValues. That method converts timestamps and
 * character streams to strings, then passes each value through escape, which quotes it only when
 * needsEscaping finds a comma, double quote, carriage return or line feed. No header row is
 * written, and any SQLException is mapped by ResourceGeneratorErrors to a servlet response
 * exception.
 */
package oracle.dbtools.rest.resource.generator.csv;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Generates RESTful CSV resources.
 *
 */
@Provides
@Named("csv/query")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "CSV_LABEL"),
                              description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "CSV_DESCRIPTION"),
                              example = "select * from emp")
public class CSVQueryResourceGenerator
    implements
    ResourceGenerator {
    
    @Inject
    public CSVQueryResourceGenerator(
        JDBCResources jdbc) {
        this.jdbc = jdbc;
    }
    
    @Override
    public void service(
        ResourceGeneratorMetadata metadata, 
        HttpServletRequest request, 
        HttpServletResponse response) 
            throws 
            ServletException, 
            IOException {
        try {
            // Try-with-resources closes the result set before the statement, even when writing a
            // row fails.
            try(BindableQuery stmt = jdbc.query(metadata, request);
                
                ResultSet rs = stmt.executeQuery()
                ) {
                // The content type is set before getWriter is called, because a writer obtained
                // earlier would not pick up the character encoding from this content type.
                response.setContentType(ContentTypes.CSV.mediaType());
                try(Writer w = response.getWriter()) {
                    // An empty result set writes nothing, so the response body is empty.
                    while (rs.next()) {
                        String line = commaSeparatedValues(rs);

                        w.append(line);
                    }
                    w.flush();
                }
            } 
        } catch(SQLException e) {
            // Map the exception to an appropriate servlet response exception.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        } 
    }

    /**
     * Builds one CSV line from the current row, reading JDBC columns 1 to c. A null value is
     * rendered as an empty field, so a three-column row of a, null, c becomes "a,,c\n".
     */
    private String commaSeparatedValues(
        ResultSet rs)      
            throws 
            SQLException {
        StringBuilder b = new StringBuilder();
        int c = rs.getMetaData().getColumnCount(); 
        for(int i = 1; i <= c; i++) {
            Object value = rs.getObject(i);

            // Render the value.
            if (value != null) {
                // Convert the value.
                if (value instanceof Timestamp) {
                    // The timestamp is reduced to epoch milliseconds and formatted by
                    // Timestamps.toString rather than by Timestamp.toString.
                    long millis = ((Timestamp)value).getTime();
                    value = Timestamps.toString(millis);
                }
                if (value instanceof Reader) {
                    try {
                        // A Reader value is read fully into a string. The IOException is wrapped
                        // in an unchecked InternalServerException, which is not caught by the
                        // SQLException handler in service.
                        value = StreamCopy.string((Reader)value);
                    } catch(IOException e) {
                        throw new InternalServerException(e);
                    }
                }

                // Escape the value.
                value = escape(value);

                // Render the value.
                b.append(value);
            }

            // Render the separator?
            if (i < c) {
                // Commas go only between columns, so three columns yield two commas.
                b.append(',');
            }
         }
         // Each line ends with a bare line feed, not CRLF.
         b.append('\n');
         return b.toString();
    }

    /**
     * Embedded quotes are doubled and the whole value is wrapped in quotes, so a"b,c becomes
     * "a""b,c".
     */
    private String escape(
        Object value) {
        // Escape the string.
        String text = value.toString(); 
        if (needsEscaping(text)) {
            // Escape the embedded double quotes.
            text = text.replace("\"", "\"\"");

            // Surround the text with double quotes.
            text = '"' + text + '"';
        }
        return text;
    }

    /**
     * The (?s) flag lets . match line terminators, so matches tests the whole string even when it
     * spans lines. A value such as abc returns false and is written unquoted.
     */
    private boolean needsEscaping(
        String text) {
        // The text does not need escaping
        // if it does not contain a comma, 
        // double quote or line break.
        return text.matches("(?s).*[,\"\r\n].*");       
    }
    
    /**
     * The label for the resource generator.
     */
    private static final Translatable LABEL = new TranslatableMessage(
        ResourceGeneratorMessages.class, 
        "CSV_LABEL", 
        "Query");
    
    /**
     * The JDBC resources.
     */
    private final JDBCResources jdbc;
}
