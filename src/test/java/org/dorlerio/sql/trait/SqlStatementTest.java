/*
 * Exercises the statement handling that the single rules share. It covers where a finding is
 * reported, how a plain literal is rewritten, and how an interpolated string is only marked. It
 * also checks that a concatenation or builder chain is judged as one statement, and that text
 * which isn't SQL, or doesn't parse, is left alone. Each rule runs through `run`, which gives back
 * the printed source after the recipe.
 */
package org.dorlerio.sql.trait;

import java.util.List;

import org.junit.jupiter.api.Test;

import org.dorlerio.ExecutionContext;
import org.dorlerio.java.tree.J;
import org.dorlerio.sql.antipattern.FindDmlWithoutWhere;
import org.dorlerio.sql.antipattern.FindSelectStar;
import org.dorlerio.sql.antipattern.RemoveOrderByInSubquery;
import org.dorlerio.sql.antipattern.ReplaceNullComparisonWithIsNull;
import org.dorlerio.sql.table.SqlAntiPatterns;

import static org.dorlerio.sql.SqlSources.literal;
import static org.dorlerio.sql.SqlSources.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SqlStatementTest {

    @Test
    void reportsTheLineTheLiteralBeginsOnAndMarksIt() {
        ExecutionContext ctx = new ExecutionContext();
        String printed = run(new FindSelectStar(null), ctx,
                new J.Identifier("", "a"), new J.Identifier("\n", "b"), literal("\n  ", "SELECT * FROM users"));
        List<SqlAntiPatterns.Row> rows = ctx.getRows(SqlAntiPatterns.class);
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).getLineNumber());
        assertEquals("Queries.java", rows.get(0).getSourcePath());
        // The marker follows the literal's prefix, because a tree prints its prefix before its
        // markers.
        assertEquals("a;\nb;\n  /*~~(select-star: " + rows.get(0).getFinding() + ")~~>*/\"SELECT * FROM users\";", printed);
    }

    @Test
    void rewritesTheLiteralWithTheFixedSql() {
        // A plain literal is rewritten in place, with no marker.
        assertEquals("\"SELECT a FROM t WHERE b IS NULL\";",
                run(new ReplaceNullComparisonWithIsNull(null), new ExecutionContext(),
                        literal("", "SELECT a FROM t WHERE b = NULL")));
        assertEquals("\"SELECT a FROM (SELECT a FROM t) x\";",
                run(new RemoveOrderByInSubquery(null), new ExecutionContext(),
                        literal("", "SELECT a FROM (SELECT a FROM t ORDER BY a) x")));
        // TOP limits the rows, so the ordering chooses them.
        assertEquals("\"SELECT a FROM (SELECT TOP 5 a FROM t ORDER BY a) x\";",
                run(new RemoveOrderByInSubquery(null), new ExecutionContext(),
                        literal("", "SELECT a FROM (SELECT TOP 5 a FROM t ORDER BY a) x")));
    }

    @Test
    void parsesSquareBracketQuoting() {
        ExecutionContext ctx = new ExecutionContext();
        // One row shows that the bracket-quoted names parsed; text that fails to parse yields no
        // row.
        run(new FindSelectStar(null), ctx, literal("", "SELECT * FROM [dbo].[users]"));
        assertEquals(1, ctx.getRows(SqlAntiPatterns.class).size());
    }

    @Test
    void marksAnInterpolatedStringWithoutRewritingIt() {
        ExecutionContext ctx = new ExecutionContext();
        J.StringTemplate template = new J.StringTemplate("", List.of(
                new J.Literal("", "SELECT * FROM t WHERE id = ", "SELECT * FROM t WHERE id = "),
                new J.Identifier("", "id")));
        String printed = run(new FindSelectStar(null), ctx, template);
        // The embedded expression becomes `?` in the reported query, so the text around it parses
        // as one statement.
        assertEquals("SELECT * FROM t WHERE id = ?", ctx.getRows(SqlAntiPatterns.class).get(0).getQuery());
        // The printed source keeps the `${id}` part; only a marker is added.
        assertEquals("/*~~(select-star: `SELECT *` fetches every column; enumerate only the columns the code uses)~~>*/" +
                "\"SELECT * FROM t WHERE id = ${id}\";", printed);

        // The same statement with a `= NULL` is reported, but its text can't be rewritten.
        J.StringTemplate nullComparison = new J.StringTemplate("", List.of(
                new J.Literal("", "SELECT a FROM t WHERE b = NULL AND id = ", "SELECT a FROM t WHERE b = NULL AND id = "),
                new J.Identifier("", "id")));
        String unchanged = run(new ReplaceNullComparisonWithIsNull(null), new ExecutionContext(), nullComparison);
        // With no rewrite possible, the rule falls back to a marker, as the output shows.
        assertEquals("/*~~(null-equality-comparison: `= NULL` is UNKNOWN for every row and never matches; use `IS NULL`)~~>*/" +
                "\"SELECT a FROM t WHERE b = NULL AND id = ${id}\";", unchanged);
    }

    @Test
    void judgesAWholeConcatenationOnce() {
        // Judged as a whole, `DELETE FROM orders WHERE id = 1` has a WHERE clause. The left
        // operand alone would be flagged.
        J.Binary plus = new J.Binary("", literal("", "DELETE FROM orders "), J.Binary.Type.Addition, literal(" ", "WHERE id = 1"));
        J.MethodInvocation appended = new J.MethodInvocation("",
                new J.NewClass("", "StringBuilder", List.of(literal("", "DELETE FROM orders "))),
                "append", List.of(literal("", "WHERE id = 1")));
        ExecutionContext ctx = new ExecutionContext();
        run(new FindDmlWithoutWhere(null), ctx, plus, appended);
        // No row proves that neither the `+` operands nor the builder's constructor argument was
        // judged on its own.
        assertEquals(0, ctx.getRows(SqlAntiPatterns.class).size());

        // The context is reused, so rows accumulate: this bare DELETE adds the first row.
        run(new FindDmlWithoutWhere(null), ctx, literal("", "DELETE FROM orders"));
        assertEquals(1, ctx.getRows(SqlAntiPatterns.class).size());

        // A builder's initial capacity is no part of the statement.
        J.MethodInvocation sized = new J.MethodInvocation("",
                new J.MethodInvocation("", new J.NewClass("", "StringBuilder", List.of(new J.Literal("", 64, "64"))),
                        "append", List.of(literal("", "DELETE FROM orders"))),
                "append", List.of(literal("", " RETURNING id")));
        run(new FindDmlWithoutWhere(null), ctx, sized);
        // Index 1 is used because row 0 came from the bare DELETE above.
        assertEquals("DELETE FROM orders RETURNING id", ctx.getRows(SqlAntiPatterns.class).get(1).getQuery());
    }

    @Test
    void leavesTextThatIsNotSqlOrDoesNotParseAlone() {
        ExecutionContext ctx = new ExecutionContext();
        // `hello world` isn't SQL, and `SELECT * FROM WHERE` has no table name, so it fails to
        // parse. Neither gets a row or a marker.
        String printed = run(new FindSelectStar(null), ctx,
                literal("", "hello world"), literal("\n", "SELECT * FROM WHERE"));
        assertEquals(0, ctx.getRows(SqlAntiPatterns.class).size());
        assertEquals("\"hello world\";\n\"SELECT * FROM WHERE\";", printed);
    }
}
