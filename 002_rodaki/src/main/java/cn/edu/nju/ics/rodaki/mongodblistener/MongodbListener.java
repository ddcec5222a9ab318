package cn.edu.nju.ics.rodaki.mongodblistener;

/**
 * A change-stream listener. startListen blocks for as long as the stream stays open.
 */
public interface MongodbListener {
    void startListen();
}
