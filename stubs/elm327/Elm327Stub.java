// Stand-in for an ELM327 OBD adapter and the car behind it (neither exists here), for tests and
// tries. It speaks the adapter's text protocol over any stream pair: a TCP socket on 127.0.0.1
// (main / listen, in place of the WiFi adapter) or the pipes of a test's Bluetooth socket (serve).
// The car is a Car read from a Properties file such as gen2.properties or gen4.properties.
//   java -cp target/classes elm327.Elm327Stub 35000 stubs/elm327/gen2.properties
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The adapter: commands end in '\r' and are read without regard to case or spaces; every reply
 * ends in "\r\r>". It keeps the header (ATSH, default 7DF) and echo (on until ATE0) of each
 * connection and hands OBD requests to the car. Replies longer than one CAN frame come in the
 * multi-frame layout: byte count, then "0:", "1:" ... lines.
 */
public class Elm327Stub {
    public final Car car;
    /**
     * Every command received, upper-case without spaces (response-count digit kept), after the
     * header it was sent under, e.g. "7D2:2218143" or "7DF:ATSH7D2".
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public Elm327Stub(Car car) {
        this.car = car;
    }

    /** Serves one connection until the input ends or fails. */
    public void serve(InputStream in, OutputStream out) {
        String header = "7DF";
        boolean echo = true;
        StringBuilder line = new StringBuilder();
        try {
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\r') {
                    if (c != '\n') line.append((char) c);
                    continue;
                }
                String raw = line.toString();
                line.setLength(0);
                String cmd = raw.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
                if (cmd.isEmpty()) continue;
                requests.add(header + ":" + cmd);
                String echoed = echo ? raw + "\r" : "";
                String reply;
                if (cmd.startsWith("AT")) {
                    String at = cmd.substring(2);
                    reply = "OK";
                    if (at.equals("Z") || at.equals("WS") || at.equals("D")) {
                        header = "7DF";
                        echo = true;
                        if (!at.equals("D")) reply = "ELM327 v1.5";
                    } else if (at.equals("I")) {
                        reply = "ELM327 v1.5";
                    } else if (at.equals("E0") || at.equals("E1")) {
                        echo = at.equals("E1");
                    } else if (at.startsWith("SH") && at.length() > 2) {
                        header = at.substring(2);
                    } else if (at.equals("RV")) {
                        reply = String.format(Locale.ROOT, "%.1fV", car.auxVoltage);
                    }
                } else if (!cmd.matches("[0-9A-F]+")) {
                    reply = "?";
                } else {
                    // an odd digit count ends in the "expected responses" digit
                    String req = cmd.length() % 2 == 1 ? cmd.substring(0, cmd.length() - 1) : cmd;
                    String payload = car.respond(header, req);
                    reply = payload == null ? "NO DATA" : frames(payload, header.length() == 3);
                }
                out.write((echoed + reply + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // the other side went away
        }
    }

    /** Space-separated messages; on CAN a message over 7 bytes is split into numbered frames. */
    private static String frames(String payload, boolean can) {
        StringBuilder sb = new StringBuilder();
        for (String msg : payload.split(" ")) {
            if (sb.length() > 0) sb.append('\r');
            if (!can || msg.length() <= 14) {
                sb.append(msg);
                continue;
            }
            sb.append(String.format("%03X", msg.length() / 2));
            for (int i = 0, at = 0; at < msg.length(); i++) {
                int end = Math.min(at + (i == 0 ? 12 : 14), msg.length());
                sb.append('\r').append("0123456789ABCDEF".charAt(i & 0xF)).append(':').append(msg, at, end);
                at = end;
            }
        }
        return sb.toString();
    }

    /** Listens on 127.0.0.1 only (port 0: any free one), serving each connection on its own thread. */
    public ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> {
                        try (s) {
                            serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException e) {
                            // connection closed
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // server closed
            }
        }, "elm327-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** Arguments: port, car file. */
    public static void main(String[] args) throws Exception {
        ServerSocket server = new Elm327Stub(new Car(args[1])).listen(Integer.parseInt(args[0]));
        System.out.println("ELM327 stand-in on 127.0.0.1:" + server.getLocalPort() + " with " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
