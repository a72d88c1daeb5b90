package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.WithItem;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.internal.SqlSourceEdits;

/**
 * Removes {@code ORDER BY} from subqueries and CTEs that carry no row limiter.
 *
 * <p>Without a {@code LIMIT}, {@code OFFSET}, {@code FETCH} or {@code TOP} the ordering does not
 * affect which rows the outer query returns, so it is either discarded or computed in vain.
 *
 * <p>The clause is removed from the SELECT only, so the subquery's columns and the rest of the
 * statement are untouched.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class RemoveOrderByInSubquery extends SqlAntiPatternRecipe {

    /**
     * Case-insensitive, and any run of whitespace (including line breaks) may separate the two
     * words. The word boundaries keep it from matching inside a longer identifier such as `reorder
     * by`.
     */
    private static final Pattern ORDER_BY = Pattern.compile("(?i)\\border\\s+by\\b");

    /** The only tokens permitted after the last ordering expression of a simple ordering. */
    private static final Set<String> ORDER_MODIFIERS = new HashSet<>(
            Arrays.asList("asc", "desc", "nulls", "first", "last"));

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Remove redundant `ORDER BY` from subqueries";

    String description = "An `ORDER BY` inside a subquery or CTE without a `LIMIT`, `OFFSET`, "
            + "`FETCH` or `TOP` does not affect the rows the outer query returns, so the database either "
            + "discards the sort or pays for ordering that nothing observes. Remove the clause, "
            + "leaving the rest of the statement untouched. Sort in the outermost query if a "
            + "specific order is required.";

    @Override
    protected String getRuleId() {
        return "order-by-in-subquery";
    }

    @Override
    protected org.dorlerio.sql.table.SqlAntiPatterns.Severity getSeverity() {
        return org.dorlerio.sql.table.SqlAntiPatterns.Severity.INFO;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        // Adds one finding per qualifying SELECT. A statement with two such subqueries reports
        // twice.
        SqlAst.walk(statement, (node, path) -> {
            if (isRedundantSubqueryOrderBy(node, path)) {
                findings.add("the subquery's `ORDER BY` has no row limiter, so its ordering is " +
                        "either discarded or computed in vain; sort in the outermost query, or " +
                        "add a limit if top-N was intended");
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
            if (!isRedundantSubqueryOrderBy(node, path)) {
                return;
            }
            PlainSelect select = (PlainSelect) node;
            List<OrderByElement> orderBy = select.getOrderByElements();

            // A simple ordering runs from `ORDER BY` to the end of the SELECT, so the keywords and
            // the tail can be deleted as one span. Anything else may carry clauses that must
            // survive, so the SELECT is left as it was.
            int[] selectSpan = SqlAst.span(select);
            // Indexing is safe because `isRedundantSubqueryOrderBy` already required at least one
            // ordering element.
            int[] firstExpr = SqlAst.span(orderBy.get(0).getExpression());
            int[] lastExpr = SqlAst.span(orderBy.get(orderBy.size() - 1).getExpression());
            if (selectSpan == null || firstExpr == null || lastExpr == null) {
                return;
            }
            // Only ASC/DESC and NULLS FIRST/LAST may follow the last ordering expression.
            if (!onlyOrderModifiers(sql.substring(lastExpr[1], selectSpan[1]))) {
                return;
            }

            // The search stops at the first ordering expression, so the match found is this
            // clause's own keywords, never one further into the ordering.
            int keywordStart = lastKeywordStart(sql, selectSpan[0], firstExpr[0]);
            if (keywordStart < 0) {
                return;
            }

            // Step back over the whitespace preceding the keywords so no dangling gap remains.
            int from = keywordStart;
            // Stops at the SELECT's start, so the deletion never reaches text outside this SELECT.
            while (from > selectSpan[0] && Character.isWhitespace(sql.charAt(from - 1))) {
                from--;
            }
            // The span runs to the SELECT's end, so whatever follows the SELECT in the statement
            // stays.
            edits.add(new SqlSourceEdits.Edit(from, selectSpan[1], ""));
        });
        // All edits are offsets into the original `sql`. With no edits, the input string itself is
        // returned.
        return edits.isEmpty() ? sql : SqlSourceEdits.apply(sql, edits);
    }

    /**
     * `check` and `fix` share this test so that they agree on what is redundant. A top-level
     * SELECT has no parenthesised or WITH ancestor, so it is never flagged.
     */
    private static boolean isRedundantSubqueryOrderBy(Object node, List<Object> path) {
        if (!(node instanceof PlainSelect)) {
            return false;
        }
        // Either ancestor suffices. A plain SELECT in neither is the outermost query, whose order
        // is observed.
        if (!SqlAst.hasAncestor(path, ParenthesedSelect.class) && !SqlAst.hasAncestor(path, WithItem.class)) {
            return false;
        }
        // Selects inside an INSERT are left alone.
        if (SqlAst.hasAncestor(path, Insert.class)) {
            return false;
        }
        PlainSelect select = (PlainSelect) node;
        // A null list and an empty list both mean there is no ordering to remove.
        return select.getOrderByElements() != null
                && !select.getOrderByElements().isEmpty()
                && select.getLimit() == null
                && select.getOffset() == null
                && select.getFetch() == null
                && select.getTop() == null;
    }

    /** Whether the tokens trailing a simple ordering are limited to ASC/DESC and NULLS FIRST/LAST. */
    private static boolean onlyOrderModifiers(String tail) {
        // Trimming first keeps `split` from yielding an empty leading token, which would fail the
        // set lookup.
        String trimmed = tail.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        for (String token : trimmed.split("[\\s,]+")) {
            if (!ORDER_MODIFIERS.contains(token.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The start of the last {@code ORDER BY} between {@code from} and {@code before}, or -1.
     *
     * <p>Taking the last match skips any earlier {@code ORDER BY}, such as one inside
     * {@code ROW_NUMBER() OVER (ORDER BY ...)}.
     */
    private static int lastKeywordStart(String sql, int from, int before) {
        Matcher matcher = ORDER_BY.matcher(sql).region(from, before);
        int start = -1;
        // Keeps only the start of the final match.
        while (matcher.find()) {
            start = matcher.start();
        }
        return start;
    }
}
