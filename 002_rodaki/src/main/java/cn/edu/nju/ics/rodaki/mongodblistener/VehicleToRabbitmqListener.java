/*
 * Forwards each inserted or updated vehicle document to a message broker as a JSON string through
 * the TopicPublisher passed to the constructor. startListen opens a change stream limited to
 * inserts and updates, requesting full documents, and publishes one message per event while the
 * stream stays open.
 */
package cn.edu.nju.ics.rodaki.mongodblistener;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;
import cn.edu.nju.ics.rodaki.rabbitmqconsumer.TopicPublisher;

import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Aggregates.match;
import static com.mongodb.client.model.Filters.in;

public class VehicleToRabbitmqListener implements MongodbListener {
    private MongoClient mongoClient;
    private MongoDatabase database;
    private MongoCollection<Document> vehicle;
    private TopicPublisher topicPublisher;
    private ChangeStreamIterable<Document> changeStream ;

    public VehicleToRabbitmqListener(String db, String vehicle, TopicPublisher topicPublisher){
        mongoClient=new MongodbClient().getMongoClient();
        database = mongoClient.getDatabase(db);
        this.vehicle = database.getCollection(vehicle);
        this.topicPublisher = topicPublisher;
    }

    @Override
    public void startListen() {
        List<Bson> pipeline = Arrays.asList(
                match(in("operationType", Arrays.asList("insert", "update")))
        );
        // UPDATE_LOOKUP makes update events carry the whole current document, so each published
        // message holds the full vehicle rather than only the changed fields.
        this.changeStream = vehicle.watch(pipeline)
                .fullDocument(FullDocument.UPDATE_LOOKUP);
        // 匿名类中使用函数外的变量，变量类型必须是final的。
        this.changeStream.forEach((ChangeStreamDocument<Document> event) -> {
            // Null if the document was deleted before the lookup, and then nothing is forwarded.
            Document eventBody = event.getFullDocument();
            if (eventBody == null) {
                return;
            }
            try {
                // If publishing fails, the stack trace is printed and that event is dropped, while
                // the stream keeps delivering later events.
                topicPublisher.pushMessage(eventBody.toJson());
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
