// Stand-in for the licence server that ALW talks to; it speaks ALW's protocol
// on localhost and always refuses the licence (not subscribed, no trial,
// subscribing refused), so no answer of it leads ALW to startRealApp().
//
// Run: java stubs/LicenceServer.java [port]        (default port 8931)
// JAD: apiUrl: http://localhost:8931/api   cidUrl: http://localhost:8931/cid
//
// Protocol (see ALW.Main.run()): the CID request is a GET on cidUrl answered
// with writeUTF(cid). Every other request is a POST on apiUrl whose body starts
// with short protoVersion, int channelId, UTF authKey, UTF cid, int state.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer {
    // states ALW sends (ALW.Main.STATE_*); 1 is the resources request of STATE_GET_BANNER
    static final int RESOURCES = 1;
    static final int CHECK_SUBSCRIPTION = 100;
    static final int GET_SUBSCRIPTION_CHOICES = 113;
    static final int SUBSCRIBE = 120;
    static final int UNSUBSCRIBE = 130;
    static final int GET_SUBSCRIPTION_DATA = 140;
    static final int GET_BANNER = 200;

    static final String CID = "stub-cid-0001";

    // offers of the choices answer: value sent back on SUBSCRIBE, name, confirmation text
    static final int[] OFFER_VALUES = { 1001, 1002, 1003 };
    static final String[] OFFER_NAMES = {
        "Weekly pass - GBP 1.50/week",
        "Monthly pass - GBP 4.50/month",
        "Buy the game - GBP 3.00 once" };
    static final String[] OFFER_CONFIRMS = {
        "You will be charged GBP 1.50 a week until you unsubscribe. Continue?",
        "You will be charged GBP 4.50 a month until you unsubscribe. Continue?",
        "You will be charged GBP 3.00 once. Continue?" };

    /** What ALW asked, in order: "GET_CID", "GET_BANNER gameImage", "RESOURCES",
     *  "CHECK_SUBSCRIPTION", "GET_SUBSCRIPTION_CHOICES", "SUBSCRIBE 1001", ... */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Sent as the more-games URL ("" = none, so ALW asks no more-games question). */
    public String moreUrl;
    /** Message of the subscription check; non-empty makes ALW ask Yes/No before the choices. */
    public String checkMessage = "";
    /** Message shown when subscribing is refused. */
    public String refusalMessage = "Subscription refused: this is a stand-in licence server.";
    /** Resources sent when ALW holds another MD5: counted strings, colours and images (none by default). */
    public byte[] resources = { 0, 0, 0 };
    public String resourcesMd5 = "stub-resources-1";
    public boolean verbose = false;

    private final HttpServer server;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    answer(ex);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        moreUrl = "http://localhost:" + port() + "/more";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String kind;
        int code = 200;

        if (!"POST".equals(ex.getRequestMethod())) {
            if (ex.getRequestURI().getPath().startsWith("/more")) {
                kind = "MORE";                       // ALW's platformRequest(moreUrl)
                out.write("More games (licence stand-in)\n".getBytes("US-ASCII"));
            } else {
                kind = "GET_CID";                    // cidUrl + "?cid=<channelId>"
                out.writeUTF(CID);
            }
        } else {
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            in.readShort();                          // protoVersion
            in.readInt();                            // channelId
            in.readUTF();                            // auth key
            in.readUTF();                            // CID
            int state = in.readInt();
            kind = write(state, in, out);
            if (kind == null) {
                kind = "UNKNOWN " + state;
                code = 400;
            }
        }
        requests.add(kind);
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + kind);

        byte[] body = bytes.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Writes the answer ALW reads for this state; returns the request's kind (null = unknown). */
    private String write(int state, DataInputStream in, DataOutputStream out) throws IOException {
        switch (state) {
        case GET_BANNER: {                           // UTF name, short width, int size held
            String name = in.readUTF();
            out.write(0);                            // status OK
            if ("moreImage".equals(name)) {
                out.write(2);                        // record type 2: URL only
                out.writeUTF(moreUrl == null ? "" : moreUrl);
            } else {
                out.write(0);                        // no game image / banner
            }
            return "GET_BANNER " + name;
        }
        case RESOURCES: {                            // UTF md5 held, short width
            String md5 = in.readUTF();
            out.write(0);
            out.writeUTF(resourcesMd5);
            if (!resourcesMd5.equals(md5)) {
                out.writeInt(resources.length);
                out.write(resources);
            }
            return "RESOURCES";
        }
        case CHECK_SUBSCRIPTION:
            out.write(0);                            // status OK
            out.write(0);                            // substatus INVALID: not subscribed
            out.writeUTF(checkMessage);
            out.write(0);                            // tries: ALW keeps triesLeft = 0 + 1
            out.write(1);                            // not silent (0 would mean silent)
            out.writeShort(0);                       // trial seconds: no trial
            return "CHECK_SUBSCRIPTION";
        case GET_SUBSCRIPTION_CHOICES:
            out.write(0);
            out.writeUTF("Choose a subscription");
            out.write(OFFER_VALUES.length);
            for (int i = 0; i < OFFER_VALUES.length; i++) {
                out.writeInt(OFFER_VALUES[i]);
                out.writeUTF(OFFER_NAMES[i]);
                out.writeUTF(OFFER_CONFIRMS[i]);
            }
            return "GET_SUBSCRIPTION_CHOICES";
        case SUBSCRIBE: {                            // int value of the chosen offer
            int value = in.readInt();
            out.write(0);
            out.write(1);                            // substatus != 0: refused (0 would be subscribed)
            out.writeUTF(refusalMessage);
            out.write(0);                            // tries
            return "SUBSCRIBE " + value;
        }
        case UNSUBSCRIBE:
            out.write(0);
            out.write(0);
            out.writeUTF("You have no subscription.");
            return "UNSUBSCRIBE";
        case GET_SUBSCRIPTION_DATA:
            out.write(0);
            out.write(0);                            // autoSub: no unsubscribe item
            out.writeLong(0);
            out.writeUTF("");                        // expire date
            out.writeLong(0);
            out.writeUTF("");                        // type label
            out.writeUTF("None");                    // type text
            out.writeUTF("");                        // access label
            return "GET_SUBSCRIPTION_DATA";
        default:
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8931;
        LicenceServer s = new LicenceServer(port);
        s.verbose = true;
        System.out.println("Licence stand-in on http://127.0.0.1:" + s.port()
            + "/  (apiUrl .../api, cidUrl .../cid); refuses every licence");
    }
}
