/*
 * Builds the JDI interface objects of a script run from dynamic proxies. proxy() hands each call
 * to a Handler lambda by method name, and gives equals, hashCode and a failing toString
 * identity-based defaults. The factory methods keep their state inside the lambdas. event() copies
 * ScriptThread.instance's line, request() keeps an enabled flag, and variables() and values() turn
 * a name-to-JSON-text map into LocalVariable and ObjectReference objects.
 */
package oracle.dbtools.dap.script;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.jdi.Field;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;

/**
 * The small JDI objects of a script run (events, requests, frames, variables) as proxies answering the calls
 * the debug adapter makes.
 */
class Jdi {
    /**
     * Answers one proxied call. method is the interface method's simple name, and args are its
     * arguments, null when it takes none.
     */
    interface Handler {
        Object handle(String method, Object[] args) throws Exception;
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not available for SQL scripts");
    }

    /**
     * Equality is identity, so two proxies built from equal handlers still differ, and a list
     * finds and removes a request only by reference.
     */
    static <T> T proxy(Class<T> type, Handler handler) {
        InvocationHandler h = (proxy, method, args) -> {
            switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                // Only a no-argument toString goes to the handler first, falling back to the
                // interface's simple name on UnsupportedOperationException. A toString with
                // parameters falls through to the default case.
                if (method.getParameterCount() == 0)
                    try {
                        return handler.handle("toString", args);
                    } catch (UnsupportedOperationException e) {
                        return type.getSimpleName();
                    }
            default:
                return handler.handle(method.getName(), args);
            }
        };
        return type.cast(Proxy.newProxyInstance(Jdi.class.getClassLoader(), new Class<?>[] { type }, h));
    }

    /** @return an event of the kind (breakpoint, step, VM death) of the script thread at its line */
    static <T> T event(Class<T> kind, ScriptVM vm, EventRequest request) {
        // The line is read once here, so the event keeps the line of the stop even after the
        // runner moves on.
        Location location = new ScriptLocation(ScriptThread.instance.line, vm.type);
        return proxy(kind, (method, args) -> {
            switch (method) {
            case "request": return request;
            case "thread": return ScriptThread.instance;
            case "location": return location;
            case "virtualMachine": return vm;
            case "toString": return kind.getSimpleName() + " at line " + location.lineNumber();
            default: throw unsupported();
            }
        });
    }

    static EventSet eventSet(Set<?> events, ScriptVM vm) {
        return proxy(EventSet.class, (method, args) -> {
            switch (method) {
            case "resume": vm.resume(); return null;
            case "suspendPolicy": return EventRequest.SUSPEND_ALL;
            case "virtualMachine": return vm;
            case "eventIterator": throw unsupported();
            // Other calls, such as size() or contains(x), are forwarded by reflection to the
            // wrapped set.
            default: return Set.class.getMethod(method, types(args)).invoke(events, args);
            }
        });
    }

    /**
     * Gives Object[] for an array argument and Object otherwise, so toArray(arr) resolves to
     * toArray(Object[]) and contains(x) to contains(Object). No arguments give an empty array.
     */
    private static Class<?>[] types(Object[] args) {
        Class<?>[] ret = new Class<?>[args == null ? 0 : args.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = args[i] instanceof Object[] ? Object[].class : Object.class;
        return ret;
    }

    /** @return a breakpoint or step request, disabled until enable() */
    static <T extends EventRequest> T request(Class<T> kind, ScriptVM vm, Location location, ThreadReference thread) {
        // A one-element array lets the lambda change the flag. Requests start disabled, and
        // ScriptVM only stops on enabled ones.
        boolean[] enabled = { false };
        return proxy(kind, (method, args) -> {
            switch (method) {
            case "enable": enabled[0] = true; return null;
            case "disable": enabled[0] = false; return null;
            case "setEnabled": enabled[0] = (Boolean) args[0]; return null;
            case "isEnabled": return enabled[0];
            case "location": return location;
            case "thread": return thread;
            // Accepted with no effect, since every event set reports SUSPEND_ALL.
            case "addCountFilter": case "setSuspendPolicy": return null;
            case "virtualMachine": return vm;
            default: throw unsupported();
            }
        });
    }

    /**
     * One variable per map key, in the map's order. Both name() and toString() give the key.
     */
    static List<LocalVariable> variables(Map<String, String> values) {
        List<LocalVariable> ret = new ArrayList<>();
        for (String name : values.keySet())
            ret.add(proxy(LocalVariable.class, (method, args) -> {
                if ("name".equals(method) || "toString".equals(method))
                    return name;
                throw unsupported();
            }));
        return ret;
    }

    /** @return the values of the variables: objects with a field "value" whose text is the JSON value */
    static Map<LocalVariable, Value> values(Map<String, String> values, List<?> variables) {
        Map<LocalVariable, Value> ret = new LinkedHashMap<>();
        // One shared field named value and a type listing only it, so a client reading
        // referenceType().fields() and then getValue finds each variable's text.
        Field field = proxy(Field.class, (method, args) -> {
            if ("name".equals(method))
                return "value";
            throw unsupported();
        });
        ReferenceType type = proxy(ReferenceType.class, (method, args) -> {
            if ("fields".equals(method))
                return List.of(field);
            throw unsupported();
        });
        for (Object v : variables) {
            LocalVariable lv = (LocalVariable) v;
            Value text = proxy(Value.class, (method, args) -> {
                if ("toString".equals(method))
                    return values.get(lv.name());
                throw unsupported();
            });
            // getValue ignores which field it is given and returns the Value whose toString is the
            // map entry for this variable's name.
            ret.put(lv, proxy(ObjectReference.class, (method, args) -> {
                switch (method) {
                case "referenceType": return type;
                case "getValue": return text;
                default: throw unsupported();
                }
            }));
        }
        return ret;
    }
}
