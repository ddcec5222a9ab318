package stubs.mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server, for machines that have none: the in-memory backend of
 * de.bwaldvogel:mongo-java-server with its oplog on, so that change streams work. Each port given
 * as an argument gets its own server on 127.0.0.1, 27019 by default. Nothing is kept on disk.
 */
public class MongodbServer {
    public static void main(String[] args) {
        String[] ports = args.length > 0 ? args : new String[]{"27019"};
        for (String port : ports) {
            MongoServer server = new MongoServer(new MemoryBackend());
            server.enableOplog();
            server.bind("127.0.0.1", Integer.parseInt(port));
            System.out.println("MongoDB stand-in listening on " + server.getConnectionString());
        }
    }
}
