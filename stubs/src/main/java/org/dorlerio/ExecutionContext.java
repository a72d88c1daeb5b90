// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The state of one run: the rows of each data table, kept under the table's class. */
public class ExecutionContext {
    final Map<Class<?>, List<Object>> dataTables = new LinkedHashMap<>();

    /** Every table that has rows, in the order of their first row. */
    public Map<Class<?>, List<Object>> getDataTables() {
        return Collections.unmodifiableMap(dataTables);
    }

    @SuppressWarnings("unchecked")
    public <R> List<R> getRows(Class<? extends DataTable<R>> table) {
        return (List<R>) Collections.unmodifiableList(dataTables.getOrDefault(table, new ArrayList<>()));
    }
}
