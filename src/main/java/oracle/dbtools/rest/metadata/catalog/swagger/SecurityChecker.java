package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Decides whether a module or template is protected, from the module's own flag and the privilege
 * mapping patterns of the current result row.
 */
@Provides(SecurityChecker.class)
public class SecurityChecker {
	
	@Inject
	public SecurityChecker(RoutePatterns patterns) {
		this.patterns = patterns;
	}
	
	public boolean isModuleProtected(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, ResultSet rs) {
		// if there's a directly protected flag, use that
		Boolean isProtected = false;
		String modulePath = module.prefix;
		try {
			// AutoREST rows have no MODULE_DIRECTLY_PROTECTED column, so for them only the
			// patterns decide.
			if (!module.isAutoREST) {
				isProtected = rs.getBoolean(MODULE_PROTECTED_COLUMN);
			}
		} catch (SQLException e) {
			throw new InternalServerException(e);
		}
		if (!isProtected) {
			// if not, go the slower route and match the module name
			// against the protection patterns
			isProtected = isPathProtected(modulePath, rs);
		}
		return isProtected;
	}
	
	public boolean isTemplateProtected(Template template, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, ResultSet rs) {
		// just use the protection patterns to determine if it's protected
		String templatePath = mergePaths(module.prefix, template.uriTemplate);
		return isPathProtected(templatePath, rs);
	}
	
	private String mergePaths(String mPath, String tPath) {
		String fullPath = mPath + tPath;
		// Joins without a doubled slash: "/hr/" + "/emp" gives "/hr/emp".
		fullPath = fullPath.replace("//", "/");
		return fullPath;
	}
	
	private boolean isPathProtected(String path, ResultSet rs) {
		// check path against written protection patterns
		Boolean isProtected = false;
		// Patterns are read from the first row's cursor and cached for this checker's life; later
		// calls, even with another row, use the cache.
		if (cachedSchemaPatterns != null) {
			for(String pattern : cachedSchemaPatterns) {
				if (patternMatches(path, pattern)) {
					isProtected = true;
					break;
				}
			}
		} else {
			// fetch the protection patterns from the current schema
			// and check the path against those
			cachedSchemaPatterns = new ArrayList<String>();
			// The patterns column is a nested cursor; it is read through once, so every pattern is
			// collected even after a match.
			try (ResultSet nfinalRs = (ResultSet)rs.getObject(PROTECTED_PATTERNS)) {
				while (nfinalRs.next()) {
					String pattern = nfinalRs.getString(PATTERN_COLUMN);
					cachedSchemaPatterns.add(pattern);
					if (!isProtected && patternMatches(path, pattern)) {
						isProtected = true;
					}
				}
			} catch (SQLException e) {
				// Clearing the cache makes the next call read the cursor again.
				cachedSchemaPatterns = null;
				throw new InternalServerException(e);
			}
		}
		return isProtected;
	}
	
	private boolean patternMatches(String path, String pattern) {
		// check if the path matches the pattern
		Boolean matches = false;
		RoutePattern     rpattern = patterns.routePattern(pattern);
		// Colons are removed so a bind such as :id in the path is matched as the literal segment
		// id; "/hr/:id" is matched as "/hr/id".
		RoutePatternMatch rmatch = rpattern.matches(path.replace(":", ""));
		if (rmatch != null) {
			matches = true;
		}
		return matches;
	}
	
	private List<String> cachedSchemaPatterns = null;
	private final RoutePatterns patterns;
	private static final String MODULE_PROTECTED_COLUMN = "MODULE_DIRECTLY_PROTECTED";
	private static final String PROTECTED_PATTERNS = "patterns";
	private static final String PATTERN_COLUMN = "pattern";
}
