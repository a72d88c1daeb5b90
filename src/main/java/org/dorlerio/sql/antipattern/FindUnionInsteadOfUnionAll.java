package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.UnionOp;
import net.sf.jsqlparser.statement.select.WithItem;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * Plain {@code UNION}, which forces a distinct/sort over the combined result even when the two
 * branches cannot produce duplicates (or the caller does not care). {@code UNION ALL} skips that
 * work. {@code UNION} <em>inside a {@code WITH} item</em> (a recursive CTE) is needed for
 * termination and is <em>not</em> flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindUnionInsteadOfUnionAll extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `UNION` where `UNION ALL` may suffice";

    String description = "Plain `UNION` de-duplicates the combined rows, forcing a sort or hash over the entire result " +
            "even when the branches cannot overlap. `UNION ALL` skips that work. `UNION` inside a `WITH` item is not " +
            "flagged because recursive CTEs rely on plain `UNION` semantics to terminate.";

    @Override
    protected String getRuleId() {
        return "union-instead-of-union-all";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.INFO;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            // Plain UNION is a UnionOp whose isAll() is false.
            if (node instanceof UnionOp && !((UnionOp) node).isAll() && !SqlAst.hasAncestor(path, WithItem.class)) {
                findings.add("`UNION` removes duplicates from the combined rows, paying a sort or hash even when the " +
                        "branches cannot overlap; use `UNION ALL` when duplicates are impossible or acceptable");
            }
        });
        return findings;
    }
}
