// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio.marker;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;

/** A mark on a tree that a search found, printed as a comment before the tree's text. */
@Value
public class SearchResult {
    @Nullable
    String description;

    public static <T extends Tree> T found(T tree) {
        return found(tree, null);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Tree> T found(T tree, @Nullable String description) {
        List<SearchResult> markers = new ArrayList<>(tree.getMarkers());
        markers.add(new SearchResult(description));
        return (T) tree.withMarkers(markers);
    }

    public String print() {
        return description == null ? "/*~~>*/" : "/*~~(" + description + ")~~>*/";
    }
}
