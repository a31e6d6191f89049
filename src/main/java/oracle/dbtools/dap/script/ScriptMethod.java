/*
 * Presents the whole script as the one JDI method of a ScriptReferenceType. name() is script, and
 * the line lookups go straight to the type, giving one location per statement start. Every other
 * Method call throws UnsupportedOperationException from Jdi.unsupported().
 */
package oracle.dbtools.dap.script;

import java.util.*;

import com.sun.jdi.*;

/** The one "method" of a script run: the whole script. */
public class ScriptMethod implements Method {
    /**
     * Locations come from this type, so they follow its current statement list.
     */
    final ScriptReferenceType type;

    /**
     * Only stores the type. The declared AbsentInformationException is never thrown by this body.
     */
    public ScriptMethod(ScriptReferenceType type) throws AbsentInformationException {
        this.type = type;
    }

    @Override
    public String name() {
        return "script";
    }

    @Override
    public ReferenceType declaringType() {
        return type;
    }

    /**
     * Empty when no statement starts on the line. Otherwise there is one location per statement
     * starting there.
     */
    @Override
    public List<Location> locationsOfLine(int line) {
        return type.locationsOfLine(line);
    }

    @Override
    public List<Location> allLineLocations() {
        return type.allLineLocations();
    }

    /**
     * Orders by name only. As name() always returns script, two ScriptMethod objects compare as 0.
     */
    @Override
    public int compareTo(Method o) {
        return name().compareTo(o.name());
    }

    /**
     * Each method from here to the end throws UnsupportedOperationException.
     */
    public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException { throw Jdi.unsupported(); }
    public List<String> argumentTypeNames() { throw Jdi.unsupported(); }
    public List<Type> argumentTypes() throws ClassNotLoadedException { throw Jdi.unsupported(); }
    public List<LocalVariable> arguments() throws AbsentInformationException { throw Jdi.unsupported(); }
    public byte[] bytecodes() { throw Jdi.unsupported(); }
    public String genericSignature() { throw Jdi.unsupported(); }
    public boolean isAbstract() { throw Jdi.unsupported(); }
    public boolean isBridge() { throw Jdi.unsupported(); }
    public boolean isConstructor() { throw Jdi.unsupported(); }
    public boolean isFinal() { throw Jdi.unsupported(); }
    public boolean isNative() { throw Jdi.unsupported(); }
    public boolean isObsolete() { throw Jdi.unsupported(); }
    public boolean isPackagePrivate() { throw Jdi.unsupported(); }
    public boolean isPrivate() { throw Jdi.unsupported(); }
    public boolean isProtected() { throw Jdi.unsupported(); }
    public boolean isPublic() { throw Jdi.unsupported(); }
    public boolean isStaticInitializer() { throw Jdi.unsupported(); }
    public boolean isStatic() { throw Jdi.unsupported(); }
    public boolean isSynchronized() { throw Jdi.unsupported(); }
    public boolean isSynthetic() { throw Jdi.unsupported(); }
    public boolean isVarArgs() { throw Jdi.unsupported(); }
    public Location locationOfCodeIndex(long codeIndex) { throw Jdi.unsupported(); }
    public Location location() { throw Jdi.unsupported(); }
    public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber) throws AbsentInformationException { throw Jdi.unsupported(); }
    public int modifiers() { throw Jdi.unsupported(); }
    public String returnTypeName() { throw Jdi.unsupported(); }
    public Type returnType() throws ClassNotLoadedException { throw Jdi.unsupported(); }
    public String signature() { throw Jdi.unsupported(); }
    public List<LocalVariable> variablesByName(String name) throws AbsentInformationException { throw Jdi.unsupported(); }
    public List<LocalVariable> variables() throws AbsentInformationException { throw Jdi.unsupported(); }
    public VirtualMachine virtualMachine() { throw Jdi.unsupported(); }
}
