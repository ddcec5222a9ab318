package cn.edu.nju.ics.rodaki.mongodbconsumer;

/**
 * Vehicle attributes as reported at gantries, written the same way as VehicleConsumer.
 */
public class GantryVehicleConsumer extends VehicleConsumer {
    public GantryVehicleConsumer(String db, String col){
        super(db, col);
    }
}
