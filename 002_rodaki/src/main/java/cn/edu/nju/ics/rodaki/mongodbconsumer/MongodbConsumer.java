/*
 * Declares insertData as the one write entry point; interface fields are implicitly static final
 * nulls, hidden by implementers' own fields.
 */
package cn.edu.nju.ics.rodaki.mongodbconsumer;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.json.JSONObject;

public interface MongodbConsumer {
    MongoClient mongoClient = null;
    MongoDatabase database = null;
    MongoCollection<Document> collection = null;
    void insertData(JSONObject obj);
}
