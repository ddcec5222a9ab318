/*
 * Recomputes each gantry's recent traffic flow. One aggregation finds the latest TRANSTIME per
 * GANTRYID in the gantry-record collection. For each gantry, a second aggregation counts its
 * records whose TRANSTIME lies within timespan milliseconds before that latest time. Each count is
 * upserted into the gantry collection under the gantry's id, together with the latest time and a
 * set of past counts. The Mongo client is opened when the object is built and closed at the end of
 * run, so each instance serves a single run.
 */
package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.bson.Document;
import org.bson.conversions.Bson;

public class TrafficFlowUpdateThread implements Runnable {
    /**
     * Opened per instance by this initializer before the constructor body runs, and closed in
     * run's finally block.
     */
    private MongoClient mongoClient = new MongodbClient().getMongoClient();
    private MongoDatabase database;
    private MongoCollection<Document> gantryRecord;
    private MongoCollection<Document> gantryCol;
    /**
     * Window length in milliseconds, subtracted from each gantry's latest time.
     */
    long timespan;

    public TrafficFlowUpdateThread(String db, String gantryRecord, String gantryCol, long timespan){
        database = mongoClient.getDatabase(db);
        this.gantryRecord = database.getCollection(gantryRecord);
        this.gantryCol = database.getCollection(gantryCol);
        this.timespan = timespan;
    }

    @Override
    public void run() {


        // Times are stored as text, so the max and the later gte/lte filters compare strings. That
        // matches chronological order only while every value follows the same zero-padded
        // yyyy-MM-dd HH:mm:ss layout the parser expects.
        long startTime = System.currentTimeMillis();
        // latest transaction time per gantry
        AggregateIterable<Document> resultset = gantryRecord.aggregate(Arrays.asList(Aggregates.group("$GANTRYID", Accumulators.max("TIME", "$TRANSTIME"))));

        MongoCursor<Document> cursor = resultset.iterator();
        try {
            while(cursor.hasNext()) {
                Document item_doc = cursor.next();
                String GANTRYID = item_doc.getString("_id");
                String TIME = item_doc.getString("TIME");

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = null;
                Date beforeDate = null;
                String beforeTime = null;
                try {
                    date = formatter.parse(TIME);
                    // With the 300000 ms window, a TIME ending 12:10:00 yields a beforeTime ending
                    // 12:05:00. If TIME is null or unparsable, the exception is only printed,
                    // beforeTime stays null, and the count query still runs.
                    beforeDate = new Date(date.getTime() - this.timespan);
                    beforeTime = formatter.format(beforeDate);
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }


                // count records of this gantry within the window [beforeTime, TIME]
                gantryRecord.aggregate(Arrays.asList(Aggregates.match(Filters.eq("GANTRYID", GANTRYID)),Aggregates.match(Filters.and(Filters.gte("TRANSTIME", beforeTime), Filters.lte("TRANSTIME", TIME))), Aggregates.group(GANTRYID, Accumulators.sum("TRAFFICFLOW", 1)))).forEach(
                        doc -> {

                            // The grouping key is the gantry id used as a constant, so at most one
                            // count document reaches this callback. A gantry with no record in the
                            // window gets no update.
                            Bson filter = Filters.eq("_id", GANTRYID);
                            // addToSet stores the count only if that exact value is not already in
                            // TRAFFICFLOWHISTORY, so repeated equal counts appear once.
                            Bson update = Updates.combine(Updates.set("TIME", TIME), Updates.set("TRAFFICFLOW", doc.get("TRAFFICFLOW")), Updates.addToSet("TRAFFICFLOWHISTORY", doc.get("TRAFFICFLOW")));
                            // Upsert creates the gantry document with _id GANTRYID when none
                            // exists yet.
                            UpdateOptions options = new UpdateOptions().upsert(true);
                            gantryCol.updateOne(filter, update, options);

                        }
                );


            }
        } finally { // releasing resources
            cursor.close();
            // After this close, a second call to run on the same instance would use a closed
            // client.
            mongoClient.close();

            long endTime = System.currentTimeMillis();
            // Integer division truncates, so 1999 ms prints as 1s.
            long usedTime = (endTime - startTime) / 1000;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            System.out.println("####################    update trafficflow: " + usedTime + "s, "+ df.format(new Date()) + "    ####################    ");

        }

    }
    /**
     * Runs one update synchronously on the calling thread with the five-minute window, then prints
     * the elapsed whole seconds.
     */
    public static void main(String[] args) {

        long startTime = System.currentTimeMillis();


        TrafficFlowUpdateThread tfut = new TrafficFlowUpdateThread("digitaltwin", "GantryRecord", "Gantry", 5 * 60 * 1000);
        tfut.run();

        long endTime = System.currentTimeMillis();
        long usedTime= (endTime - startTime)/1000;
        System.out.println(usedTime);

    }

}
