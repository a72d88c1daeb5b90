package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.statement.Statement;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * The catch-all optional filter {@code (:p IS NULL OR col = :p)}: an {@code OR} with a bind parameter
 * {@code IS NULL} on one side. The statement is planned once and the cached plan serves both the
 * bound and the unbound case, so it fits at most one of them. {@code col IS NULL OR ...}, which tests
 * a column, is not flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindOptionalParameterOr extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find optional-parameter `OR` filters";

    String description = "`(:p IS NULL OR col = :p)` makes one statement serve both a set and an unset parameter. Its " +
            "cached plan suits only one of them, typically scanning where an index seek was possible. Add the predicate " +
            "only when the parameter is given. `col IS NULL OR ...` is not flagged.";

    @Override
    protected String getRuleId() {
        return "optional-parameter-or";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            if (node instanceof IsNullExpression && !((IsNullExpression) node).isNot()) {
                // Parentheses around the test, as in `(:p IS NULL) OR ...`, are skipped.
                int i = path.size() - 1;
                while (i > 0 && path.get(i) instanceof ExpressionList) {
                    i--;
                }
                Expression operand = ((IsNullExpression) node).getLeftExpression();
                // `?`, `?1` and `$1` are JdbcParameter; `:name` is JdbcNamedParameter.
                if (path.get(i) instanceof OrExpression &&
                        (operand instanceof JdbcParameter || operand instanceof JdbcNamedParameter)) {
                    findings.add("`" + node + " OR ...` lets one cached plan serve both a set and an unset parameter, " +
                            "so it fits only one; add the predicate to the SQL only when the parameter is given");
                }
            }
        });
        return findings;
    }
}
