package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's back end: one HTTP server on 127.0.0.1:18080 (config, account API, log,
 * media, chat API, payment, event) and the SmartFox stand-in chat server on 127.0.0.1:18081.
 * Tests, and StartRun (what `bash stubs/start` runs), start it in-process with start(); main serves it alone.
 */
public class StubServer {
    public static final int HTTP_PORT = 18080;
    public static final int CHAT_PORT = 18081;

    private static StubServer running = null;

    private HttpServer http;
    private ChatSocketServer chat;

    private StubServer() {
    }

    /** Starts the servers once per JVM and answers the running instance. */
    public static synchronized StubServer start() {
        if (running != null)
            return running;
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + HTTP_PORT, e);
        }
        ApiHttp api = new ApiHttp();
        s.http.createContext("/config", api);
        s.http.createContext("/graph", api);
        s.http.createContext("/log", api);
        s.http.createContext("/media", api);
        s.http.createContext("/chat", new ChatHttp());
        PaymentHttp payment = new PaymentHttp();
        s.http.createContext("/payment", payment);
        s.http.createContext("/mopay", payment);
        s.http.createContext("/event", new EventHttp());
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        try {
            s.chat = new ChatSocketServer(CHAT_PORT);
            s.chat.start();
        } catch (Exception e) {
            s.http.stop(0);
            throw new IllegalStateException("cannot start the chat server on 127.0.0.1:" + CHAT_PORT, e);
        }
        running = s;
        System.out.println("StubServer: http://127.0.0.1:" + HTTP_PORT + " and chat 127.0.0.1:" + CHAT_PORT);
        return s;
    }

    public synchronized void stop() {
        synchronized (StubServer.class) {
            http.stop(0);
            try {
                chat.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (running == this)
                running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
