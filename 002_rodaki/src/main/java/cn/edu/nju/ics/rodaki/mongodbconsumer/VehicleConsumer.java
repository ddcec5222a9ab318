/*
 * Stores the attributes of one vehicle from a JSON record into a MongoDB collection, and both
 * vehicle subclasses reuse it unchanged. The constructor resolves the database and collection
 * once; each insertData call upserts the document whose _id is VEHICLEID and sets only the five
 * size fields, so other fields are kept.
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
 * Writes a vehicle's attributes into its document, keyed by VEHICLEID.
 */
public class VehicleConsumer implements MongodbConsumer {
    MongoClient mongoClient = new MongodbClient().getMongoClient();
    MongoDatabase database;
    MongoCollection<Document> collection;

    public VehicleConsumer(String db, String col){
        database = mongoClient.getDatabase(db);
        collection = database.getCollection(col);
    }

    @Override
    public void insertData(JSONObject obj) {
        try{
            // TrafficTransactionListener writes the same document, so the attributes are set
            // beside its fields rather than replacing them. A missing key throws JSONException.
            Bson filter = Filters.eq("_id", obj.get("VEHICLEID"));
            // Values go in with their JSON types, so an AXLECOUNT sent as the number 3 and one
            // sent as the string "3" are stored differently.
            Bson update = Updates.combine(
                    Updates.set("AXLECOUNT",obj.get("AXLECOUNT")),
                    Updates.set("VEHICLEHIGHT",obj.get("VEHICLEHIGHT")),
                    Updates.set("VEHICLELENGTH",obj.get("VEHICLELENGTH")),
                    Updates.set("VEHICLESEAT",obj.get("VEHICLESEAT")),
                    Updates.set("VEHICLEWIDTH",obj.get("VEHICLEWIDTH"))
            );
            // Upsert lets attributes arrive before any other write for that vehicle: the document
            // is then created with just _id and these fields.
            UpdateOptions options = new UpdateOptions().upsert(true);
            collection.updateOne(filter,update,options);
        } catch (MongoException e) {
        }
    }

}
