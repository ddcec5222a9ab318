/*
 * Publishes UTF-8 text messages to RabbitMQ's built-in amq.topic exchange under the routing key
 * given at construction, over a channel taken from a RabbitmqClient built with that same key.
 */
package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class TopicPublisher {

    private static String EXCHANGE_NAME = "amq.topic";
    private String routingKey;
    private Channel channel;

    TopicPublisher(String routingKey) throws IOException, TimeoutException {
        this.routingKey = routingKey;
        channel = new RabbitmqClient(routingKey).getChannel();
        // Declares the exchange as a durable topic exchange; redeclaring an existing exchange with
        // the same type and durability is harmless.
        channel.exchangeDeclare(EXCHANGE_NAME, "topic", true);
    }

    public void pushMessage(String msg) throws IOException {
        // Null properties send the message with default basic properties.
        channel.basicPublish(EXCHANGE_NAME, routingKey, null, msg.getBytes("UTF-8"));
    }

}
