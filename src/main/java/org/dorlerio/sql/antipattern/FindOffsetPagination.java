package org.dorlerio.sql.antipattern;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Offset;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.sql.internal.SqlAst;
import org.dorlerio.sql.table.SqlAntiPatterns;

/**
 * A row offset other than 0, as {@code OFFSET 100} or the {@code LIMIT 100, 20} shorthand. The
 * database reads every skipped row and throws it away, so each page costs more than the one before;
 * keyset pagination seeks straight to the next page. {@code OFFSET 0} skips nothing and is not
 * flagged.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindOffsetPagination extends SqlAntiPatternRecipe {

    @Option(displayName = MARK_SOURCE_DISPLAY_NAME,
            description = MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find `OFFSET` pagination";

    String description = "A row offset such as `OFFSET 100` or `LIMIT 100, 20` makes the database read and discard " +
            "every skipped row, so deep pages get slower and slower. Keyset pagination, filtering on the last key " +
            "seen and ordering by that key, reads only the rows it returns. `OFFSET 0` is not flagged.";

    @Override
    protected String getRuleId() {
        return "offset-pagination";
    }

    @Override
    protected SqlAntiPatterns.Severity getSeverity() {
        return SqlAntiPatterns.Severity.WARNING;
    }

    @Override
    protected List<String> check(Statement statement) {
        List<String> findings = new ArrayList<>();
        SqlAst.walk(statement, (node, path) -> {
            // LIMIT 100, 20 keeps its offset in the Limit; OFFSET 100 is an Offset of its own.
            Expression offset = node instanceof Limit ? ((Limit) node).getOffset()
                    : node instanceof Offset ? ((Offset) node).getOffset() : null;
            // Only a literal 0 is known to skip nothing. A parameter is flagged, as pagination
            // code binds the offset of each page.
            if (offset != null && !(offset instanceof LongValue && ((LongValue) offset).getValue() == 0)) {
                findings.add("`" + node.toString().trim() + "` reads and discards every skipped row, so deep pages " +
                        "get slower; paginate by key instead, with `WHERE id > ?` on the last key seen and " +
                        "`ORDER BY id`");
            }
        });
        return findings;
    }
}
