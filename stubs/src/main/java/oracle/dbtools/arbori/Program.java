/*
 * Stand-in for the Arbori engine (oracle.dbtools.arbori.Program): compiles an Arbori program (see
 * ArboriEarley for its statements) and evaluates it over a parse tree. A rule
 *     name: predicate -> { JavaScript } ;
 * gives the tuples of parse nodes (one per variable, variables named in order of appearance) that satisfy the
 * predicate, and runs its action once per tuple. Predicates combine with '&', '|', '!' and parentheses:
 *     [x) symbol      node x is labelled with the grammar symbol (keywords quoted: 'SELECT')
 *     x^ = y          y is the parent of x
 *     x < y           x lies inside y
 *     x = y           x and y are the same node
 *     ?x = 'text'     the text of x is 'text' (case-insensitive)
 *     :name           the boolean bind variable name (getBoolBindVar)
 * JavaScript (Nashorn) sees the globals of the program (GlobalMap) and: struct (the struct object), target
 * (the Parsed), tuple (attribute name -> node) and each variable by name.
 */
package oracle.dbtools.arbori;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.scripting.GlobalMap;

public class Program {
    private final Earley earley;
    private Object struct;
    private ScriptEngine engine;
    private GlobalMap globals;
    private String targetFileName;
    private List<Statement> statements = new ArrayList<>();
    private final Map<String, CompiledScript> compiled = new HashMap<>();

    private static final Map<String, List<Statement>> compiledPrograms = new HashMap<>();

    public Program(Earley earley, Object struct) {
        this(earley, struct, null, null, true);
    }

    public Program(Earley earley, Object struct, ScriptEngine engine, GlobalMap globals, boolean javascript) {
        this.earley = earley;
        this.struct = struct;
        this.engine = engine;
        this.globals = globals;
    }

    public static Earley getArboriParser() {
        return ArboriEarley.instance;
    }

    public static synchronized void resetCompiledPrograms() {
        compiledPrograms.clear();
    }

    public ScriptEngine getEngine() {
        if (engine == null)
            engine = new NashornScriptEngineFactory().getScriptEngine();
        return engine;
    }

    public GlobalMap getGlobals() {
        if (globals == null)
            globals = new GlobalMap();
        return globals;
    }

    public void setStruct(Object struct) {
        this.struct = struct;
    }

    /** Names the file (a path or file: URI) that {@link #eval()} reads and parses as its target */
    public void setTargetFileName(String name) {
        targetFileName = name;
    }

    /** @return the value of the boolean bind variable: the global of that name */
    public Boolean getBoolBindVar(String name) {
        Object v = getGlobals().get(name);
        return v instanceof Boolean ? (Boolean) v : Boolean.FALSE;
    }

    /** A statement of the program: a rule (with its predicate and action) or a JS block */
    static class Statement {
        String name;
        int offset;
        List<String> attributes = new ArrayList<>();
        Predicate predicate;
        String script;
        /** symbols a variable's node must carry (from the top-level conjunction), to narrow the search */
        Map<Integer, List<String>> filters = new HashMap<>();
    }

    interface Predicate {
        boolean test(ParseNode[] t, Program p, Parsed target);
    }

    public void compile(String prg, String name, boolean verbose) throws ScriptException {
        synchronized (Program.class) {
            List<Statement> cached = compiledPrograms.get(prg);
            if (cached != null) {
                statements = cached;
                return;
            }
        }
        List<LexerToken> src = LexerToken.parse(prg, false, LexerToken.ARBORI);
        Matrix m = new Matrix(ArboriEarley.instance);
        ArboriEarley.instance.parse(src, m);
        SyntaxError err = SyntaxError.checkSyntax(prg, new String[] { "program" }, src, ArboriEarley.instance, m);
        if (err != null) {
            javax.script.ScriptException cause = new javax.script.ScriptException(err.getDetailedMessage(), name, err.line + 1);
            throw new ScriptException(cause, m.errorPos < src.size() ? src.get(m.errorPos).begin : prg.length());
        }
        List<Statement> ret = new ArrayList<>();
        int blocks = 0;
        for (ParseNode s : m.root.contains("statement") ? java.util.Set.of(m.root) : m.root.children()) {
            Statement st = new Statement();
            st.offset = src.get(s.from).begin;
            if (s.contains("js_block")) {
                st.name = "anonymous JS Block " + ++blocks;
                st.script = body(prg, src, s.from, closing(src, s));
            } else if (s.contains("rule")) {
                st.name = src.get(s.from).content;
                for (ParseNode c : s.children()) {
                    if (c.contains("predicate")) {
                        int[] pos = { c.from };
                        try {
                            filters = new ArrayList<>();
                            st.predicate = disjunction(src, pos, c.to, st.attributes);
                            if (pos[0] < c.to)
                                throw new IllegalArgumentException("Arbori: unexpected '" + src.get(pos[0]).content + "'");
                            if (filters != null)
                                for (Object[] f : filters)
                                    st.filters.computeIfAbsent((Integer) f[0], v -> new ArrayList<>()).add((String) f[1]);
                        } catch (IllegalArgumentException e) {
                            int line = prg.substring(0, src.get(Math.min(pos[0], src.size() - 1)).begin).split("\n", -1).length;
                            throw new ScriptException(new javax.script.ScriptException(e.getMessage(), name, line), st.offset);
                        }
                    } else if (c.contains("action"))
                        st.script = body(prg, src, c.from, c.to - 1);
                }
            } else
                continue;
            ret.add(st);
        }
        statements = ret;
        synchronized (Program.class) {
            compiledPrograms.put(prg, ret);
        }
    }

    private static int closing(List<LexerToken> src, ParseNode s) {
        int close = s.to - 1;
        return ";".equals(src.get(close).content) ? close - 1 : close;
    }

    /** @return the text between the braces at open and close, with the lines before it kept blank (line numbers stay) */
    private static String body(String prg, List<LexerToken> src, int open, int close) {
        int from = src.get(open).end;
        int to = close < src.size() ? src.get(close).begin : prg.length();
        return prg.substring(0, from).replaceAll("[^\n]", " ") + prg.substring(from, to);
    }

    /** the [x) symbol atoms of the conjunction being compiled, null once the predicate is more than one conjunction */
    private List<Object[]> filters;
    private Object[] lastFilter;

    // predicate := conjunction ('|' conjunction)*, conjunction := unary ('&' unary)*, unary := '!' unary | '(' predicate ')' | atom
    private Predicate disjunction(List<LexerToken> src, int[] pos, int end, List<String> vars) {
        Predicate left = conjunction(src, pos, end, vars);
        while (pos[0] < end && "|".equals(src.get(pos[0]).content)) {
            pos[0]++;
            filters = null;
            Predicate l = left, r = conjunction(src, pos, end, vars);
            left = (t, p, target) -> l.test(t, p, target) || r.test(t, p, target);
        }
        return left;
    }

    private Predicate conjunction(List<LexerToken> src, int[] pos, int end, List<String> vars) {
        Predicate left = unary(src, pos, end, vars);
        if (filters != null && lastFilter != null)
            filters.add(lastFilter);
        while (pos[0] < end && "&".equals(src.get(pos[0]).content)) {
            pos[0]++;
            Predicate l = left, r = unary(src, pos, end, vars);
            if (filters != null && lastFilter != null)
                filters.add(lastFilter);
            left = (t, p, target) -> l.test(t, p, target) && r.test(t, p, target);
        }
        return left;
    }

    private Predicate unary(List<LexerToken> src, int[] pos, int end, List<String> vars) {
        String c = token(src, pos, end);
        lastFilter = null;
        if ("!".equals(c)) {
            pos[0]++;
            List<Object[]> outer = filters;
            filters = null;
            Predicate p = unary(src, pos, end, vars);
            filters = outer;
            lastFilter = null;
            return (t, pr, target) -> !p.test(t, pr, target);
        }
        if ("(".equals(c)) {
            pos[0]++;
            List<Object[]> outer = filters;
            filters = null;
            Predicate p = disjunction(src, pos, end, vars);
            filters = outer;
            lastFilter = null;
            expect(src, pos, end, ")");
            return p;
        }
        if ("[".equals(c)) {
            pos[0]++;
            int v = variable(src, pos, end, vars);
            expect(src, pos, end, ")");
            LexerToken sym = src.get(pos[0]++);
            String symbol = sym.type == Token.QUOTED_STRING ? sym.content.toUpperCase(Locale.ROOT) : sym.content;
            lastFilter = new Object[] { v, symbol };
            return (t, p, target) -> t[v].contains(symbol);
        }
        if ("?".equals(c)) {
            pos[0]++;
            int v = variable(src, pos, end, vars);
            expect(src, pos, end, "=");
            String text = token(src, pos, end);
            pos[0]++;
            String value = text.substring(1, text.length() - 1);
            return (t, p, target) -> value.equalsIgnoreCase(text(target, t[v]));
        }
        if (":".equals(c)) {
            pos[0]++;
            String name = token(src, pos, end);
            pos[0]++;
            return (t, p, target) -> Boolean.TRUE.equals(p.getBoolBindVar(name));
        }
        int x = variable(src, pos, end, vars);
        String op = token(src, pos, end);
        pos[0]++;
        if ("^".equals(op)) {
            expect(src, pos, end, "=");
            int y = variable(src, pos, end, vars);
            return (t, p, target) -> t[x].parent() == t[y];
        }
        int y = variable(src, pos, end, vars);
        if ("<".equals(op))
            return (t, p, target) -> {
                for (ParseNode a = t[x].parent(); a != null; a = a.parent())
                    if (a == t[y])
                        return true;
                return false;
            };
        if ("=".equals(op))
            return (t, p, target) -> t[x] == t[y];
        throw new IllegalArgumentException("Arbori: unknown operator " + op);
    }

    private static String token(List<LexerToken> src, int[] pos, int end) {
        if (end <= pos[0])
            throw new IllegalArgumentException("Arbori: predicate ends too early");
        return src.get(pos[0]).content;
    }

    private static void expect(List<LexerToken> src, int[] pos, int end, String what) {
        if (!what.equals(token(src, pos, end)))
            throw new IllegalArgumentException("Arbori: '" + what + "' expected, found '" + src.get(pos[0]).content + "'");
        pos[0]++;
    }

    private static int variable(List<LexerToken> src, int[] pos, int end, List<String> vars) {
        String name = token(src, pos, end);
        if (src.get(pos[0]).type != Token.IDENTIFIER)
            throw new IllegalArgumentException("Arbori: variable expected, found '" + name + "'");
        pos[0]++;
        if (!vars.contains(name))
            vars.add(name);
        return vars.indexOf(name);
    }

    private static String text(Parsed target, ParseNode n) {
        if (n.to <= n.from)
            return "";
        return target.getInput().substring(target.getSrc().get(n.from).begin, target.getSrc().get(n.to - 1).end);
    }

    /** Evaluates the program over the target file's parse tree; @return the tuples of every statement */
    public Map<String, MaterializedPredicate> eval() throws ScriptException, IOException {
        String file = targetFileName;
        if (file == null)
            throw new IOException("No target: connect the program to a SQL file");
        Path path = file.startsWith("file:") ? Paths.get(java.net.URI.create(file)) : Paths.get(file);
        String text = Files.readString(path, StandardCharsets.UTF_8);
        return run(new Parsed(text, LexerToken.parse(text), earley, null));
    }

    public void eval(Parsed target) throws ScriptException {
        run(target);
    }

    public void eval(Parsed target, Object struct) throws ScriptException {
        this.struct = struct;
        run(target);
    }

    private Map<String, MaterializedPredicate> run(Parsed target) throws ScriptException {
        Map<String, MaterializedPredicate> ret = new LinkedHashMap<>();
        GlobalMap g = getGlobals();
        g.put("struct", struct);
        g.put("target", target);
        List<ParseNode> all = target.getRoot().descendants();
        for (Statement s : statements) {
            MaterializedPredicate out = new MaterializedPredicate(s.attributes);
            ret.put(s.name, out);
            if (s.predicate == null) {
                script(s, g);
                continue;
            }
            ParseNode[] t = new ParseNode[s.attributes.size()];
            tuples(s, target, all, t, 0, out);
            for (Tuple tu : out.getTuples())
                if (s.script != null) {
                    Map<String, ParseNode> tuple = new LinkedHashMap<>();
                    for (int i = 0; i < t.length; i++) {
                        tuple.put(s.attributes.get(i), tu.values[i]);
                        g.put(s.attributes.get(i), tu.values[i]);
                    }
                    g.put("tuple", tuple);
                    script(s, g);
                }
        }
        return ret;
    }

    private void tuples(Statement s, Parsed target, List<ParseNode> all, ParseNode[] t, int i, MaterializedPredicate out) {
        if (i == t.length) {
            if (s.predicate.test(t, this, target))
                out.add(new Tuple(t));
            return;
        }
        List<String> required = s.filters.get(i);
        nodes: for (ParseNode n : all) {
            if (required != null)
                for (String symbol : required)
                    if (!n.contains(symbol))
                        continue nodes;
            t[i] = n;
            tuples(s, target, all, t, i + 1, out);
        }
    }

    private void script(Statement s, GlobalMap g) throws ScriptException {
        if (s.script == null)
            return;
        try {
            CompiledScript c = compiled.get(s.script);
            if (c == null) {
                c = ((Compilable) getEngine()).compile(s.script);
                compiled.put(s.script, c);
            }
            c.eval(g);
        } catch (javax.script.ScriptException e) {
            throw new ScriptException(e, s.offset);
        } catch (RuntimeException e) {
            throw new ScriptException(new javax.script.ScriptException(e), s.offset);
        }
    }
}
