package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * An {@code INSERT} of {@code VALUES} or of a query without a column list, which fills the columns
 * by position: it breaks, or silently writes values into the wrong columns, when the table's
 * columns are added to or reordered. {@code INSERT ... SET} and {@code DEFAULT VALUES} name no
 * positions and are not flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindInsertWithoutColumns extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `INSERT` without a column list";

    String description = "An `INSERT` without a column list assigns its values to the table's columns by position, so " +
            "adding or reordering a column breaks the statement or silently stores values in the wrong columns. Name " +
            "the target columns. `INSERT ... SET` and `DEFAULT VALUES` are not flagged.";

    @Override
    protected String getRuleId() {
        return "insert-without-columns";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            // VALUES and a query both come as the Insert's select, while `INSERT ... SET` and
            // `DEFAULT VALUES` have none, so only inserts that fill columns by position are flagged.
            if (node instanceof Insert && ((Insert) node).getColumns() == null && ((Insert) node).getSelect() != null) {
                findings.add("`INSERT INTO " + ((Insert) node).getTable() + "` has no column list and fills the " +
                        "columns by position; name the target columns so a schema change cannot misplace the values");
            }
        });
        return findings;
    }
}
