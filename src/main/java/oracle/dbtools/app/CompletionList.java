/*
 * Collects completion items in insertion order and writes them as JSON with isIncomplete always
 * false and the items serialized by Util.toJson.
 */
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

public class CompletionList implements Jsonable {
    List<CompletionItem> items = new ArrayList<>();

    public void add(CompletionItem item) {
        items.add(item);
    }

    @Override
    public String toJson() {
        return "{\"isIncomplete\":false,\"items\":" + Util.toJson(items) + "}";
    }
}
