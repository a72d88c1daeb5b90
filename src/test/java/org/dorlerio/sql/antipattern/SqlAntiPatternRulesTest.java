/*
 * Runs each anti-pattern rule twice on a single string literal, once holding SQL the rule should
 * catch and once holding its corrected form, and gives each run a fresh execution context. The
 * first run must add exactly one row to the anti-pattern table. It must also print the literal
 * either marked with the rule id and finding or, for a fixing rule, rewritten. The second run must
 * leave the literal as it was and add no rows.
 */
package org.dorlerio.sql.antipattern;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.sql.table.SqlAntiPatterns;
import org.dorlerio.sql.table.SqlAntiPatterns.Severity;

import static org.dorlerio.sql.SqlSources.literal;
import static org.dorlerio.sql.SqlSources.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.dorlerio.sql.table.SqlAntiPatterns.Severity.CRITICAL;
import static org.dorlerio.sql.table.SqlAntiPatterns.Severity.INFO;
import static org.dorlerio.sql.table.SqlAntiPatterns.Severity.WARNING;

class SqlAntiPatternRulesTest {

    /**
     * Builds a query with the given count of IN values, all 1, so inList(3) gives SELECT a FROM t
     * WHERE a IN (1, 1, 1) and the oversized-list cases test the limit from both sides.
     */
    private static String inList(int values) {
        return "SELECT a FROM t WHERE a IN (" + String.join(", ", Collections.nCopies(values, "1")) + ")";
    }

    /** Each rule run on its own: an anti-pattern, its corrected form, and what a fixing rule makes of the first. */
    static Stream<Arguments> rules() {
        // Each case gives the rule, its expected rule id and severity, the flagged SQL, a
        // corrected SQL that must not be flagged, and the rewritten SQL, or null when the rule
        // only marks the literal. FindOversizedInList appears twice: with a null limit, 51 values
        // are flagged and 50 are not, and with a limit of 2, three are flagged and two are not.
        // The cartesian-join cases flag a JOIN without ON and a comma join whose WHERE filters
        // each table alone, while a comma join joined in WHERE and an explicit CROSS JOIN pass.
        return Stream.of(
                Arguments.of(new FindSelectStar(null), "select-star", WARNING,
                        "SELECT * FROM t", "SELECT COUNT(*) FROM t", null),
                Arguments.of(new FindCountAsExistenceCheck(null), "count-as-existence-check", WARNING,
                        "SELECT a FROM t WHERE 0 < (SELECT COUNT(*) FROM u WHERE u.t = t.id)",
                        "SELECT a FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.t = t.id)", null),
                Arguments.of(new FindScalarSubqueryInSelect(null), "scalar-subquery-in-select", WARNING,
                        "SELECT (SELECT MAX(x) FROM t2) FROM t", "SELECT a FROM t WHERE a IN (SELECT x FROM t2)", null),
                Arguments.of(new FindNonSargablePredicate(null), "non-sargable-predicate", WARNING,
                        "SELECT id FROM users WHERE YEAR(created) = 2024", "SELECT id FROM users WHERE name = UPPER(?)", null),
                Arguments.of(new FindLeadingWildcardLike(null), "leading-wildcard-like", WARNING,
                        "SELECT id FROM users WHERE name NOT LIKE '_abc'", "SELECT id FROM users WHERE name LIKE 'abc%'", null),
                // The parser takes the AND into the NOT IN's right side.
                Arguments.of(new FindNotInSubquery(null), "not-in-subquery", WARNING,
                        "SELECT * FROM t WHERE id NOT IN (SELECT x FROM y) AND n = 1",
                        "SELECT id FROM t WHERE NOT EXISTS (SELECT 1 FROM u WHERE u.t_id = t.id)", null),
                Arguments.of(new FindOptionalParameterOr(null), "optional-parameter-or", WARNING,
                        "SELECT id FROM t WHERE (:p IS NULL OR col = :p)", "SELECT id FROM t WHERE col IS NULL OR col = 1", null),
                Arguments.of(new FindDmlWithoutWhere(null), "dml-without-where", CRITICAL,
                        "UPDATE orders SET status = ?", "DELETE FROM orders WHERE id = ?", null),
                Arguments.of(new FindInsertWithoutColumns(null), "insert-without-columns", WARNING,
                        "INSERT INTO t VALUES (?, ?)", "INSERT INTO t (a, b) VALUES (?, ?)", null),
                Arguments.of(new FindOrderByRandom(null), "order-by-random", CRITICAL,
                        "SELECT a FROM t ORDER BY RANDOM()", "SELECT a FROM t ORDER BY a", null),
                // A parenthesised HAVING still sees its aggregate.
                Arguments.of(new FindHavingWithoutAggregate(null), "having-without-aggregate", WARNING,
                        "SELECT a, COUNT(*) FROM t GROUP BY a HAVING a > 1",
                        "SELECT a FROM t GROUP BY a HAVING (COUNT(*) > 1)", null),
                Arguments.of(new FindOversizedInList(null, null), "oversized-in-list", WARNING, inList(51), inList(50), null),
                Arguments.of(new FindOversizedInList(2, null), "oversized-in-list", WARNING, inList(3), inList(2), null),
                Arguments.of(new FindUnionInsteadOfUnionAll(null), "union-instead-of-union-all", INFO,
                        "SELECT a FROM t UNION SELECT a FROM u", "SELECT a FROM t UNION ALL SELECT a FROM u", null),
                Arguments.of(new FindDistinctWithJoin(null), "distinct-with-join", INFO,
                        "SELECT DISTINCT o.id FROM orders o JOIN items i ON i.oid = o.id", "SELECT DISTINCT o.id FROM orders o", null),
                Arguments.of(new FindCartesianJoin(null), "cartesian-join", CRITICAL,
                        "SELECT * FROM a JOIN b", "SELECT * FROM orders o, customers c WHERE (o.cid = c.id)", null),
                Arguments.of(new FindCartesianJoin(null), "cartesian-join", CRITICAL,
                        "SELECT * FROM a, b WHERE a.x = 1 AND b.y = 2", "SELECT * FROM a CROSS JOIN b", null),
                Arguments.of(new FindConstantPredicate(null), "constant-predicate", INFO,
                        "SELECT a FROM t WHERE 'a' = 'a'", "SELECT a FROM t WHERE 1 = a", null),
                Arguments.of(new FindOffsetPagination(null), "offset-pagination", WARNING,
                        "SELECT * FROM t ORDER BY id LIMIT 100, 20", "SELECT * FROM t ORDER BY id LIMIT 20 OFFSET 0", null),
                Arguments.of(new FindCorrelatedAggregateSubquery(null), "correlated-aggregate-subquery", WARNING,
                        "SELECT * FROM orders o WHERE o.total > (SELECT MAX(x) FROM t2 WHERE t2.k = o.k)",
                        "SELECT * FROM orders o WHERE o.total > (SELECT MAX(x) FROM t2)", null),
                Arguments.of(new FindLimitWithoutOrderBy(null), "limit-without-order-by", WARNING,
                        "SELECT TOP 10 * FROM t", "SELECT * FROM t ORDER BY id LIMIT 10", null),
                Arguments.of(new ReplaceNullComparisonWithIsNull(null), "null-equality-comparison", WARNING,
                        "SELECT a FROM t WHERE NULL <> b", "SELECT a FROM t WHERE b IS NULL", "SELECT a FROM t WHERE b IS NOT NULL"),
                Arguments.of(new RemoveOrderByInSubquery(null), "order-by-in-subquery", INFO,
                        "WITH x AS (SELECT a FROM t ORDER BY a DESC) SELECT a FROM x",
                        "SELECT a FROM (SELECT a FROM t ORDER BY a LIMIT 5) x", "WITH x AS (SELECT a FROM t) SELECT a FROM x"));
    }

    /**
     * The test name shows the rule id and the flagged SQL, so a failing case can be found by its
     * query.
     */
    @ParameterizedTest(name = "{1}: {3}")
    @MethodSource("rules")
    void reportsAndMarksOrFixesTheAntiPatternButNotItsCorrectedForm(SqlAntiPatternRecipe rule, String ruleId,
            Severity severity, String flagged, String corrected, @Nullable String fixed) {
        ExecutionContext ctx = new ExecutionContext();
        // The literal gets an empty prefix, so the printed source is just the literal and its
        // semicolon, which lets the expected strings below compare the whole output.
        String printed = run(rule, ctx, literal("", flagged));
        List<SqlAntiPatterns.Row> rows = ctx.getRows(SqlAntiPatterns.class);
        // Exactly one row is expected, as each flagged SQL here holds a single instance of its
        // anti-pattern.
        assertEquals(1, rows.size());
        // The row records the flagged text as its query, even when the rule rewrites the literal.
        assertEquals(List.of(ruleId, severity, flagged), List.of(rows.get(0).getRuleId(), rows.get(0).getSeverity(), rows.get(0).getQuery()));
        // A marking rule's expected output embeds the finding taken from the row itself, so the
        // test pins only the shape of the mark, not the wording of the finding.
        assertEquals(fixed == null
                ? "/*~~(" + ruleId + ": " + rows.get(0).getFinding() + ")~~>*/\"" + flagged + "\";"
                : "\"" + fixed + "\";", printed);

        // A new context keeps the first run's row out of the second check.
        ExecutionContext correctedCtx = new ExecutionContext();
        // The corrected form must print unchanged, with neither a mark nor a rewrite.
        assertEquals("\"" + corrected + "\";", run(rule, correctedCtx, literal("", corrected)));
        assertEquals(List.of(), correctedCtx.getRows(SqlAntiPatterns.class));
    }
}
