package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.statement.Statement;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A literal {@code IN (...)} list whose arity exceeds a configurable threshold
 * ({@link #threshold}). A very large list is reparsed and replanned on every execution and tends to
 * pollute the statement cache; a temporary table or a join scales better. {@code IN} with a
 * <em>subquery</em> is not flagged — only the literal element list is measured.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindOversizedInList extends SqlAntiPatternRecipe {

    @Option(displayName = "Threshold",
            description = "Flag `IN` lists with more values than this. Defaults to 50 when not set.",
            required = false,
            example = "50")
    @Nullable
    Integer threshold;

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find oversized `IN` lists";

    String description = "A very long `IN` list is parsed and planned on every execution, tends to pollute the statement " +
            "cache, and some databases hard-cap the number of elements it may contain. Loading the values into a " +
            "temporary table and joining against it scales far better. `IN` with a subquery is not flagged.";

    @Override
    protected String getRuleId() {
        return "oversized-in-list";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        // An unset threshold falls back to 50. A threshold of 0 flags every non-empty literal
        // list.
        int limit = threshold == null ? 50 : threshold;
        List<String> findings = new ArrayList<>();
        // The walk reaches every IN in the statement, including those nested in subqueries. Each
        // one is measured on its own, so two oversized lists produce two findings.
        SqlAst.walk(statement, (node, path) -> {
            if (node instanceof InExpression) {
                Expression right = ((InExpression) node).getRightExpression();
                // The comparison is strict. With the default of 50, a list of exactly 50 values
                // passes and 51 values are flagged. Only an ExpressionList on the right side is
                // measured; any other right-hand form is skipped.
                if (right instanceof ExpressionList && ((ExpressionList) right).size() > limit) {
                    // The message carries both the actual size and the effective limit, so the
                    // report shows how far over the threshold the list is.
                    findings.add("`IN` list has " + ((ExpressionList) right).size() + " values, more than the threshold of " +
                            limit + "; a list this long is reparsed and replanned on every execution and may exceed " +
                            "database element limits, so load the values into a temporary table or join against them");
                }
            }
        });
        return findings;
    }
}
