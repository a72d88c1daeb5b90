package org.dorlerio.sql.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

/**
 * Parses SQL with JSqlParser, trying again with square-bracket quoting ({@code [dbo].[t]}) where the
 * plain parse fails. Each result is kept by its text, so every rule that looks at the same SQL
 * gets the same {@link Statement}, which it must therefore only read.
 */
public class AggregateSqlParser {

    /** How many parsed statements are kept; the least recently used goes first. */
    private static final int CACHED = 1000;

    private final Map<String, Statement> parsed = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Statement> eldest) {
            return size() > CACHED;
        }
    };

    public synchronized Statement parseShared(String sql) throws JSQLParserException {
        Statement statement = parsed.get(sql);
        if (statement == null) {
            try {
                statement = CCJSqlParserUtil.parse(sql);
            } catch (JSQLParserException e) {
                statement = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
            }
            parsed.put(sql, statement);
        }
        return statement;
    }
}
