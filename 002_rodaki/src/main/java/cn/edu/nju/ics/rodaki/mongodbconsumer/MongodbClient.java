package cn.edu.nju.ics.rodaki.mongodbconsumer;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Each instance opens clients to both local ports and closes the one that getMongoClient does not
 * return. Every consumer and listener builds its own instance.
 */
public class MongodbClient {
    /**
     * myapp sets both before any consumer or listener is built.
     */
    public static String mongodbUrl = "mongodb://localhost:27019";
    public static String mongodbUrl1 = "mongodb://localhost:27018";
    private MongoClient mongoClient = MongoClients.create(mongodbUrl);
    private MongoClient mongoClient1 = MongoClients.create(mongodbUrl1);

    /**
     * Probes mongodbUrl with a test upsert. Any exception, including a connection timeout, returns
     * the mongodbUrl1 client instead.
     */
    public MongoClient getMongoClient(){
        try{
            MongoDatabase database = mongoClient.getDatabase("test");
            MongoCollection<Document> col = database.getCollection("test");
            insertOne(col);
            mongoClient1.close();
            return mongoClient;
        } catch (Exception e){
            System.out.println("hello");
            mongoClient.close();
            return mongoClient1;
        }
    }

    /**
     * Upsert on a fixed _id, so repeated probes leave one {hello: world} document in test.test.
     */
    public UpdateResult insertOne(MongoCollection<Document> col){
        Bson filter = Filters.eq("_id","test");
        Bson update = Updates.combine(Updates.set("hello","world"));
        UpdateOptions options = new UpdateOptions().upsert(true);
        UpdateResult result = col.updateOne(filter,update,options);
        return result;
    }
    public static void main(String[] args) {
        MongoClient mongoClient = new MongodbClient().getMongoClient();
        System.out.println(mongoClient.getClusterDescription());
    }
}
