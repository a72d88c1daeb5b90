package org.dorlerio.sql.internal;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.java.tree.J;

/** Interpolated strings (string templates), whose literal parts surround embedded expressions. */
public final class InterpolatedString {
    private InterpolatedString() {
    }

    public static boolean isInterpolated(@Nullable Object tree) {
        return tree instanceof J.StringTemplate;
    }

    /** The interpolated string that directly encloses the cursor's literal, or null. */
    public static @Nullable Tree enclosing(Cursor cursor) {
        Object parent = cursor.getParentTreeCursor().getValue();
        return isInterpolated(parent) ? (Tree) parent : null;
    }

    /**
     * The text of the interpolated string with a {@code ?} parameter marker in place of each
     * embedded expression, or null when a literal part holds no text.
     */
    public static @Nullable String flatten(Tree tree) {
        if (!isInterpolated(tree)) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (J part : ((J.StringTemplate) tree).getStrings()) {
            if (!(part instanceof J.Literal)) {
                sql.append('?');
            } else if (((J.Literal) part).getValue() instanceof String) {
                sql.append(((J.Literal) part).getValue());
            } else {
                return null;
            }
        }
        return sql.toString();
    }
}
