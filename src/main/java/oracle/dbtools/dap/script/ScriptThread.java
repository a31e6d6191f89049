/*
 * Acts as the one JDI thread of a script run. ScriptVM's runner writes the line of the next
 * statement, and after each statement it writes a new map of variable name to JSON text. The
 * adapter reads both through frames. Each frame copies them when it is created and answers
 * location, visibleVariables and getValues through Jdi proxies.
 */
package oracle.dbtools.dap.script;

import java.util.*;

import com.sun.jdi.*;

/**
 * The thread of a script run (see ScriptVM): one frame, at the line of the statement it stopped before, with
 * the variables of the last statement run.
 */
public class ScriptThread implements ThreadReference {
    /**
     * Static and set by the ScriptVM constructor. Events, frames and allThreads() all read it, so
     * the most recently constructed ScriptVM's thread is the one in use.
     */
    public static ScriptThread instance;
    final ScriptVM vm;
    /**
     * Volatile because the runner thread writes these while the adapter's thread reads them.
     * ScriptVM assigns variables a new map after each statement rather than changing the old one.
     */
    volatile int line;
    volatile Map<String, String> variables = new LinkedHashMap<>();

    ScriptThread(ScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public List<StackFrame> frames() {
        return List.of(frame(0));
    }

    @Override
    public StackFrame frame(int index) {
        // Copies line and variables, so a frame keeps showing the stop it was taken at. index is
        // not checked: any value gives this frame.
        Location location = new ScriptLocation(line, vm.type);
        Map<String, String> values = variables;
        return Jdi.proxy(StackFrame.class, (method, args) -> {
            switch (method) {
            case "location": return location;
            case "thread": return this;
            case "virtualMachine": return vm;
            case "visibleVariables": return Jdi.variables(values);
            case "getValues": return Jdi.values(values, (List<?>) args[0]);
            default: throw Jdi.unsupported();
            }
        });
    }

    @Override
    public List<StackFrame> frames(int start, int length) {
        // A sublist of the single frame. (0, 1) gives the frame, (0, 0) gives nothing, and a range
        // ending past 1 throws IndexOutOfBoundsException.
        return frames().subList(start, start + length);
    }

    @Override
    public int frameCount() {
        // Always one frame: the whole script.
        return 1;
    }

    @Override
    public String name() {
        return "SQL script";
    }

    @Override
    public long uniqueID() {
        // A fixed ID, since each run has only one script thread.
        return 1;
    }

    @Override
    public VirtualMachine virtualMachine() {
        return vm;
    }

    /**
     * Every remaining ThreadReference method throws, including suspend and resume. The run is
     * resumed through ScriptVM.resume() instead.
     */
    public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException { throw Jdi.unsupported(); }
    public void disableCollection() { throw Jdi.unsupported(); }
    public void enableCollection() { throw Jdi.unsupported(); }
    public int entryCount() throws IncompatibleThreadStateException { throw Jdi.unsupported(); }
    public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException { throw Jdi.unsupported(); }
    public Value getValue(Field field) { throw Jdi.unsupported(); }
    public Map<Field, Value> getValues(List<? extends Field> fields) { throw Jdi.unsupported(); }
    public void interrupt() { throw Jdi.unsupported(); }
    public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException { throw Jdi.unsupported(); }
    public boolean isAtBreakpoint() { throw Jdi.unsupported(); }
    public boolean isCollected() { throw Jdi.unsupported(); }
    public boolean isSuspended() { throw Jdi.unsupported(); }
    public List<MonitorInfo> ownedMonitorsAndFrames() throws IncompatibleThreadStateException { throw Jdi.unsupported(); }
    public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException { throw Jdi.unsupported(); }
    public ThreadReference owningThread() throws IncompatibleThreadStateException { throw Jdi.unsupported(); }
    public void popFrames(StackFrame frame) throws IncompatibleThreadStateException { throw Jdi.unsupported(); }
    public ReferenceType referenceType() { throw Jdi.unsupported(); }
    public List<ObjectReference> referringObjects(long maxReferrers) { throw Jdi.unsupported(); }
    public void resume() { throw Jdi.unsupported(); }
    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException { throw Jdi.unsupported(); }
    public int status() { throw Jdi.unsupported(); }
    public void stop(ObjectReference throwable) throws InvalidTypeException { throw Jdi.unsupported(); }
    public int suspendCount() { throw Jdi.unsupported(); }
    public void suspend() { throw Jdi.unsupported(); }
    public ThreadGroupReference threadGroup() { throw Jdi.unsupported(); }
    public Type type() { throw Jdi.unsupported(); }
    public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException { throw Jdi.unsupported(); }
}
