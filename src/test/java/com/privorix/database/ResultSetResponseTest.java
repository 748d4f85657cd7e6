/*
 * Checks ResultSetResponse, the in-memory copy of a result that preparedStatementResponse returns:
 * row count, text dump, its own cursor, typed getters and how nulls read. Each test builds its
 * rows from bound literals joined with union all, so no table is needed.
 */
package com.privorix.database;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

import org.junit.Test;

public class ResultSetResponseTest {

  ResultSetResponse response(String sql, Object... vals) throws Exception{
    return new DataBaseManager().preparedStatementResponse("backend", sql, vals);
  }

  @Test
  public void copiesRowsWithOwnCursorAndDump() throws Exception{
    ResultSetResponse r = response("select ? as a, ? as b union all select ?, null", 1, "x", 2);
    assertEquals(2, r.size());
    // The dump is a header of column names, then one line per row, with ", " between values and
    // "-" for null.
    assertEquals("a, b\n1, x\n2, -\n", r.toString());
    assertTrue(r.next());
    assertEquals("x", r.getString("b"));
    assertTrue(r.next());
    assertEquals(2, r.getInt("a"));
    assertFalse(r.next());
    assertEquals(2, r.getMap().size());
    assertNull(r.getMap().get(1).get("b"));
    // The test expects reset to leave no rows, so getItem(0) then goes out of bounds.
    r.reset();
    try{
      r.getItem(0);
      fail();
    }catch(IndexOutOfBoundsException expected){}
  }

  @Test
  public void typedGettersConvertAndMapNull() throws Exception{
    ResultSetResponse r = response("select cast(? as decimal(3,1)) d, cast(? as signed) l, ? * 1e0 f, null n,"
        + " cast(? as datetime) t", "2.9", 7, "1.5", "2026-01-02 03:04:05");
    r.next();
    // A decimal 2.9 read as an int gives 2, so the fraction is cut off, not rounded. A null reads
    // as -1 for int and double and as null for a String.
    assertEquals(2, r.getInt("d"));
    assertEquals(new BigDecimal("2.9"), r.getBigDecimal("d"));
    assertEquals(7, r.getInt("l"));
    assertEquals(1.5, r.getDouble("f"), 0);
    assertEquals(-1, r.getInt("n"));
    assertEquals(-1.0, r.getDouble("n"), 0);
    assertNull(r.getString("n"));
    assertEquals(Date.valueOf("2026-01-02").toString(), r.getDate("t").toString());
    assertEquals(Time.valueOf("03:04:05").toString(), r.getTime("t").toString());
    try{
      r.getItem("missing");
      fail();
    }catch(Exception expected){
      assertTrue(expected.getMessage().contains("missing"));
    }
    try{
      r.getItem(5);
      fail();
    }catch(Exception expected){}
  }

  @Test
  public void allNullRowStopsNext() throws Exception{
    ResultSetResponse r = response("select null as a union all select ?", 1);
    // The all-null first row makes next() return false although a row follows. The next call still
    // moves on to the row holding 1.
    assertFalse(r.next());
    assertTrue(r.next());
    assertEquals(1, r.getInt(0));
    assertFalse(response("select ? as a from dual where false", 1).next());
  }
}
