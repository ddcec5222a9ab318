/*
 * Runs myapp against an in-memory MongoDB on port 27019 and RabbitMQ on localhost, after declaring
 * the seven input queues and a private queue bound to amq.topic. Each test publishes JSON through
 * the shared channel, then polls the digitaltwin database with await until the expected document
 * appears, failing after 30 s. Every id carries a per-run prefix and a counter, so tests sharing
 * one database and broker never pick up each other's documents.
 */
package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mongodb.MongodbServer;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs myapp against RabbitMQ on localhost and the MongoDB stand-in on 27019, and follows each
 * record through the queues, the collections and the change-stream listeners.
 */
class PipelineTest {
    /**
     * Declared by the test as well, so records published before myapp starts consuming wait in
     * their queues.
     */
    private static final String[] QUEUES = {"SiteRecord", "ExitPaymentRecord", "ExitInvoiceRecord",
            "ENVehicleRecord", "ExitVehicleInfo", "GantryVehicleRecord", "GantryInfo"};
    /**
     * Base-36 milliseconds at class load; 1000 ms would give "rs".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * incrementAndGet starts at 1, so the first id of a run is KIND-RUN-1.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Deliveries are added on the RabbitMQ connection's thread while test threads stream over the
     * list, hence a copy-on-write list.
     */
    private static final List<Document> topicMessages = new CopyOnWriteArrayList<>();
    private static MongoDatabase database;
    private static Channel channel;

    @BeforeAll
    static void startPipeline() throws Exception {
        MongodbServer.main(new String[]{"27019"});
        database = MongoClients.create("mongodb://localhost:27019").getDatabase("digitaltwin");
        channel = new ConnectionFactory().newConnection().createChannel();
        for (String queue : QUEUES) {
            // Same arguments as RabbitmqConsumerThread uses (durable, not exclusive, no
            // auto-delete); RabbitMQ refuses a redeclare with different arguments.
            channel.queueDeclare(queue, true, false, false, null);
        }
        // A server-named, exclusive, auto-delete queue, so it disappears with the connection.
        String topicQueue = channel.queueDeclare().getQueue();
        channel.queueBind(topicQueue, "amq.topic", "vehicle");
        channel.queueBind(topicQueue, "amq.topic", "gantry");
        channel.basicConsume(topicQueue, true, (consumerTag, delivery) -> topicMessages.add(
                new Document("key", delivery.getEnvelope().getRoutingKey())
                        .append("body", Document.parse(new String(delivery.getBody(), StandardCharsets.UTF_8)))),
                consumerTag -> {
                });

        // myapp runs on its own thread, so the test continues whether main blocks or returns; as a
        // daemon it does not keep the JVM alive afterwards.
        Thread app = new Thread(() -> {
            try {
                myapp.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        app.setDaemon(true);
        app.start();

        // A change stream sees only what happens after it opens: records go in until each
        // listener has passed one on.
        for (int attempt = 0; !listening(); attempt++) {
            // Sixty rounds of about one second each bound the warm-up.
            assertTrue(attempt < 60, "the listeners did not open their change streams");
            // The same value serves as pass and vehicle id, so the three station types fold into
            // one transaction and one vehicle.
            String passId = id("WARM");
            for (String type : new String[]{"1", "2", "3"}) {
                publish("SiteRecord", siteRecord(type, id("WARM"), passId, passId, "2026-12-01 08:00:00", "0", "0"));
            }
            publish("GantryInfo", gantryInfo(id("WARM"), "warm-up"));
            Thread.sleep(1000);
        }
    }

    /**
     * True once every downstream output exists: a transaction holding each station type 1 to 3, a
     * vehicle with TOTALFEE, both history collections, and a topic message under each key.
     */
    private static boolean listening() {
        for (String type : new String[]{"1", "2", "3"}) {
            if (count("TrafficTransaction", eq("STATIONINFO.STATIONTYPE", type)) == 0) {
                return false;
            }
        }
        return count("Vehicle", exists("TOTALFEE")) > 0 && count("VehicleHistory", exists("metadata")) > 0
                && count("GantryHistory", exists("metadata")) > 0
                && topicMessages.stream().anyMatch(m -> m.get("key").equals("vehicle"))
                && topicMessages.stream().anyMatch(m -> m.get("key").equals("gantry"));
    }

    /**
     * Each record is awaited before the next, so STATIONINFO order (entry, trade, exit) is fixed
     * and checked below.
     */
    @Test
    void siteRecordsFoldIntoOneTransactionAndTheVehicle() {
        String passId = id("P");
        String vehicleId = id("V");
        String entryId = id("EN");
        String tradeId = id("TR");
        String exitId = id("EX");
        publish("SiteRecord", siteRecord("1", entryId, passId, vehicleId, "2026-12-01 10:00:00", "0", "0"));
        awaitStations(passId, 1);
        publish("SiteRecord", siteRecord("2", tradeId, passId, vehicleId, "2026-12-01 10:05:00", "500", "5000"));
        awaitStations(passId, 2);
        publish("SiteRecord", siteRecord("3", exitId, passId, vehicleId, "2026-12-01 10:10:00", "1200", "12000"));
        Document transaction = awaitStations(passId, 3);

        assertEquals(passId, find("EntryRecord", eq("_id", entryId)).get("PASSID"));
        assertEquals("2026-12-01 10:05:00", find("GantryRecord", eq("_id", tradeId)).get("TRANSTIME"));
        assertEquals("12000", find("ExitRecord", eq("_id", exitId)).get("FEEMILEAGE"));
        assertEquals(List.of(entryId, tradeId, exitId), transaction.getList("STATIONINFO", Document.class).stream()
                .map(station -> station.get("STATIONID")).toList());

        // 12000 m in 600 s is 72 km/h; the last 7000 m, in 300 s, 84 km/h.
        Document vehicle = await("the vehicle's totals", () -> find("Vehicle", and(eq("_id", vehicleId), eq("TOTALPASSTIME", 600L))));
        assertEquals(passId, vehicle.get("PASSID"));
        assertEquals(false, vehicle.get("ISINHIGHWAY"));
        assertEquals(1200L, vehicle.get("TOTALFEE"));
        assertEquals(12000L, vehicle.get("TOTALFEEMILEAGE"));
        assertEquals(72.0, vehicle.get("CURRENTAVGSPEED"));
        assertEquals(84.0, vehicle.get("CURRENTSPEED"));
        assertEquals(3, vehicle.getList("PASSSTATION", Document.class).size());
        // History documents carry the vehicle id under metadata._id rather than _id.
        await("the vehicle's history", () -> find("VehicleHistory", and(eq("metadata._id", vehicleId), eq("TOTALPASSTIME", 600L))));
    }

    /**
     * INVOICECNT is published as the number 1 and expected back as the Integer 1, so the type must
     * survive.
     */
    @Test
    void paymentAndInvoiceRecordsLandUnderTheirIds() {
        String payId = id("PAY");
        String invoiceId = id("INV");
        publish("ExitPaymentRecord", new JSONObject().put("PAYID", payId).put("TIME", "2026-12-01 10:10:00")
                .put("PASSID", id("P")).put("VEHICLEID", id("V")).put("PAYTYPE", "1").put("FEE", "1200")
                .put("FEEMILEAGE", "12000").put("INVOICEID", invoiceId));
        publish("ExitInvoiceRecord", new JSONObject().put("INVOICEID", invoiceId).put("TIME", "2026-12-01 10:11:00")
                .put("INVOICETYPE", "1").put("INVOICECNT", 1));

        assertEquals(invoiceId, await("the payment", () -> find("PaymentRecord", eq("_id", payId))).get("INVOICEID"));
        assertEquals(1, await("the invoice", () -> find("InvoiceRecord", eq("_id", invoiceId))).get("INVOICECNT"));
    }

    @Test
    void vehicleAttributesLandBesideTheTotals() {
        String passId = id("P");
        String vehicleId = id("V");
        publish("SiteRecord", siteRecord("1", id("EN"), passId, vehicleId, "2026-12-01 11:00:00", "0", "0"));
        await("the vehicle", () -> find("Vehicle", and(eq("_id", vehicleId), eq("PASSID", passId))));

        // Each queue gets a distinct axle count, 3, 4 and 5, so each await below can only match
        // that queue's write.
        int axleCount = 2;
        for (String queue : new String[]{"ENVehicleRecord", "GantryVehicleRecord", "ExitVehicleInfo"}) {
            int axles = ++axleCount;
            publish(queue, vehicleAttributes(vehicleId, axles));
            Document vehicle = await(queue, () -> find("Vehicle", and(eq("_id", vehicleId), eq("AXLECOUNT", axles))));
            // PASSID surviving shows the attributes were set beside the totals, not written over
            // them.
            assertEquals(passId, vehicle.get("PASSID"));
            assertEquals("1.8", vehicle.get("VEHICLEWIDTH"));
        }
        // 5 is the count from ExitVehicleInfo, the last queue published.
        await("the vehicle's history", () -> find("VehicleHistory", and(eq("metadata._id", vehicleId), eq("metadata.AXLECOUNT", 5))));
    }

    @Test
    void gantryAttributesAreUpdatedAndSnapshotted() {
        String gantryId = id("G");
        publish("GantryInfo", gantryInfo(gantryId, "north"));
        // The rename is published only once the first write is visible, so it updates an existing
        // document.
        await("the gantry", () -> find("Gantry", eq("_id", gantryId)));
        publish("GantryInfo", gantryInfo(gantryId, "south"));

        Document gantry = await("the renamed gantry", () -> find("Gantry", and(eq("_id", gantryId), eq("GANTRYNAME", "south"))));
        assertEquals("118.78", gantry.get("LONGITUDE"));
        // The history snapshot keeps the gantry's fields under metadata.
        await("the gantry's history", () -> find("GantryHistory", and(eq("metadata._id", gantryId), eq("metadata.GANTRYNAME", "south"))));
    }

    @Test
    void vehicleAndGantryChangesArePublishedOnAmqTopic() {
        String vehicleId = id("V");
        String gantryId = id("G");
        // Published before the gantry record; each await looks up its own message, so order of
        // arrival does not matter.
        publish("ENVehicleRecord", vehicleAttributes(vehicleId, 2));
        publish("GantryInfo", gantryInfo(gantryId, "east"));

        assertEquals(2, await("the vehicle message", () -> topicMessage("vehicle", vehicleId)).get("AXLECOUNT"));
        assertEquals("east", await("the gantry message", () -> topicMessage("gantry", gantryId)).get("GANTRYNAME"));
    }

    /**
     * The window is 5 * 60 * 1000 = 300000 ms; 09:54:59 lies one second before its start, so only
     * two records count and 09:55:00 shows the start is inclusive.
     */
    @Test
    void trafficFlowPassCountsOnlyItsWindow() {
        String gantryId = id("G");
        // The window is the five minutes up to the latest record, 09:55:00 to 10:00:00.
        for (String time : new String[]{"2026-12-01 09:54:59", "2026-12-01 09:55:00", "2026-12-01 10:00:00"}) {
            publish("SiteRecord", siteRecord("2", id("TR"), id("P"), id("V"), time, "100", "1000").put("GANTRYID", gantryId));
        }
        // await needs a non-null value, so the id serves as a token once all three records are
        // stored.
        await("the gantry records", () -> count("GantryRecord", eq("GANTRYID", gantryId)) == 3 ? gantryId : null);

        // Monitor threads before the pass, compared after it to see the pass's clients closed.
        long monitors = monitorThreads();
        // Called with run on the test thread, so exactly one pass happens before the assertions.
        new TrafficFlowUpdateThread("digitaltwin", "GantryRecord", "Gantry", 5 * 60 * 1000).run();
        // The pass closes its clients, so that one pass every 300 s leaves no threads behind.
        await("the pass's clients to close", () -> monitorThreads() <= monitors ? gantryId : null);

        Document gantry = find("Gantry", eq("_id", gantryId));
        assertEquals("2026-12-01 10:00:00", gantry.get("TIME"));
        assertEquals(2, gantry.get("TRAFFICFLOW"));
        // One pass leaves one entry in the history.
        assertEquals(List.of(2), gantry.get("TRAFFICFLOWHISTORY"));
    }

    /**
     * Type 4 must reach none of the three record collections, and a second record with the same id
     * must not replace the first.
     */
    @Test
    void otherStationTypesAreSkippedAndRepeatedIdsKeepTheFirst() {
        String otherId = id("X");
        String repeatedId = id("R");
        String markerId = id("M");
        publish("SiteRecord", siteRecord("4", otherId, id("P"), id("V"), "2026-12-01 12:00:00", "0", "0"));
        publish("SiteRecord", siteRecord("1", repeatedId, id("P"), id("V"), "2026-12-01 12:00:00", "0", "0").put("STATIONNAME", "first"));
        publish("SiteRecord", siteRecord("1", repeatedId, id("P"), id("V"), "2026-12-01 12:01:00", "0", "0").put("STATIONNAME", "second"));
        publish("SiteRecord", siteRecord("1", markerId, id("P"), id("V"), "2026-12-01 12:02:00", "0", "0"));
        // Relies on the earlier records of the same queue being handled before the marker, so its
        // arrival means they are done.
        await("the record after them", () -> find("EntryRecord", eq("_id", markerId)));

        assertEquals("first", find("EntryRecord", eq("_id", repeatedId)).get("STATIONNAME"));
        for (String collection : new String[]{"EntryRecord", "GantryRecord", "ExitRecord"}) {
            assertNull(find(collection, eq("_id", otherId)), collection);
        }
    }

    @Test
    void badBodiesAreDroppedAndTheQueueGoesOn() {
        String markerId = id("M");
        // Fails JSON parsing.
        publish("SiteRecord", "not json");
        // Parses but lacks the id and time fields a type 1 record is read for.
        publish("SiteRecord", new JSONObject().put("STATIONTYPE", "1").put("PASSID", id("P")));
        publish("SiteRecord", siteRecord("1", markerId, id("P"), id("V"), "2026-12-01 13:00:00", "0", "0"));

        await("the record after them", () -> find("EntryRecord", eq("_id", markerId)));
    }

    /**
     * The first URL points at a closed port with a 500 ms server selection timeout, so the client
     * must fall back to the second URL, set to the usual first one.
     */
    @Test
    void mongodbClientFallsBackToTheSecondUrl() {
        String first = MongodbClient.mongodbUrl;
        String second = MongodbClient.mongodbUrl1;
        // Nothing answers on port 1.
        MongodbClient.mongodbUrl = "mongodb://localhost:1/?serverSelectionTimeoutMS=500";
        MongodbClient.mongodbUrl1 = first;
        try {
            MongoClient client = new MongodbClient().getMongoClient();
            assertNotNull(client.getDatabase("test").getCollection("test").find().first());
        } finally {
            // Both statics are restored, since clients built later by other code read the same
            // fields.
            MongodbClient.mongodbUrl = first;
            MongodbClient.mongodbUrl1 = second;
        }
    }

    /**
     * With RUN "rs", the seventh call id("V") returns "V-rs-7".
     */
    private static String id(String kind) {
        return kind + "-" + RUN + "-" + ids.incrementAndGet();
    }

    /**
     * One record with the fields of every station type, so that RecordConsumer finds what it
     * reads whatever the type.
     */
    private static JSONObject siteRecord(String type, String id, String passId, String vehicleId, String time,
                                         String fee, String feeMileage) {
        // GANTRYID defaults to one gantry per run; tests needing their own gantry overwrite it
        // with put, as the traffic flow test does.
        JSONObject record = new JSONObject().put("STATIONTYPE", type).put("PASSID", passId)
                .put("VEHICLEID", vehicleId).put("FEE", fee).put("FEEMILEAGE", feeMileage).put("GANTRYID", "G-" + RUN);
        // One id under all three id keys, so the record keeps that id whichever station type it is
        // stored as.
        for (String key : new String[]{"ENTRYID", "TRADEID", "EXITID"}) {
            record.put(key, id);
        }
        for (String key : new String[]{"ENTIME", "TRANSTIME", "EXTIME"}) {
            record.put(key, time);
        }
        for (String key : new String[]{"ENTOLLSTATIONID", "ENTOLLLANEID", "EXTOLLSTATIONID", "EXTOLLLANEID", "SHIFT",
                "OPERID", "MEDIATYPE", "MEDIAID", "PAYID", "ENWEIGHT", "EXWEIGHT", "ENIDENTIFY", "EXIDENTIFY",
                "LONGITUDE", "LATITUDE", "STATIONNAME"}) {
            // Filler values are the lowercased key, for example SHIFT becomes "shift".
            record.put(key, key.toLowerCase());
        }
        return record;
    }

    private static JSONObject vehicleAttributes(String vehicleId, int axleCount) {
        return new JSONObject().put("VEHICLEID", vehicleId).put("AXLECOUNT", axleCount).put("VEHICLEHIGHT", "1.5")
                .put("VEHICLELENGTH", "4.8").put("VEHICLESEAT", 5).put("VEHICLEWIDTH", "1.8");
    }

    private static JSONObject gantryInfo(String gantryId, String name) {
        return new JSONObject().put("GANTRYID", gantryId).put("GANTRYNAME", name).put("GANTRYTYPE", "1")
                .put("LONGITUDE", "118.78").put("LATITUDE", "32.04");
    }

    private static void publish(String queue, Object body) {
        try {
            // The default exchange routes by queue name; body is an Object so raw strings and
            // JSONObject, whose toString is compact JSON, both go through.
            channel.basicPublish("", queue, null, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Wrapped unchecked so helpers and lambdas can publish without declaring exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static Document find(String collection, Bson filter) {
        return database.getCollection(collection).find(filter).first();
    }

    private static long count(String collection, Bson filter) {
        return database.getCollection(collection).countDocuments(filter);
    }

    private static long monitorThreads() {
        // The MongoDB driver puts ClusterId in the names of its cluster monitor threads, so the
        // count rises while a client is open.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().contains("ClusterId")).count();
    }

    /**
     * Finds the first message under the routing key whose body _id equals id, or null so await
     * keeps polling.
     */
    private static Document topicMessage(String key, String id) {
        return topicMessages.stream().filter(m -> m.get("key").equals(key))
                .map(m -> m.get("body", Document.class)).filter(body -> id.equals(body.get("_id")))
                .findFirst().orElse(null);
    }

    private static Document awaitStations(String passId, int count) {
        return await(count + " stations of " + passId, () -> {
            Document transaction = find("TrafficTransaction", eq("_id", passId));
            // Only an exact station count matches, so a transaction still missing a station is not
            // returned early.
            return transaction != null && transaction.getList("STATIONINFO", Document.class).size() == count ? transaction : null;
        });
    }

    /**
     * Polls until the result is not null, for 30 s at the most.
     */
    private static <T> T await(String what, Supplier<T> result) {
        // Polling every 200 ms for 30000 ms gives at most about 150 attempts.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            T value = result.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // fail always throws; its generic return type lets it stand as the method's result.
        return fail("timed out waiting for " + what);
    }
}
