package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A {@code (SELECT COUNT(...) ...)} subquery compared with 0 or 1 to test whether a row exists, such
 * as {@code > 0} or {@code = 0}, on either side. The count visits every matching row, while
 * {@code EXISTS} stops at the first one.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindCountAsExistenceCheck extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `COUNT` subqueries used as existence checks";

    String description = "Comparing `(SELECT COUNT(*) ...)` with 0 or 1 counts every matching row just to learn whether " +
            "one exists. `EXISTS` or `NOT EXISTS` answers the same and stops at the first row.";

    @Override
    protected String getRuleId() {
        return "count-as-existence-check";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            if (!(node instanceof ComparisonOperator)) {
                return;
            }
            ComparisonOperator comparison = (ComparisonOperator) node;
            boolean countLeft = isCount(comparison.getLeftExpression());
            Expression other = countLeft ? comparison.getRightExpression() : comparison.getLeftExpression();
            if ((countLeft || isCount(comparison.getRightExpression())) && other instanceof LongValue) {
                long value = ((LongValue) other).getValue();
                // `!=` and `^=` are read as `<>`.
                String operator = node instanceof NotEqualsTo ? "<>" : comparison.getStringExpression();
                boolean none = holds(operator, countLeft, 0, value);
                boolean one = holds(operator, countLeft, 1, value);
                // An existence check sets a count of 0 apart from 1 and every count above it, so
                // `> 0` and `= 0` are flagged while `= 1` and `> 1` are not.
                if (none != one && one == holds(operator, countLeft, 2, value)) {
                    findings.add("`COUNT` in a subquery compared with " + value + " counts every matching row only to " +
                            "test whether one exists; use `" + (none ? "NOT EXISTS" : "EXISTS") + " (SELECT 1 ...)`, " +
                            "which stops at the first row");
                }
            }
        });
        return findings;
    }

    /** A subquery whose only column is a `COUNT` call. */
    private static boolean isCount(Expression expression) {
        if (expression instanceof ParenthesedSelect && ((ParenthesedSelect) expression).getSelect() instanceof PlainSelect) {
            List<SelectItem<?>> items = ((ParenthesedSelect) expression).getPlainSelect().getSelectItems();
            return items.size() == 1 && items.get(0).getExpression() instanceof Function &&
                    "count".equalsIgnoreCase(((Function) items.get(0).getExpression()).getName());
        }
        return false;
    }

    /** Whether `count operator value` holds, or `value operator count` with the count on the right. */
    private static boolean holds(String operator, boolean countLeft, long count, long value) {
        int order = countLeft ? Long.compare(count, value) : Long.compare(value, count);
        // An operator holds for each ordering whose sign it contains, so `>=` holds for `>` and `=`.
        return operator.contains(order < 0 ? "<" : order > 0 ? ">" : "=");
    }
}
