package oracle.dbtools.scripting;

import javax.script.SimpleBindings;

/**
 * The global variables shared by the scripts (semantic actions, JS blocks, row callbacks) run for one document.
 */
public class GlobalMap extends SimpleBindings {
}
