/*
 * Stand-in for guacd, Guacamole's proxy daemon (not packaged for these machines). It speaks the
 * Guacamole protocol handshake as ConfiguredGuacamoleSocket does, opens a TCP connection to the
 * configuration's hostname:port (an "error" instruction and close when it can't), sends "sync"
 * every second and writes every instruction it sends to recording-path/recording-name. It draws
 * nothing: the connection ends when the client or the target closes.
 *
 * java stubs.Guacd [port]
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Guacd {

    /** The parameters this stand-in asks for, after the protocol version. */
    private static final List<String> ARGS = Arrays.asList("hostname", "port", "recording-path",
            "recording-name", "create-recording-path");

    public Guacd(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4822;
        new Guacd(port);
        System.out.println("guacd stand-in on 127.0.0.1:" + port);
    }

    private void serve(Socket client) {
        Socket target = null;
        Writer recording = null;
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
            List<String> select = read(in);
            if (select == null || !select.get(0).equals("select")) {
                return;
            }
            List<String> args = new ArrayList<>(ARGS);
            args.add(0, "VERSION_1_5_0");
            // The same five parameters are asked for whatever protocol select names, where guacd
            // asks for the selected protocol's own parameters.
            send(out, null, "args", args);
            List<String> instruction;
            while ((instruction = read(in)) != null && !instruction.get(0).equals("connect")) {
                // size, audio, video, image, timezone, name: nothing to keep
            }
            if (instruction == null) {
                return;
            }
            Map<String, String> config = new HashMap<>();
            for (int i = 0; i < ARGS.size(); i++) {
                config.put(ARGS.get(i), instruction.size() > i + 2 ? instruction.get(i + 2) : "");
            }
            System.out.println(select.get(1) + " connection to " + config.get("hostname") + ":" + config.get("port"));
            if (!config.get("recording-path").isEmpty()) {
                File dir = new File(config.get("recording-path"));
                if ("true".equals(config.get("create-recording-path"))) {
                    dir.mkdirs();
                }
                // FileWriter replaces a file already at this name, where guacd leaves it and
                // records to the name with a numeric suffix added.
                recording = new FileWriter(new File(dir, config.get("recording-name")));
            }
            try {
                target = new Socket(config.get("hostname"), Integer.parseInt(config.get("port")));
            } catch (Exception e) {
                send(out, recording, "error", Arrays.asList("Upstream unreachable: " + e.getMessage(), "519"));
                return;
            }
            send(out, recording, "ready", Arrays.asList("$" + UUID.randomUUID()));
            Socket upstream = target;
            Writer record = recording;
            daemon(() -> {
                // the target closing ends the connection
                while (upstream.getInputStream().read() != -1) {
                    continue;
                }
                send(out, record, "disconnect", new ArrayList<>());
                client.close();
            });
            daemon(() -> {
                while (!client.isClosed()) {
                    Thread.sleep(1000);
                    send(out, record, "sync", Arrays.asList(String.valueOf(System.currentTimeMillis())));
                }
            });
            while ((instruction = read(in)) != null && !instruction.get(0).equals("disconnect")) {
                // sync answers and input from the client
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            close(target);
            if (recording != null) {
                try {
                    recording.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // client or target gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }

    private static void send(Writer out, Writer recording, String opcode, List<String> args) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(opcode.length()).append('.').append(opcode);
        for (String arg : args) {
            builder.append(',').append(arg.codePointCount(0, arg.length())).append('.').append(arg);
        }
        builder.append(';');
        synchronized (out) {
            out.write(builder.toString());
            out.flush();
            if (recording != null) {
                recording.write(builder.toString());
                recording.flush();
            }
        }
    }

    /**
     * One instruction as its opcode and arguments, or null at the end of the stream.
     */
    private static List<String> read(BufferedReader in) throws IOException {
        List<String> elements = new ArrayList<>();
        while (true) {
            int length = 0;
            int c;
            while ((c = in.read()) != '.') {
                if (c < '0' || c > '9') {
                    return null;
                }
                length = length * 10 + (c - '0');
            }
            StringBuilder element = new StringBuilder();
            for (int i = 0; i < length; i++) {
                int ch = in.read();
                if (ch < 0) {
                    return null;
                }
                element.append((char) ch);
                if (Character.isHighSurrogate((char) ch)) {
                    element.append((char) in.read());
                }
            }
            elements.add(element.toString());
            c = in.read();
            if (c == ';') {
                return elements;
            }
            if (c != ',') {
                return null;
            }
        }
    }
}
