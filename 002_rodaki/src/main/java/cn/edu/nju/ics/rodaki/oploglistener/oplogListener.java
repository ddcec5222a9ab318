/*
 * Opens a MongoDB client on localhost port 27020 and obtains a handle to the oplog collection of
 * the local database.
 */
package cn.edu.nju.ics.rodaki.oploglistener;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

public class oplogListener {
	public static void main(String args[]) {
		MongoClient mongoClient = MongoClients.create("mongodb://localhost:27020");
		MongoDatabase database = mongoClient.getDatabase("local");
		database.getCollection("oplog");

	}
}
