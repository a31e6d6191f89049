package oracle.dbtools.rest.resource.jdbc;

/**
 * What a column's name says about it: {@code {}name} holds inline JSON; {@code $rel} is a hyperlink of that relation
 * ({@code $.id} and any {@code $.name} the item's {@code self} link; {@code $rel{}} a templated link;
 * {@code $rel[key]} a link whose title is the value of the column {@code $title[key]}, or the translation of the
 * literal in {@code ^title[key]}); {@code $title[key]} and {@code ^title[key]} are such target attributes. Any
 * other column is plain.
 */
public class ColumnClassification {
    public static final ColumnClassification NONE = new ColumnClassification(Kind.PLAIN, null, false, null);

    private enum Kind {
        PLAIN, JSON, HYPERLINK, TARGET_ATTRIBUTE
    }

    private final Kind kind;
    private final String name;
    private final boolean templated;
    private final String targetAttributeIdentifier;

    private ColumnClassification(Kind kind, String name, boolean templated, String targetAttributeIdentifier) {
        this.kind = kind;
        this.name = name;
        this.templated = templated;
        this.targetAttributeIdentifier = targetAttributeIdentifier;
    }

    public static ColumnClassification classify(String column) {
        // {} on its own is not JSON, and since it does not start with $ it ends up plain.
        // {}address is JSON under the name address.
        if (column.startsWith("{}") && column.length() > 2) {
            return new ColumnClassification(Kind.JSON, column.substring(2), false, null);
        }
        // This check must come before the hyperlink check, because $title[key] also starts with $
        // and would otherwise become a link named title.
        if (column.matches("[$^]title\\[[^\\]]+\\]")) {
            return new ColumnClassification(Kind.TARGET_ATTRIBUTE, column, false, null);
        }
        if (column.startsWith("$") && column.length() > 1) {
            String rel = column.substring(1);
            String target = null;
            int bracket = rel.indexOf('[');
            // A bracket right after the $ stays part of the relation. $emp[ename] is the relation
            // emp, titled from $title[ename] or ^title[ename].
            if (bracket > 0 && rel.endsWith("]")) {
                target = rel.substring(bracket + 1, rel.length() - 1);
                rel = rel.substring(0, bracket);
            }
            // $edit{} is a templated link named edit. In $edit{}[k] the brackets are removed
            // first, so it is templated too.
            boolean templated = rel.endsWith("{}");
            if (templated) {
                rel = rel.substring(0, rel.length() - 2);
            }
            // $.id, $.name or any other relation starting with a dot becomes self.
            return new ColumnClassification(Kind.HYPERLINK, rel.startsWith(".") ? "self" : rel, templated, target);
        }
        return NONE;
    }

    public boolean isJson() {
        return kind == Kind.JSON;
    }

    public boolean isHyperlink() {
        return kind == Kind.HYPERLINK;
    }

    public boolean isTemplated() {
        return templated;
    }

    public boolean isTargetAttribute() {
        return kind == Kind.TARGET_ATTRIBUTE;
    }

    public boolean hasTargetAttributes() {
        return targetAttributeIdentifier != null;
    }

    public String targetAttributeIdentifier() {
        return targetAttributeIdentifier;
    }

    /** @return the name the column stands for: the property of inline JSON, the relation of a link */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return kind + (name == null ? "" : " " + name);
    }
}
