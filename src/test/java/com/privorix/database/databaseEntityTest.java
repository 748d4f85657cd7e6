/*
 * Checks the SQL text and bind values that databaseEntity builds for each query mode from a
 * Parcel. The helper maps the field weight to the column kg and adds a stamp column set to now(),
 * so the assertions show renamed columns, default expressions written into the SQL instead of
 * bound, and how null and blank fields are treated.
 */
package com.privorix.database;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import com.privorix.database.DataBaseManagerTest.Parcel;

import org.junit.Test;

public class databaseEntityTest {

  databaseEntity entity(Parcel p){
    databaseEntity e = new databaseEntity(Collections.singletonMap("weight", "kg"), p);
    e.setTableName("parcel");
    e.setDefaultValuesMap(Collections.singletonMap("stamp", "now()"));
    return e;
  }

  @Test
  public void insertSkipsNullFieldsAndAppendsDefaults() throws Exception{
    databaseEntity.queryStatement q = entity(new Parcel("P1", " ", null)).getModePreparedStatement(databaseEntity.INSERT_QUERY_MODE);
    // id "P1" and the blank weight are kept and bound, the null status is left out, and the stamp
    // default comes last as literal SQL.
    assertEquals("insert into parcel ( id, kg, stamp ) values ( ?, ?, now() )", q.getPreparedStatementQuery());
    assertEquals(Arrays.asList("P1", " "), q.getQueryValues());
  }

  @Test
  public void updateBindsBlankAsNullBeforeCondition() throws Exception{
    databaseEntity e = entity(new Parcel(null, " ", "held"));
    e.setConditionStatement("status is null");
    databaseEntity.queryStatement q = e.getModePreparedStatement(databaseEntity.UPDATE_QUERY_MODE);
    // Here the null id is left out but the blank weight binds as null. The set values come before
    // the condition text, which takes no binds.
    assertEquals("update parcel set kg = ?, status = ?, stamp = now() where status is null", q.getPreparedStatementQuery());
    assertEquals(Arrays.asList(null, "held"), q.getQueryValues());
  }

  @Test
  public void selectNamesEveryFieldAndEmptyConditionDropsWhere() throws Exception{
    databaseEntity e = entity(new Parcel(null, null, null));
    e.setConditionStatement("");
    // Select names every field even when its value is null. The default column is not selected,
    // and an empty condition drops the where clause.
    assertEquals("select id, kg, status from parcel", e.getModePreparedStatement(databaseEntity.SELECT_QUERY_MODE).getPreparedStatementQuery());
  }

  @Test
  public void missingPartsAreRejected(){
    String[] messages = {"No table name", "No items available", "condition statement", "condition statement", "not supported"};
    databaseEntity noTable = new databaseEntity(null, new Parcel("P1", null, null));
    databaseEntity empty = entity(new Parcel(null, null, null));
    databaseEntity noCondition = entity(new Parcel("P1", null, null));
    // Each pair is an entity and a mode number, matched by index with messages. Modes 1 and 2 need
    // a condition, and mode 3 is not supported.
    Object[][] calls = {{noTable, 0}, {empty, 0}, {noCondition, 1}, {noCondition, 2}, {noCondition, 3}};
    for (int i = 0; i < calls.length; i++){
      try{
        ((databaseEntity)calls[i][0]).getModePreparedStatement((Integer)calls[i][1]);
        fail(messages[i]);
      }catch(Exception expected){
        assertTrue(expected.getMessage(), expected.getMessage().contains(messages[i]));
      }
    }
  }
}
