package org.dorlerio.sql.trait;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.sql.internal.InterpolatedString;

/**
 * A fragmented SQL statement reconstructed from a Java cursor into a whole-statement string,
 * together with the identity of the expression that anchors it and whether the cursor sits on
 * the leading fragment.
 *
 * <p>The anchor is either an interpolated string, the root of a {@code +} chain, or the outermost
 * call of an {@code append(...)} chain.
 *
 * <p>{@code fullyStatic} is {@code true} only when every contributing operand was a literal;
 * {@code false} when any operand was some other expression, in which case {@code sql} leaves
 * those operands out.
 */
@Value
public class ConcatenatedSql {

    /**
     * Identity of the anchor expression; every fragment of the same statement reports the same id.
     */
    UUID rootId;

    /** {@code true} when the fragment the cursor refers to is the statement's leading fragment. */
    boolean leadingFragment;

    /**
     * {@code true} when every contributing operand was a literal, so {@link #getSql()} is
     * exactly what the statement contains. {@code false} when any operand was some other expression,
     * in which case {@link #getSql()} leaves those operands out.
     */
    boolean fullyStatic;

    /**
     * The reconstructed statement text.
     */
    String sql;

    /**
     * Reconstructs the full SQL statement from a cursor positioned on one of its fragments.
     *
     * @return the whole statement plus the anchor identity, or {@code null} if no statement can be
     * reconstructed (e.g. fewer than two fragments were found)
     */
    public static @Nullable ConcatenatedSql reconstruct(Cursor cursor) {
        Object matched = cursor.getValue();

        if (matched instanceof J.Literal) {
            // A literal inside an interpolated string: the flattened string is the whole statement,
            // and the literal leads it if the statement starts with the literal's text.
            Tree interpolated = InterpolatedString.enclosing(cursor);
            // With no enclosing interpolated string, or one that cannot be flattened, the literal
            // falls through and is treated as a `+` or append operand.
            if (interpolated != null) {
                String sql = InterpolatedString.flatten(interpolated);
                if (sql != null) {
                    // Interpolated statements are always reported as not fully static.
                    return new ConcatenatedSql(interpolated.getId(), startsWith(sql, (J.Literal) matched), false, sql);
                }
            }
        } else if (!InterpolatedString.isInterpolated(matched)) {
            // Only literals and interpolated strings are treated as statement fragments.
            return null;
        }

        List<Expression> pieces = new ArrayList<>();
        Expression root;
        // A `+` chain takes precedence; an append chain is only tried when no directly enclosing
        // addition exists.
        J.@Nullable Binary binaryRoot = binaryRoot(cursor);
        if (binaryRoot == null) {
            root = appendRoot(cursor);
            if (root == null) {
                return null;
            }
            addAppendArguments(root, pieces);
        } else {
            root = binaryRoot;
            addOperand(root, pieces);
        }
        // A single fragment is not a concatenation, e.g. `new StringBuilder().append("SELECT 1")`
        // yields one piece and returns null.
        if (pieces.size() < 2) {
            return null;
        }

        // Literal operands contribute their value; any other operand is left out and marks the
        // statement as not fully static.
        boolean fullyStatic = true;
        StringBuilder sql = new StringBuilder();
        for (Expression piece : pieces) {
            // A `null` literal counts as a non-literal operand: it adds no text and clears
            // fullyStatic.
            Object value = piece instanceof J.Literal ? ((J.Literal) piece).getValue() : null;
            if (value == null) {
                fullyStatic = false;
                continue;
            }
            // Non-string literals are appended as text, e.g. `"LIMIT " + 10` gives "LIMIT 10".
            sql.append(value);
        }

        // The leading operand tells us whether the cursor sits on the statement's first fragment
        // (reference check, avoids matching a later repeat of the same string).
        return new ConcatenatedSql(root.getId(), pieces.get(0) == matched, fullyStatic, sql.toString());
    }

    private static boolean startsWith(String sql, J.Literal literal) {
        Object value = literal.getValue();
        // Leading is decided by text only, so a later literal repeating the statement's opening
        // text is also reported as leading.
        return value instanceof String && !((String) value).isEmpty() && sql.startsWith((String) value);
    }

    // Walks up from the cursor through directly enclosing `+` binaries and returns the outermost one.
    private static J.@Nullable Binary binaryRoot(Cursor literalCursor) {
        J.Binary root = null;
        for (Cursor c = literalCursor.getParentTreeCursor();
             c.getValue() instanceof J.Binary;
                c = c.getParentTreeCursor()) {
            J.Binary binary = c.getValue();
            // The walk also stops at parentheses, so in `"a" + ("b" + c)` the literal "b" is
            // anchored at the inner binary.
            if (binary.getOperator() != J.Binary.Type.Addition) {
                break;
            }
            root = binary;
        }
        return root;
    }

    // Collects the leaf operands of a `+` chain, looking through parentheses.
    private static void addOperand(Expression e, List<Expression> pieces) {
        if (e instanceof J.Parentheses) {
            J tree = ((J.Parentheses<?>) e).getTree();
            if (tree instanceof Expression) {
                addOperand((Expression) tree, pieces);
                return;
            }
        }
        // Other binaries, such as `-`, are kept whole as one non-literal operand.
        if (e instanceof J.Binary && ((J.Binary) e).getOperator() == J.Binary.Type.Addition) {
            J.Binary binary = (J.Binary) e;
            addOperand(binary.getLeft(), pieces);
            addOperand(binary.getRight(), pieces);
        } else {
            pieces.add(e);
        }
    }

    // Walks up from the cursor to the outermost call of the `append(...)` chain its parent
    // belongs to (the outermost `x.append(...).append(y)` call).
    // Returns null if the parent is not an `append` invocation.
    private static @Nullable Expression appendRoot(Cursor literalCursor) {
        Cursor anchor = literalCursor.getParentTreeCursor();
        // The argument of the constructor that starts the chain, e.g. `new StringBuilder("SELECT ")`,
        // belongs to the call made on that constructor.
        if (anchor.getValue() instanceof J.NewClass && anchor.getParentTreeCursor().getValue() instanceof J.MethodInvocation &&
                ((J.MethodInvocation) anchor.getParentTreeCursor().getValue()).getSelect() == anchor.getValue()) {
            anchor = anchor.getParentTreeCursor();
        }
        // Otherwise only the direct parent is checked; a literal nested deeper inside an append
        // argument gets no anchor.
        if (!(anchor.getValue() instanceof J.MethodInvocation) ||
                !"append".equals(((J.MethodInvocation) anchor.getValue()).getSimpleName())) {
            return null;
        }
        Cursor outer = anchor;
        // Climbs while the parent call is made on the current one, whatever its name, e.g.
        // `sb.append("a").append(b).toString()` ends at `toString()`.
        for (Cursor c = outer.getParentTreeCursor();
             c.getValue() instanceof J.MethodInvocation && ((J.MethodInvocation) c.getValue()).getSelect() == outer.getValue();
             outer = c, c = c.getParentTreeCursor()) {
        }
        return outer.getValue();
    }

    // Collects the single arguments of a chain of append calls (and of the constructor it starts
    // from), ordered from innermost to outermost.
    private static void addAppendArguments(Expression outer, List<Expression> pieces) {
        Expression e = outer;
        while (e != null) {
            if (e instanceof J.MethodInvocation) {
                J.MethodInvocation mi = (J.MethodInvocation) e;
                // Calls with other names contribute no argument but are walked through via their
                // receiver.
                if ("append".equals(mi.getSimpleName())) {
                    addArgument(mi.getArguments(), pieces);
                }
                e = mi.getSelect();
            } else if (e instanceof J.NewClass) {
                // The constructor's single argument, e.g. `new StringBuilder("SELECT ")`, becomes
                // the first fragment and ends the walk.
                List<Expression> arguments = ((J.NewClass) e).getArguments();
                // An int literal, as in `new StringBuilder(256)`, is the initial capacity, not a fragment.
                if (!(arguments.size() == 1 && arguments.get(0) instanceof J.Literal &&
                        ((J.Literal) arguments.get(0)).getValue() instanceof Integer)) {
                    addArgument(arguments, pieces);
                }
                e = null;
            } else {
                // A plain receiver such as a variable ends the walk, so appends made in earlier
                // statements are not included.
                e = null;
            }
        }
        // Collected outermost first; reversing restores source order, e.g. `new
        // StringBuilder("a").append("b")` yields "a", "b".
        Collections.reverse(pieces);
    }

    private static void addArgument(List<Expression> arguments, List<Expression> pieces) {
        // Calls with zero or several arguments, such as `append(chars, 0, n)`, contribute nothing.
        if (arguments.size() == 1 && !(arguments.get(0) instanceof J.Empty)) {
            pieces.add(arguments.get(0));
        }
    }
}
