/*
 * Gives the JDI ReferenceType view of the document held by a BackgroundParser. On each call it
 * rescans the top-level statements of the parse tree, turns each statement's first token into a
 * 1-based line, and builds locations from those lines. ScriptVM runs the list that statements()
 * returns, in order, and ScriptMethod forwards its line lookups here. fields() is empty, and calls
 * outside the few it answers throw UnsupportedOperationException.
 */
package oracle.dbtools.dap.script;

import java.util.*;

import com.sun.jdi.*;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.parser.ParseNode;

/**
 * The "class" of a script run: named SQL.SCRIPT, its source the document; a line has a location when a
 * statement starts on it.
 */
public class ScriptReferenceType implements ReferenceType {
    /**
     * root and src are read at every call, so results follow whatever the parser holds at that
     * moment.
     */
    final BackgroundParser parser;

    public ScriptReferenceType(BackgroundParser parser) {
        this.parser = parser;
    }

    /** @return the document URI */
    public String sourcePath() {
        // Removes every double quote from docUrl, so a quoted URI yields its bare text.
        return parser.docUrl.replace("\"", "");
    }

    @Override
    public String name() {
        return "SQL.SCRIPT";
    }

    @Override
    public String sourceName() {
        String path = sourcePath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** the statements the script runs */
    List<ParseNode> statements() {
        List<ParseNode> ret = new ArrayList<>();
        // Only direct children of the root are scanned, in tree order. A child is kept when
        // contains("sql_statement") holds for it.
        for (ParseNode n : parser.root.children())
            if (n.contains("sql_statement"))
                ret.add(n);
        return ret;
    }

    /** @return the 1-based line the statement starts on */
    int line(ParseNode statement) {
        // statement.from indexes parser.src. The begin offset of that entry becomes a 1-based line
        // through charPos2LineNo1.
        return parser.charPos2LineNo1(parser.src.get(statement.from).begin);
    }

    @Override
    public List<Location> locationsOfLine(int line) {
        List<Location> ret = new ArrayList<>();
        // Two statements starting on the same line give two equal locations. A line with no
        // statement start gives an empty list, and ScriptVM's line match never stops there.
        for (ParseNode n : statements())
            if (line(n) == line)
                ret.add(new ScriptLocation(line, this));
        return ret;
    }

    @Override
    public List<Location> allLineLocations() {
        List<Location> ret = new ArrayList<>();
        for (ParseNode n : statements())
            ret.add(new ScriptLocation(line(n), this));
        return ret;
    }

    @Override
    public List<Field> fields() {
        // The script has no fields of its own. Variable values go through the separate type built
        // in Jdi.values.
        return List.of();
    }

    @Override
    public int compareTo(ReferenceType o) {
        // Compares names only, so any two ScriptReferenceType objects compare as 0.
        return name().compareTo(o.name());
    }

    /**
     * Every remaining ReferenceType method throws UnsupportedOperationException.
     */
    public List<Field> allFields() { throw Jdi.unsupported(); }
    public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException { throw Jdi.unsupported(); }
    public List<Method> allMethods() { throw Jdi.unsupported(); }
    public List<String> availableStrata() { throw Jdi.unsupported(); }
    public ClassLoaderReference classLoader() { throw Jdi.unsupported(); }
    public ClassObjectReference classObject() { throw Jdi.unsupported(); }
    public int constantPoolCount() { throw Jdi.unsupported(); }
    public byte[] constantPool() { throw Jdi.unsupported(); }
    public String defaultStratum() { throw Jdi.unsupported(); }
    public boolean failedToInitialize() { throw Jdi.unsupported(); }
    public Field fieldByName(String fieldName) { throw Jdi.unsupported(); }
    public String genericSignature() { throw Jdi.unsupported(); }
    public Value getValue(Field field) { throw Jdi.unsupported(); }
    public Map<Field, Value> getValues(List<? extends Field> fields) { throw Jdi.unsupported(); }
    public List<ObjectReference> instances(long maxInstances) { throw Jdi.unsupported(); }
    public boolean isAbstract() { throw Jdi.unsupported(); }
    public boolean isFinal() { throw Jdi.unsupported(); }
    public boolean isInitialized() { throw Jdi.unsupported(); }
    public boolean isPackagePrivate() { throw Jdi.unsupported(); }
    public boolean isPrepared() { throw Jdi.unsupported(); }
    public boolean isPrivate() { throw Jdi.unsupported(); }
    public boolean isProtected() { throw Jdi.unsupported(); }
    public boolean isPublic() { throw Jdi.unsupported(); }
    public boolean isStatic() { throw Jdi.unsupported(); }
    public boolean isVerified() { throw Jdi.unsupported(); }
    public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber) throws AbsentInformationException { throw Jdi.unsupported(); }
    public int majorVersion() { throw Jdi.unsupported(); }
    public List<Method> methodsByName(String name, String signature) { throw Jdi.unsupported(); }
    public List<Method> methodsByName(String name) { throw Jdi.unsupported(); }
    public List<Method> methods() { throw Jdi.unsupported(); }
    public int minorVersion() { throw Jdi.unsupported(); }
    public int modifiers() { throw Jdi.unsupported(); }
    public List<ReferenceType> nestedTypes() { throw Jdi.unsupported(); }
    public String signature() { throw Jdi.unsupported(); }
    public String sourceDebugExtension() throws AbsentInformationException { throw Jdi.unsupported(); }
    public List<String> sourceNames(String stratum) throws AbsentInformationException { throw Jdi.unsupported(); }
    public List<String> sourcePaths(String stratum) throws AbsentInformationException { throw Jdi.unsupported(); }
    public VirtualMachine virtualMachine() { throw Jdi.unsupported(); }
    public List<Field> visibleFields() { throw Jdi.unsupported(); }
    public List<Method> visibleMethods() { throw Jdi.unsupported(); }
}
