/*
 * Stand-in for the easy-zmq publisher (org.easy.zmq), which no registry serves.
 * It hands each message on to one JeroMQ PUB socket, bound on the first call to the
 * address in the system property zmq.pub.address (default tcp://*:5556).
 */
package org.easy.zmq;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

public class ZmqPubClient {
    private static ZMQ.Context context;
    private static ZMQ.Socket socket;

    public static void sendData(String data) {
        if( null == socket ) {
            context = ZMQ.context(1);
            socket = context.socket(SocketType.PUB);
            socket.bind(System.getProperty("zmq.pub.address", "tcp://*:5556"));
            // 退出前发完未发送的消息
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                socket.close();
                context.term();
            }));
            // slow joiner: 等待已连接的订阅者完成订阅
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        socket.send(data);
    }
}
