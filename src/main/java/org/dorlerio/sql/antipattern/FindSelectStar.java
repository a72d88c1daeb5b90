package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * The bare {@code SELECT *} wildcard, which fetches every column the code may not use, defeats
 * covering indexes, and changes row shape when the schema does. {@code SELECT *} inside
 * {@code EXISTS (...)} or inside an aggregate function (eg {@code COUNT(*)}) materializes no
 * columns and is correct, so it is not flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindSelectStar extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `SELECT *` queries";

    String description = "Wildcard projections fetch columns the code does not use, defeat covering indexes, and change " +
            "behavior when the schema changes. `SELECT *` under `EXISTS (...)` or inside aggregate functions like " +
            "`COUNT(*)` is not flagged because no columns are materialized there.";

    @Override
    protected String getRuleId() {
        return "select-star";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        // The walk enters derived tables and other subqueries too, so a projected SELECT * there
        // is flagged like a top-level one.
        SqlAst.walk(statement, (node, path) -> {
            // Only a wildcard *as a projected output column* materializes columns. A wildcard
            // inside a function (eg COUNT(*)) or under EXISTS is excluded.
            if (node instanceof AllColumns && SqlAst.parent(path) instanceof SelectItem &&
                    !SqlAst.hasAncestor(path, ExistsExpression.class) && !SqlAst.hasAncestor(path, Function.class)) {
                // A qualified t.* is quoted back as written so the report names the table. A bare
                // * gets the generic message.
                findings.add(node instanceof AllTableColumns
                        ? "`" + node + "` selects every column of the table; enumerate only the columns the code uses"
                        : "`SELECT *` fetches every column; enumerate only the columns the code uses");
            }
        });
        return findings;
    }
}
