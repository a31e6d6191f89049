package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds the {@code :name} binds of a handler's source (not those in strings, quoted identifiers or comments).
 */
@Provides
public class BindExtractor {
    private final Statements statements = new Statements();

    /** @return the bind names, lower case, each once, in order */
    public List<String> binds(String source) {
        List<String> binds = new ArrayList<>();
        // A null source gives an empty list.
        if (source != null) {
            Statement statement = statements.query().content(source).build();
            for (String bind : statement.binds()) {
                // Lower-cased with the root locale so :ID and :id count as one name and the result
                // does not depend on the default locale.
                String name = bind.toLowerCase(Locale.ROOT);
                if (!binds.contains(name)) {
                    binds.add(name);
                }
            }
        }
        return binds;
    }
}
