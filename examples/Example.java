import com.privorix.database.DataBaseManager;
import com.privorix.database.databaseEntity;

/**
 * Saves two parcels in one transaction, changes one in update mode and prints what is stored.
 * Run with the settings file named by -Dcom.privorix.jdbc-xml-prop-file (see README.md).
 */
public class Example {

  /** A table row: every public String field is a column. */
  public static class Parcel {
    public String id, weight, status;
    Parcel(String id, String weight, String status){this.id = id; this.weight = weight; this.status = status;}
  }

  static databaseEntity entity(Parcel p, String condition){
    databaseEntity e = new databaseEntity(null, p);
    e.setTableName("example_parcel");
    e.setConditionStatement(condition);
    return e;
  }

  public static void main(String[] args) throws Exception{
    DataBaseManager db = new DataBaseManager();
    db.submitQuery("backend", "drop table if exists example_parcel", 0);
    db.submitQuery("backend", "create table example_parcel (id varchar(8) primary key, weight varchar(8), status varchar(8))", 0);
    db.saveAllEntitiesTransaction(null, "backend", databaseEntity.INSERT_QUERY_MODE,
        entity(new Parcel("P1", "5", "ready"), null), entity(new Parcel("P2", "12", null), null));
    db.saveAllEntitiesTransaction(null, "backend", databaseEntity.UPDATE_QUERY_MODE,
        entity(new Parcel(null, null, "held"), "status is null"));
    System.out.print(db.preparedStatementResponse("backend", "select * from example_parcel order by id"));
    db.destroy();
  }
}
