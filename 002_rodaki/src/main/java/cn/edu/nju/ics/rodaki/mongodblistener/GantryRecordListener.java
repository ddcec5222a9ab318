/*
 * Folds every new gantry passage record into its pass's traffic-transaction document. startListen
 * watches insert events on the gantry-record collection, builds a station summary tagged
 * STATIONTYPE "2", and upserts the transaction keyed by PASSID. It blocks the calling thread
 * inside forEach, and an exception from the update ends the loop.
 */
package cn.edu.nju.ics.rodaki.mongodblistener;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;

import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.changestream.FullDocument;

import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class GantryRecordListener implements MongodbListener{
    private MongoClient mongoClient = new MongodbClient().getMongoClient();
    private MongoDatabase database;
    private MongoCollection<Document> gantryRecordCol;
    private MongoCollection<Document> trafficTransactionCol;
    private ChangeStreamIterable<Document> changeStream;

    public GantryRecordListener(String db, String gantryCol, String trafficTransactionCol){
        database = mongoClient.getDatabase(db);
        this.gantryRecordCol = database.getCollection(gantryCol);
        this.trafficTransactionCol = database.getCollection(trafficTransactionCol);
    }

    @Override
    public void startListen() {
        List<Bson> pipeline = Arrays.asList
            (
                Aggregates.match
                    (
                        Filters.in("operationType", Arrays.asList("insert"))
                    )
            );
        this.changeStream = gantryRecordCol.watch(pipeline).fullDocument(FullDocument.UPDATE_LOOKUP);
        changeStream.forEach(event -> {
            Document eventBody = event.getFullDocument();
            // The summary's STATIONID is the gantry record's _id, and TIME comes from TRANSTIME;
            // FEE and FEEMILEAGE are copied, so each gantry adds its own fee values to
            // STATIONINFO.
            Document gantryRecord = new Document()
                .append("STATIONID",eventBody.get("_id"))
                .append("TIME",eventBody.get("TRANSTIME"))
                .append("FEE",eventBody.get("FEE"))
                .append("FEEMILEAGE",eventBody.get("FEEMILEAGE"))
                .append("STATIONTYPE","2")
                .append("STATIONNAME",eventBody.get("STATIONNAME"))
                .append("LONGITUDE",eventBody.get("LONGITUDE"))
                .append("LATITUDE",eventBody.get("LATITUDE"));

            Bson filter = Filters.eq("_id", eventBody.get("PASSID"));
            // Only the vehicle and media fields are set; weights are left to the entry and exit
            // listeners. addToSet skips the summary when an identical one is already present, so
            // replaying the same record does not grow STATIONINFO.
            Bson update = Updates.combine(
                    Updates.set("VEHICLEID",eventBody.get("VEHICLEID")),
                    Updates.set("MEDIATYPE",eventBody.get("MEDIATYPE")),
                    Updates.set("MEDIAID",eventBody.get("MEDIAID")),
                    Updates.addToSet("STATIONINFO",gantryRecord)
                );
            UpdateOptions options = new UpdateOptions().upsert(true);
            // Without upsert, an event arriving before the pass document exists would change
            // nothing.
            trafficTransactionCol.updateOne(filter,update,options);
        });
    }
    /**
     * Starts a blocking listener with fixed database and collection names.
     */
    public static void main(String[] args) {
        GantryRecordListener w = new GantryRecordListener("digitaltwin","GantryRecord","TrafficTransaction");
        w.startListen();
    }
}
