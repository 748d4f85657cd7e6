/*
 * Copies a JDBC result set into memory as column headers plus a list of rows, closes it, and then
 * serves values either by explicit row and column or through a cursor of its own. The cursor,
 * scrollPosition, starts before the first row; next() moves it, and the typed getters read the row
 * it points at, so next() must return true before any of them is called. getMap() and
 * getItemByIndex() ignore the cursor, while toString() walks it and then rewinds it.
 */
package com.privorix.database;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultSetResponse {

    /**
     * Each inner list is one row, holding column values in the same order as headers.
     */
    private List<List> data;
    private List<String> headers;
    /**
     * -1 means before the first row; transient keeps the cursor out of Java serialization.
     */
    private transient int scrollPosition = -1;

    /**
     * Reads every row up front, so memory grows with the row count, and the finally block closes
     * the result set whether or not reading fails.
     */
    public ResultSetResponse(ResultSet i_set)
            throws Exception {
        try {
            data = new ArrayList();
            headers = new ArrayList();
            ResultSetMetaData md = i_set.getMetaData();
            int count = md.getColumnCount();
            // JDBC metadata and getObject are 1-based while the lists are 0-based, hence i + 1 and
            // x + 1.
            for (int i = 0; i < count; i++) {
                String n = md.getColumnName(i + 1);
                // Unnamed computed columns get a positional name, e.g. the third column becomes
                // col_3, so every header can serve as a lookup key.
                if (n.equals("(expression)")) {
                    n = String.format("col_%d",(i + 1));
                }
                headers.add(i, n);
            }
            while (i_set.next()) {
                List<Object> row = new ArrayList();
                for (int x = 0; x < count; x++) {
                    Object o = i_set.getObject(x + 1);
                    row.add(x, o);
                }
                data.add(row);
            }
        } catch (SQLException x) {
            throw x;
        } finally {
            i_set.close();
        }
    }

    public int size() {
        return this.data.size();

    }

    public int columns() {
        return this.headers.size();
    }

    public List<String> getHeaders() {
        return this.headers;

    }

    public List<List> getDataSet() {
        return this.data;

    }

    /**
     * Builds one HashMap per row keyed by header; when two columns share a name, the later
     * column's value overwrites the earlier one.
     */
    public List<Map<String, Object>> getMap()
            throws Exception {
        List<Map<String, Object>> list = new ArrayList();
        for (List l : getDataSet()) {
            Map<String, Object> m = new HashMap();
            for (int i = 0; i < this.columns(); i++) {
                m.put(this.getHeaders().get(i), l.get(i));
            }
            list.add(m);
        }
        return list;

    }

    public List<Map<String, Object>> each()
            throws Exception {
        return this.getMap();

    }

    /**
     * Only the upper row bound is checked here; a negative row or an out-of-range column fails
     * with the list's own index exception.
     */
    public Object getItemByIndex(int row, int column)
            throws Exception {
        if (row >= this.data.size()) {
            throw new Exception(String.format("The row index requested is out of bounds (%d)", row));
        } else {
            return this.data.get(row).get(column);
        }
    }

    public Object getItemByIndexAndName(int row, String name)
            throws Exception {
        return this.getItemByIndex(row, getIndex(name));

    }

    /**
     * Reads from the cursor row, so it fails with an index exception while the cursor is still at
     * -1.
     */
    public Object getItem(int index)
            throws Exception {
        if (index >= this.headers.size()) {
            throw new Exception(String.format("The column index requested is out of bounds (%d)", index));
        } else {
            return this.data.get(scrollPosition).get(index);
        }
    }

    public Object getItem(String name)
            throws Exception {
        return this.data.get(scrollPosition).get(getIndex(name));

    }

    /**
     * Uses indexOf directly, as do the other name overloads below, so an unknown name becomes -1
     * and fails inside the list lookup rather than with getIndex's message.
     */
    public String getString(String name)
            throws Exception {
        return this.getString(this.headers.indexOf(name));

    }

    public String getString(int index)
            throws Exception {
        Object o = this.getItem(index);
        if (o == null) {
            return null;
        }
        return (o.getClass().equals(String.class) ? (String) o : String.valueOf(o));

    }

    public int getInt(String name)
            throws Exception {
        return this.getInt(this.headers.indexOf(name));

    }

    /**
     * A null value yields -1, so a stored -1 and a null read the same.
     */
    public int getInt(int index)
            throws Exception {
        int i;
        Object o = this.getItem(index);
        if (o == null) {
            return -1;
        }
        // Strings are parsed, while BigDecimal and Float are truncated toward zero, e.g. 7.9
        // becomes 7.
        if (o.getClass().equals(String.class)) {
            i = Integer.parseInt((String) o);
        } else if (o.getClass().equals(BigDecimal.class)) {
            i = ((BigDecimal) o).intValue();
        } else if (o.getClass().equals(Float.class)) {
            i = ((Float) o).intValue();
        } else {
            // Other types are tried as Integer first; a ClassCastException falls back to parsing
            // toString(), so a Long 42 gives 42 while a Double 3.5 throws NumberFormatException.
            try {
                i = ((Integer) o).intValue();
            } catch (Exception x) {
                i = Integer.parseInt(o.toString());
            }
        }
        return i;

    }

    public double getDouble(String name) throws Exception {
        return this.getDouble(this.headers.indexOf(name));

    }

    /**
     * Null yields -1; BigDecimal and Float are widened, and any other type must be a Double or the
     * cast throws ClassCastException, so an Integer column cannot be read here.
     */
    public double getDouble(int index) throws Exception {
        double d;
        Object o = this.getItem(index);
        if (o == null) {
            return -1d;
        }

        if (o.getClass().equals(BigDecimal.class)) {
            d = ((BigDecimal) o).doubleValue();
        } else if (o.getClass().equals(Float.class)) {
            d = ((Float) o).doubleValue();
        } else {
            d = ((Double) o).doubleValue();
        }
        return d;

    }

    public BigDecimal getBigDecimal(String name) throws Exception {
        return this.getBigDecimal(this.headers.indexOf(name));

    }

    public BigDecimal getBigDecimal(int index) throws Exception {
        Object o = this.getItem(index);
        if (o == null) {
            return null;
        }
        return (BigDecimal) o;

    }

    public float getFloat(String name) throws Exception {
        return this.getFloat(this.headers.indexOf(name));

    }

    public float getFloat(int index) throws Exception {
        Object o = this.getItem(index);
        if (o == null) {
            return -1f;
        }
        return ((Float) o).floatValue();

    }

    public Timestamp getTimestamp(String name) throws Exception {
        return this.getTimestamp(this.headers.indexOf(name));

    }

    public Timestamp getTimestamp(int index) throws Exception {
        Object o = this.getItem(index);
        if (o == null) {
            return null;
        }
        return (Timestamp) o;

    }

    public Time getTime(String name) throws Exception {
        return this.getTime(this.headers.indexOf(name));

    }

    public Time getTime(int index) throws Exception {
        Time d;
        Object o = this.getItem(index);
        if (o == null) {
            return null;
        }
        // A Timestamp is narrowed through its epoch milliseconds; any other non-null value must
        // already be a Time.
        if (o.getClass().equals(Timestamp.class)) {
            d = new Time(((Timestamp) o).getTime());
        } else {
            d = (Time) o;
        }
        return d;

    }

    public Date getDate(String name) throws Exception {
        return this.getDate(this.headers.indexOf(name));

    }

    public Date getDate(int index) throws Exception {
        Date d;
        Object o = this.getItem(index);
        if (o == null) {
            return null;
        }
        // Same conversion as getTime: a Timestamp passes through its milliseconds, anything else
        // must already be a Date.
        if (o.getClass().equals(Timestamp.class)) {
            d = new Date(((Timestamp) o).getTime());
        } else {
            d = (Date) o;
        }
        return d;

    }

    /**
     * Returns false without moving when the cursor is on the last row; for an empty set that is
     * the starting -1, since size - 1 is also -1.
     */
    public boolean next() {
        boolean hasItems = false;
        if (this.scrollPosition == (this.data.size() - 1)) {
            return hasItems;
        }
        if (this.data.size() > 0) {
            this.scrollPosition++;
        }
        try {
            // The moved-to row counts only if some column is non-null, so a row whose every value
            // is null returns false and ends a while(next()) loop even though the cursor has
            // advanced onto it.
            for (int i = 0; i < this.headers.size(); i++) {
                if (null != this.getItemByIndex(this.scrollPosition, i)) {
                    hasItems = true;
                    break;
                }
            }
        } catch (Exception x) {
            // Any exception while reading the row is reported as no row.
            hasItems = false;
        }
        return hasItems;

    }

    public void reset() {
        this.scrollPosition = -1;

    }

    /**
     * The ArrayList casts hold because the constructor creates both lists as ArrayList; trimToSize
     * releases their backing arrays.
     */
    public void destroy() {
        this.reset();
        this.headers.clear();
        ((ArrayList) this.headers).trimToSize();
        this.data.clear();
        ((ArrayList) this.data).trimToSize();

    }

    /**
     * Clears the caller's map, such as one taken from getMap, before emptying this object.
     */
    public void destroy(Map map) {
        map.clear();
        this.destroy();

    }

    /**
     * Prints a comma-separated header line, then one line per row, with null shown as "-" and
     * strings trimmed.
     */
    @Override
    public String toString() {
        StringBuilder r = new StringBuilder();
        int counter = 0;
        try {
            for (String h : this.headers) {
                if (counter > 0) {
                    r.append(", ");
                }
                r.append(h);
                counter++;
            }
            r.append("\n");
            // Uses the shared cursor, so printing starts from wherever the cursor already stands
            // and the reset below leaves it at -1.
            while (this.next()) {
                for (int i = 0; i < this.headers.size(); i++) {
                    if (i > 0) {
                        r.append(", ");
                    }
                    Object o = this.getItem(i);
                    if (null == o) {
                        r.append("-");
                    } else if (o.getClass().equals(String.class)) {
                        String s = (String) o;
                        r.append(s.trim());
                    } else {
                        r.append(o);
                    }
                }
                r.append("\n");
            }
            this.reset();
        } catch (Exception x) {
            // On any failure the partial text is replaced by the exception message, and the reset
            // above is skipped.
            r.setLength(0);
            r.append(x.getMessage());
            x.printStackTrace(System.out);
        }
        return r.toString();

    }

    /**
     * Throws instead of returning -1, unlike the indexOf calls in the typed getters.
     */
    private int getIndex(String name)
            throws Exception {
        int index = this.headers.indexOf(name);
        if (index == -1) {
            throw new Exception(String.format("Name is not part of the anwser set ( %s )", name));
        }
        return index;

    }
}
