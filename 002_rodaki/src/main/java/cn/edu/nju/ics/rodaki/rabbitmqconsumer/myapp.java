/*
 * Entry point that wires the whole pipeline and then never returns. Optional arguments set the
 * MongoDB URLs and RabbitMQ host. Eight threads each run a MongoDB listener that is given a
 * digitaltwin source collection and either a target collection or a TopicPublisher. Seven threads
 * each run a RabbitMQ queue consumer that writes into digitaltwin collections. The main thread
 * then loops forever, starting a traffic-flow update every five minutes.
 */
package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import cn.edu.nju.ics.rodaki.mongodbconsumer.EntryAndExitVehicleConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.GantryConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.GantryVehicleConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.InvoiceRecordConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;
import cn.edu.nju.ics.rodaki.mongodbconsumer.PaymentRecordConsumer;
import cn.edu.nju.ics.rodaki.mongodbconsumer.RecordConsumer;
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

public class myapp {

	public static void main(String args[]) throws IOException, TimeoutException {
		// The overrides apply only with exactly three arguments; any other count keeps the static
		// defaults. They are set before any client or publisher below is built, so those objects
		// see the new values.
		if (args.length == 3) {
			MongodbClient.mongodbUrl = args[0];
			MongodbClient.mongodbUrl1 = args[1];
			RabbitmqClient.host = args[2];
		}

		System.out.println("Main thread starting.");

		// 创建MongodbListenerThread
		MongodbListenerThread Mlt1 = new MongodbListenerThread(new EntryRecordListener(
				"digitaltwin", "EntryRecord", "TrafficTransaction"));
		// The collection names form a chain: EntryRecord, GantryRecord and ExitRecord feed
		// TrafficTransaction, which feeds Vehicle, which feeds VehicleHistory.
		MongodbListenerThread Mlt2 = new MongodbListenerThread(new GantryRecordListener(
				"digitaltwin", "GantryRecord", "TrafficTransaction"));
		MongodbListenerThread Mlt3 = new MongodbListenerThread(new ExitRecordListener(
				"digitaltwin", "ExitRecord", "TrafficTransaction"));
		MongodbListenerThread Mlt4 = new MongodbListenerThread(new TrafficTransactionListener(
				"digitaltwin", "TrafficTransaction", "Vehicle"));

		MongodbListenerThread Mlt5 = new MongodbListenerThread(new VehicleListener(
				"digitaltwin", "Vehicle", "VehicleHistory"));
		// The TopicPublisher opens its channel and declares the exchange right here on the main
		// thread. A broker failure therefore throws out of main before any listener thread has
		// started.
		MongodbListenerThread Mlt6 = new MongodbListenerThread(new VehicleToRabbitmqListener(
				"digitaltwin", "Vehicle", new TopicPublisher("vehicle")));
		MongodbListenerThread Mlt7 = new MongodbListenerThread(new GantryListener(
				"digitaltwin", "Gantry", "GantryHistory"));
		MongodbListenerThread Mlt8 = new MongodbListenerThread(new GantryToRabbitmqListener(
				"digitaltwin", "Gantry", new TopicPublisher("gantry")));

		// 为每个监听器创建线程并启动
		Thread MThrd1 = new Thread(Mlt1);
		Thread MThrd2 = new Thread(Mlt2);
		Thread MThrd3 = new Thread(Mlt3);
		Thread MThrd4 = new Thread(Mlt4);
		Thread MThrd5 = new Thread(Mlt5);
		Thread MThrd6 = new Thread(Mlt6);
		Thread MThrd7 = new Thread(Mlt7);
		Thread MThrd8 = new Thread(Mlt8);

		// No thread starts until all eight listeners are built, so a failure during construction
		// leaves nothing running.
		MThrd1.start();
		MThrd2.start();
		MThrd3.start();
		MThrd4.start();
		MThrd5.start();
		MThrd6.start();
		MThrd7.start();
		MThrd8.start();

		// 创建RabbitmqConsumerThread
		int prefetch = 100;
		// One RecordConsumer serves the SiteRecord queue and receives three target collections.
		RabbitmqConsumerThread Rct1 = new RabbitmqConsumerThread("SiteRecord", prefetch,
				new RecordConsumer("digitaltwin", "EntryRecord", "GantryRecord", "ExitRecord"));
		RabbitmqConsumerThread Rct2 = new RabbitmqConsumerThread("ExitPaymentRecord", prefetch,
				new PaymentRecordConsumer("digitaltwin", "PaymentRecord"));
		RabbitmqConsumerThread Rct3 = new RabbitmqConsumerThread("ExitInvoiceRecord", prefetch,
				new InvoiceRecordConsumer("digitaltwin", "InvoiceRecord"));

		RabbitmqConsumerThread Rct4 = new RabbitmqConsumerThread("ENVehicleRecord", prefetch,
				new EntryAndExitVehicleConsumer("digitaltwin", "Vehicle"));
		// ENVehicleRecord and ExitVehicleInfo each get their own EntryAndExitVehicleConsumer
		// instance, although both write to Vehicle.
		RabbitmqConsumerThread Rct5 = new RabbitmqConsumerThread("ExitVehicleInfo", prefetch,
				new EntryAndExitVehicleConsumer("digitaltwin", "Vehicle"));
		RabbitmqConsumerThread Rct6 = new RabbitmqConsumerThread("GantryVehicleRecord", prefetch,
				new GantryVehicleConsumer("digitaltwin", "Vehicle"));
		RabbitmqConsumerThread Rct7 = new RabbitmqConsumerThread("GantryInfo", prefetch,
				new GantryConsumer("digitaltwin", "Gantry"));

		// 为每个消费者创建线程并启动
		Thread RThrd1 = new Thread(Rct1);
		Thread RThrd2 = new Thread(Rct2);
		Thread RThrd3 = new Thread(Rct3);
		Thread RThrd4 = new Thread(Rct4);
		Thread RThrd5 = new Thread(Rct5);
		Thread RThrd6 = new Thread(Rct6);
		Thread RThrd7 = new Thread(Rct7);

		RThrd1.start();
		RThrd2.start();
		RThrd3.start();
		RThrd4.start();
		RThrd5.start();
		RThrd6.start();
		RThrd7.start();

		// calTrafficFlow loops forever, which keeps the main thread alive.
		calTrafficFlow();
	}

	// 定时更新每个gantry的TrafficFlow属性
	static public void calTrafficFlow() {
		while (true) {
			try {
				// The wait is 300000 ms, which is 5 minutes. Because it comes first, the first
				// update runs five minutes after startup.
				Thread.sleep(300000);
			} catch (InterruptedException exc) {
				// An interrupt is only logged, and the loop goes straight on to start an update.
				System.out.println("Main thread interrupted.");
			}

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			System.out.println("####################    start to update trafficflow...."
					+ "    ####################    " + df.format(new Date()));
			// The 300000 passed here equals the sleep period.
			TrafficFlowUpdateThread trafficflow = new TrafficFlowUpdateThread(
					"digitaltwin", "GantryRecord", "Gantry", 300000);

			Thread TThrd = new Thread(trafficflow);
			// Each cycle starts a new thread and never joins it. An update that runs longer than
			// five minutes will overlap the next one.
			TThrd.start();
		}
	}
}
