/*
 * Defines a recipe-bound data table listing stored-procedure invocations found in SQL, each with
 * its file, procedure name, invocation keyword, argument text and full statement.
 */
package org.dorlerio.sql.table;

import lombok.Value;

import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

public class StoredProcedureCalls extends DataTable<StoredProcedureCalls.Row> {

    public StoredProcedureCalls(Recipe recipe) {
        super(recipe,
                "Stored procedure calls",
                "Shows stored procedures invoked from SQL, e.g. via `EXEC`, `EXECUTE`, or `CALL`.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Procedure",
                description = "The name of the stored procedure being invoked.")
        String procedure;

        /**
         * Kept as the keyword text in a plain String, so no enum limits the values a row may
         * carry.
         */
        @Column(displayName = "Invocation type",
                description = "How the procedure is invoked: `EXEC`, `EXECUTE`, or `CALL`.")
        String invocationType;

        /**
         * An empty string stands for no arguments, because the package's null-marked default makes
         * this field non-null.
         */
        @Column(displayName = "Arguments",
                description = "The argument list passed to the procedure, or empty if none.")
        String arguments;

        @Column(displayName = "Query",
                description = "The text of the statement that invokes the procedure.")
        String query;
    }
}
