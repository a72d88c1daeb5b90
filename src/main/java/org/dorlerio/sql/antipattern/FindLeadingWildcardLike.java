package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.statement.Statement;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * {@code LIKE} or {@code NOT LIKE} with a pattern literal that starts with a wildcard ({@code %} or
 * {@code _}). With no fixed prefix to seek, an index on the column cannot narrow the search, so every
 * row is scanned. A pattern anchored at its start, such as {@code 'abc%'}, is not flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindLeadingWildcardLike extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `LIKE` patterns with a leading wildcard";

    String description = "A `LIKE` pattern that starts with `%` or `_` has no fixed prefix, so an index on the column " +
            "cannot be used and every row is scanned. Anchor the pattern at its start, or use full-text search for " +
            "substring matching. Patterns such as `'abc%'` are not flagged.";

    @Override
    protected String getRuleId() {
        return "leading-wildcard-like";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            // Only the LIKE keyword counts, negated or not. ILIKE, SIMILAR TO and the regular
            // expression operators share this class but are skipped.
            if (node instanceof LikeExpression && ((LikeExpression) node).getLikeKeyWord() == LikeExpression.KeyWord.LIKE &&
                    ((LikeExpression) node).getRightExpression() instanceof StringValue) {
                String pattern = ((StringValue) ((LikeExpression) node).getRightExpression()).getValue();
                if (pattern.startsWith("%") || pattern.startsWith("_")) {
                    findings.add("`" + node + "` starts with a wildcard, so no index on the column can be used and " +
                            "every row is scanned; anchor the pattern at its start or use full-text search");
                }
            }
        });
        return findings;
    }
}
