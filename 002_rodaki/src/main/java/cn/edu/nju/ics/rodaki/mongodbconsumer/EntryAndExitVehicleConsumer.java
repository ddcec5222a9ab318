package cn.edu.nju.ics.rodaki.mongodbconsumer;

/**
 * Vehicle attributes as reported at entry and exit lanes, written the same way as VehicleConsumer.
 */
public class EntryAndExitVehicleConsumer extends VehicleConsumer {
    public EntryAndExitVehicleConsumer(String db, String col){
        super(db, col);
    }
}
