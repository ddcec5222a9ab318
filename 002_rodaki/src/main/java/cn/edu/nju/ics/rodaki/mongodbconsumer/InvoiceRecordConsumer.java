/*
 * Writes each invoice JSON object as one document, with INVOICEID as _id, into the collection
 * picked at construction. The client is obtained when the field initializer runs, before the
 * constructor body.
 */
package cn.edu.nju.ics.rodaki.mongodbconsumer;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.json.JSONObject;

public class InvoiceRecordConsumer implements MongodbConsumer {
    MongoClient mongoClient = new MongodbClient().getMongoClient();
    MongoDatabase database;
    MongoCollection<Document> collection;

    public InvoiceRecordConsumer(String db, String col){
        database = mongoClient.getDatabase(db);
        collection = database.getCollection(col);
    }

    @Override
    public void insertData(JSONObject obj) {
        try{
            // A repeated INVOICEID fails as a duplicate _id; that MongoException is dropped, so
            // the first record stays.
            collection.insertOne(
                new Document()
                    .append("_id",obj.get("INVOICEID"))
                    .append("TIME",obj.get("TIME"))
                    .append("INVOICETYPE",obj.get("INVOICETYPE"))
                    .append("INVOICECNT",obj.get("INVOICECNT"))
            );
        } catch (MongoException e) {
        }
    }


}
