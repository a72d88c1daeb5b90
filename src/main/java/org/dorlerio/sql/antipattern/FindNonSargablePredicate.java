package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A comparison on a column wrapped in a function or arithmetic, such as {@code UPPER(name) = 'X'},
 * {@code CAST(created AS DATE) = ?} or {@code price * 2 > 10}, which the database computes for every
 * row instead of seeking an index on the column. A function of values only, as in
 * {@code name = UPPER(?)}, and comparisons in the {@code SELECT} list or {@code HAVING}, where no
 * index applies, are not flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNonSargablePredicate extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find non-sargable predicates";

    String description = "Wrapping a column in a function or arithmetic inside a comparison, as in `UPPER(name) = 'X'` or " +
            "`YEAR(created) = 2024`, makes the database compute the expression for every row instead of seeking an " +
            "index on the column. Compare the bare column with a computed value or range, or index the expression.";

    @Override
    protected String getRuleId() {
        return "non-sargable-predicate";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        // `a + b > 1` is reported once, not once per column.
        Set<Object> reported = Collections.newSetFromMap(new IdentityHashMap<>());
        SqlAst.walk(statement, (node, path) -> {
            ComparisonOperator comparison = node instanceof Column ? wrappingComparison(path) : null;
            if (comparison != null && reported.add(comparison)) {
                findings.add("`" + comparison + "` applies a function or arithmetic to a column, so an index on the " +
                        "column cannot be used; compare the bare column with a computed value, or index the expression");
            }
        });
        return findings;
    }

    /**
     * The comparison that computes on the column at the end of the path, or null when the column is
     * bare, belongs to a subquery, or is compared in the {@code SELECT} list or {@code HAVING}.
     */
    private static @Nullable ComparisonOperator wrappingComparison(List<Object> path) {
        ComparisonOperator comparison = null;
        boolean wrapped = false;
        // The scan runs from the column outward and ends at the nearest query.
        for (int i = path.size() - 1; i >= 0; i--) {
            Object ancestor = path.get(i);
            if (ancestor instanceof SelectItem) {
                return null;
            }
            // HAVING is a field of its query, so the child next on the path is the HAVING
            // expression itself.
            if (ancestor instanceof Select) {
                return comparison == null || ancestor instanceof PlainSelect &&
                        path.get(i + 1) == ((PlainSelect) ancestor).getHaving() ? null : comparison;
            }
            // Only the nearest comparison counts, and only when a node other than parentheses or
            // a row, such as a function, CAST or arithmetic, lies between it and the column.
            if (comparison == null && ancestor instanceof ComparisonOperator) {
                if (!wrapped) {
                    return null;
                }
                comparison = (ComparisonOperator) ancestor;
            }
            wrapped |= !(ancestor instanceof ExpressionList);
        }
        // An UPDATE or DELETE has no enclosing query.
        return comparison;
    }
}
