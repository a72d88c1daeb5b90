package org.dorlerio.sql.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;

/**
 * Re-assembles complete SQL strings that are built by concatenating multiple parts, i.e. {@code a + b} expressions,
 * and {@code a.append(b).append(c) ... .append(d)} chains, that mix string literals with other expressions.
 */
@Value
public class ConcatenatedSql {
    /**
     * {@code true} when the sought-after literal is the leading fragment of the SQL string.
     */
    boolean leadingFragment;

    /**
     * {@code true} when every fragment of the SQL string is a literal with a known value, i.e. the entire thing could
     * have been written as one string literal.
     */
    boolean fullyStatic;

    /**
     * The concatenated values of all literal fragments of the SQL string; fragments whose value is not known
     * are skipped.
     */
    String sql;

    /**
     * Returns null unless the cursor points at a literal that sits in a + expression or an append
     * chain yielding at least two fragments.
     */
    public static @Nullable ConcatenatedSql reconstruct(Cursor literalCursor) {
        if (!(literalCursor.getValue() instanceof J.Literal)) {
            return null;
        }
        J.Literal literal = literalCursor.getValue();

        List<Expression> pieces = binaryPieces(literalCursor);
        if (pieces == null) {
            pieces = appendPieces(literalCursor);
        }

        if (pieces == null || pieces.size() < 2) {
            return null;
        }

        boolean fullyStatic = true;
        StringBuilder sql = new StringBuilder();
        for (Expression piece : pieces) {
            // A null literal value, as in the literal null, is treated like a non-literal: it
            // clears fullyStatic and adds nothing to the SQL.
            Object value = piece instanceof J.Literal ? ((J.Literal) piece).getValue() : null;
            if (value == null) {
                fullyStatic = false;
                continue;
            }
            sql.append(value);
        }

        // Identity comparison: a different literal with the same value at the front does not count
        // as the sought-after literal leading.
        return new ConcatenatedSql(pieces.get(0) == literal, fullyStatic, sql.toString());
    }

    /**
     * Reconstructs the fragments of a {@code +} expression, i.e. {@code a + b + c}, when the sought-after literal
     * is part of one.
     */
    private static @Nullable List<Expression> binaryPieces(Cursor literalCursor) {
        J.Binary root = null;
        Cursor c = literalCursor.getParentTreeCursor();
        // Climbs only through consecutive additions; the topmost one becomes the root, so a + b +
        // c is flattened as a whole even when the literal is deep in the left operand.
        while (c.getValue() instanceof J.Binary) {
            J.Binary binary = c.getValue();
            if (binary.getOperator() != J.Binary.Type.Addition) {
                break;
            }
            root = binary;
            c = c.getParentTreeCursor();
        }
        if (root == null) {
            return null;
        }
        List<Expression> pieces = new ArrayList<>();
        addOperand(root, pieces);
        return pieces;
    }

    private static void addOperand(Expression e, List<Expression> pieces) {
        // Parentheses are unwrapped so that a + (b + c) yields the same three pieces as a + b + c.
        if (e instanceof J.Parentheses) {
            J tree = ((J.Parentheses<?>) e).getTree();
            if (tree instanceof Expression) {
                addOperand((Expression) tree, pieces);
                return;
            }
        }
        if (e instanceof J.Binary && ((J.Binary) e).getOperator() == J.Binary.Type.Addition) {
            J.Binary binary = (J.Binary) e;
            addOperand(binary.getLeft(), pieces);
            addOperand(binary.getRight(), pieces);
        } else {
            pieces.add(e);
        }
    }

    /**
     * Reconstructs the arguments of an {@code append} chain when the sought-after literal is an argument
     * of one, i.e. {@code a.append(b).append(c)}.
     */
    private static @Nullable List<Expression> appendPieces(Cursor literalCursor) {
        Cursor anchor = literalCursor.getParentTreeCursor();
        if (!(anchor.getValue() instanceof J.MethodInvocation) ||
                !"append".equals(anchor.<J.MethodInvocation>getValue().getSimpleName())) {
            return null;
        }

        // Walk up to the last link of the chain.
        Cursor outer = anchor;
        Cursor c = outer.getParentTreeCursor();
        // A parent call continues the chain only when its select is exactly the current call, so a
        // call that takes the chain as an argument stops the walk.
        while (c.getValue() instanceof J.MethodInvocation &&
                ((J.MethodInvocation) c.getValue()).getSelect() == outer.getValue()) {
            outer = c;
            c = c.getParentTreeCursor();
        }

        // Walk down through the selects, collecting appended values.
        List<Expression> pieces = new ArrayList<>();
        @Nullable Expression e = outer.getValue();
        while (e != null) {
            if (e instanceof J.MethodInvocation) {
                J.MethodInvocation mi = (J.MethodInvocation) e;
                if ("append".equals(mi.getSimpleName())) {
                    addArgument(mi.getArguments(), pieces);
                }
                e = mi.getSelect();
            } else if (e instanceof J.NewClass) {
                List<Expression> arguments = ((J.NewClass) e).getArguments();
                // An int literal, as in `new StringBuilder(256)`, is the initial capacity, not a fragment.
                if (!(arguments.size() == 1 && arguments.get(0) instanceof J.Literal &&
                        ((J.Literal) arguments.get(0)).getValue() instanceof Integer)) {
                    addArgument(arguments, pieces);
                }
                e = null;
            } else {
                e = null;
            }
        }
        // Pieces were collected walking down from the outermost call, so they are in reverse
        // source order; reversing makes index 0 the first fragment, which leadingFragment relies
        // on.
        Collections.reverse(pieces);
        return pieces;
    }

    private static void addArgument(List<Expression> arguments, List<Expression> pieces) {
        // Calls with no arguments, an empty argument, or several arguments contribute no fragment.
        if (arguments.size() == 1 && !(arguments.get(0) instanceof J.Empty)) {
            pieces.add(arguments.get(0));
        }
    }
}
