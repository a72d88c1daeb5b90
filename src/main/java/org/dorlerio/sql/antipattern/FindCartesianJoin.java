package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A table joined by a comma, or by a {@code JOIN} without {@code ON} or {@code USING}, that no
 * {@code WHERE} comparison relates to another table: a missing join condition.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindCartesianJoin extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find joins without a join condition";

    String description = "A table joined by a comma or a `JOIN` without `ON` or `USING`, and related to no other " +
            "table in `WHERE`, multiplies the result by its rows. `CROSS JOIN` and `NATURAL JOIN` are not flagged.";

    @Override
    protected String getRuleId() {
        return "cartesian-join";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.CRITICAL;
    }

    /** The rule judges a missing condition, which a later fragment of a concatenation may supply. */
    @Override
    protected boolean requiresCompleteStatement() {
        return true;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            if (!(node instanceof PlainSelect) || ((PlainSelect) node).getJoins() == null) {
                return;
            }
            Set<String> related = related((PlainSelect) node);
            for (Join join : ((PlainSelect) node).getJoins()) {
                // A derived table, table function or LATERAL item may be related from inside.
                if (join.getRightItem() instanceof Table && join.getOnExpressions().isEmpty() &&
                        join.getUsingColumns().isEmpty() && !join.isCross() && !join.isNatural()) {
                    Table table = (Table) join.getRightItem();
                    String name = table.getAlias() != null ? table.getAlias().getName() : table.getName();
                    if (!related.contains(name.toLowerCase())) {
                        findings.add("`" + table + "` has no join condition, so each of its rows pairs with " +
                                "every row of the other tables; add the missing `ON` or `WHERE` condition, or write " +
                                "`CROSS JOIN` if that is intended");
                    }
                }
            }
        });
        return findings;
    }

    /** The lower-case qualifiers that a comparison of the WHERE relates to another qualifier. */
    private static Set<String> related(PlainSelect select) {
        Map<Object, Set<String>> comparisons = new IdentityHashMap<>();
        SqlAst.walk(select, (node, path) -> {
            // Of the SELECT's clauses, WHERE (or HAVING) is a bare expression, while the select list,
            // joins and ordering are wrapped; a further Select marks a subquery's column.
            if (!(node instanceof Column) || ((Column) node).getTableName() == null || path.size() < 2 ||
                    !(path.get(1) instanceof Expression) || path.stream().skip(1).anyMatch(Select.class::isInstance)) {
                return;
            }
            // The nearest comparison takes the column.
            for (int i = path.size() - 1; i > 0; i--) {
                if (path.get(i) instanceof ComparisonOperator) {
                    comparisons.computeIfAbsent(path.get(i), comparison -> new HashSet<>())
                            .add(((Column) node).getTableName().toLowerCase());
                    return;
                }
            }
        });
        return comparisons.values().stream().filter(qualifiers -> qualifiers.size() > 1)
                .flatMap(Set::stream).collect(Collectors.toSet());
    }
}
