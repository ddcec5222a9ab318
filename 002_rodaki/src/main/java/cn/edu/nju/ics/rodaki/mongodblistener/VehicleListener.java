/*
 * Records a snapshot in a history collection for each inserted or updated vehicle document. Each
 * snapshot puts the vehicle's size attributes under "metadata" and the latest trip figures at the
 * top level. TIME is converted from its string form to a Date. The constructor opens the client
 * and both collections, and startListen then loops over change events, inserting one history
 * document per event.
 */
package cn.edu.nju.ics.rodaki.mongodblistener;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;

import com.mongodb.MongoException;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Aggregates.match;
import static com.mongodb.client.model.Filters.in;

public class VehicleListener implements MongodbListener {

    private MongoClient mongoClient;
    private MongoDatabase database;
    private MongoCollection<Document> vehicle = null;
    private MongoCollection<Document> vehicleHistory = null;
    private ChangeStreamIterable<Document> changeStream ;

    public VehicleListener(String db,String vehicle,String vehicleHistory){
        mongoClient = new MongodbClient().getMongoClient();
        database = mongoClient.getDatabase(db);
        this.vehicle = database.getCollection(vehicle);
        this.vehicleHistory = database.getCollection(vehicleHistory);
    }

    @Override
    public void startListen() {
        List<Bson> pipeline = Arrays.asList(
                match(in("operationType", Arrays.asList("insert", "update")))
        );
        // With UPDATE_LOOKUP, update events such as $set upserts still deliver the whole vehicle
        // document, so every copied field is present in the snapshot.
        this.changeStream = this.vehicle.watch(pipeline)
                .fullDocument(FullDocument.UPDATE_LOOKUP);
        // 匿名类中使用函数外的变量，变量类型必须是final的。
        this.changeStream.forEach((ChangeStreamDocument<Document> event) -> {
            Document eventBody = event.getFullDocument();
            // Null if the vehicle was deleted before the lookup ran.
            if (eventBody == null) {
                return;
            }
            // A new formatter is built for each event.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = null;
            try {
                 date1 = formatter.parse(eventBody.get("TIME").toString());
            }
            catch (ParseException | NullPointerException e){
                date1=new Date(0);
            }
            try {
                // Each change inserts a new document rather than replacing one, so the history
                // gains one entry per insert or update of a vehicle. A failed write is ignored and
                // the stream goes on to the next event.
                this.vehicleHistory.insertOne(
                        new Document()
                                .append("metadata", new Document()
                                        .append("_id", eventBody.get("_id"))
                                        .append("AXLECOUNT", eventBody.get("AXLECOUNT"))
                                        .append("VEHICLEHIGHT", eventBody.get("VEHICLEHIGHT"))
                                        .append("VEHICLELENGTH", eventBody.get("VEHICLELENGTH"))
                                        .append("VEHICLESEAT", eventBody.get("VEHICLESEAT"))
                                        .append("VEHICLEWIDTH",eventBody.get("VEHICLEWIDTH"))
                                )
                                .append("CURRENTAVGSPEED", eventBody.get("CURRENTAVGSPEED"))
                                .append("CURRENTSPEED", eventBody.get("CURRENTSPEED"))
                                .append("ISINHIGHWAY",eventBody.get("ISINHIGHWAY"))
                                .append("TIME", date1)
                                .append("TOTALFEE", eventBody.get("TOTALFEE"))
                                .append("TOTALFEEMILEAGE", eventBody.get("TOTALFEEMILEAGE"))
                                .append("TOTALPASSTIME", eventBody.get("TOTALPASSTIME"))
                                .append("PASSSTATION", eventBody.get("PASSSTATION"))
                );
            }
            catch (MongoException ignored){
            }
        });
    }
}
