/*
 * Each read or write rebuilds the class's TableInfo by reflection, then assembles SQL text with a
 * ? for every value and passes the values through the column converters; writes go through exec,
 * reads through find. existingTables remembers which tables are known to exist, so sqlite_master
 * is asked once per found table, and dropTable forgets the name. The database file is opened, and
 * upgraded if its version rose, on the first statement, not in create.
 */
package com.jalroria.music.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.jalroria.music.db.annotation.Check;
import com.jalroria.music.db.annotation.Column;
import com.jalroria.music.db.annotation.Id;
import com.jalroria.music.db.annotation.NoAutoIncrement;
import com.jalroria.music.db.annotation.NotNull;
import com.jalroria.music.db.annotation.Table;
import com.jalroria.music.db.annotation.Transient;
import com.jalroria.music.db.annotation.Unique;
import com.jalroria.music.db.converter.BooleanColumnConverter;
import com.jalroria.music.db.converter.CharColumnConverter;
import com.jalroria.music.db.converter.ColumnConverter;
import com.jalroria.music.db.converter.DateColumnConverter;
import com.jalroria.music.db.converter.SqlDateColumnConverter;
import com.jalroria.music.db.sqlite.WhereBuilder;
import com.jalroria.music.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps plain objects in SQLite. A class's table is named by @Table or else after the class
 * (dots as underscores); its columns are its fields (String, int, long, float, double and the
 * types of db.converter), named by @Column or else after the field, except static, transient
 * and @Transient ones. The key is the @Id field or else the field named id; an int or long key
 * without @NoAutoIncrement is numbered by the database and left out of inserts.
 * A table is created when an object of its class is first saved. Reading a table that was never
 * created gives null (findFirst) or an empty list (findAll).
 */
public class DbUtils {

    private static final String TAG = "DbUtils";

    /**
     * Keyed by exact class, so both boxed and primitive forms are listed: fields report primitive
     * types, while where values arrive boxed.
     */
    private static final Map<Class<?>, ColumnConverter<?>> CONVERTERS = new HashMap<Class<?>, ColumnConverter<?>>();

    static {
        CONVERTERS.put(Boolean.class, new BooleanColumnConverter());
        CONVERTERS.put(boolean.class, new BooleanColumnConverter());
        CONVERTERS.put(Character.class, new CharColumnConverter());
        CONVERTERS.put(char.class, new CharColumnConverter());
        CONVERTERS.put(java.util.Date.class, new DateColumnConverter());
        CONVERTERS.put(java.sql.Date.class, new SqlDateColumnConverter());
    }

    private final SQLiteOpenHelper helper;
    /**
     * Table names this instance knows exist; filled by tableExists and createTableIfNotExist,
     * cleared per name by dropTable.
     */
    private final Set<String> existingTables = new HashSet<String>();
    /**
     * Read by exec and find before each statement.
     */
    private boolean debug;

    private DbUtils(DaoConfig config) {
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            // Left empty because createTableIfNotExist makes each table on demand.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            /**
             * Tables follow the entity classes of the new version: the old ones are dropped and
             * made again from the fields when next saved.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                List<String> names = new ArrayList<String>();
                // Tables named sqlite_ and android_metadata belong to SQLite and Android and are
                // kept.
                Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                        + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
                // All names are read and the cursor closed before any DROP runs, so the table list
                // is not changed while it is being read.
                try {
                    while (cursor.moveToNext()) {
                        names.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                for (String name : names) {
                    db.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
                }
            }
        };
    }

    /**
     * Each call builds its own helper and its own table cache.
     */
    public static DbUtils create(DaoConfig daoConfig) {
        return new DbUtils(daoConfig);
    }

    /**
     * When on, every SQL statement is logged (tag DbUtils) before it runs.
     */
    public void configDebug(boolean debug) {
        this.debug = debug;
    }

    public void save(Object entity) throws DbException {
        // Fails with DbException before touching the database when the class has no key.
        TableInfo table = TableInfo.of(entity.getClass());
        try {
            createTableIfNotExist(table);
            // The entity's id field is not filled with the number the database assigns.
            insert(table, entity);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * Saves all the objects (of one class) in one transaction: all or none.
     */
    public void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Every element is written with the first element's columns.
        TableInfo table = TableInfo.of(entities.get(0).getClass());
        try {
            // The table is made before the transaction begins.
            createTableIfNotExist(table);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Object entity : entities) {
                    insert(table, entity);
                }
                // An exception from any insert skips this, so endTransaction rolls every insert
                // back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * No where clause: the table's first row, or null.
     */
    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(entityType, null);
    }

    public <T> T findFirst(Class<T> entityType, WhereBuilder whereBuilder) throws DbException {
        // With no ORDER BY, the first row is whichever SQLite returns first.
        List<T> found = find(entityType, whereBuilder, " LIMIT 1");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return an ArrayList, empty when nothing was saved
     */
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return find(entityType, null, "");
    }

    public void dropTable(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.of(entityType);
        try {
            // IF EXISTS makes dropping a table that was never made do nothing.
            exec("DROP TABLE IF EXISTS " + table.name, new Object[0]);
            // Forgetting the name makes the next save create the table again.
            existingTables.remove(table.name);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * Writes the named columns (all but the key when none is named) of the entity into the rows
     * the where clause picks. Column names match the fields without regard to case; a name no
     * field has is an error. Nothing happens while the table does not exist.
     */
    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        TableInfo table = TableInfo.of(entity.getClass());
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        // Null or an empty array selects every column but the key.
        if (updateColumnNames == null || updateColumnNames.length == 0) {
            for (ColumnInfo column : table.columns) {
                if (column != table.id) {
                    columns.add(column);
                }
            }
        } else {
            for (String name : updateColumnNames) {
                // Matched against the column name, which is the @Id or @Column name when given,
                // not always the field's.
                ColumnInfo column = table.column(name);
                if (column == null) {
                    throw new DbException("no such column: " + name + " in " + table.name);
                }
                columns.add(column);
            }
        }
        // E.g. names "name", "age" give UPDATE t SET name = ?, age = ? with the entity's two
        // values as the first arguments.
        StringBuilder sql = new StringBuilder("UPDATE ").append(table.name).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).name).append(" = ?");
            args.add(columns.get(i).columnValue(entity));
        }
        // Without a where clause every row is updated; its values follow the SET values, matching
        // the order of the ? marks.
        if (whereBuilder != null) {
            sql.append(" WHERE ").append(whereBuilder.toString());
            for (Object arg : whereBuilder.getArgs()) {
                args.add(toColumnValue(arg));
            }
        }
        try {
            // Checked only after the SQL is built, so an unknown column name throws even when the
            // table is missing.
            if (!tableExists(table)) {
                return;
            }
            exec(sql.toString(), args.toArray());
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> find(Class<T> entityType, WhereBuilder whereBuilder, String limit) throws DbException {
        TableInfo table = TableInfo.of(entityType);
        // Stays empty when the table is missing or no row matches.
        List<T> result = new ArrayList<T>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.name);
        // rawQuery binds only strings, so each where value is converted and then turned into text.
        String[] args = new String[0];
        if (whereBuilder != null) {
            sql.append(" WHERE ").append(whereBuilder.toString());
            Object[] values = whereBuilder.getArgs();
            args = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                args[i] = String.valueOf(toColumnValue(values[i]));
            }
        }
        // The limit goes last: " LIMIT 1" from findFirst, empty from findAll.
        sql.append(limit);
        try {
            if (!tableExists(table)) {
                return result;
            }
            if (debug) {
                Log.d(TAG, sql.toString());
            }
            // The writable handle also opens, and if needed upgrades, the database.
            Cursor cursor = helper.getWritableDatabase().rawQuery(sql.toString(), args);
            try {
                while (cursor.moveToNext()) {
                    // read makes one new object per row.
                    result.add(table.read(entityType, cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
        return result;
    }

    private void insert(TableInfo table, Object entity) throws DbException {
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (ColumnInfo column : table.columns) {
            // Leaving the auto key out lets SQLite number the row; any other key is inserted from
            // the field.
            if (column == table.id && table.autoIncrement) {
                continue;
            }
            names.add(column.name);
            values.add(column.columnValue(entity));
        }
        String[] marks = new String[names.size()];
        Arrays.fill(marks, "?");
        // E.g. columns name and age give INSERT INTO t (name, age) VALUES (?, ?).
        exec("INSERT INTO " + table.name + " (" + TextUtils.join(", ", names) + ") VALUES ("
                + TextUtils.join(", ", marks) + ")", values.toArray());
    }

    private boolean tableExists(TableInfo table) {
        if (existingTables.contains(table.name)) {
            return true;
        }
        // Only a found table is cached, so a missing one is looked up again on each call.
        boolean exists = DatabaseUtils.longForQuery(helper.getWritableDatabase(),
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table.name}) > 0;
        if (exists) {
            existingTables.add(table.name);
        }
        return exists;
    }

    private void createTableIfNotExist(TableInfo table) {
        if (tableExists(table)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name).append(" (");
        for (int i = 0; i < table.columns.size(); i++) {
            ColumnInfo column = table.columns.get(i);
            // E.g. an int id and a @NotNull String name give (id INTEGER PRIMARY KEY
            // AUTOINCREMENT, name TEXT NOT NULL).
            sql.append(i == 0 ? "" : ", ").append(column.name).append(' ').append(column.dbType);
            if (column == table.id) {
                sql.append(table.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            sql.append(column.constraints);
        }
        sql.append(')');
        exec(sql.toString(), new Object[0]);
        // The @Table extra SQL runs only when this call made the table.
        if (!TextUtils.isEmpty(table.execAfterTableCreated)) {
            exec(table.execAfterTableCreated, new Object[0]);
        }
        existingTables.add(table.name);
    }

    /**
     * Every write goes through here, so debug logging covers them all; reads are logged in find.
     */
    private void exec(String sql, Object[] args) {
        if (debug) {
            Log.d(TAG, sql);
        }
        helper.getWritableDatabase().execSQL(sql, args);
    }

    @SuppressWarnings("unchecked")
    private static Object toColumnValue(Object value) {
        // Chosen by the value's runtime class; values of classes with no converter pass unchanged.
        ColumnConverter<Object> converter = value == null ? null : (ColumnConverter<Object>) CONVERTERS.get(value.getClass());
        return converter == null ? value : converter.fieldValue2ColumnValue(value);
    }

    private static class TableInfo {
        String name;
        String execAfterTableCreated;
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        ColumnInfo id;
        boolean autoIncrement;

        static TableInfo of(Class<?> entityType) throws DbException {
            TableInfo table = new TableInfo();
            Table annotation = entityType.getAnnotation(Table.class);
            // E.g. com.jalroria.music.bean.Member without a @Table name maps to
            // com_jalroria_music_bean_Member.
            table.name = annotation != null && !TextUtils.isEmpty(annotation.name())
                    ? annotation.name() : entityType.getName().replace('.', '_');
            // @Table's extra SQL, if any, kept for createTableIfNotExist.
            table.execAfterTableCreated = annotation == null ? null : annotation.execAfterTableCreated();
            ColumnInfo namedId = null;
            // The class's own fields come first, then each superclass's in turn, up to Object.
            for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Transient.class) || ColumnInfo.dbType(field.getType()) == null) {
                        continue;
                    }
                    ColumnInfo column = new ColumnInfo(field);
                    table.columns.add(column);
                    if (field.isAnnotationPresent(Id.class)) {
                        // An @Id field wins over a field named id or _id; among several @Id fields
                        // the last one found is kept.
                        table.id = column;
                    } else if (namedId == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                        // Only the first field named id or _id counts, and only when no @Id is
                        // found.
                        namedId = column;
                    }
                }
            }
            if (table.id == null) {
                table.id = namedId;
            }
            if (table.id == null) {
                throw new DbException("no id field in " + entityType.getName());
            }
            Class<?> idType = table.id.field.getType();
            // E.g. a long id is numbered by the database; a String id is a plain primary key taken
            // from the field.
            table.autoIncrement = !table.id.field.isAnnotationPresent(NoAutoIncrement.class)
                    && (idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class);
            return table;
        }

        ColumnInfo column(String name) {
            for (ColumnInfo column : columns) {
                // The first column whose name matches wins.
                if (column.name.equalsIgnoreCase(name)) {
                    return column;
                }
            }
            return null;
        }

        <T> T read(Class<T> entityType, Cursor cursor) throws DbException {
            try {
                // A no-argument constructor is needed; setAccessible lets a private one be used,
                // and a missing one becomes DbException.
                Constructor<T> constructor = entityType.getDeclaredConstructor();
                constructor.setAccessible(true);
                T entity = constructor.newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Result columns with no matching field are skipped; fields with no column
                    // keep what the constructor set.
                    ColumnInfo column = column(cursor.getColumnName(i));
                    if (column != null) {
                        column.setValue(entity, cursor, i);
                    }
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new DbException(e);
            }
        }
    }

    private static class ColumnInfo {
        final Field field;
        final String name;
        final String dbType;
        final String constraints;
        final ColumnConverter<Object> converter;

        @SuppressWarnings("unchecked")
        ColumnInfo(Field field) {
            this.field = field;
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            Id id = field.getAnnotation(Id.class);
            // The name comes from @Id's column, else @Column's, else the field name.
            if (id != null && !TextUtils.isEmpty(id.column())) {
                name = id.column();
            } else if (column != null && !TextUtils.isEmpty(column.column())) {
                name = column.column();
            } else {
                name = field.getName();
            }
            dbType = dbType(field.getType());
            // Only types in CONVERTERS get one; the rest are read and written as they are.
            converter = (ColumnConverter<Object>) CONVERTERS.get(field.getType());
            StringBuilder sql = new StringBuilder();
            if (field.isAnnotationPresent(NotNull.class)) {
                sql.append(" NOT NULL");
            }
            if (field.isAnnotationPresent(Unique.class)) {
                sql.append(" UNIQUE");
            }
            Check check = field.getAnnotation(Check.class);
            if (check != null) {
                // The check expression is copied into the SQL as written.
                sql.append(" CHECK(").append(check.value()).append(')');
            }
            if (column != null && !TextUtils.isEmpty(column.defaultValue())) {
                // The default is escaped as a SQL string literal, so a default of 5 becomes
                // DEFAULT '5'.
                sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(column.defaultValue()));
            }
            constraints = sql.toString();
        }

        static String dbType(Class<?> type) {
            ColumnConverter<?> converter = CONVERTERS.get(type);
            // Converter types are checked first, so their column type comes from the converter.
            if (converter != null) {
                return converter.getColumnDbType();
            } else if (type == String.class) {
                return "TEXT";
            } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
                return "INTEGER";
            } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                return "REAL";
            }
            // Null marks an unsupported type, which TableInfo.of skips.
            return null;
        }

        Object columnValue(Object entity) throws DbException {
            try {
                Object value = field.get(entity);
                // The raw field value is converted to its stored form when a converter exists.
                return converter == null ? value : converter.fieldValue2ColumnValue(value);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        /**
         * A NULL column leaves a primitive field at its default.
         */
        void setValue(Object entity, Cursor cursor, int index) throws IllegalAccessException {
            Class<?> type = field.getType();
            Object value;
            if (converter != null) {
                // A converter field is read by the converter even when the column is NULL.
                value = converter.getFiledValue(cursor, index);
            } else if (cursor.isNull(index)) {
                value = null;
            } else if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else {
                // Only double and Double fields reach here, since dbType admits no other type.
                value = cursor.getDouble(index);
            }
            if (value != null || !type.isPrimitive()) {
                field.set(entity, value);
            }
        }
    }

    /**
     * Where the database lives: its file name and version, in the given context.
     */
    public static class DaoConfig {
        private final Context context;
        /**
         * Used unless the setters are called before DbUtils.create.
         */
        private String dbName = "app.db";
        private int dbVersion = 1;

        public DaoConfig(Context context) {
            this.context = context;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        /**
         * Raising it makes onUpgrade drop every table when the database is next opened.
         */
        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }
    }
}
