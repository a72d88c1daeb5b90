/*
 * Checks that the combined anti-pattern recipe runs each of its rules over string literals,
 * records one row per finding in the shared anti-pattern table, and rewrites or marks the source
 * depending on its markSource option. Each test builds its own context, so rows from one test
 * never reach another.
 */
package org.dorlerio.sql.antipattern;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import org.dorlerio.ExecutionContext;
import org.dorlerio.sql.table.SqlAntiPatterns.Row;

import static org.dorlerio.sql.SqlSources.literal;
import static org.dorlerio.sql.SqlSources.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SqlAntiPatternsTest {

    /**
     * Rows from every rule land in one list, because the context keeps rows under the table's
     * class and not under the recipe that inserted them.
     */
    private static List<String> ruleIds(ExecutionContext ctx) {
        return ctx.getRows(org.dorlerio.sql.table.SqlAntiPatterns.class).stream().map(Row::getRuleId).collect(Collectors.toList());
    }

    @Test
    void runsEveryRuleFixingAndMarking() {
        ExecutionContext ctx = new ExecutionContext();
        // A null markSource still marks: the first literal gets two markers, one for each rule
        // that flags it, while the second is only rewritten.
        String printed = run(new SqlAntiPatterns(null), ctx,
                literal("", "SELECT * FROM orders o, customers c"),
                literal("\n", "SELECT a FROM (SELECT a FROM t WHERE b = NULL ORDER BY a) x"));
        // The first literal yields select-star and cartesian-join. The second has no `*` and a
        // single table, so it yields only the two rewriting rules.
        assertEquals(List.of("select-star", "cartesian-join", "null-equality-comparison", "order-by-in-subquery"), ruleIds(ctx));
        // The second literal is fixed by two rules in turn, and marked by none.
        assertEquals("/*~~(select-star: `SELECT *` fetches every column; enumerate only the columns the code uses)~~>*/" +
                "/*~~(cartesian-join: " + ctx.getRows(org.dorlerio.sql.table.SqlAntiPatterns.class).get(1).getFinding() + ")~~>*/" +
                "\"SELECT * FROM orders o, customers c\";\n\"SELECT a FROM (SELECT a FROM t WHERE b IS NULL) x\";", printed);
    }

    @Test
    void reportsWithoutTouchingSourceWhenMarkSourceIsFalse() {
        ExecutionContext ctx = new ExecutionContext();
        // With markSource false, both findings are still recorded, but the text keeps its `=
        // NULL`: neither a marker nor a rewrite is applied.
        String printed = run(new SqlAntiPatterns(false), ctx, literal("", "SELECT * FROM t WHERE b = NULL"));
        assertEquals(List.of("select-star", "null-equality-comparison"), ruleIds(ctx));
        assertEquals("\"SELECT * FROM t WHERE b = NULL\";", printed);
    }
}
