/*
 * Keeps a hierarchy of named members under one root and builds it from name/parent pairs. Lookup
 * is a depth-first search that ignores double quotes in names. add uses that lookup to find or
 * create the parent, and to move a member already in the tree under its new parent, so a name
 * normally appears once. The finished tree can be flattened to indented text, to
 * parent-to-children pairs or to a list of leaf names.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.util.Pair;

public class EssbaseMemberTree {

    private Member root = null;

    public Member getRoot() {
        return root;
    }

    public EssbaseMemberTree(String name) {
        root = new Member();
        root.setName(name);
    }

    public Member find(String name) throws Exception {
        return find(name, root);
    }

    public Member find(String name, Member top) throws Exception {
        return find(name, top, 0);
    }

    /**
     * Children are searched before top itself, so a matching descendant wins over top. A branch
     * more than 255 levels below the start throws, which also ends endless recursion if a member
     * were reachable from itself.
     */
    public Member find(String name, Member top, int depth) throws Exception {
        if (depth > 255) {
            throw new Exception("Invalid hierarchy structure");
        }
        depth++;
        Member t = top;
        for (Member member : top.getMember()) {
            t = find(name, member, depth);
            if (t != null) {
                return t;
            }
        }
        if (equalStripQuotes(top.getName(), name)) {
            return top;
        }
        return null;
    }

    private boolean equalStripQuotes(String name1, String name2) {
        if (name1 == null || name2 == null) {
            return false;
        }

        String n1 = name1.replace("\"", "");
        String n2 = name2.replace("\"", "");

        return n1.equals(n2);
    }

    /**
     * Example on an empty tree: add("Jan","Q1") creates Q1 under the root and Jan under Q1. A
     * later add("Jan","Q2") creates Q2, unhooks Jan from Q1 and attaches the same member, with its
     * subtree, under Q2.
     */
    public Member add(String name, String parrent) throws Exception {
        Member par = find(parrent);
        if (par == null) {
            // we have no parrent in the tree yet, so we create a new member for it
            par = new Member();
            par.setName(parrent);
            root.getMember().add(par);
        }

        // This is exact equals, not the quote-blind match. When name equals parent nothing is
        // attached, and the parent or a same-named descendant is returned.
        if (!name.equals(parrent)) {
            Member child = find(name, par);
            if (child == null) {
                child = find(name);

                if (child == null) {
                    child = new Member();
                    child.setName(name);
                } else {
                    disconnect(child);
                }

                par.getMember().add(child);
            }
        }

        return find(name, par);
    }

    public void add(ArrayList<String> names, String parrent) throws Exception {
        if (names == null) {
            return;
        }

        for (String name : names) {
            if (name == null) {
                continue;
            }

            add(name, parrent);
        }
    }

    private boolean disconnect(Member child) {
        return disconnect(child, root);
    }

    /**
     * contains and remove use equals(Object), which Member does not override, so only this exact
     * instance is removed. It comes out of the first list found holding it in a depth-first walk.
     */
    private boolean disconnect(Member child, Member top) {
        List<Member> members = top.getMember();

        if (members.contains(child)) {
            members.remove(child);
            return true;
        }

        for (Member member : members) {
            if (disconnect(child, member)) {
                return true;
            }
        }

        return false;
    }

    public List<Member> getMembers() {
        return root.getMember();
    }

    /**
     * Each level adds one leading space, so Year over Q1 over Jan prints "Year\n Q1\n  Jan\n".
     */
    @Override
    public String toString() {
        if (root == null) {
            return "";
        }

        return root.getName() + "\n" + toString(root, " ");
    }

    private String toString(Member top, String indent) {
        String str = "";
        if (top == null) {
            return "";
        }

        for (Member t : top.getMember()) {
            if (t == null) {
                continue;
            }

            str += indent + t.getName() + "\n" + toString(t, indent + " ");
        }

        return str;
    }

    /**
     * The pair for top comes first, then pairs for each child that has children, depth-first;
     * leaves get no pair of their own. Year over Q1 (Jan, Feb) with leaf Q2 yields (Year,[Q1,Q2]),
     * then (Q1,[Jan,Feb]). A null top returns null.
     */
    public ArrayList<Pair<String, ArrayList<String>>> toParentChildren(Member top) {
        ArrayList<Pair<String, ArrayList<String>>> parentChildrenLists = new ArrayList<>();
        ArrayList<String> children = new ArrayList<>();
        String parent;

        if (top == null) {
            return null;
        }

        parent = top.getName();
        for (Member t : top.getMember()) {
            if (t == null) {
                continue;
            }

            children.add(t.getName());
            if (t.getMember() == null || t.getMember().isEmpty()) {
                continue;
            }

            ArrayList<Pair<String, ArrayList<String>>> parentChildrenList = toParentChildren(t);
            parentChildrenLists.addAll(parentChildrenLists.size(), parentChildrenList);
        }

        Pair<String, ArrayList<String>> parentChildren = new Pair<>(parent, children);

        ArrayList<Pair<String, ArrayList<String>>> parentChildrenList = new ArrayList<>();
        parentChildrenList.add(parentChildren);

        parentChildrenList.addAll(parentChildrenLists);
        return parentChildrenList;
    }

    /**
     * Only leaf names are collected, depth-first, and inner members contribute their leaves
     * instead of themselves. The Year example gives [Jan, Feb, Q2].
     */
    private ArrayList<String> toStringArray(Member top) {
        ArrayList<String> array = new ArrayList<>();

        for (Member t : top.getMember()) {
            if (t == null) {
                continue;
            }

            if (t.getMember() == null || t.getMember().isEmpty()) {
                array.add(t.getName());
                continue;
            }

            array.addAll(toStringArray(t));
        }

        return array;
    }

    public ArrayList<String> toStringArray() {
        return toStringArray(root);
    }
}
