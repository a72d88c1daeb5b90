// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import java.util.ArrayList;

/**
 * A table of rows that recipes fill. Rows are kept in the execution context under the table's
 * class, so every recipe's instance of a table fills the one table.
 */
public abstract class DataTable<Row> {
    protected DataTable(Recipe recipe, String displayName, String description) {
    }

    public void insertRow(ExecutionContext ctx, Row row) {
        ctx.dataTables.computeIfAbsent(getClass(), table -> new ArrayList<>()).add(row);
    }
}
