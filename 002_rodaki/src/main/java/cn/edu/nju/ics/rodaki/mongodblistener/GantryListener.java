/*
 * Keeps a history of gantry states: startListen watches inserts and updates on the gantry
 * collection and, for each, appends one document to the history collection. UPDATE_LOOKUP fetches
 * the current full gantry document for update events. Each history entry nests the gantry's id,
 * position, name and type under metadata beside a parsed TIME and the TRAFFICFLOW value. A failed
 * insert is ignored and listening continues.
 */
package cn.edu.nju.ics.rodaki.mongodblistener;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;

import com.mongodb.MongoException;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.changestream.FullDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class GantryListener implements MongodbListener {
    private MongoClient mongoClient = new MongodbClient().getMongoClient();
    private MongoDatabase database;
    private MongoCollection<Document> gantry;
    private MongoCollection<Document> gantryHistory;
    private ChangeStreamIterable<Document> changeStream;

    public GantryListener(String db, String gantry, String gantryHistory){
        database = mongoClient.getDatabase(db);
        this.gantry = database.getCollection(gantry);
        this.gantryHistory = database.getCollection(gantryHistory);
    }

    public void startListen(){
        List<Bson> pipeline = Arrays.asList
            (
                Aggregates.match
                    (
                        Filters.in("operationType", Arrays.asList("insert","update"))
                    )
            );
        this.changeStream = gantry.watch(pipeline).fullDocument(FullDocument.UPDATE_LOOKUP);
        changeStream.forEach(event -> {
            Document eventBody = event.getFullDocument();
            // Null if the gantry was deleted before the lookup ran.
            if (eventBody == null) {
                return;
            }
            // The formatter is created per event; it parses in the JVM's default time zone, and
            // parse may stop before the end of the text, ignoring trailing characters.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = null;
            try {
                date1 = formatter.parse(eventBody.get("TIME").toString());
            } catch (ParseException | NullPointerException e) {
                // A missing TIME, whose toString throws NullPointerException, or text not matching
                // the pattern, such as a bare number, is stored as Date(0), the epoch, instead of
                // stopping the stream.
                date1 = new Date(0);
            }
            try{
                // Each insert or update event appends a new history document, so history grows by
                // one per change; a MongoException here is dropped and the loop goes on.
                gantryHistory.insertOne(
                        new Document()
                                .append("metadata",
                                        new Document()
                                        .append("_id",eventBody.get("_id"))
                                        .append("LONGITUDE",eventBody.get("LONGITUDE"))
                                        .append("LATITUDE",eventBody.get("LATITUDE"))
                                        .append("GANTRYNAME",eventBody.get("GANTRYNAME"))
                                        .append("GANTRYTYPE",eventBody.get("GANTRYTYPE"))
                                )
                                .append("TIME",date1)
                                .append("TRAFFICFLOW",eventBody.get("TRAFFICFLOW"))
                );
            } catch (MongoException me){
            }
        });
    }

}
