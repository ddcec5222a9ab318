/*
 * Forwards gantry changes to a message topic: startListen watches inserts and updates on the
 * gantry collection and passes each current full document, as JSON text, to the TopicPublisher
 * given at construction. The publisher is held by reference and is neither created nor closed
 * here.
 */
package cn.edu.nju.ics.rodaki.mongodblistener;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;
import cn.edu.nju.ics.rodaki.rabbitmqconsumer.TopicPublisher;

import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.changestream.FullDocument;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class GantryToRabbitmqListener implements MongodbListener {
    private MongoClient mongoClient = new MongodbClient().getMongoClient();
    private MongoDatabase database;
    private MongoCollection<Document> gantry;
    private TopicPublisher topicPublisher;
    private ChangeStreamIterable<Document> changeStream;

    public GantryToRabbitmqListener(String db, String gantry, TopicPublisher topicPublisher){
        database = mongoClient.getDatabase(db);
        this.gantry = database.getCollection(gantry);
        this.topicPublisher = topicPublisher;
    }

    @Override
    public void startListen() {
        List<Bson> pipeline = Arrays.asList
            (
                Aggregates.match
                    (
                        Filters.in("operationType", Arrays.asList("insert","update"))
                    )
            );
        // UPDATE_LOOKUP makes update events carry the whole current document instead of only the
        // changed fields, so each message holds the full gantry state.
        this.changeStream = gantry.watch(pipeline).fullDocument(FullDocument.UPDATE_LOOKUP);
        changeStream.forEach(event -> {
            Document eventBody = event.getFullDocument();
            // Null if the gantry was deleted before the lookup ran.
            if (eventBody == null) {
                return;
            }
            // An IOException from publishing is printed and that event's message is not sent,
            // while the stream keeps running; other runtime exceptions are not caught and end
            // forEach.
            try {
                topicPublisher.pushMessage(eventBody.toJson());
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
