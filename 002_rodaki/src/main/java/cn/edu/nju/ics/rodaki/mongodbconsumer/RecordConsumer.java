/*
 * Routes each toll record to one of three collections by its STATIONTYPE: "1" writes an entry
 * document keyed by ENTRYID, "2" a gantry document keyed by TRADEID, and "3" an exit document
 * keyed by EXITID. The three collections share one database and one client resolved through
 * MongodbClient while fields initialize. Each branch copies a fixed list of fields from the JSON
 * object, in a fixed order.
 */
package cn.edu.nju.ics.rodaki.mongodbconsumer;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.json.JSONObject;

public class RecordConsumer implements MongodbConsumer{
    MongoClient mongoClient = new MongodbClient().getMongoClient();
    MongoDatabase database;
    MongoCollection<Document> enCol;
    MongoCollection<Document> ganCol;
    MongoCollection<Document> exCol;

    /**
     * Collections are resolved once here; getCollection does not create them, the server does on
     * the first insert.
     */
    public RecordConsumer(String db, String enCol, String ganCol, String exCol){
        database = mongoClient.getDatabase(db);
        this.enCol = database.getCollection(enCol);
        this.ganCol = database.getCollection(ganCol);
        this.exCol = database.getCollection(exCol);
    }

    @Override
    public void insertData(JSONObject obj) {
        // The comparison is against the String "1", so a STATIONTYPE held as the number 1 matches
        // no branch and nothing is written; a missing STATIONTYPE makes JSONObject.get throw
        // JSONException before any branch.
        if (obj.get("STATIONTYPE").equals("1")){
            try{
                // Entry documents keep ENWEIGHT and ENIDENTIFY, which the exit branch mirrors as
                // EXWEIGHT and EXIDENTIFY; any listed key absent from obj throws JSONException,
                // which the MongoException catch does not stop.
                enCol.insertOne(
                    new Document()
                        .append("_id",obj.get("ENTRYID"))
                        .append("ENTIME",obj.get("ENTIME"))
                        .append("PASSID",obj.get("PASSID"))
                        .append("ENTOLLSTATIONID",obj.get("ENTOLLSTATIONID"))
                        .append("ENTOLLLANEID",obj.get("ENTOLLLANEID"))
                        .append("SHIFT",obj.get("SHIFT"))
                        .append("OPERID",obj.get("OPERID"))
                        .append("VEHICLEID",obj.get("VEHICLEID"))
                        .append("MEDIATYPE",obj.get("MEDIATYPE"))
                        .append("MEDIAID",obj.get("MEDIAID"))
                        .append("ENWEIGHT",obj.get("ENWEIGHT"))
                        .append("ENIDENTIFY",obj.get("ENIDENTIFY"))
                        .append("LONGITUDE",obj.get("LONGITUDE"))
                        .append("LATITUDE",obj.get("LATITUDE"))
                        .append("STATIONNAME",obj.get("STATIONNAME"))
                );
            } catch (MongoException me){

            }
        } else if (obj.get("STATIONTYPE").equals("2")) {
            // Duplicate TRADEID values raise a MongoException that is swallowed, so a resent
            // gantry record leaves the first copy in place.
            try{
                // Gantry documents carry FEE and FEEMILEAGE but no operator, lane or weight
                // fields.
                ganCol.insertOne(
                    new Document()
                        .append("_id",obj.get("TRADEID"))
                        .append("TRANSTIME",obj.get("TRANSTIME"))
                        .append("PASSID",obj.get("PASSID"))
                        .append("GANTRYID",obj.get("GANTRYID"))
                        .append("VEHICLEID",obj.get("VEHICLEID"))
                        .append("MEDIATYPE",obj.get("MEDIATYPE"))
                        .append("MEDIAID",obj.get("MEDIAID"))
                        .append("FEE",obj.get("FEE"))
                        .append("FEEMILEAGE",obj.get("FEEMILEAGE"))
                        .append("LONGITUDE",obj.get("LONGITUDE"))
                        .append("LATITUDE",obj.get("LATITUDE"))
                        .append("STATIONNAME",obj.get("STATIONNAME"))
                );
            } catch (MongoException me){

            }
        } else if (obj.get("STATIONTYPE").equals("3")){
            // Only STATIONTYPE "3" reaches here; any other value, such as "0", falls through with
            // no insert and no error.
            try{
                // Exit documents also keep PAYID, so an exit can be matched to the payment
                // document that PaymentRecordConsumer keys by the same id.
                exCol.insertOne(
                    new Document()
                        .append("_id",obj.get("EXITID"))
                        .append("EXTIME",obj.get("EXTIME"))
                        .append("PASSID",obj.get("PASSID"))
                        .append("EXTOLLSTATIONID",obj.get("EXTOLLSTATIONID"))
                        .append("EXTOLLLANEID",obj.get("EXTOLLLANEID"))
                        .append("SHIFT",obj.get("SHIFT"))
                        .append("OPERID",obj.get("OPERID"))
                        .append("VEHICLEID",obj.get("VEHICLEID"))
                        .append("MEDIATYPE",obj.get("MEDIATYPE"))
                        .append("MEDIAID",obj.get("MEDIAID"))
                        .append("PAYID",obj.get("PAYID"))
                        .append("EXWEIGHT",obj.get("EXWEIGHT"))
                        .append("FEE",obj.get("FEE"))
                        .append("FEEMILEAGE",obj.get("FEEMILEAGE"))
                        .append("EXIDENTIFY",obj.get("EXIDENTIFY"))
                        .append("LONGITUDE",obj.get("LONGITUDE"))
                        .append("LATITUDE",obj.get("LATITUDE"))
                        .append("STATIONNAME",obj.get("STATIONNAME"))
                );
            } catch (MongoException me){

            }
        }
    }

}
