// Stand-in for the push server the app's PushService talks to, on loopback only:
//   java stubs/server/PushServer.java PORT [SERVICE MESSAGE...]
// Each client gets an 8-byte cookie, then frames [uint16 LE length][cmd][seq][JSON] both ways.
// ONLINE, SUBSCRIBE and REPORT are answered SUCCESS (FAILED for a body without devid) with the
// request's seq; the subscriptions are kept per connection. A message "SERVICE TEXT", given on
// the command line or as a line of standard input, is pushed as MESSAGE
// [{msgid, service, crdate, content}] to every connection subscribed to SERVICE, or kept until
// one subscribes.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    static final byte SUCCESS = 1, FAILED = 2, MESSAGE = 3, ONLINE = 8, SUBSCRIBE = 9, REPORT = 10;
    static final Map<Socket, Set<String>> clients = new ConcurrentHashMap<>();
    static final List<String[]> waiting = new ArrayList<>();
    static int msgid = 0, seq = 0;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 2)
            push(args[1], String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)));
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("PushServer on 127.0.0.1:" + port);
        Thread input = new Thread(() -> {
            Scanner in = new Scanner(System.in, "UTF-8");
            while (in.hasNextLine()) {
                String[] line = in.nextLine().trim().split("\\s+", 2);
                if (line.length == 2)
                    push(line[0], line[1]);
            }
        });
        input.setDaemon(true);
        input.start();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void serve(Socket client) {
        try {
            System.out.println("connected " + client.getRemoteSocketAddress());
            byte[] cookie = new byte[8];
            new java.util.Random().nextBytes(cookie);
            write(client, cookie);
            clients.put(client, ConcurrentHashMap.newKeySet());
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte cmd = in.readByte(), seq = in.readByte();
                byte[] body = new byte[length];
                in.readFully(body);
                String json = new String(body, StandardCharsets.UTF_8);
                System.out.println("<< " + name(cmd) + "(seq:" + (seq & 0xFF) + ") " + json);
                if (cmd == ONLINE || cmd == SUBSCRIBE || cmd == REPORT) {
                    boolean ok = cmd == REPORT || json.contains("\"devid\":\"");
                    if (ok && cmd == SUBSCRIBE) {
                        Matcher m = Pattern.compile("\"service\":\"([^\"]*)\"").matcher(json);
                        while (m.find())
                            clients.get(client).add(m.group(1));
                    }
                    send(client, ok ? SUCCESS : FAILED, seq, null);
                    if (ok && cmd == SUBSCRIBE) {
                        Thread.sleep(300); // the client reads one frame at a time
                        deliverWaiting();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("closed " + client.getRemoteSocketAddress());
        } finally {
            clients.remove(client);
        }
    }

    static synchronized void push(String service, String text) {
        waiting.add(new String[] { service, text });
        deliverWaiting();
    }

    static synchronized void deliverWaiting() {
        for (java.util.Iterator<String[]> it = waiting.iterator(); it.hasNext();) {
            String[] m = it.next();
            boolean sent = false;
            for (Map.Entry<Socket, Set<String>> c : clients.entrySet()) {
                if (!c.getValue().contains(m[0]))
                    continue;
                String json = "[{\"msgid\":" + (++msgid) + ",\"service\":\"" + m[0] + "\",\"crdate\":\""
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\",\"content\":\""
                        + m[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]";
                try {
                    send(c.getKey(), MESSAGE, (byte) ++seq, json);
                    sent = true;
                } catch (IOException e) {
                    System.out.println("push failed: " + e);
                }
            }
            if (sent)
                it.remove();
        }
    }

    static void send(Socket client, byte cmd, byte seq, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[4 + body.length];
        frame[0] = (byte) body.length;
        frame[1] = (byte) (body.length >> 8);
        frame[2] = cmd;
        frame[3] = seq;
        System.arraycopy(body, 0, frame, 4, body.length);
        System.out.println(">> " + name(cmd) + "(seq:" + (seq & 0xFF) + ") " + (json == null ? "" : json));
        write(client, frame);
    }

    static void write(Socket client, byte[] data) throws IOException {
        synchronized (client) {
            OutputStream os = client.getOutputStream();
            os.write(data);
            os.flush();
        }
    }

    static String name(byte cmd) {
        switch (cmd) {
        case 0: return "IDLE";
        case SUCCESS: return "SUCCESS";
        case FAILED: return "FAILED";
        case MESSAGE: return "MESSAGE";
        case ONLINE: return "ONLINE";
        case SUBSCRIBE: return "SUBSCRIBE";
        case REPORT: return "REPORT";
        default: return "UNKNOWN";
        }
    }
}
