/*
 * Flags sorting by a random function by walking the parsed statement and testing the expression of
 * each ORDER BY element. Each match adds one message to the list that check returns, and the rule
 * id and severity go with those messages. A call's name counts as random when its lowercase form
 * equals rand, random or newid, or contains dbms_random.
 */
package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.OrderByElement;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * {@code ORDER BY} on a random function such as {@code RAND()}, {@code RANDOM()}, {@code NEWID()} or
 * {@code DBMS_RANDOM}, which computes a random value for every row and sorts the whole table.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindOrderByRandom extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `ORDER BY` on a random function";

    String description = "Sorting by `RAND()`, `RANDOM()`, `NEWID()`, or `DBMS_RANDOM` computes a random value for every row and " +
            "sorts the entire table just to keep a few rows. Sample by a key range or use the dialect's table sampling instead.";

    @Override
    protected String getRuleId() {
        return "order-by-random";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.CRITICAL;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        // The walk reports every matching element, so ORDER BY RAND(), NEWID() yields two
        // findings.
        SqlAst.walk(statement, (node, path) -> {
            if (node instanceof OrderByElement) {
                Expression expression = ((OrderByElement) node).getExpression();
                // Only the element's top-level expression is tested, so ORDER BY RAND() * 2 (a
                // multiplication, not a Function) is not flagged.
                if (expression instanceof Function && isRandom(((Function) expression).getName())) {
                    findings.add("`ORDER BY " + expression + "` generates a random number for every row and sorts the " +
                            "whole table to keep a few; sample by a key range or use the dialect's table sampling instead");
                }
            }
        });
        // An empty list means nothing matched.
        return findings;
    }

    /**
     * A null name, such as from a call with no resolved name, counts as not random.
     */
    private static boolean isRandom(@Nullable String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase();
        // Exact matching means RANDOM is flagged but RANDOMIZE is not, while the substring test
        // catches any name containing DBMS_RANDOM.
        return "rand".equals(lower) || "random".equals(lower) || "newid".equals(lower) || lower.contains("dbms_random");
    }
}
