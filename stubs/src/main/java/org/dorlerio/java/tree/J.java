// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
// There is no parser: source files are built from these trees, which print themselves back.
package org.dorlerio.java.tree;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.marker.SearchResult;

/** The trees of a Java-like source file. */
public interface J extends Tree {

    /** The whitespace before this tree's text. */
    String getPrefix();

    @Override
    J withMarkers(List<SearchResult> markers);

    /** This tree with each child replaced by what the map gives back; the very same tree when none changed. */
    J mapChildren(UnaryOperator<J> map);

    /** The source text of this tree, without its prefix and markers. */
    void printBody(StringBuilder out);

    @Override
    default String print() {
        StringBuilder out = new StringBuilder(getPrefix());
        for (SearchResult marker : getMarkers()) {
            out.append(marker.print());
        }
        printBody(out);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends J> List<T> mapList(List<T> trees, UnaryOperator<J> map) {
        List<T> mapped = new ArrayList<>(trees.size());
        boolean changed = false;
        for (T tree : trees) {
            T after = (T) map.apply(tree);
            changed |= after != tree;
            mapped.add(after);
        }
        return changed ? mapped : trees;
    }

    static void printList(StringBuilder out, List<? extends J> trees) {
        out.append('(');
        for (int i = 0; i < trees.size(); i++) {
            out.append(i == 0 ? "" : ",").append(trees.get(i).print());
        }
        out.append(')');
    }

    /** A source file: its path and its statements, each printed with a closing `;`. */
    @Value
    @With
    @AllArgsConstructor
    class CompilationUnit implements J, SourceFile {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        Path sourcePath;
        List<J> statements;

        public CompilationUnit(Path sourcePath, List<J> statements) {
            this(UUID.randomUUID(), "", List.of(), sourcePath, statements);
        }

        @Override
        public CompilationUnit mapChildren(UnaryOperator<J> map) {
            return withStatements(mapList(statements, map));
        }

        @Override
        public void printBody(StringBuilder out) {
            for (J statement : statements) {
                out.append(statement.print()).append(';');
            }
        }
    }

    /** A literal: its value and its source text, such as a string with its quotes and escapes. */
    @Value
    @With
    @AllArgsConstructor
    class Literal implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        @Nullable
        Object value;
        String valueSource;

        public Literal(String prefix, @Nullable Object value, String valueSource) {
            this(UUID.randomUUID(), prefix, List.of(), value, valueSource);
        }

        @Override
        public Literal mapChildren(UnaryOperator<J> map) {
            return this;
        }

        @Override
        public void printBody(StringBuilder out) {
            out.append(valueSource);
        }
    }

    @Value
    @With
    @AllArgsConstructor
    class Identifier implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        String simpleName;

        public Identifier(String prefix, String simpleName) {
            this(UUID.randomUUID(), prefix, List.of(), simpleName);
        }

        @Override
        public Identifier mapChildren(UnaryOperator<J> map) {
            return this;
        }

        @Override
        public void printBody(StringBuilder out) {
            out.append(simpleName);
        }
    }

    /** A binary operation; the operator is printed after a space, the right operand after its own prefix. */
    @Value
    @With
    @AllArgsConstructor
    class Binary implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        Expression left;
        Type operator;
        Expression right;

        public Binary(String prefix, Expression left, Type operator, Expression right) {
            this(UUID.randomUUID(), prefix, List.of(), left, operator, right);
        }

        public enum Type {
            Addition("+"), Subtraction("-");

            private final String symbol;

            Type(String symbol) {
                this.symbol = symbol;
            }
        }

        @Override
        public Binary mapChildren(UnaryOperator<J> map) {
            return withLeft((Expression) map.apply(left)).withRight((Expression) map.apply(right));
        }

        @Override
        public void printBody(StringBuilder out) {
            out.append(left.print()).append(' ').append(operator.symbol).append(right.print());
        }
    }

    @Value
    @With
    @AllArgsConstructor
    class Parentheses<T extends J> implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        T tree;

        public Parentheses(String prefix, T tree) {
            this(UUID.randomUUID(), prefix, List.of(), tree);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Parentheses<T> mapChildren(UnaryOperator<J> map) {
            return withTree((T) map.apply(tree));
        }

        @Override
        public void printBody(StringBuilder out) {
            out.append('(').append(tree.print()).append(')');
        }
    }

    /** A method call, on a select where there is one: {@code select.name(arguments)}. */
    @Value
    @With
    @AllArgsConstructor
    class MethodInvocation implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        @Nullable
        Expression select;
        Identifier name;
        List<Expression> arguments;

        public MethodInvocation(String prefix, @Nullable Expression select, String name, List<Expression> arguments) {
            this(UUID.randomUUID(), prefix, List.of(), select, new Identifier("", name), arguments);
        }

        public String getSimpleName() {
            return name.getSimpleName();
        }

        @Override
        public MethodInvocation mapChildren(UnaryOperator<J> map) {
            return withSelect(select == null ? null : (Expression) map.apply(select))
                    .withName((Identifier) map.apply(name))
                    .withArguments(mapList(arguments, map));
        }

        @Override
        public void printBody(StringBuilder out) {
            if (select != null) {
                out.append(select.print()).append('.');
            }
            out.append(name.print());
            printList(out, arguments);
        }
    }

    /** A constructor call: {@code new clazz(arguments)}. */
    @Value
    @With
    @AllArgsConstructor
    class NewClass implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        Identifier clazz;
        List<Expression> arguments;

        public NewClass(String prefix, String clazz, List<Expression> arguments) {
            this(UUID.randomUUID(), prefix, List.of(), new Identifier(" ", clazz), arguments);
        }

        @Override
        public NewClass mapChildren(UnaryOperator<J> map) {
            return withClazz((Identifier) map.apply(clazz)).withArguments(mapList(arguments, map));
        }

        @Override
        public void printBody(StringBuilder out) {
            out.append("new").append(clazz.print());
            printList(out, arguments);
        }
    }

    /** Nothing, such as the argument of a call that takes none. */
    @Value
    @With
    @AllArgsConstructor
    class Empty implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;

        @Override
        public Empty mapChildren(UnaryOperator<J> map) {
            return this;
        }

        @Override
        public void printBody(StringBuilder out) {
        }
    }

    /**
     * An interpolated string: literal parts, printed as their source text, and embedded
     * expressions, printed as {@code ${expression}}, between double quotes.
     */
    @Value
    @With
    @AllArgsConstructor
    class StringTemplate implements Expression {
        UUID id;
        String prefix;
        List<SearchResult> markers;
        List<J> strings;

        public StringTemplate(String prefix, List<J> strings) {
            this(UUID.randomUUID(), prefix, List.of(), strings);
        }

        @Override
        public StringTemplate mapChildren(UnaryOperator<J> map) {
            return withStrings(mapList(strings, map));
        }

        @Override
        public void printBody(StringBuilder out) {
            out.append('"');
            for (J part : strings) {
                out.append(part instanceof Literal ? part.print() : "${" + part.print() + "}");
            }
            out.append('"');
        }
    }
}
