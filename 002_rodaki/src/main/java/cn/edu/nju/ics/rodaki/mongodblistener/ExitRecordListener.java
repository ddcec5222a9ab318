/*
 * Folds every new exit record into its pass's traffic-transaction document, mirroring the entry
 * listener. startListen watches only insert events on the exit collection, turns each into a
 * station summary with STATIONTYPE "3", and upserts the document whose _id is the PASSID. The
 * forEach loop runs on the caller's thread until the stream closes or an update throws.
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

public class ExitRecordListener implements MongodbListener {
    private MongoClient mongoClient = new MongodbClient().getMongoClient();
    private MongoDatabase database;
    private MongoCollection<Document> exitCol;
    private MongoCollection<Document> trafficTransactionCol;
    private ChangeStreamIterable<Document> changeStream;

    public ExitRecordListener(String db, String exitCol, String trafficTransactionCol){
        database = mongoClient.getDatabase(db);
        this.exitCol = database.getCollection(exitCol);
        this.trafficTransactionCol = database.getCollection(trafficTransactionCol);
    }

    public void startListen(){
        List<Bson> pipeline = Arrays.asList
            (
                Aggregates.match
                    (
                        Filters.in("operationType", Arrays.asList("insert"))
                    )
            );
        this.changeStream = exitCol.watch(pipeline).fullDocument(FullDocument.UPDATE_LOOKUP);
        changeStream.forEach(event -> {
            Document eventBody = event.getFullDocument();
            // Unlike the entry summary, FEE and FEEMILEAGE are copied from the exit record instead
            // of being fixed at "0"; because addToSet compares the whole subdocument, a second
            // exit with any differing field adds a second element.
            Document exitRecord = new Document()
                .append("STATIONID",eventBody.get("_id"))
                .append("TIME",eventBody.get("EXTIME"))
                .append("FEE",eventBody.get("FEE"))
                .append("FEEMILEAGE",eventBody.get("FEEMILEAGE"))
                .append("STATIONTYPE","3")
                .append("STATIONNAME",eventBody.get("STATIONNAME"))
                .append("LONGITUDE",eventBody.get("LONGITUDE"))
                .append("LATITUDE",eventBody.get("LATITUDE"));
            Bson filter = Filters.eq("_id", eventBody.get("PASSID"));
            // Set fields overwrite whatever an earlier entry or gantry event stored, so after an
            // exit VEHICLEID, MEDIATYPE and MEDIAID hold the exit's values; among the listeners,
            // PAYID is set only here.
            Bson update = Updates.combine(
                    Updates.set("VEHICLEID",eventBody.get("VEHICLEID")),
                    Updates.set("MEDIATYPE",eventBody.get("MEDIATYPE")),
                    Updates.set("MEDIAID",eventBody.get("MEDIAID")),
                    Updates.set("EXWEIGHT",eventBody.get("EXWEIGHT")),
                    Updates.set("EXIDENTIFY",eventBody.get("EXIDENTIFY")),
                    Updates.set("PAYID",eventBody.get("PAYID")),
                    Updates.addToSet("STATIONINFO",exitRecord)
                );
            UpdateOptions options = new UpdateOptions().upsert(true);
            trafficTransactionCol.updateOne(filter,update,options);
        });
    }

    /**
     * Runs a listener over fixed names; startListen blocks, so the process keeps running until the
     * stream fails.
     */
    public static void main(String[] args) {
        ExitRecordListener w = new ExitRecordListener("digitaltwin","ExitRecord","TrafficTransaction");
        w.startListen();
    }
}
