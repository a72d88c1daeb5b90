package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.update.Update;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * An {@code UPDATE} or {@code DELETE} without a {@code WHERE} clause, which changes or removes every
 * row of the table and holds locks on all of them while it does. It is rarely what the code means.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDmlWithoutWhere extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `UPDATE` and `DELETE` without `WHERE`";

    String description = "An `UPDATE` or `DELETE` with no `WHERE` clause writes or removes every row of the table, " +
            "locking all of them and filling the transaction log, which is rarely what the code means. Add a `WHERE` " +
            "clause that selects the rows to change.";

    @Override
    protected String getRuleId() {
        return "dml-without-where";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.CRITICAL;
    }

    /**
     * The rule judges what a statement lacks, so the leading fragment of a concatenation must not be
     * judged alone: its `WHERE` may come in a later fragment.
     */
    @Override
    protected boolean requiresCompleteStatement() {
        return true;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        // The walk also reaches an UPDATE or DELETE nested in the statement, such as one in a CTE.
        SqlAst.walk(statement, (node, path) -> {
            if (node instanceof Update && ((Update) node).getWhere() == null) {
                findings.add("`UPDATE` without `WHERE` rewrites every row of the table; add a `WHERE` clause that " +
                        "selects the rows to change");
            } else if (node instanceof Delete && ((Delete) node).getWhere() == null) {
                findings.add("`DELETE` without `WHERE` removes every row of the table; add a `WHERE` clause that " +
                        "selects the rows to remove");
            }
        });
        return findings;
    }
}
