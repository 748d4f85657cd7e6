/*
 * Turns the public String fields of a reflected object into SQL text plus an ordered list of
 * values to bind, returned together as a queryStatement. Each builder walks the object's public
 * fields and renames them through db_name_map. Insert and update emit a ? per non-null field with
 * its value stored alongside and write defaults_map entries as literal SQL; select lists every
 * field and binds nothing. A caller sets the object, the table name and, for select or update, a
 * condition, then binds getQueryValues() in order to the placeholders.
 */
package com.privorix.database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table entity used to build prepared statement queries (insert, update, select)
 * from the public fields of an object through reflection.
 * A name map can bind object field names to differing table column names.
 */
public class databaseEntity {

    /**
     * Maps object field names to column names; fields without an entry keep their own name.
     */
    private Map<String, String> db_name_map;
    /**
     * Maps column names to SQL expression text; both sides go into the query verbatim rather than
     * as bound values.
     */
    private Map<String, String> defaults_map;
    private Object reflect_object;
    private boolean debug;
    public final static int INSERT_QUERY_MODE = 0;
    public final static int UPDATE_QUERY_MODE = 1;
    public final static int SELECT_QUERY_MODE = 2;
    /**
     * Raw SQL placed after where; select and update refuse to build while it is null.
     */
    private String condition_statement;
    private String table_name;

    /**
     * Leaves the reflected object unset, so setReflectObject must be called before any builder
     * reads fields.
     */
    public databaseEntity() {
    }

    /**
     * Creates an entity bound to the given column name map and reflected object.
     *
     * @param dbNameMap
     * @param reflectObject
     */
    public databaseEntity(Map<String, String> dbNameMap, Object reflectObject) {
        this.db_name_map = dbNameMap;
        this.reflect_object = reflectObject;
    }

    public void setDefaultValuesMap(Map<String, String> defaultsMap) {
        this.defaults_map = defaultsMap;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setNameMap(Map<String, String> dbNameMap) {
        this.db_name_map = dbNameMap;
    }

    public void setReflectObject(Object reflectObject) {
        this.reflect_object = reflectObject;
    }

    public void setTableName(String table_name) {
        this.table_name = table_name;
    }

    public String getTableName() {
        return this.table_name;
    }

    public void setConditionStatement(String condition) {
        this.condition_statement = condition;
    }

    public Map<String, String> getDBNameMap() {
        if (null == this.db_name_map) {
            this.db_name_map = new HashMap();
        }
        return this.db_name_map;
    }

    public Map<String, String> getDefaultsValuesMap() {
        if (null == this.defaults_map) {
            this.defaults_map = new HashMap();
        }
        return this.defaults_map;
    }

    private String getColumnName(final String input) {
        return this.getDBNameMap().containsKey(input) ? this.getDBNameMap().get(input) : input;
    }

    /**
     * Returns a prepared statement depending on mode using reflection
     *
     * @param mode
     * @return
     * @throws Exception
     */
    public queryStatement getModePreparedStatement(int mode)
            throws Exception {
        // Every builder takes its table from table_name, so setTableName must precede this call.
        switch (mode) {
            case INSERT_QUERY_MODE:
                // insert into table_name ( field array ) values ( ... )
                return this.getInsertionPreparedStatement(this.getTableName());
            case UPDATE_QUERY_MODE:
                // update table_name set ( field array ) where ( condition_statement )
                return this.getUpdatePreparedStatement(this.getTableName());
            case SELECT_QUERY_MODE:
                // select ( field array ) from table_name where ...
                return this.getSelectPreparedStatement(this.getTableName());
        }
        throw new Exception(String.format("Mode requested is not supported: {%d}", mode));
    }

    /**
     * Returns a prepared statement for insertion using reflection
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public queryStatement getInsertionPreparedStatement(String tableName)
            throws Exception {
        if (null == tableName) {
            throw new Exception("No table name defined to setup the insertion query.");
        }
        if (this.debug) {
            System.out.println(String.format("Object: %s", this.reflect_object));
        }
        queryStatement b = new queryStatement(INSERT_QUERY_MODE);
        // getFields returns public fields only, inherited ones included; their order does not
        // affect binding, because each placeholder and its value are added in the same pass.
        Field[] fields = this.reflect_object.getClass().getFields();
        String value;
        b.append(String.format("insert into %s ( ", tableName));
        for (Field f : fields) {
            // Each public field is cast to String, so a public field of another type throws
            // ClassCastException; null fields are left out of the statement.
            value = (String) f.get(this.reflect_object);
            if (null == value) {
                continue;
            }
            // getSize counts values added so far, which also tells whether a separating comma is
            // needed.
            if (b.getSize() != 0) {
                b.append(", ");
            }
            b.append(this.getColumnName(f.getName()));
            b.addValue(value);
        }
        // Checked before defaults are added, so an object whose fields are all null cannot produce
        // an insert even when defaults exist.
        if (b.getSize() == 0) {
            throw new Exception("No items available to create insertion query.");
        }
        // now add default value columns
        for (String key : this.getDefaultsValuesMap().keySet()) {
            // Default expressions are written after the placeholders below, so the pairing rests
            // on keySet and values visiting the map in the same order.
            b.append(String.format(", %s", key));
        }
        b.append(" ) values ( ");
        // Fields name "a", code null and city "b" with defaults {created: now()} give "insert into
        // t ( name, city, created ) values ( ?, ?, now() )" with values [a, b].
        for (int i = 0; i < b.getSize(); i++) {
            if (i != 0) {
                b.append(", ");
            }
            b.append("?");
        }
        // now add default values
        for (String key : this.getDefaultsValuesMap().values()) {
            b.append(String.format(", %s", key));
        }
        b.append(" )");
        if (this.debug) {
            System.out.println(b);
        }
        return b;
    }

    /**
     * Returns a prepared statement for selection using reflection
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public queryStatement getSelectPreparedStatement(String tableName)
            throws Exception {
        if (null == tableName) {
            throw new Exception("No table name defined to setup the selection query.");
        }
        if (null == this.condition_statement) {
            throw new Exception("A condition statement has not been set for a prepared statement select request.");
        }
        if (this.debug) {
            System.out.println(String.format("Object: %s", this.reflect_object));
        }
        Field[] fields = this.reflect_object.getClass().getFields();
        queryStatement b = new queryStatement(SELECT_QUERY_MODE);
        b.append("select ");
        int counter = 0;
        for (Field f : fields) {
            if (counter != 0) {
                b.append(", ");
            }
            b.append(this.getColumnName(f.getName()));
            counter++;
        }
        b.append(String.format(" from %s", tableName));
        // An empty condition selects the whole table, whereas update always writes a where clause.
        if (!this.condition_statement.isEmpty()) {
            b.append(String.format(" where %s", this.condition_statement));
        }
        return b;
    }

    /**
     * Returns a prepared statement for update using reflection
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public queryStatement getUpdatePreparedStatement(String tableName)
            throws Exception {
        if (null == tableName) {
            throw new Exception("No table name defined to setup the insertion query.");
        }
        if (null == this.condition_statement) {
            throw new Exception("A condition statement has not been set for a prepared statement update request.");
        }
        if (this.debug) {
            System.out.println(String.format("Object: %s", this.reflect_object));
        }
        Field[] fields = this.reflect_object.getClass().getFields();
        queryStatement b = new queryStatement(UPDATE_QUERY_MODE);
        String value;
        b.append(String.format("update %s set ", tableName));
        for (Field f : fields) {
            value = (String) f.get(this.reflect_object);
            if (null == value) {
                continue;
            }
            if (b.getSize() != 0) {
                b.append(", ");
            }
            b.append(String.format("%s = ?", this.getColumnName(f.getName())));
            if (value.trim().isEmpty()) {
                // blank values are stored as null
                b.addValue(null);
            } else {
                b.addValue(value);
            }
        }
        // add set statements for default values
        for (Map.Entry<String, String> entry : this.getDefaultsValuesMap().entrySet()) {
            // Name "x", defaults {updated: now()} and condition "id = 5" give "update t set name =
            // ?, updated = now() where id = 5" with values [x].
            b.append(String.format(", %s = %s", entry.getKey(), entry.getValue()));
        }
        b.append(String.format(" where %s", this.condition_statement));
        // Runs after the text is built, so an object with only null fields fails here even when
        // defaults would have produced assignments.
        if (b.getSize() == 0) {
            throw new Exception("No items available to create update query.");
        }
        if (this.debug) {
            System.out.println(b);
        }
        return b;
    }

    /**
     * Non-static inner class, so instances belong to a databaseEntity; it pairs the growing SQL
     * text with the values to bind in placeholder order.
     */
    public class queryStatement {

        private final int mode;
        private List<String> queryValues;
        private final StringBuilder preparedStatement = new StringBuilder();

        public queryStatement(int mode) {
            this.mode = mode;
        }

        public List<String> getQueryValues() {
            if (null == this.queryValues) {
                this.queryValues = new ArrayList();
            }
            return this.queryValues;
        }

        public void append(String item) {
            this.preparedStatement.append(item);
        }

        public void addValue(String item) {
            this.getQueryValues().add(item);
        }

        public String getPreparedStatementQuery() {
            return this.preparedStatement.toString();
        }

        /**
         * Counts bound values, not characters or placeholders in the text.
         */
        public int getSize() {
            return this.getQueryValues().size();
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            // %S upper-cases the mode word, e.g. "INSERT query is: '...'".
            b.append(String.format("%S query is: '%s'", mode == INSERT_QUERY_MODE ? "insert" : mode == UPDATE_QUERY_MODE ? "update" : "select", this.getPreparedStatementQuery()));
            b.append("\nValues: ");
            for (String s : this.getQueryValues()) {
                b.append(String.format("%s | ", s));
            }
            b.append("\n");
            return b.toString();
        }
    }
}
