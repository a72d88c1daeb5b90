package org.dorlerio.sql.internal;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Cheap, compiled-once heuristics for deciding whether a value plausibly holds SQL. The keyword
 * patterns span line breaks and ignore case, so keywords on separate lines or in lower case still
 * match.
 */
public final class SqlPrefilter {
    private SqlPrefilter() {
    }

    // A statement needs at least `CALL p`, so anything shorter is skipped before the regexes run.
    private static final int MIN_LENGTH = "CALL p".length();
    private static final Pattern DML = Pattern.compile(
            "\\bSELECT\\b.*\\bFROM\\b|\\bINSERT\\b.*\\bINTO\\b|\\bUPDATE\\b.*\\bSET\\b|\\bDELETE\\b.*\\bFROM\\b",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern DDL = Pattern.compile(
            "\\b(?:CREATE|ALTER|DROP)\\b.*\\b(?:TABLE|INDEX|VIEW|SEQUENCE|SCHEMA|DATABASE|FUNCTION|PROCEDURE|TRIGGER|TYPE|SYNONYM|MATERIALIZED)\\b" +
                    "|\\bTRUNCATE\\b",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Only the bare keyword is required, with no procedure name after it, so any text of six or
     * more characters containing the word, such as "please call", passes.
     */
    private static final Pattern PROCEDURE_CALL = Pattern.compile("\\b(?:EXEC|EXECUTE|CALL)\\b", Pattern.CASE_INSENSITIVE);

    public static boolean probablyDml(@Nullable Object maybeSql) {
        String sql = text(maybeSql);
        return sql != null && DML.matcher(sql).find();
    }

    public static boolean probablyDdl(@Nullable Object maybeDdl) {
        String ddl = text(maybeDdl);
        return ddl != null && DDL.matcher(ddl).find();
    }

    public static boolean probablySql(@Nullable Object maybeSql) {
        String sql = text(maybeSql);
        // DDL and procedure patterns run only when DML misses.
        return sql != null && (DML.matcher(sql).find() || DDL.matcher(sql).find() || PROCEDURE_CALL.matcher(sql).find());
    }

    private static @Nullable String text(@Nullable Object maybeSql) {
        if (maybeSql == null) {
            return null;
        }
        String sql = maybeSql.toString();
        // Null and anything under six characters come back null, so every probably* check returns
        // false; "CALL" (4 chars) is rejected.
        return sql.length() < MIN_LENGTH ? null : sql;
    }
}
