package org.dorlerio.sql.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Value;

/**
 * In-place string edits for literal values. Editing the literal's source text — rather than
 * reprinting the whole statement — keeps the text around the edit byte-for-byte intact.
 */
public final class SqlSourceEdits {
    private SqlSourceEdits() {
    }

    @Value
    public static class Edit {
        int start;
        int end;
        String replacement;
    }

    /**
     * Apply edits right-to-left so earlier offsets stay valid. Skipped wholesale — the caller keeps
     * its original text — if two edits overlap or run past the source.
     */
    public static String apply(String source, List<Edit> edits) {
        // Sort a copy so the caller's list keeps its order.
        List<Edit> ordered = new ArrayList<>(edits);
        ordered.sort(Comparator.comparingInt(Edit::getStart).reversed());

        StringBuilder sb = new StringBuilder(source);
        int lastStart = source.length();
        for (Edit edit : ordered) {
            // Edits run in descending start order, so each must end at or before the start of the
            // one applied before it, and the first at or before the source length. [2,5) then
            // [5,8) both apply; [2,6) with [5,8) returns the source unchanged.
            if (edit.end > lastStart) {
                return source; // overlapping or out-of-range edits: bail rather than corrupt
            }
            sb.replace(edit.start, edit.end, edit.replacement);
            lastStart = edit.start;
        }
        return sb.toString();
    }
}
