package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A {@code HAVING} condition that calls no aggregate function, which belongs in {@code WHERE} to
 * discard rows before grouping. An aggregate in a subquery of the {@code HAVING} does not count.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindHavingWithoutAggregate extends SqlAntiPatternRecipe {

    private static final Set<String> AGGREGATES = Set.of("count", "sum", "avg", "min", "max", "array_agg",
            "string_agg", "group_concat", "listagg", "bool_and", "bool_or", "every", "stddev", "variance");

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `HAVING` without an aggregate";

    String description = "A `HAVING` condition that calls no aggregate function filters plain row values after " +
            "grouping, so the rows it discards are grouped and aggregated in vain. Move it into `WHERE`.";

    @Override
    protected String getRuleId() {
        return "having-without-aggregate";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<PlainSelect> havings = new ArrayList<>();
        Set<PlainSelect> aggregated = Collections.newSetFromMap(new IdentityHashMap<>());
        // A query is visited before its HAVING, so each is judged only after the walk.
        SqlAst.walk(statement, (node, path) -> {
            if (node instanceof PlainSelect && ((PlainSelect) node).getHaving() != null) {
                havings.add((PlainSelect) node);
            }
            PlainSelect owner = havingOwner(node, path);
            if (owner == null) {
                return;
            }
            String name = node instanceof Function ? ((Function) node).getName()
                    : node instanceof AnalyticExpression ? ((AnalyticExpression) node).getName() : null;
            if (name != null && AGGREGATES.contains(name.toLowerCase(Locale.ROOT))) {
                aggregated.add(owner);
            }
        });
        List<String> findings = new ArrayList<>();
        for (PlainSelect select : havings) {
            if (!aggregated.contains(select)) {
                findings.add("`HAVING " + select.getHaving() + "` calls no aggregate function, so it filters rows after " +
                        "grouping them; move it into `WHERE` to filter them before");
            }
        }
        return findings;
    }

    /** The nearest enclosing query, when the node lies in its {@code HAVING}; otherwise null. */
    private static @Nullable PlainSelect havingOwner(Object node, List<Object> path) {
        for (int i = path.size() - 1; i >= 0; i--) {
            if (path.get(i) instanceof Select) {
                // The HAVING is a direct child of its query: the next node down the path, or the node.
                Object branch = i + 1 < path.size() ? path.get(i + 1) : node;
                return path.get(i) instanceof PlainSelect && ((PlainSelect) path.get(i)).getHaving() == branch
                        ? (PlainSelect) path.get(i) : null;
            }
        }
        return null;
    }
}
