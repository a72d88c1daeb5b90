package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.internal.SqlSourceEdits;

/**
 * Replaces {@code col = NULL} and {@code col <> NULL} with {@code col IS NULL} and
 * {@code col IS NOT NULL}.
 *
 * <p>A comparison with a NULL operand is UNKNOWN for every row rather than true, so these forms
 * match nothing. The rewrite is a pure operator substitution: the compared operand keeps its
 * exact source text and nothing else in the statement changes.
 *
 * <p>Both orders ({@code NULL = col} and {@code NULL <> col}) are rewritten to the same
 * {@code col IS ...} form, putting the operand first.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ReplaceNullComparisonWithIsNull extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Replace `= NULL` and `<> NULL` with `IS NULL` and `IS NOT NULL`";

    String description = "Under three-valued logic a comparison with `NULL` evaluates to UNKNOWN " +
            "rather than true, so `col = NULL` and `col <> NULL` match no rows. Rewrite them to " +
            "the intended `col IS NULL` and `col IS NOT NULL`, changing only the compared operator " +
            "so the rest of the statement is left untouched.";

    @Override
    protected String getRuleId() {
        return "null-equality-comparison";
    }

    @Override
    protected org.dorlerio.sql.table.SqlAntiPatterns.Severity getSeverity() {
        return org.dorlerio.sql.table.SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            // Only `=` and `<>`-style comparisons are considered. Other operators against NULL are
            // not reported.
            if (!(node instanceof EqualsTo || node instanceof NotEqualsTo)) {
                return;
            }
            ComparisonOperator comparison = (ComparisonOperator) node;
            // `NULL = NULL` is reported here too, but `fix` leaves it alone. It therefore ends up
            // marked rather than rewritten.
            if (comparison.getLeftExpression() instanceof NullValue ||
                    comparison.getRightExpression() instanceof NullValue) {
                findings.add(node instanceof EqualsTo
                        ? "`= NULL` is UNKNOWN for every row and never matches; use `IS NULL`"
                        : "`<> NULL` is UNKNOWN for every row and never matches; use `IS NOT NULL`");
            }
        });
        return findings;
    }

    @Override
    protected String fix(String sql) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            return sql;
        }

        List<SqlSourceEdits.Edit> edits = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            if (!(node instanceof EqualsTo || node instanceof NotEqualsTo)) {
                return;
            }
            ComparisonOperator comparison = (ComparisonOperator) node;
            Expression left = comparison.getLeftExpression();
            Expression right = comparison.getRightExpression();

            // A comparison against NULL written with NULL on both sides has no operand to keep, and
            // one with no NULL at all is not what this rule addresses.
            boolean leftNull = left instanceof NullValue;
            boolean rightNull = right instanceof NullValue;
            // Equal flags mean NULL is on both sides or on neither side. In both cases there is no
            // single operand to keep.
            if (leftNull == rightNull) {
                return;
            }

            Expression operand = leftNull ? right : left;
            Expression nullValue = leftNull ? left : right;
            int[] nodeSpan = SqlAst.span(node);
            int[] operandSpan = SqlAst.span(operand);
            int[] nullSpan = SqlAst.span(nullValue);
            // Without source positions the exact text cannot be located, so this comparison is
            // left unchanged.
            if (nodeSpan == null || operandSpan == null || nullSpan == null) {
                return;
            }

            // The operand is copied verbatim, so casing, quoting and qualification survive the
            // rewrite.
            String operandText = sql.substring(operandSpan[0], operandSpan[1]);
            String keyword = keyword(node instanceof NotEqualsTo, sql.substring(nullSpan[0], nullSpan[1]));
            // Replaces the whole comparison, so the operand is always written first. For example,
            // `NULL <> a.id` becomes `a.id IS NOT NULL`.
            edits.add(new SqlSourceEdits.Edit(nodeSpan[0], nodeSpan[1], operandText + " " + keyword));
        });
        return edits.isEmpty() ? sql : SqlSourceEdits.apply(sql, edits);
    }

    /** The replacement keywords, lowercased when the source wrote the NULL literal in lowercase. */
    private static String keyword(boolean negated, String nullLiteral) {
        String keyword = negated ? "IS NOT NULL" : "IS NULL";
        // Only an all-lowercase literal counts. `null` gives `is null`, while `NULL` and `Null`
        // both give `IS NULL`.
        boolean lowercase = nullLiteral.equals(nullLiteral.toLowerCase(Locale.ROOT));
        return lowercase ? keyword.toLowerCase(Locale.ROOT) : keyword;
    }
}
