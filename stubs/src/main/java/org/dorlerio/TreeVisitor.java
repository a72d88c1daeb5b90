// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.J;

/**
 * Visits a tree and then its children, each with a cursor on it. A tree whose visit or whose
 * children's visits give back something else is replaced; a parent is rebuilt around changed
 * children, and left as it is when none changed.
 */
public class TreeVisitor<T extends Tree, P> {
    private Cursor cursor = new Cursor(null, Cursor.ROOT);

    public Cursor getCursor() {
        return cursor;
    }

    /** Called with the cursor on the tree, before its children are visited; gives back the tree to keep. */
    public Tree preVisit(Tree tree, P p) {
        return tree;
    }

    @SuppressWarnings("unchecked")
    public @Nullable T visit(@Nullable Tree tree, P p) {
        if (tree == null) {
            return null;
        }
        Cursor parent = cursor;
        cursor = new Cursor(parent, tree);
        try {
            Tree visited = preVisit(tree, p);
            if (visited instanceof J) {
                // The children see the tree that the visit kept as their parent.
                cursor = new Cursor(parent, visited);
                visited = ((J) visited).mapChildren(child -> (J) visit(child, p));
            }
            return (T) visited;
        } finally {
            cursor = parent;
        }
    }
}
