package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A subquery used as a scalar expression inside the {@code SELECT} list. It may execute once per row
 * (N+1), turning a single scan into a scan plus N subquery executions; a join or {@code LATERAL}
 * produces the same values in one pass. Subqueries in {@code WHERE}, {@code FROM}, or join
 * conditions are <em>not</em> flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindScalarSubqueryInSelect extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find scalar subqueries in the `SELECT` list";

    String description = "A subquery used as an expression in the `SELECT` list may execute once per result row, turning a " +
            "single scan into N+1 queries. A `JOIN` (or `LATERAL` join) produces the same values in one pass. Subqueries " +
            "in `WHERE`, `FROM`, or `JOIN` conditions are not flagged.";

    @Override
    protected String getRuleId() {
        return "scalar-subquery-in-select";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            // Each qualifying Select yields its own finding, so a scalar subquery nested inside
            // another one's select list counts twice.
            if (node instanceof Select && inSelectList(path)) {
                findings.add("a subquery in the `SELECT` list may run once per result row; a `JOIN` or `LATERAL` join " +
                        "produces the same values in one pass");
            }
        });
        return findings;
    }

    /**
     * A subquery is a scalar select-list expression when a {@link SelectItem} encloses it before any
     * other {@link Select} or {@link ExistsExpression} (which would belong to a different clause).
     */
    private static boolean inSelectList(List<Object> path) {
        // The scan runs from the end of the path, the nearest enclosing node, outward toward the
        // root. The first deciding ancestor wins.
        for (int i = path.size() - 1; i >= 0; i--) {
            Object ancestor = path.get(i);
            if (ancestor instanceof SelectItem) {
                return true;
            }
            // A Select reached first means the nearest SelectItem belongs to an outer query.
            // ExistsExpression marks a predicate, not a projection. For example, in SELECT (SELECT
            // max(x) FROM t2) FROM t the inner Select meets a SelectItem first and is flagged,
            // while a subquery under EXISTS in WHERE is not.
            if (ancestor instanceof Select || ancestor instanceof ExistsExpression) {
                return false;
            }
        }
        // No SelectItem before the root covers the top-level query itself and subqueries in FROM
        // or WHERE.
        return false;
    }
}
