package org.dorlerio.sql;

import java.nio.file.Paths;
import java.util.List;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.java.tree.J;

/** Builds a source file of the given statements, runs a recipe over it as the host does, and prints the result. */
public final class SqlSources {
    private SqlSources() {
    }

    public static J.Literal literal(String prefix, String sql) {
        return new J.Literal(prefix, sql, '"' + sql + '"');
    }

    public static String run(Recipe recipe, ExecutionContext ctx, J... statements) {
        return recipe.run(List.of(new J.CompilationUnit(Paths.get("Queries.java"), List.of(statements))), ctx).get(0).print();
    }
}
