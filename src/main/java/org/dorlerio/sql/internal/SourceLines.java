package org.dorlerio.sql.internal;

import java.util.UUID;

import org.dorlerio.Cursor;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.SearchResult;

public final class SourceLines {
    private SourceLines() {
    }

    /** The line, from 1, of the enclosing source file on which the cursor's tree begins. */
    public static int lineNumber(Cursor cursor) {
        Tree target = cursor.getValue();
        // The tree is found in the printed file by a mark that no source text holds; the mark is
        // printed after the tree's leading whitespace, where its own text begins.
        String sentinel = UUID.randomUUID().toString();
        Tree marked = new TreeVisitor<Tree, Integer>() {
            @Override
            public Tree preVisit(Tree tree, Integer p) {
                return tree.getId().equals(target.getId()) ? SearchResult.found(tree, sentinel) : tree;
            }
        }.visit(cursor.firstEnclosingOrThrow(SourceFile.class), 0);
        String printed = marked == null ? "" : marked.print();
        int line = 1;
        for (int i = printed.indexOf(sentinel) - 1; i >= 0; i--) {
            if (printed.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
