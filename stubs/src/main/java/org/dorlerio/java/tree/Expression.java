// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio.java.tree;

/** A tree that has a value. */
public interface Expression extends J {
}
