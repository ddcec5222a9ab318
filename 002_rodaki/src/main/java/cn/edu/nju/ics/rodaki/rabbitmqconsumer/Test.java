/*
 * Starts the data pipeline in three stages. First it builds eight MongodbListenerThread workers,
 * each wrapping a listener on the digitaltwin database with a source collection and either a
 * second collection name or a TopicPublisher. Then it builds five RabbitmqConsumerThread workers,
 * each given a name, a prefetch count and a consumer that writes into digitaltwin collections. All
 * thirteen run on their own threads, started in the order created, and are never joined. The main
 * thread then loops forever, starting a fresh TrafficFlowUpdateThread every ten seconds to
 * recompute per-gantry traffic flow from GantryRecord into Gantry.
 */
package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import cn.edu.nju.ics.rodaki.mongodbconsumer.GantryConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.InvoiceRecordConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.PaymentRecordConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.RecordConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.VehicleConsumer;
import cn.edu.nju.ics.rodaki.mongodblistener.EntryRecordListener;
import cn.edu.nju.ics.rodaki.mongodblistener.ExitRecordListener;
import cn.edu.nju.ics.rodaki.mongodblistener.GantryListener;
import cn.edu.nju.ics.rodaki.mongodblistener.GantryRecordListener;
import cn.edu.nju.ics.rodaki.mongodblistener.GantryToRabbitmqListener;
import cn.edu.nju.ics.rodaki.mongodblistener.TrafficTransactionListener;
import cn.edu.nju.ics.rodaki.mongodblistener.VehicleListener;
import cn.edu.nju.ics.rodaki.mongodblistener.VehicleToRabbitmqListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

public class Test {
    public static void main(String[] args) throws IOException, TimeoutException {

        System.out.println("Main thread starting.");

        // Every listener names digitaltwin as its database. Vehicle and Gantry each get two
        // listeners: one paired with a history collection name, and one with a TopicPublisher
        // whose topic (vehicle or gantry) matches the name given to the matching consumer thread
        // below.
        MongodbListenerThread Mlt1 = new MongodbListenerThread(new EntryRecordListener("digitaltwin", "EntryRecord", "TrafficTransaction"));
        MongodbListenerThread Mlt2 = new MongodbListenerThread(new GantryRecordListener("digitaltwin", "GantryRecord", "TrafficTransaction"));
        MongodbListenerThread Mlt3 = new MongodbListenerThread(new ExitRecordListener("digitaltwin", "ExitRecord", "TrafficTransaction"));
        MongodbListenerThread Mlt4 = new MongodbListenerThread(new TrafficTransactionListener("digitaltwin", "TrafficTransaction", "Vehicle"));
        MongodbListenerThread Mlt5 = new MongodbListenerThread(new VehicleListener("digitaltwin", "Vehicle", "VehicleHistory"));
        MongodbListenerThread Mlt6 = new MongodbListenerThread(new VehicleToRabbitmqListener("digitaltwin", "Vehicle", new TopicPublisher("vehicle")));
        MongodbListenerThread Mlt7 = new MongodbListenerThread(new GantryListener("digitaltwin", "Gantry", "GantryHistory"));
        MongodbListenerThread Mlt8 = new MongodbListenerThread(new GantryToRabbitmqListener("digitaltwin", "Gantry", new TopicPublisher("gantry")));

        // Threads are created only after all listeners are built, so an exception from any
        // listener or publisher constructor stops main before any worker starts.
        Thread MThrd1 = new Thread(Mlt1);
        Thread MThrd2 = new Thread(Mlt2);
        Thread MThrd3 = new Thread(Mlt3);
        Thread MThrd4 = new Thread(Mlt4);
        Thread MThrd5 = new Thread(Mlt5);
        Thread MThrd6 = new Thread(Mlt6);
        Thread MThrd7 = new Thread(Mlt7);
        Thread MThrd8 = new Thread(Mlt8);

        MThrd1.start();
        MThrd2.start();
        MThrd3.start();
        MThrd4.start();
        MThrd5.start();
        MThrd6.start();
        MThrd7.start();
        MThrd8.start();

        // The same prefetch value of 100 is passed to every consumer thread.
        int prefetch = 100;
        // Only the record consumer receives three collection names, and they are the same three
        // collections the first three listeners read from.
        RabbitmqConsumerThread Rct1 = new RabbitmqConsumerThread("record", prefetch, new RecordConsumer("digitaltwin", "EntryRecord", "GantryRecord",  "ExitRecord"));
        RabbitmqConsumerThread Rct4 = new RabbitmqConsumerThread("payrecord", prefetch, new PaymentRecordConsumer("digitaltwin", "PaymentRecord"));
        RabbitmqConsumerThread Rct5 = new RabbitmqConsumerThread("invrecord", prefetch, new InvoiceRecordConsumer("digitaltwin", "InvoiceRecord"));
        RabbitmqConsumerThread Rct6 = new RabbitmqConsumerThread("vehicle", prefetch, new VehicleConsumer("digitaltwin", "Vehicle"));
        RabbitmqConsumerThread Rct7 = new RabbitmqConsumerThread("gantry", prefetch, new GantryConsumer("digitaltwin", "Gantry"));

        Thread RThrd1 = new Thread(Rct1);
        Thread RThrd4 = new Thread(Rct4);
        Thread RThrd5 = new Thread(Rct5);
        Thread RThrd6 = new Thread(Rct6);
        Thread RThrd7 = new Thread(Rct7);

        RThrd1.start();
        RThrd4.start();
        RThrd5.start();
        RThrd6.start();
        RThrd7.start();

        // The loop never exits, which keeps main alive after starting the workers.
        while(true){

            try {
                // An interrupt only prints a message; the loop carries on and still starts an
                // update on that pass.
                Thread.sleep(10000);

            }
            catch (InterruptedException exc) {
                System.out.println("Main thread interrupted.");
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            System.out.println("####################    start to update trafficflow....    ####################    "+ df.format(new Date()));

            // Each pass builds a new update object, and with it a new Mongo client, using a window
            // of 5 * 60 * 1000 = 300000 ms (five minutes). A thread is started on every pass
            // whether or not the previous one has finished.
            TrafficFlowUpdateThread trafficflow = new TrafficFlowUpdateThread("digitaltwin", "GantryRecord", "Gantry", 5 * 60 * 1000);
            Thread TThrd = new Thread(trafficflow);
            TThrd.start();
        }
    }
}
