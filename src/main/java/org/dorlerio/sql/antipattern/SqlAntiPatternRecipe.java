package org.dorlerio.sql.antipattern;

import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.statement.Statement;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.sql.internal.AggregateSqlParser;
import org.dorlerio.sql.internal.SourceLines;
import org.dorlerio.sql.trait.ConcatenatedSql;
import org.dorlerio.sql.trait.SqlStatement;

/**
 * Subclasses supply a rule id, a severity and `check`, and may override `fix` and
 * `requiresCompleteStatement`. The visitor here handles reporting, marking and fixing.
 */
public abstract class SqlAntiPatternRecipe extends Recipe {

    static final String MARK_SOURCE_DISPLAY_NAME = "Mark source";
    static final String MARK_SOURCE_DESCRIPTION =
            "Whether to mark each occurrence in source, and apply the fix where the rule remediates. " +
            "Defaults to `true`; set to `false` to leave source untouched and report only to the " +
            "data table, as an analysis-only pipeline requires.";

    /**
     * Static, so it is shared by every rule instance.
     */
    private static final AggregateSqlParser SQL_PARSER = new AggregateSqlParser();

    protected abstract @Nullable Boolean getMarkSource();

    /**
     * Transient, so it is not part of the recipe's serialised options.
     */
    transient org.dorlerio.sql.table.SqlAntiPatterns antiPatterns = new org.dorlerio.sql.table.SqlAntiPatterns(this);

    /** The stable identifier recorded against each finding in the data table. */
    protected abstract String getRuleId();

    /** The severity recorded against each finding in the data table. */
    protected abstract org.dorlerio.sql.table.SqlAntiPatterns.Severity getSeverity();

    /**
     * Inspect a parsed SQL statement and return a message for each anti-pattern found.
     */
    protected abstract List<String> check(Statement statement);

    /**
     * Rewrite the SQL to remove the anti-pattern, or return it unchanged when the rule has
     * no safe automated fix. Only called when {@link #check(Statement)} reported a finding.
     */
    protected String fix(String sql) {
        return sql;
    }

    /**
     * Whether this rule must see the whole statement. When true, SQL built by concatenation is
     * checked only when the concatenation is fully static and parses as a whole, it is reported
     * from its leading fragment only, and {@link #fix} is not applied.
     */
    protected boolean requiresCompleteStatement() {
        return false;
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new SqlStatement.Matcher().includeInterpolated().asVisitor((sql, ctx) -> {
                    Tree tree = sql.getTree();
                    Statement statement;
                    String query;
                    if (requiresCompleteStatement()) {
                        ConcatenatedSql concat = sql.getConcatenated();
                        if (concat != null) {
                            // Only the leading fragment of a fully static concatenation that parses
                            // as a whole is checked; every other fragment is skipped.
                            Statement whole = concat.isFullyStatic() ? parse(concat.getSql()) : null;
                            // Non-leading fragments return unchanged, so a concatenated statement
                            // is reported once and not once per fragment.
                            if (!concat.isLeadingFragment() || whole == null) {
                                return tree;
                            }
                            statement = whole;
                            query = concat.getSql().trim();
                        } else {
                            statement = sql.getSharedStatement();
                            query = sql.getString().trim();
                        }
                    } else {
                        statement = sql.getSharedStatement();
                        query = sql.getString().trim();
                    }
                    // Findings go to the data table whatever `markSource` is. Only marking and
                    // fixing depend on it.
                    List<String> findings = check(statement);
                    // Finding the line prints the whole source file, so it is done once per statement.
                    int line = findings.isEmpty() ? 0 : SourceLines.lineNumber(sql.getCursor());
                    for (String finding : findings) {
                        antiPatterns.insertRow(ctx, new org.dorlerio.sql.table.SqlAntiPatterns.Row(
                                sql.getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString(),
                                line,
                                getRuleId(),
                                getSeverity(),
                                finding,
                                query));
                    }
                    // A null `markSource` behaves as `true`. Only an explicit `false` suppresses
                    // marking and fixing.
                    if (!findings.isEmpty() && !Boolean.FALSE.equals(getMarkSource())) {
                        if (!requiresCompleteStatement()) {
                            Tree fixed = sql.rewrite(this::fix);
                            // A tree that was actually rewritten is returned without search-result
                            // markers. Markers are added only when the fix changed nothing.
                            if (fixed != tree) {
                                return fixed;
                            }
                        }
                        for (String finding : findings) {
                            // One marker per finding, each prefixed with the rule id.
                            tree = SearchResult.found(tree, getRuleId() + ": " + finding);
                        }
                    }
                    return tree;
                });
    }

    private static @Nullable Statement parse(String sql) {
        try {
            // A parse failure yields null, which makes the caller skip the concatenation.
            return SQL_PARSER.parseShared(sql);
        } catch (JSQLParserException e) {
            return null;
        }
    }
}
