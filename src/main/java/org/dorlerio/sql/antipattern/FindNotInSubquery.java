package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * {@code NOT IN (SELECT ...)}, which returns no row at all once the subquery yields a single NULL,
 * and which many planners cannot turn into an anti-join for that reason. {@code NOT EXISTS} has
 * neither problem. {@code NOT IN} with a literal list and {@code IN (SELECT ...)} are not flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNotInSubquery extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `NOT IN` with a subquery";

    String description = "`NOT IN (SELECT ...)` returns no rows at all as soon as the subquery yields a NULL, and that " +
            "NULL handling often keeps the planner from using an anti-join. `NOT EXISTS` expresses the intent, is " +
            "unaffected by NULLs and plans well. `NOT IN` with a literal list is not flagged.";

    @Override
    protected String getRuleId() {
        return "not-in-subquery";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            if (node instanceof InExpression && ((InExpression) node).isNot()) {
                Expression right = ((InExpression) node).getRightExpression();
                // JSqlParser reads `a NOT IN (SELECT ...) AND b = 1` as `a NOT IN ((SELECT ...) AND
                // b = 1)`, so the subquery may be the leftmost operand of the conditions after it.
                while (right instanceof BinaryExpression) {
                    right = ((BinaryExpression) right).getLeftExpression();
                }
                // A literal list is an ExpressionList, not a Select, and is skipped.
                if (right instanceof Select) {
                    findings.add("`NOT IN (SELECT ...)` matches no row at all once the subquery yields a NULL; use " +
                            "`NOT EXISTS (SELECT 1 ... WHERE ...)`, which NULLs do not affect and which plans as an " +
                            "anti-join");
                }
            }
        });
        return findings;
    }
}
