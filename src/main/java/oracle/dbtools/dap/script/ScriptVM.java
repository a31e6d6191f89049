/*
 * The first resume() starts a daemon runner that walks type.statements(). Before each statement it
 * sets ScriptThread.instance.line and scans the request list. On a match it posts an event set to
 * the queue and waits for resume() or exit(). The request list is shared with
 * eventRequestManager() under the list's own lock, and suspended is shared with resume() under
 * this object's monitor.
 */
package oracle.dbtools.dap.script;

import java.util.*;

import com.sun.jdi.*;
import com.sun.jdi.event.*;
import com.sun.jdi.request.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.dbtools.dap.DebugAdapter;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.Util;

/**
 * A SQL script run seen through JDI, so that the debug adapter drives it like a JVM: resume() runs the
 * document's SQL statements one after the other on the adapter's connection, in a thread that stops before a
 * statement that starts on a line with an enabled breakpoint request (BreakpointEvent), or before the next
 * statement after a step request (StepEvent); VMDeathEvent after the last one. The variables of the stopped
 * frame are the columns of the first row of the last query, or ROWCOUNT, or SQLERRM.
 */
public class ScriptVM implements VirtualMachine {
    final BackgroundParser parser;
    final DebugAdapter adapter;
    final ScriptReferenceType type;
    /**
     * Holds event sets in posting order. After dispose() they are followed by the DISPOSED marker,
     * which makes eventQueue() throw VMDisconnectedException.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private static final Object DISPOSED = new Object();
    /**
     * Guarded by synchronizing on the list itself, both in run() and in every
     * eventRequestManager() call.
     */
    final List<EventRequest> requests = new ArrayList<>();
    private Thread runner;
    /**
     * stopped and disposed are volatile because the runner and the queue reader check them outside
     * any lock. suspended is only touched inside this object's monitor.
     */
    private volatile boolean stopped, disposed;
    private boolean suspended;

    public ScriptVM(BackgroundParser parser, DebugAdapter adapter) {
        this.parser = parser;
        this.adapter = adapter;
        this.type = new ScriptReferenceType(parser);
        // Replaces the static thread, so this run's frames and events read this VM's line and
        // variables.
        ScriptThread.instance = new ScriptThread(this);
    }

    private void run() {
        try {
            for (ParseNode s : type.statements()) {
                // Checked before each statement, so exit() ends the run at the next statement
                // boundary. A statement already running in JDBC finishes first.
                if (stopped)
                    break;
                int line = type.line(s);
                // Set before the request scan, so the event and any frame show the line about to
                // run.
                ScriptThread.instance.line = line;
                EventRequest hit = null;
                synchronized (requests) {
                    for (EventRequest r : requests)
                        if (r.isEnabled() && (r instanceof BreakpointRequest && ((BreakpointRequest) r).location().lineNumber() == line
                                || r instanceof StepRequest))
                            hit = hit instanceof BreakpointRequest ? hit : r;
                }
                if (hit != null) {
                    synchronized (this) {
                        // Set before posting, so a resume() sent in reply to the event cannot run
                        // first and be lost, which would leave the runner waiting.
                        suspended = true;
                    }
                    post(hit instanceof BreakpointRequest ? Jdi.event(BreakpointEvent.class, this, hit) : Jdi.event(StepEvent.class, this, hit));
                    waitForResume();
                }
                // After exit() during the wait, the statement is skipped and the loop ends.
                if (!stopped)
                    execute(s);
            }
        } catch (InterruptedException e) {
            // exit
        }
        // Posted whether the loop ended normally, by exit() or by interruption. Its location uses
        // the last line set.
        post(Jdi.event(VMDeathEvent.class, this, null));
    }

    private void execute(ParseNode s) {
        // Takes the text from the start of the first token to the end of the last (to is
        // exclusive), then trims it.
        String sql = parser.text.substring(parser.src.get(s.from).begin, parser.src.get(s.to - 1).end).trim();
        // A trailing slash is removed, so END; followed by a line holding / becomes END;.
        // Otherwise one trailing semicolon is removed, turning select 1 from dual; into select 1
        // from dual, unless contains("block_stmt") holds.
        if (sql.endsWith("/"))
            sql = sql.substring(0, sql.length() - 1).trim();
        else if (sql.endsWith(";") && !s.contains("block_stmt"))
            sql = sql.substring(0, sql.length() - 1);
        // Built new and assigned in one write at the end, so a reader sees either the previous
        // statement's map or this one complete.
        Map<String, String> variables = new LinkedHashMap<>();
        Connection conn = adapter.conn;
        // Only the Statement and ResultSet are closed here. The adapter's connection stays open
        // for the next statement.
        try (Statement stmt = conn.createStatement()) {
            // true means a result set. Otherwise the update count becomes ROWCOUNT as a bare JSON
            // number.
            if (stmt.execute(sql)) {
                try (ResultSet rs = stmt.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    // Only the first row is read. An empty result gives no variables, and a
                    // repeated column label keeps the last column's value.
                    if (rs.next())
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            String v = rs.getString(i);
                            // Labels are upper-cased. Values become JSON string text through
                            // Util.sugarcoatText, and SQL NULL becomes the string NULL.
                            variables.put(md.getColumnLabel(i).toUpperCase(), v == null ? "\"NULL\"" : "\"" + Util.sugarcoatText(v) + "\"");
                        }
                }
            } else
                variables.put("ROWCOUNT", String.valueOf(stmt.getUpdateCount()));
        } catch (SQLException e) {
            // A failing statement does not end the run: its message becomes SQLERRM and the next
            // statement follows.
            variables.put("SQLERRM", "\"" + Util.sugarcoatText(e.getMessage()) + "\"");
        }
        ScriptThread.instance.variables = variables;
    }

    private void post(Event e) {
        Set<Event> set = new LinkedHashSet<>();
        set.add(e);
        events.add(Jdi.eventSet(set, this));
    }

    private synchronized void waitForResume() throws InterruptedException {
        // Loops to ignore spurious wake-ups. It returns once resume() clears suspended or exit()
        // sets stopped.
        while (suspended && !stopped)
            wait();
    }

    @Override
    public synchronized void resume() {
        if (runner == null) {
            runner = new Thread(this::run, "SQL script");
            runner.setDaemon(true);
            runner.start();
        }
        suspended = false;
        notifyAll();
    }

    @Override
    public synchronized void exit(int code) {
        // Wakes a waiting runner, which then skips its statement and posts VMDeathEvent. code is
        // not used.
        stopped = true;
        notifyAll();
    }

    @Override
    public void dispose() {
        exit(0);
        disposed = true;
        // Queued after any pending event sets, so those are still delivered before the disconnect.
        events.add(DISPOSED);
    }

    @Override
    public EventQueue eventQueue() {
        return Jdi.proxy(EventQueue.class, (method, args) -> {
            if ("virtualMachine".equals(method))
                return this;
            // Every call but virtualMachine() blocks for the next event set, and a timeout
            // argument is not used.
            Object e = disposed && events.isEmpty() ? DISPOSED : events.take();
            if (e == DISPOSED) {
                // Put back so each later call also throws VMDisconnectedException.
                events.add(DISPOSED);
                throw new VMDisconnectedException();
            }
            return e;
        });
    }

    @Override
    public EventRequestManager eventRequestManager() {
        return Jdi.proxy(EventRequestManager.class, (method, args) -> {
            // Uses the same lock as run()'s scan, so the runner never sees the list while a
            // request is added or removed.
            synchronized (requests) {
                switch (method) {
                case "createBreakpointRequest":
                    return add(Jdi.request(BreakpointRequest.class, this, (Location) args[0], null));
                case "createStepRequest":
                    // Only the thread is kept, and step size and depth are not used: a step stops
                    // before the next statement.
                    return add(Jdi.request(StepRequest.class, this, null, (ThreadReference) args[0]));
                case "stepRequests":
                    return of(StepRequest.class);
                case "breakpointRequests":
                    return of(BreakpointRequest.class);
                case "deleteEventRequest":
                    requests.remove(args[0]);
                    return null;
                case "virtualMachine":
                    return this;
                default:
                    throw Jdi.unsupported();
                }
            }
        });
    }

    private EventRequest add(EventRequest r) {
        requests.add(r);
        return r;
    }

    private <T> List<T> of(Class<T> kind) {
        List<T> ret = new ArrayList<>();
        for (EventRequest r : requests)
            if (kind.isInstance(r))
                ret.add(kind.cast(r));
        return ret;
    }

    @Override
    public List<ThreadReference> allThreads() {
        return List.of(ScriptThread.instance);
    }

    @Override
    public String name() {
        return "SQL script";
    }

    @Override
    public String description() {
        return "SQL script " + type.sourcePath();
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public VirtualMachine virtualMachine() {
        return this;
    }

    public List<ReferenceType> allClasses() { throw Jdi.unsupported(); }
    public boolean canAddMethod() { throw Jdi.unsupported(); }
    public boolean canBeModified() { throw Jdi.unsupported(); }
    public boolean canForceEarlyReturn() { throw Jdi.unsupported(); }
    public boolean canGetBytecodes() { throw Jdi.unsupported(); }
    public boolean canGetClassFileVersion() { throw Jdi.unsupported(); }
    public boolean canGetConstantPool() { throw Jdi.unsupported(); }
    public boolean canGetCurrentContendedMonitor() { throw Jdi.unsupported(); }
    public boolean canGetInstanceInfo() { throw Jdi.unsupported(); }
    public boolean canGetMethodReturnValues() { throw Jdi.unsupported(); }
    public boolean canGetMonitorFrameInfo() { throw Jdi.unsupported(); }
    public boolean canGetMonitorInfo() { throw Jdi.unsupported(); }
    public boolean canGetOwnedMonitorInfo() { throw Jdi.unsupported(); }
    public boolean canGetSourceDebugExtension() { throw Jdi.unsupported(); }
    public boolean canGetSyntheticAttribute() { throw Jdi.unsupported(); }
    public boolean canPopFrames() { throw Jdi.unsupported(); }
    public boolean canRedefineClasses() { throw Jdi.unsupported(); }
    public boolean canRequestMonitorEvents() { throw Jdi.unsupported(); }
    public boolean canRequestVMDeathEvent() { throw Jdi.unsupported(); }
    public boolean canUnrestrictedlyRedefineClasses() { throw Jdi.unsupported(); }
    public boolean canUseInstanceFilters() { throw Jdi.unsupported(); }
    public boolean canUseSourceNameFilters() { throw Jdi.unsupported(); }
    public boolean canWatchFieldAccess() { throw Jdi.unsupported(); }
    public boolean canWatchFieldModification() { throw Jdi.unsupported(); }
    public List<ReferenceType> classesByName(String className) { throw Jdi.unsupported(); }
    public String getDefaultStratum() { throw Jdi.unsupported(); }
    public long[] instanceCounts(List<? extends ReferenceType> refTypes) { throw Jdi.unsupported(); }
    public VoidValue mirrorOfVoid() { throw Jdi.unsupported(); }
    public BooleanValue mirrorOf(boolean value) { throw Jdi.unsupported(); }
    public ByteValue mirrorOf(byte value) { throw Jdi.unsupported(); }
    public CharValue mirrorOf(char value) { throw Jdi.unsupported(); }
    public StringReference mirrorOf(String value) { throw Jdi.unsupported(); }
    public DoubleValue mirrorOf(double value) { throw Jdi.unsupported(); }
    public FloatValue mirrorOf(float value) { throw Jdi.unsupported(); }
    public IntegerValue mirrorOf(int value) { throw Jdi.unsupported(); }
    public LongValue mirrorOf(long value) { throw Jdi.unsupported(); }
    public ShortValue mirrorOf(short value) { throw Jdi.unsupported(); }
    public Process process() { throw Jdi.unsupported(); }
    public void redefineClasses(Map<? extends ReferenceType, byte[]> classToBytes) { throw Jdi.unsupported(); }
    public void setDebugTraceMode(int traceFlags) { throw Jdi.unsupported(); }
    public void setDefaultStratum(String stratum) { throw Jdi.unsupported(); }
    public void suspend() { throw Jdi.unsupported(); }
    public List<ThreadGroupReference> topLevelThreadGroups() { throw Jdi.unsupported(); }
}
