/*
 * Checks the stored-procedure search: which calls a name glob selects, what a row holds, and
 * whether a matched call is marked. Each found call adds one row to the stored procedure calls
 * table.
 */
package org.dorlerio.sql.search;

import java.util.List;

import org.junit.jupiter.api.Test;

import org.dorlerio.ExecutionContext;
import org.dorlerio.sql.table.StoredProcedureCalls;

import static org.dorlerio.sql.SqlSources.literal;
import static org.dorlerio.sql.SqlSources.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FindStoredProcedureCallTest {

    @Test
    void findsCallsWhoseNameMatchesTheGlob() {
        ExecutionContext ctx = new ExecutionContext();
        // The upper-case glob still selects `sp_get_customer`, so the match ignores case;
        // `sp_delete` doesn't match and gets neither a row nor a marker.
        String printed = run(new FindStoredProcedureCall("SP_GET_*", null), ctx,
                literal("", "CALL sp_get_customer(1, 2)"), literal("\n", "EXEC sp_delete 1"));
        // The row holds the path, the procedure name, the calling keyword, the argument text with
        // its parentheses, and the whole statement.
        assertEquals(List.of(new StoredProcedureCalls.Row("Queries.java", "sp_get_customer", "CALL", "(1, 2)",
                "CALL sp_get_customer(1, 2)")), ctx.getRows(StoredProcedureCalls.class));
        // A match is marked with a bare marker that carries no message.
        assertEquals("/*~~>*/\"CALL sp_get_customer(1, 2)\";\n\"EXEC sp_delete 1\";", printed);
    }

    @Test
    void reportsWithoutMarkingWhenMarkSourceIsFalse() {
        ExecutionContext ctx = new ExecutionContext();
        // A null glob lets the EXEC call through, so in this case no name filter applies.
        String printed = run(new FindStoredProcedureCall(null, false), ctx, literal("", "EXEC sp_delete 1"));
        assertEquals(1, ctx.getRows(StoredProcedureCalls.class).size());
        assertEquals("\"EXEC sp_delete 1\";", printed);
    }
}
