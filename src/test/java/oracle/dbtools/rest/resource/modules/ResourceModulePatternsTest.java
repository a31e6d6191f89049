package oracle.dbtools.rest.resource.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;

/**
 * A module's URI prefix and a template's pattern resolved into the route its handlers answer.
 */
class ResourceModulePatternsTest {
    private final ResourceModulePatterns patterns = new ResourceModulePatterns(new RoutePatterns());

    @Test
    void resolvesPlainPatternsUnderTheModulePrefix() {
        // Slashes on either part do not matter: "/hr/", "hr" and "hr/" all give the same prefix
        // below.
        RoutePattern item = patterns.servicePattern("/hr/", "/emp/:id");
        // Values are percent-decoded, so "7%20x" binds id to "7 x".
        assertEquals("7 x", item.matches("/hr/emp/7%20x").parameters().get("id"));
        // A :name variable matches exactly one non-empty segment, so an empty or extra segment
        // means no match.
        assertNull(item.matches("/hr/emp/"));
        assertNull(item.matches("/hr/emp/7/8"));
        // The pattern "." matches the module prefix itself.
        assertTrue(patterns.servicePattern("hr", ".").matches("/hr/") != null);
        RoutePattern rest = patterns.servicePattern("hr/", "files/*");
        assertTrue(rest.matches("/hr/files/a/b") != null);
        // a literal segment is more specific than a variable, a variable more than the rest of the path
        RoutePattern count = patterns.servicePattern("hr", "emp/count");
        assertTrue(count.compareTo(item) < 0 && item.compareTo(patterns.servicePattern("hr", "emp/*")) < 0);
    }

    @Test
    void uriTemplatesAndQueryStrings() {
        RoutePattern template = patterns.servicePattern("/hr/", "emp/{id}");
        assertEquals("7", template.matches("/hr/emp/7").parameters().get("id"));
        // A query-string pattern binds its value wherever the parameter appears and ignores other
        // parameters. Without the parameter there is no match.
        RoutePattern query = patterns.servicePattern("/hr/", "emp?dept={d}");
        assertEquals("10", query.matches("/hr/emp?x=1&dept=10").parameters().get("d"));
        assertNull(query.matches("/hr/emp"));
        // an unclosed brace is no template: the pattern is taken literally
        assertTrue(patterns.servicePattern("/hr/", "emp/{id").matches("/hr/emp/{id") != null);
        // Nested braces are rejected, unlike an unclosed brace, which is taken literally.
        assertThrows(IllegalArgumentException.class, () -> new RoutePatterns().uriTemplate("a/{b{c}}", 0));
    }
}
