/*
 * Finds stored-procedure invocations in SQL statements that SqlStatement.Matcher locates,
 * interpolated strings included. For each statement a throwaway deparser walks the parsed SQL.
 * Each Execute node whose name passes the optional filter adds a row to the StoredProcedureCalls
 * data table and sets a per-statement flag. That flag and markSource then decide whether the tree
 * comes back with a search marker or unchanged.
 */
package org.dorlerio.sql.search;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.sql.table.StoredProcedureCalls;
import org.dorlerio.sql.trait.SqlStatement;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindStoredProcedureCall extends Recipe {
    /**
     * Transient, so Lombok leaves it out of the generated equals and hashCode; one table per
     * recipe instance collects rows from every statement visited.
     */
    transient StoredProcedureCalls storedProcedureCalls = new StoredProcedureCalls(this);

    @Option(displayName = "Procedure name",
            description = "The name of the stored procedure to find, case insensitive. Supports glob. " +
                          "Leave empty to match every stored procedure call.",
            required = false,
            example = "sp_get_customer")
    @Nullable
    String procedureName;

    /**
     * Null counts as true, so only an explicit false suppresses the marker; rows are inserted
     * either way.
     */
    @Option(displayName = "Mark source",
            description = "Whether to mark each occurrence in source with a search marker. " +
                          "Defaults to `true`; set to `false` to leave source untouched and " +
                          "report only to the data table, as an analysis-only pipeline requires.",
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find stored procedure calls";

    String description = "Find stored procedures invoked from SQL via `EXEC`, `EXECUTE`, or `CALL`. " +
                         "Useful for taking inventory of the stored procedures a codebase depends on " +
                         "when planning a database migration.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new SqlStatement.Matcher()
                .includeInterpolated()
                .asVisitor((sql, ctx) -> {
                    // Fresh for each statement and mutable, so the anonymous deparser can report a
                    // match back to this lambda.
                    AtomicBoolean found = new AtomicBoolean(false);

                    sql.visitSql(new StatementDeParser(new StringBuilder()) {
                        @Override
                        public <S> StringBuilder visit(Execute execute, S context) {
                            String name = execute.getName();
                            // Calls without a name are skipped; a blank procedureName matches
                            // every named call.
                            if (name != null && (StringUtils.isBlank(procedureName) || StringUtils.matchesGlob(name, procedureName))) {
                                ExpressionList<?> exprList = execute.getExprList();
                                // Columns: enclosing file path, name, exec type or empty string,
                                // argument list text or empty string, and the whole statement;
                                // firstEnclosingOrThrow fails if no SourceFile encloses the
                                // cursor.
                                storedProcedureCalls.insertRow(ctx, new StoredProcedureCalls.Row(
                                        sql.getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString(),
                                        name,
                                        execute.getExecType() == null ? "" : execute.getExecType().name(),
                                        exprList == null ? "" : exprList.toString(),
                                        sql.getString()
                                ));
                                found.set(true);
                            }
                            // Nothing is appended, since the builder's text is never read and the
                            // walk only serves to reach Execute nodes.
                            return getBuilder();
                        }
                    });
                    // Mark only when a matching call was found and marking isn't switched off.
                    return found.get() && !Boolean.FALSE.equals(markSource) ? SearchResult.found(sql.getTree()) : sql.getTree();
                });
    }
}
