package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.statement.Statement;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A comparison of two literals, such as {@code 1 = 1}, {@code 1 = 0} or {@code 'a' = 'a'}, which is
 * always true or always false. It is usually a placeholder left by code that builds its
 * conditions, and it hides what the query really filters. A comparison with {@code NULL} is left
 * to the null-equality rule.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindConstantPredicate extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find comparisons of two literals";

    String description = "A comparison of two literals such as `1 = 1`, `1 = 0` or `'a' = 'a'` is always true or always " +
            "false. It is usually a placeholder left by code that builds its conditions, and it hides what the query " +
            "really filters. Drop it, or replace it with the condition it stands for.";

    @Override
    protected String getRuleId() {
        return "constant-predicate";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.INFO;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            if (node instanceof ComparisonOperator && isLiteral(((ComparisonOperator) node).getLeftExpression()) &&
                    isLiteral(((ComparisonOperator) node).getRightExpression())) {
                findings.add("`" + node + "` compares two literals and is always true or always false; drop it, or " +
                        "replace it with the condition it stands for");
            }
        });
        return findings;
    }

    private static boolean isLiteral(Expression expression) {
        // NULL is left out: a comparison with it is reported by the null-equality rule.
        return expression instanceof LongValue || expression instanceof DoubleValue || expression instanceof StringValue;
    }
}
