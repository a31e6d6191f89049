/*
 * Holds a resource's links as a read-only ordered list and builds new sets from old ones. A
 * Builder collects links, duplicates included, in call order, and build() snapshots them. modify()
 * seeds a new Builder with this set's links, so adding to it yields a separate set and leaves this
 * one as it was.
 */
package oracle.dbtools.common.hyperlinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The links of a resource, in the order they were added.
 */
public final class HyperlinkSet implements Iterable<HyperlinkSet.Hyperlink> {
    private final List<Hyperlink> links;

    private HyperlinkSet(List<Hyperlink> links) {
        // Wrapped so that removing through the iterator throws UnsupportedOperationException.
        this.links = Collections.unmodifiableList(links);
    }

    /**
     * @return a builder that starts with these links
     */
    public Builder modify() {
        Builder builder = new Builder();
        builder.links.addAll(links);
        return builder;
    }

    @Override
    public Iterator<Hyperlink> iterator() {
        return links.iterator();
    }

    /**
     * A link: its relation, target, whether the target is a URI template, and
     * its title.
     */
    public static final class Hyperlink {
        private final String rel;
        private final String href;
        private final boolean templated;
        private final String title;

        Hyperlink(String rel, String href, boolean templated, String title) {
            this.rel = rel;
            this.href = href;
            this.templated = templated;
            this.title = title;
        }

        public String rel() {
            return rel;
        }

        public String href() {
            return href;
        }

        public boolean templated() {
            return templated;
        }

        public String title() {
            return title;
        }
    }

    public static final class Builder {
        private final List<Hyperlink> links = new ArrayList<>();

        Builder() {
        }

        public Builder add(String rel, String href, boolean templated, String title) {
            links.add(new Hyperlink(rel, href, templated, title));
            return this;
        }

        public HyperlinkSet build() {
            // Copies the list, so adding to the builder after build() does not change the set
            // already returned.
            return new HyperlinkSet(new ArrayList<>(links));
        }
    }
}
