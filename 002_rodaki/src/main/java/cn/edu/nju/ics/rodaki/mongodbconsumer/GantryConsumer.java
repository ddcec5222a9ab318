/*
 * Stores the attributes of one gantry from a JSON record into a MongoDB collection. The
 * constructor resolves the database and collection once, and each insertData call upserts the
 * document whose _id is the record's GANTRYID, setting only name, type, longitude and latitude.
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

/**
 * Writes a gantry's attributes into its document, keyed by GANTRYID.
 */
public class GantryConsumer implements MongodbConsumer {
    /**
     * Field initialisers run before the constructor body, so this client is ready when the
     * constructor resolves database and collection from it.
     */
    MongoClient mongoClient = new MongodbClient().getMongoClient();
    MongoDatabase database;
    MongoCollection<Document> collection;

    public GantryConsumer(String db, String col){
        database = mongoClient.getDatabase(db);
        collection = database.getCollection(col);
    }

    @Override
    public void insertData(JSONObject obj) {
        try{
            // TrafficFlowUpdateThread writes the same document, so the attributes are set beside
            // its traffic flow. A missing key throws JSONException.
            Bson filter = Filters.eq("_id", obj.get("GANTRYID"));
            // $set touches only these four fields, so any other field on the document stays as it
            // was.
            Bson update = Updates.combine(
                    Updates.set("GANTRYNAME",obj.get("GANTRYNAME")),
                    Updates.set("GANTRYTYPE",obj.get("GANTRYTYPE")),
                    Updates.set("LONGITUDE",obj.get("LONGITUDE")),
                    Updates.set("LATITUDE",obj.get("LATITUDE"))
            );
            // With upsert, a first record for gantry G1 creates {_id: G1, GANTRYNAME: ...}; later
            // records for G1 overwrite the same four fields.
            UpdateOptions options = new UpdateOptions().upsert(true);
            collection.updateOne(filter,update,options);
        } catch (MongoException e) {
        }
    }

}
