/*
 * Folds every new entry record into its pass's traffic-transaction document. startListen opens a
 * change stream on the entry collection, filtered to insert events, and for each event builds a
 * station summary and upserts the transaction keyed by PASSID. forEach blocks the calling thread
 * for as long as the stream stays open, so startListen does not return in normal operation. Change
 * streams need a replica set or sharded cluster.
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

public class EntryRecordListener implements MongodbListener {
    private MongoClient mongoClient = new MongodbClient().getMongoClient();
    private MongoDatabase database;
    private MongoCollection<Document> entryCol;
    private MongoCollection<Document> trafficTransactionCol;
    private ChangeStreamIterable<Document> changeStream;

    public EntryRecordListener(String db, String entryCol, String trafficTransactionCol){
        database = mongoClient.getDatabase(db);
        this.entryCol = database.getCollection(entryCol);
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
        this.changeStream = entryCol.watch(pipeline).fullDocument(FullDocument.UPDATE_LOOKUP);
        changeStream.forEach(event -> {
            Document eventBody = event.getFullDocument();
            // The summary uses the entry record's own _id as STATIONID and fixes FEE and
            // FEEMILEAGE at the string "0" with STATIONTYPE "1"; field order is part of the
            // subdocument, which addToSet compares whole.
            Document entryRecord = new Document()
                        .append("STATIONID",eventBody.get("_id"))
                        .append("TIME",eventBody.get("ENTIME"))
                        .append("FEE","0")
                        .append("FEEMILEAGE","0")
                        .append("STATIONTYPE","1")
                        .append("STATIONNAME",eventBody.get("STATIONNAME"))
                        .append("LONGITUDE",eventBody.get("LONGITUDE"))
                        .append("LATITUDE",eventBody.get("LATITUDE"));
            // Filtering by PASSID lets the entry, gantry and exit listeners all write the same
            // transaction document; the first event for a pass creates it through the upsert.
            Bson filter = Filters.eq("_id", eventBody.get("PASSID"));
            Bson update = Updates.combine(
                    Updates.set("VEHICLEID",eventBody.get("VEHICLEID")),
                    Updates.set("MEDIATYPE",eventBody.get("MEDIATYPE")),
                    Updates.set("MEDIAID",eventBody.get("MEDIAID")),
                    Updates.set("ENWEIGHT",eventBody.get("ENWEIGHT")),
                    Updates.set("ENIDENTIFY",eventBody.get("ENIDENTIFY")),
                    Updates.addToSet("STATIONINFO",entryRecord)
                );
            UpdateOptions options = new UpdateOptions().upsert(true);
            // An exception from updateOne is not caught inside the lambda, so it ends forEach and
            // leaves startListen.
            trafficTransactionCol.updateOne(filter,update,options);
        });


    }

    public static void main(String[] args) {
        EntryRecordListener w = new EntryRecordListener("digitaltwin","EntryRecord","TrafficTransaction");
        w.startListen();
    }
}
