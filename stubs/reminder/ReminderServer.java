// Stand-in for the lend reminder server: a TCP server on 127.0.0.1 that takes the app's
// "command|mail|function|name|title|lentAt|deadline|deviceId" messages and keeps the last one of
// each lend (device and lend time) in a file of its own, one message a line.
package reminder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReminderServer {
    private final ServerSocket server;
    private final File file;
    private final Map<String, String> lends = new LinkedHashMap<>();

    private ReminderServer(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String key = keyOf(line);
                if (key != null) lends.put(key, line);
            }
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "ReminderServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Listens on a free port of 127.0.0.1; what it is told is kept in file. */
    public static ReminderServer start(File file) throws IOException {
        return new ReminderServer(file);
    }

    /** "127.0.0.1:port", the form of the setting reminderServer. */
    public String getAddress() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                // The app writes one message and closes the socket; a pause ends a message too.
                client.setSoTimeout(1000);
                record(readMessage(client.getInputStream()));
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("ReminderServer: " + e);
            }
        }
    }

    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (SocketTimeoutException end) {
            // no more for now: the message is complete
        }
        return out.toString("UTF-8").trim();
    }

    /** Device id and lend time name a lend; null if the message has not the 8 fields. */
    private static String keyOf(String message) {
        String[] fields = message.split("\\|", -1);
        return fields.length == 8 ? fields[7] + "|" + fields[5] : null;
    }

    private synchronized void record(String message) throws IOException {
        String key = keyOf(message);
        if (key == null) {
            System.err.println("ReminderServer: not a lend message: " + message);
            return;
        }
        lends.put(key, message);
        List<String> lines = new ArrayList<>(lends.values());
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }
}
