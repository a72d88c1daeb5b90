/*
 * Defines a recipe-bound data table whose rows each pair a source file and a query with the name
 * of a SQL function found in that query.
 */
package org.dorlerio.sql.table;

import lombok.Value;

import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

public class DatabaseFunctions extends DataTable<DatabaseFunctions.Row> {

    public DatabaseFunctions(Recipe recipe) {
        super(recipe,
                "SQL functions in use",
                "Shows matching SQL functions and the queries that contain them.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Query",
                description = "The text of the query.")
        String query;

        @Column(displayName = "Function",
                description = "Function name.")
        String function;
    }
}
