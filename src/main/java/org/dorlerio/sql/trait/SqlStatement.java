package org.dorlerio.sql.trait;

import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import lombok.Value;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.sql.internal.AggregateSqlParser;
import org.dorlerio.sql.internal.InterpolatedString;
import org.dorlerio.sql.internal.SqlPrefilter;

/**
 * The SQL held by one string literal of a source file, or by one interpolated string, with its
 * parsed statement.
 */
@Value
public class SqlStatement {

    private static final AggregateSqlParser SQL_PARSER = new AggregateSqlParser();

    Cursor cursor;

    /** The SQL text. */
    String string;

    /** Parsed once and shared between the rules, so it is only read. */
    Statement sharedStatement;

    public Tree getTree() {
        return cursor.getValue();
    }

    public @Nullable ConcatenatedSql getConcatenated() {
        return ConcatenatedSql.reconstruct(cursor);
    }

    /**
     * The literal with the fixed SQL as its value and source text, or the very same tree when the
     * fix changed nothing or the tree can't take new text: an interpolated string, or a literal
     * part of one, keeps its tree.
     */
    public Tree rewrite(UnaryOperator<String> fix) {
        Tree tree = getTree();
        if (!(tree instanceof J.Literal) || InterpolatedString.enclosing(cursor) != null) {
            return tree;
        }
        String fixed = fix.apply(string);
        if (fixed.equals(string)) {
            return tree;
        }
        return ((J.Literal) tree).withValue(fixed).withValueSource('"' + escape(fixed) + '"');
    }

    public void visitSql(StatementVisitor<?> visitor) {
        sharedStatement.accept(visitor);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    public static class Matcher {
        private boolean interpolated;

        /** Interpolated strings are matched too, each with a `?` for every embedded expression. */
        public Matcher includeInterpolated() {
            interpolated = true;
            return this;
        }

        /**
         * A visitor that calls the function for each string literal (and interpolated string, when
         * included) that holds SQL which parses, and keeps the tree it gives back in its place.
         */
        public TreeVisitor<Tree, ExecutionContext> asVisitor(BiFunction<SqlStatement, ExecutionContext, Tree> visit) {
            return new TreeVisitor<>() {
                @Override
                public Tree preVisit(Tree tree, ExecutionContext ctx) {
                    SqlStatement sql = get(getCursor());
                    return sql == null ? tree : visit.apply(sql, ctx);
                }
            };
        }

        private @Nullable SqlStatement get(Cursor cursor) {
            Object tree = cursor.getValue();
            String text = null;
            if (tree instanceof J.Literal && ((J.Literal) tree).getValue() instanceof String) {
                text = (String) ((J.Literal) tree).getValue();
            } else if (interpolated && InterpolatedString.isInterpolated(tree)) {
                text = InterpolatedString.flatten((Tree) tree);
            }
            if (text == null || !SqlPrefilter.probablySql(text)) {
                return null;
            }
            try {
                return new SqlStatement(cursor, text, SQL_PARSER.parseShared(text));
            } catch (JSQLParserException e) {
                return null;
            }
        }
    }
}
