// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import java.nio.file.Path;

/** The root tree of one source file. */
public interface SourceFile extends Tree {
    Path getSourcePath();
}
