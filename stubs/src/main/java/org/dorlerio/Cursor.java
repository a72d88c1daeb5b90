// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import org.jspecify.annotations.Nullable;

/** The position of a visit: the tree visited and the cursors of its ancestors. */
public final class Cursor {
    static final String ROOT = "root";

    private final @Nullable Cursor parent;
    private final Object value;

    public Cursor(@Nullable Cursor parent, Object value) {
        this.parent = parent;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    /** The cursor of the nearest enclosing tree. */
    public Cursor getParentTreeCursor() {
        for (Cursor c = parent; c != null; c = c.parent) {
            if (c.value instanceof Tree) {
                return c;
            }
        }
        throw new IllegalStateException("No tree encloses " + value);
    }

    /** This cursor's value, or the nearest ancestor, of the given type. */
    public <T> T firstEnclosingOrThrow(Class<T> type) {
        for (Cursor c = this; c != null; c = c.parent) {
            if (type.isInstance(c.value)) {
                return type.cast(c.value);
            }
        }
        throw new IllegalStateException("No " + type.getSimpleName() + " encloses " + value);
    }
}
