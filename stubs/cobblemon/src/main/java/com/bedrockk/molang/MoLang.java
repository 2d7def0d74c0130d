// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang;

import com.bedrockk.molang.runtime.MoLangEnvironment;
import com.bedrockk.molang.runtime.MoLangMath;
import com.bedrockk.molang.runtime.MoParams;
import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.bedrockk.molang.runtime.value.MoValue;
import com.bedrockk.molang.runtime.value.StringValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A small MoLang interpreter: a tokenizer and a recursive-descent parser producing Expression
 * nodes. Supports numbers, 'strings', v./variable./t./temp./math./q./query. names with member
 * access and calls, + - * /, unary - and !, comparisons (== and != also on strings), && ||, ?:,
 * ??, parentheses, assignment to t./v., ';' statements and return. Errors throw RuntimeException.
 */
public final class MoLang {
    private MoLang() {}

    /** Parses one source into its statements; a syntax error throws IllegalArgumentException. */
    public static List<Expression> parse(String source) {
        return new Parser(tokenize(source)).statements();
    }

    /** Runs statements in order; the last value, or a return's value, is the result. */
    public static MoValue run(List<Expression> expressions, MoLangEnvironment env) {
        MoValue last = DoubleValue.ZERO;
        try {
            for (Expression expression : expressions) last = value(expression, env);
        } catch (ReturnSignal signal) {
            return signal.value;
        }
        return last;
    }

    private static MoValue value(Expression expression, MoLangEnvironment env) {
        MoValue value = expression.evaluate(env);
        return value != null ? value : DoubleValue.ZERO;
    }

    // ---- tokenizer ----

    private enum Kind { NUM, STR, ID, OP, EOF }

    private record Token(Kind kind, String text) {}

    /**
     * No token exists here for braces, square brackets or "->", so this stub throws
     * IllegalArgumentException on MoLang's braced scopes, array access and arrow operator, which
     * MoLang accepts; loop(...) and for_each(...) fail too, as "not callable", because here only a
     * member access can be called.
     */
    private static final List<String> OPERATORS = List.of("==", "!=", "<=", ">=", "&&", "||", "??",
            "<", ">", "=", "+", "-", "*", "/", "!", "?", ":", "(", ")", ",", ";", ".");

    private static List<Token> tokenize(String source) {
        List<Token> out = new ArrayList<>();
        int i = 0, n = source.length();
        outer:
        while (i < n) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (Character.isDigit(c)) {
                int start = i;
                while (i < n && Character.isDigit(source.charAt(i))) i++;
                if (i + 1 < n && source.charAt(i) == '.' && Character.isDigit(source.charAt(i + 1))) {
                    i++;
                    while (i < n && Character.isDigit(source.charAt(i))) i++;
                }
                out.add(new Token(Kind.NUM, source.substring(start, i)));
                if (i < n && (source.charAt(i) == 'f' || source.charAt(i) == 'F')) i++;
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) i++;
                out.add(new Token(Kind.ID, source.substring(start, i).toLowerCase(Locale.ROOT)));
                continue;
            }
            if (c == '\'' || c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; i < n; i++) {
                    char d = source.charAt(i);
                    if (d == '\\' && i + 1 < n) text.append(source.charAt(++i));
                    else if (d == c) { i++; out.add(new Token(Kind.STR, text.toString())); continue outer; }
                    else text.append(d);
                }
                throw new IllegalArgumentException("Unterminated string in MoLang: " + source);
            }
            for (String op : OPERATORS) {
                if (source.startsWith(op, i)) {
                    out.add(new Token(Kind.OP, op));
                    i += op.length();
                    continue outer;
                }
            }
            throw new IllegalArgumentException("Unexpected character '" + c + "' in MoLang: " + source);
        }
        out.add(new Token(Kind.EOF, ""));
        return out;
    }

    // ---- parser ----

    private static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(List<Token> tokens) { this.tokens = tokens; }

        List<Expression> statements() {
            List<Expression> out = new ArrayList<>();
            while (peek().kind() != Kind.EOF) {
                if (accept(";")) continue;
                if (peek().kind() == Kind.ID && peek().text().equals("return")) {
                    pos++;
                    out.add(new Return(expression()));
                } else {
                    out.add(expression());
                }
                if (!accept(";") && peek().kind() != Kind.EOF) throw error("';' expected");
            }
            return out;
        }

        private Expression expression() {
            Expression left = ternary();
            if (accept("=")) {
                if (!(left instanceof Access target) || target.args() != null
                        || !(target.target() instanceof Root root)
                        || !(root.name().equals("v") || root.name().equals("t"))) {
                    throw error("only t.<name> or v.<name> can be assigned");
                }
                return new Assign(target, expression());
            }
            return left;
        }

        private Expression ternary() {
            Expression condition = binary(0);
            if (!accept("?")) return condition;
            Expression then = ternary();
            Expression otherwise = accept(":") ? ternary() : null;
            return new Ternary(condition, then, otherwise);
        }

        private static final List<Set<String>> LEVELS = List.of(Set.of("??"), Set.of("||"), Set.of("&&"),
                Set.of("==", "!="), Set.of("<", "<=", ">", ">="), Set.of("+", "-"), Set.of("*", "/"));

        private Expression binary(int level) {
            if (level == LEVELS.size()) return unary();
            Expression left = binary(level + 1);
            while (peek().kind() == Kind.OP && LEVELS.get(level).contains(peek().text())) {
                String op = next().text();
                left = new Binary(op, left, binary(level + 1));
            }
            return left;
        }

        private Expression unary() {
            if (accept("-")) return new Unary('-', unary());
            if (accept("!")) return new Unary('!', unary());
            if (accept("+")) return unary();
            return postfix(primary());
        }

        private Expression postfix(Expression expression) {
            while (true) {
                if (accept(".")) {
                    Token name = next();
                    if (name.kind() != Kind.ID) throw error("member name expected");
                    expression = new Access(expression, name.text(), null);
                } else if (peek().text().equals("(") && peek().kind() == Kind.OP) {
                    if (!(expression instanceof Access access) || access.args() != null) throw error("not callable");
                    pos++;
                    List<Expression> args = new ArrayList<>();
                    if (!accept(")")) {
                        do args.add(expression()); while (accept(","));
                        expect(")");
                    }
                    expression = new Access(access.target(), access.name(), List.copyOf(args));
                } else {
                    return expression;
                }
            }
        }

        private Expression primary() {
            Token token = next();
            switch (token.kind()) {
                case NUM: return new Constant(new DoubleValue(Double.parseDouble(token.text())));
                case STR: return new Constant(new StringValue(token.text()));
                case ID:
                    return switch (token.text()) {
                        case "true" -> new Constant(DoubleValue.ONE);
                        case "false" -> new Constant(DoubleValue.ZERO);
                        case "variable" -> new Root("v");
                        case "temp" -> new Root("t");
                        case "query" -> new Root("q");
                        default -> new Root(token.text());
                    };
                case OP:
                    if (token.text().equals("(")) {
                        Expression inner = expression();
                        expect(")");
                        return inner;
                    }
                default: throw error("unexpected '" + token.text() + "'");
            }
        }

        private Token peek() { return tokens.get(pos); }
        private Token next() { Token t = tokens.get(pos); if (t.kind() != Kind.EOF) pos++; return t; }

        private boolean accept(String op) {
            if (peek().kind() == Kind.OP && peek().text().equals(op)) { pos++; return true; }
            return false;
        }

        private void expect(String op) { if (!accept(op)) throw error("'" + op + "' expected"); }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("MoLang syntax error at token " + pos + ": " + message);
        }
    }

    // ---- nodes ----

    private static final class ReturnSignal extends RuntimeException {
        final transient MoValue value;
        ReturnSignal(MoValue value) { super(null, null, false, false); this.value = value; }
    }

    private record Constant(MoValue value) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) { return value; }
    }

    /** A bare root name (v, t, math, q, or anything else); only usable before '.'. */
    private record Root(String name) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) {
            throw new IllegalStateException("MoLang name '" + name + "' is not a value");
        }
    }

    /** target.name or target.name(args); v./t. members are variables (null when unset). */
    private record Access(Expression target, String name, List<Expression> args) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) {
            if (target instanceof Root root) {
                switch (root.name()) {
                    case "v", "t" -> {
                        if (args != null) throw new IllegalStateException("variables cannot be called");
                        return root.name().equals("v") ? env.getVariable(name) : env.getTemp(name);
                    }
                    case "math" -> { return MoLangMath.LIBRARY.call(name, params(env)); }
                    case "q" -> { return env.getQuery().call(name, params(env)); }
                    default -> throw new IllegalStateException("Unknown MoLang root '" + root.name() + "'");
                }
            }
            MoValue owner = value(target, env);
            if (!(owner instanceof QueryStruct struct)) {
                throw new IllegalStateException("'" + name + "' read on a value that has no members");
            }
            return struct.call(name, params(env));
        }

        private MoParams params(MoLangEnvironment env) {
            List<MoValue> values = new ArrayList<>();
            if (args != null) for (Expression arg : args) values.add(value(arg, env));
            return new MoParams(values);
        }
    }

    private record Assign(Access target, Expression source) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) {
            MoValue result = value(source, env);
            if (((Root) target.target()).name().equals("v")) env.setSimpleVariable(target.name(), result);
            else env.setTemp(target.name(), result);
            return result;
        }
    }

    private record Return(Expression result) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) { throw new ReturnSignal(value(result, env)); }
    }

    private record Unary(char op, Expression operand) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) {
            double v = value(operand, env).asDouble();
            return op == '-' ? new DoubleValue(-v) : DoubleValue.of(v == 0.0);
        }
    }

    private record Ternary(Expression condition, Expression then, Expression otherwise) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) {
            if (value(condition, env).asDouble() != 0.0) return value(then, env);
            return otherwise != null ? value(otherwise, env) : DoubleValue.ZERO;
        }
    }

    private record Binary(String op, Expression left, Expression right) implements Expression {
        public MoValue evaluate(MoLangEnvironment env) {
            switch (op) {
                case "??": {
                    MoValue l;
                    try { l = left.evaluate(env); } catch (ReturnSignal signal) { throw signal; } catch (RuntimeException missing) { l = null; }
                    return l != null ? l : value(right, env);
                }
                case "&&": return DoubleValue.of(value(left, env).asDouble() != 0.0 && value(right, env).asDouble() != 0.0);
                case "||": return DoubleValue.of(value(left, env).asDouble() != 0.0 || value(right, env).asDouble() != 0.0);
                case "==": return DoubleValue.of(same(value(left, env), value(right, env)));
                case "!=": return DoubleValue.of(!same(value(left, env), value(right, env)));
                default: break;
            }
            double a = value(left, env).asDouble(), b = value(right, env).asDouble();
            return switch (op) {
                case "<" -> DoubleValue.of(a < b);
                case "<=" -> DoubleValue.of(a <= b);
                case ">" -> DoubleValue.of(a > b);
                case ">=" -> DoubleValue.of(a >= b);
                case "+" -> new DoubleValue(a + b);
                case "-" -> new DoubleValue(a - b);
                case "*" -> new DoubleValue(a * b);
                case "/" -> new DoubleValue(a / b);
                default -> throw new IllegalStateException("operator " + op);
            };
        }

        /** Numbers by value, strings by text; a number never equals a string. */
        private static boolean same(MoValue a, MoValue b) {
            if (a instanceof DoubleValue x && b instanceof DoubleValue y) return x.asDouble() == y.asDouble();
            return a.equals(b);
        }
    }
}
