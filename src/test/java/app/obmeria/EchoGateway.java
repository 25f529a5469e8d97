package app.obmeria;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A TCP echo gateway on 127.0.0.1 for the tests; close() drops it with its connections. */
public class EchoGateway implements Closeable {

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    public EchoGateway() throws IOException {
        new Thread(this::accept).start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public boolean connected() {
        return !open.isEmpty();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                open.add(client);
                new Thread(() -> echo(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void echo(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[256];
            for (int count; (count = in.read(buffer)) > 0; ) {
                socket.getOutputStream().write(buffer, 0, count);
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(client);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : open) {
            client.close();
        }
    }
}
