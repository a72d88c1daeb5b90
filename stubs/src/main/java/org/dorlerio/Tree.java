// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import java.util.List;
import java.util.UUID;

import org.dorlerio.marker.SearchResult;

/** A node of a source file, kept across changes by its id. */
public interface Tree {
    UUID getId();

    List<SearchResult> getMarkers();

    Tree withMarkers(List<SearchResult> markers);

    /** The source text of this tree, its leading whitespace and its markers included. */
    String print();
}
