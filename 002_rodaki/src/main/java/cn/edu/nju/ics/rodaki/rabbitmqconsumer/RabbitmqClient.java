package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * One named connection to the broker with one channel. Every other setting is the client's
 * default: port 5672, guest/guest, virtual host "/".
 */
public class RabbitmqClient {
    /**
     * myapp sets this before any client is built.
     */
    public static String host = "localhost";
    private Channel channel;

    public RabbitmqClient(String name) throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        Connection connection = factory.newConnection(name);
        channel = connection.createChannel();
    }

    public Channel getChannel(){
        return channel;
    }
}
