package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A subquery outside the {@code SELECT} list that aggregates and refers to a table of an enclosing
 * query, by a qualifier its own {@code FROM} does not define: it is aggregated again for every outer
 * row. {@link FindScalarSubqueryInSelect} covers the {@code SELECT} list.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindCorrelatedAggregateSubquery extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find correlated aggregate subqueries";

    String description = "An aggregate subquery that refers to a table of the enclosing query is aggregated again " +
            "for every outer row. A derived table grouped by the correlation key, or a window function, does the " +
            "work in one pass. Subqueries in the `SELECT` list are not flagged.";

    @Override
    protected String getRuleId() {
        return "correlated-aggregate-subquery";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            if (!(node instanceof ParenthesedSelect) || !(((ParenthesedSelect) node).getSelect() instanceof PlainSelect)) {
                return;
            }
            // A SelectItem met before any Select going outward puts the subquery in a SELECT list.
            for (int i = path.size() - 1; i >= 0 && !(path.get(i) instanceof Select); i--) {
                if (path.get(i) instanceof SelectItem) {
                    return;
                }
            }
            Column outer = outerColumn(((ParenthesedSelect) node).getPlainSelect());
            if (outer != null) {
                findings.add("the aggregate subquery refers to `" + outer + "` of the enclosing query, so it is " +
                        "aggregated again for every outer row; join a derived table grouped by that key, or use a " +
                        "window function");
            }
        });
        return findings;
    }

    /** The first column the subquery takes from an enclosing query, if its select list aggregates. */
    private static @Nullable Column outerColumn(PlainSelect subquery) {
        Set<String> defined = new HashSet<>();
        List<Column> qualified = new ArrayList<>();
        boolean[] aggregates = {false};
        SqlAst.walk(subquery, (node, path) -> {
            if (node instanceof Column && ((Column) node).getTableName() != null) {
                qualified.add((Column) node);
            } else if (node instanceof FromItem && !(SqlAst.parent(path) instanceof Column)) {
                // A column's qualifier is a Table but no FROM item. Nested FROM items define names
                // too, and an aliased table only its alias.
                Alias alias = ((FromItem) node).getAlias();
                if (alias != null || node instanceof Table) {
                    defined.add((alias != null ? alias.getName() : ((Table) node).getName()).toLowerCase());
                }
            } else if (node instanceof Function && path.size() > 1 && path.get(1) instanceof SelectItem &&
                    path.stream().skip(1).noneMatch(Select.class::isInstance)) {
                // Only its own select list counts. A null name becomes "null", no aggregate.
                aggregates[0] |= String.valueOf(((Function) node).getName()).matches("(?i)count|sum|avg|min|max");
            }
        });
        return !aggregates[0] ? null : qualified.stream()
                .filter(column -> !defined.contains(column.getTableName().toLowerCase())).findFirst().orElse(null);
    }
}
