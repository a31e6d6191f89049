/*
 * Builds a documentChanges edit for one document with a null version. Each Range key becomes a
 * text edit whose newText is the mapped string, inserted as given.
 */
package oracle.dbtools.lsp.features;

import java.util.Map;

import oracle.dbtools.parser.json.Jsonable;

public class WorkspaceEdit implements Jsonable {
    String url;
    Map<Range, String> changes;

    public WorkspaceEdit(String url, Map<Range, String> changes) {
        this.url = url;
        this.changes = changes;
    }

    public String toJson() {
        StringBuilder edits = new StringBuilder();
        int iter = 0;
        for (Range r : changes.keySet()) {
            // A comma precedes every entry but the first; edits follow the map's key-set iteration
            // order.
            if (0 < iter++) edits.append(',');
            edits.append("{\"range\":" + r.toJson() + ",\"newText\":\"" + changes.get(r) + "\"}");
        }
        return "{\"documentChanges\":[{\"textDocument\":{\"uri\":\"" + url + "\",\"version\":null},\"edits\":[" + edits + "]}]}";
    }

}
