// Stand-in for the township portal that userregister calls (the real one can't be had here).
// It keeps the registrations it accepted in memory and prints each OTP on its console in place of the SMS.
// Start: java stubs/Portal.java PORT   (listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Portal {
    static final Set<String> mobiles = new HashSet<>(), addresses = new HashSet<>();
    static final Map<String, String> otps = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath(), status;
            if (path.equals("/tsd_register_otp.jsp")) {
                status = register(q);
            } else if (path.equals("/tsd_validate_user.jsp")) {
                status = q.getOrDefault("user_otp", "").equals(otps.get(q.get("device_id"))) ? "1" : "2";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = ("<note><status>" + status + "</status></note>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Portal stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static String register(Map<String, String> q) {
        String address = q.get("type") + "|" + q.get("sector") + "|" + q.get("street") + "|" + q.get("qr_no");
        if (mobiles.contains(q.get("mob_no")) || addresses.contains(address)) {
            return "2";
        }
        mobiles.add(q.get("mob_no"));
        addresses.add(address);
        String otp = String.valueOf(10000 + random.nextInt(90000));
        otps.put(q.get("device_id"), otp);
        System.out.println("OTP for " + q.get("mob_no") + ": " + otp);
        return "1";
    }
}
