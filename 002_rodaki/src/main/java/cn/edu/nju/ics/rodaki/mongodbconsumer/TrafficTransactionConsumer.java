/*
 * Merges each traffic-transaction JSON object into one document per PASSID with an upsert, so
 * repeated calls for the same pass update one document instead of failing on a duplicate _id.
 */
package cn.edu.nju.ics.rodaki.mongodbconsumer;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONObject;

public class TrafficTransactionConsumer implements MongodbConsumer {
    MongoClient mongoClient = new MongodbClient().getMongoClient();
    MongoDatabase database;
    MongoCollection<Document> collection;

    public TrafficTransactionConsumer(String db, String col){
        database = mongoClient.getDatabase(db);
        collection = database.getCollection(col);
    }

    @Override
    public void insertData(JSONObject obj) {
        try{
            Bson filter = Filters.eq("_id", obj.get("PASSID"));
            Bson update = null;
            // The two sets overwrite the weights with the latest values; addToSet appends
            // PASSEDSITES as one element only if an equal element is not already in the array.
            update = Updates.combine(
                    Updates.set("ENWEIGHT",obj.get("ENWEIGHT")),
                    Updates.set("EXWEIGHT",obj.get("EXWEIGHT")),
                    Updates.addToSet("PASSEDSITES",obj.get("PASSEDSITES"))
            );
            // Upsert creates the document, with _id taken from PASSID, when no match exists.
            UpdateOptions options = new UpdateOptions().upsert(true);
            collection.updateOne(filter,update,options);
        } catch (MongoException e) {
        }
    }

}
