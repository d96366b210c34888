package com.jalroria.music.db.sqlite;

/**
 * One condition of a where clause, such as WhereBuilder.b("memberID", "=", id). The column name
 * goes into the SQL as written, so SQLite matches it without regard to case; the value is passed
 * as a parameter, and a null value is written as NULL (so "= null" matches no row, as in SQLite).
 */
public class WhereBuilder {

    private final String sql;
    private final Object[] args;

    private WhereBuilder(String sql, Object[] args) {
        this.sql = sql;
        this.args = args;
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        if (value == null) {
            return new WhereBuilder(columnName + " " + op + " NULL", new Object[0]);
        }
        return new WhereBuilder(columnName + " " + op + " ?", new Object[]{value});
    }

    /**
     * The values for the clause's ? marks, in order.
     */
    public Object[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return sql;
    }
}
