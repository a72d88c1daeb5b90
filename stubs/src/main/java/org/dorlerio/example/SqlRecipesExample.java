// The example that plays the recipe host's part: not the host itself.
package org.dorlerio.example;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorlerio.ExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.java.tree.J;
import org.dorlerio.sql.antipattern.SqlAntiPatterns;
import org.dorlerio.sql.search.FindStoredProcedureCall;

/**
 * Makes each argument a string literal on its own line of one Java source file, runs the SQL
 * anti-pattern and stored procedure recipes over it, and prints every data table row and the
 * resulting source.
 */
public class SqlRecipesExample {

    public static void main(String[] args) {
        List<J> literals = new ArrayList<>();
        for (String sql : args) {
            literals.add(new J.Literal(literals.isEmpty() ? "" : "\n", sql,
                    '"' + sql.replace("\\", "\\\\").replace("\"", "\\\"") + '"'));
        }
        List<SourceFile> sourceFiles = List.of(new J.CompilationUnit(Paths.get("Queries.java"), literals));

        ExecutionContext ctx = new ExecutionContext();
        sourceFiles = new SqlAntiPatterns(null).run(sourceFiles, ctx);
        sourceFiles = new FindStoredProcedureCall(null, null).run(sourceFiles, ctx);

        for (Map.Entry<Class<?>, List<Object>> table : ctx.getDataTables().entrySet()) {
            System.out.println(table.getKey().getSimpleName() + ":");
            for (Object row : table.getValue()) {
                System.out.println("  " + row);
            }
        }
        System.out.println(sourceFiles.get(0).getSourcePath() + ":");
        System.out.println(sourceFiles.get(0).print());
    }
}
