package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbConsumer;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each message of one durable queue, the UTF-8 JSON of one record, to a MongodbConsumer.
 * Deliveries run on the connection's own threads, so run returns once consuming has started.
 */
public class RabbitmqConsumerThread implements Runnable {
    private String queue;
    private int prefetch;
    private MongodbConsumer consumer;

    public RabbitmqConsumerThread(String queue, int prefetch, MongodbConsumer consumer){
        this.queue = queue;
        this.prefetch = prefetch;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        try {
            Channel channel = new RabbitmqClient(queue).getChannel();
            channel.queueDeclare(queue, true, false, false, null);
            channel.basicQos(prefetch);
            channel.basicConsume(queue, false, (consumerTag, delivery) -> {
                String body = new String(delivery.getBody(), StandardCharsets.UTF_8);
                try {
                    consumer.insertData(new JSONObject(body));
                } catch (JSONException e) {
                    // A body that is not a JSON object, or lacks a field the consumer reads, is
                    // dropped, and the queue goes on.
                    System.out.println(queue + ": dropped " + body + ": " + e.getMessage());
                }
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
            }, consumerTag -> {
            });
        } catch (IOException | TimeoutException e) {
            e.printStackTrace();
        }
    }
}
