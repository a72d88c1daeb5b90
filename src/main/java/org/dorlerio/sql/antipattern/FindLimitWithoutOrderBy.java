package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A row limit ({@code LIMIT}, {@code TOP}, {@code FETCH FIRST}) on a {@code SELECT} without
 * {@code ORDER BY}. Which rows come back is then arbitrary: it depends on the plan and the physical
 * layout, and may change between executions. {@code LIMIT ALL} limits nothing and is not flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindLimitWithoutOrderBy extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find row limits without `ORDER BY`";

    String description = "`LIMIT`, `TOP`, or `FETCH FIRST` without `ORDER BY` returns whichever rows the database " +
            "happens to read first, which can change with the plan, the data, or the database version. Add an " +
            "`ORDER BY` on a unique key so the same rows come back every time.";

    @Override
    protected String getRuleId() {
        return "limit-without-order-by";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    /** The rule judges a missing `ORDER BY`, which a later fragment of a concatenation may supply. */
    @Override
    protected boolean requiresCompleteStatement() {
        return true;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        // Each SELECT is judged on its own, so a limited subquery is flagged even when the outer
        // query is ordered.
        SqlAst.walk(statement, (node, path) -> {
            if (!(node instanceof Select)) {
                return;
            }
            Select select = (Select) node;
            Limit limit = select.getLimit();
            // LIMIT ALL and LIMIT NULL return every row, so they limit nothing.
            Object rowLimit = limit != null && !limit.isLimitAll() && !limit.isLimitNull() ? limit
                    : select.getFetch() != null ? select.getFetch()
                    : node instanceof PlainSelect ? ((PlainSelect) node).getTop() : null;
            // A null list and an empty list both mean there is no ordering.
            if (rowLimit != null && (select.getOrderByElements() == null || select.getOrderByElements().isEmpty())) {
                findings.add("`" + rowLimit.toString().trim() + "` without `ORDER BY` returns an arbitrary subset " +
                        "of rows; add an `ORDER BY` on a unique key so the same rows come back every time");
            }
        });
        return findings;
    }
}
