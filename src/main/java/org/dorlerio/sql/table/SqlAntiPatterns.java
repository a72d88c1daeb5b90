/*
 * Defines a recipe-bound data table in which each row records one anti-pattern finding in a SQL
 * statement: where it starts, which rule matched, how severe it is, and the statement text.
 */
package org.dorlerio.sql.table;

import lombok.Value;

import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

public class SqlAntiPatterns extends DataTable<SqlAntiPatterns.Row> {

    public SqlAntiPatterns(Recipe recipe) {
        super(recipe,
                "SQL anti-patterns",
                "SQL statements matching performance anti-pattern rules.");
    }

    /**
     * Declaration order fixes the ordinal and compareTo order: INFO, then WARNING, then CRITICAL.
     */
    public enum Severity {
        INFO, WARNING, CRITICAL
    }

    /**
     * The generated constructor takes the six fields in declaration order, so the line number
     * comes second.
     */
    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the SQL.")
        String sourcePath;

        /**
         * A primitive int, so a row always carries a line number and can never hold null for it.
         */
        @Column(displayName = "Line number",
                description = "The line the SQL statement begins on.")
        int lineNumber;

        @Column(displayName = "Rule",
                description = "The identifier of the anti-pattern rule that matched.")
        String ruleId;

        @Column(displayName = "Severity",
                description = "How likely the pattern is to cause a measurable performance problem.")
        Severity severity;

        @Column(displayName = "Finding",
                description = "A description of the specific occurrence of the anti-pattern.")
        String finding;

        @Column(displayName = "Query",
                description = "The SQL statement the anti-pattern was found in.")
        String query;
    }
}
