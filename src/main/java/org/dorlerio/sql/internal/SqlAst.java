package org.dorlerio.sql.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.sf.jsqlparser.parser.ASTNodeAccess;
import net.sf.jsqlparser.parser.SimpleNode;
import net.sf.jsqlparser.statement.Statement;

import org.jspecify.annotations.Nullable;

/**
 * Generic traversal of a JSqlParser statement, so that a rule need not implement every visitor
 * method to find the nodes it looks for.
 */
public final class SqlAst {
    private SqlAst() {
    }

    /**
     * The instance fields of each node class, read once. Fields of JDK superclasses, such as those
     * of the {@code ArrayList} behind an {@code ExpressionList}, are left out.
     */
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != null && isModel(c); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        }
    };

    /**
     * Visits every node of the statement once, depth-first, the statement itself first. The path
     * handed to the visitor holds the node's ancestors, the statement first and the nearest last.
     * A plain list is not a node, so its elements are children of the list's owner, while an
     * expression list (which JSqlParser makes a list) is a node whose elements are its children.
     */
    public static void walk(Statement statement, BiConsumer<Object, List<Object>> visitor) {
        walk(statement, new ArrayList<>(), Collections.newSetFromMap(new IdentityHashMap<>()), visitor);
    }

    private static void walk(@Nullable Object value, List<Object> path, Set<Object> seen,
                             BiConsumer<Object, List<Object>> visitor) {
        if (value == null) {
            return;
        }
        // A list of the statement's own model, such as a parenthesised expression list, is a node
        // too; any other list is not.
        if (value instanceof Collection && !isModel(value.getClass())) {
            for (Object element : (Collection<?>) value) {
                walk(element, path, seen, visitor);
            }
            return;
        }
        if (value instanceof Map) {
            walk(((Map<?, ?>) value).values(), path, seen, visitor);
            return;
        }
        // Strings, numbers, enums and the parser's own tokens are not nodes of the statement.
        if (!isModel(value.getClass()) || value.getClass().isEnum() || !seen.add(value)) {
            return;
        }
        visitor.accept(value, Collections.unmodifiableList(new ArrayList<>(path)));
        path.add(value);
        for (Field field : FIELDS.get(value.getClass())) {
            try {
                walk(field.get(value), path, seen, visitor);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (value instanceof Collection) {
            // Its elements, as a plain list, are this node's children.
            walk(new ArrayList<>((Collection<?>) value), path, seen, visitor);
        }
        path.remove(path.size() - 1);
    }

    private static boolean isModel(Class<?> type) {
        String name = type.getName();
        return name.startsWith("net.sf.jsqlparser.") && !name.startsWith("net.sf.jsqlparser.parser.");
    }

    /** The nearest ancestor, or null for the statement itself. */
    public static @Nullable Object parent(List<Object> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public static boolean hasAncestor(List<Object> path, Class<?> type) {
        for (Object ancestor : path) {
            if (type.isInstance(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The {start, end} offsets of the node in the text that was parsed, or null where the parser
     * kept no position for it.
     */
    public static int @Nullable [] span(Object node) {
        SimpleNode ast = node instanceof ASTNodeAccess ? ((ASTNodeAccess) node).getASTNode() : null;
        if (ast == null || ast.jjtGetFirstToken() == null || ast.jjtGetLastToken() == null) {
            return null;
        }
        // The parser counts absolute positions from 1, so both ends are shifted to 0-based offsets,
        // the end exclusive.
        return new int[]{ast.jjtGetFirstToken().absoluteBegin - 1, ast.jjtGetLastToken().absoluteEnd - 1};
    }
}
