package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * {@code SELECT DISTINCT} over a {@code JOIN} in the same query. The {@code DISTINCT} often hides rows
 * that the join multiplied, paying a sort or hash over the whole result to undo them; an
 * {@code EXISTS} semi-join or a tighter join condition avoids making them. A {@code DISTINCT} in a
 * subquery is judged against that subquery's own joins only.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDistinctWithJoin extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `SELECT DISTINCT` with a `JOIN`";

    String description = "`SELECT DISTINCT` over a join often hides duplicate rows that the join multiplied, and pays a " +
            "sort or hash over the whole result to remove them. Use `EXISTS` for a table that only filters, or fix " +
            "the join condition, so the duplicates are never produced.";

    @Override
    protected String getRuleId() {
        return "distinct-with-join";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.INFO;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            // Each query block is judged on its own joins, so a DISTINCT subquery joined by an outer
            // query is not flagged. Comma-separated tables are joins too, and multiply rows alike.
            if (node instanceof PlainSelect && ((PlainSelect) node).getDistinct() != null &&
                    ((PlainSelect) node).getJoins() != null && !((PlainSelect) node).getJoins().isEmpty()) {
                findings.add("`SELECT DISTINCT` over a join may hide rows the join multiplied; use `EXISTS` for a " +
                        "table that only filters, or fix the join condition, rather than removing duplicates");
            }
        });
        return findings;
    }
}
