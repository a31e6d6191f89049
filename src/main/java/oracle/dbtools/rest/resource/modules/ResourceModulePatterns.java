package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds route patterns from specified prefixes.
 * 
 * 
 */
@Provides
public class ResourceModulePatterns
{
    @Inject
    ResourceModulePatterns(RoutePatterns routes)
    {
        this.routes = routes;
    }

    private final RoutePatterns routes;

    /**
     * Resolves a module prefix and a template pattern.
     * <p/>
     * Leading slashes of the template pattern are removed, and the prefix (if
     * any) is placed in front of it.
     * 
     * <pre>
     * String pattern = resolve("/resolved/prefix", "rel/path/template");
     * 
     * // pattern is now "/resolved/prefix/rel/path/template"
     * </pre>
     * 
     * @param modulePrefix   a resource module prefix
     * @param templatePattern a path template
     * @return <code>templatePattern</code> resolved with <code>modulePrefix</code>
     */
    private String resolve(String modulePrefix, String templatePattern)
    {
        // The capacity is only a sizing hint; the builder grows past it if needed.
        final StringBuilder resolved = new StringBuilder(NullOrEmpty.nullOrEmpty(modulePrefix) ? 0 : modulePrefix.length() 
                + templatePattern.length() + 10);
        
        // prefix must start with '/'
        resolved.append('/');
        
        // All leading slashes are stripped from both parts, so the single '/' appended above is
        // the only leading one.
        if (!NullOrEmpty.nullOrEmpty(modulePrefix))
        {
            // trim off any leading slashes
            while (modulePrefix.startsWith("/") && !modulePrefix.isEmpty())
            {
                modulePrefix = modulePrefix.substring(1);
            }
        }
     
        while (templatePattern.startsWith("/") && !templatePattern.isEmpty())
        {
            templatePattern = templatePattern.substring(1);
        }
        
        // trim off a trailing slash
        if (!NullOrEmpty.nullOrEmpty(modulePrefix))
        {
            // Only one trailing slash is removed: "p//" becomes "p/", giving "/p//x" for template
            // "x".
            if (modulePrefix.endsWith("/") && !modulePrefix.isEmpty())
            {
                modulePrefix = modulePrefix.substring(0, modulePrefix.length() - 1);
            }
        }
        
        if (!NullOrEmpty.nullOrEmpty(modulePrefix))
        {
            resolved.append(modulePrefix);
            resolved.append('/');
        }
        
        // A template of "." maps to the prefix itself with a trailing slash: ("/p", ".") gives
        // "/p/", and (null, ".") gives "/".
        if (!".".equals(templatePattern))
        {
            resolved.append(templatePattern);
        }
        // Example: ("/a/", "//b/c") gives "/a/b/c"; (null, "x") gives "/x".
        return resolved.toString();
    }
    
    /**
     * Resolves a module prefix and a template pattern to <code>priority 0</code>.
     * <p/>
     * All pattern interpretation is delegated to {@link RoutePatterns}.
     * 
     * @param modulePrefix   a resource module prefix
     * @param templatePattern a path template
     * @return <code>templatePattern</code> resolved with <code>modulePrefix</code> 
     * as a pattern
     */    
    public RoutePattern servicePattern(final String modulePrefix, final String templatePattern)
    {
        return servicePattern(modulePrefix, templatePattern, 0);
    }
     
    /**
     * Resolves a module prefix and a template pattern.
     * <p/>
     * Note: the priority is considered only when constructing a URI template.
     * <p/>
     * All pattern interpretation is delegated to {@link RoutePatterns}.
     * 
     * @param modulePrefix   a resource module prefix
     * @param templatePattern a path template
     * @param priority a priority for this pattern
     * 
     * @return <code>templatePattern</code> resolved with <code>modulePrefix</code> 
     * as a pattern
     */    
    public RoutePattern servicePattern(final String modulePrefix, final String templatePattern, final int priority)
    {
        if (isUriTemplate(templatePattern))
        {
            // URI templates bypass resolve. The prefix and template are joined as they stand, so
            // slashes are not normalised. The priority is used only on this path.
            String fullyQualified = modulePrefix + templatePattern;
            return routes.uriTemplate(fullyQualified, priority);
        }
        // fully qualify the pattern with the module prefix
        final String fullyQualified = resolve(modulePrefix, templatePattern);
        return routes.routePattern(fullyQualified);
    }
    
    /**
     * Returns <code>true</code> if <code>templatePattern</code> contains any
     * URI template parameters or a query string.
     *
     * @param templatePattern
     * @return if this specified pattern may be a full URI template
     */
    private boolean isUriTemplate(String templatePattern)
    {
        // Either test alone makes the pattern a URI template; for example, "items?x=1" qualifies
        // through the query-string test.
        return hasUriTemplateParameter(templatePattern) 
            || hasQueryString(templatePattern);
    }

    /**
     * Returns <code>true</code> if <code>templatePattern</code> contains any
     * URI template parameters.
     *
     * @param templatePattern
     * @return if this specified pattern contains URI template parameters
     */
    private boolean hasUriTemplateParameter(String templatePattern)
    {
        // only check URI-template valid format
        int openingBrace = templatePattern.indexOf('{');
        // A lone '{' as the last character cannot open a parameter.
        if (openingBrace == -1 || openingBrace == (templatePattern.length() - 1))
        {
            return false;
        }
        // make sure there is a closing brace somewhere, and if there is, assert
        // a valid template syntax.
        int closingBrace = templatePattern.indexOf('}', openingBrace + 1);
        // Only a '}' after the first '{' counts, so "a}{" has none.
        if (closingBrace == -1)
        {
            return false;
        }

        // Check for a valid URI-Template syntax.
        try
        {
            // The template parser has the final say. Any failure, including errors, means the
            // pattern is not a template.
            routes.uriTemplate(templatePattern, 0);
            return true;
        }
        catch (Throwable e)
        {
        }
        return false;
    }
    
    /**
     * Returns <code>true</code> if <code>templatePattern</code> contains a
     * query string and no colon.
     *
     * @param templatePattern
     * @return <code>true</code> if <code>templatePattern</code> contains a
     * query string and no colon.
     */
    private boolean hasQueryString(String templatePattern)
    {
        // A colon rules out the query-string test: "a?b" counts, but "x:y?z" does not.
        final int colon = templatePattern.indexOf(':');
        if (colon == -1)
        {
            // does the pattern contain a query string?
            int questionMark = templatePattern.indexOf('?');
            if (questionMark != -1)
            {
                return true;
            }
        }
        return false;
    }
}
