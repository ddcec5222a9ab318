/*
 * Writes each payment JSON object as one document keyed by PAYID into a single collection. The
 * client is resolved by MongodbClient during field initialization, so construction waits for its
 * probe upsert to finish.
 */
package cn.edu.nju.ics.rodaki.mongodbconsumer;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.json.JSONObject;

public class PaymentRecordConsumer implements MongodbConsumer {
    MongoClient mongoClient = new MongodbClient().getMongoClient();
    MongoDatabase database;
    MongoCollection<Document> collection;

    public PaymentRecordConsumer(String db, String col){
        database = mongoClient.getDatabase(db);
        collection = database.getCollection(col);
    }

    @Override
    public void insertData(JSONObject obj) {
        try{
            // JSONObject.get throws JSONException, not caught here, when any listed key is absent;
            // a duplicate PAYID raises a MongoException, which is ignored, leaving the existing
            // document unchanged.
            collection.insertOne(
                new Document()
                    .append("_id",obj.get("PAYID"))
                    .append("TIME",obj.get("TIME"))
                    .append("PASSID",obj.get("PASSID"))
                    .append("VEHICLEID",obj.get("VEHICLEID"))
                    .append("PAYTYPE",obj.get("PAYTYPE"))
                    .append("FEE",obj.get("FEE"))
                    .append("FEEMILEAGE",obj.get("FEEMILEAGE"))
                    .append("INVOICEID",obj.get("INVOICEID"))
            );
        } catch (MongoException e) {
        }
    }


}
