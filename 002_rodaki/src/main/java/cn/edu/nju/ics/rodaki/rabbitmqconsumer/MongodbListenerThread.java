package cn.edu.nju.ics.rodaki.rabbitmqconsumer;

import cn.edu.nju.ics.rodaki.mongodblistener.MongodbListener;

/**
 * Runs one listener on its own thread. run does not return while the listener's stream is open.
 */
public class MongodbListenerThread implements Runnable {
    private MongodbListener listener;

    public MongodbListenerThread(MongodbListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.startListen();
    }
}
