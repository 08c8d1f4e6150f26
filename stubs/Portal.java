// Stand-in for the township portal that userregister calls (the real one can't be had here).
// It keeps the registrations it accepted in memory and prints each OTP on its console in place of the SMS.
// It serves HTTPS as portal.example, with a key that it makes with keytool when KEYSTORE is missing
// (password "portal"), and reaches the app as its HTTPS proxy: PORT tunnels each CONNECT to that server.
// Start: java stubs/Portal.java PORT KEYSTORE   (listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Portal {
    static final Set<String> mobiles = new HashSet<>(), addresses = new HashSet<>();
    static final Map<String, String> otps = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        char[] password = "portal".toCharArray();
        if (!new File(args[1]).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", args[1],
                    "-storepass", "portal", "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=portal.example",
                    "-ext", "SAN=dns:portal.example").start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[1]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Portal stand-in listening on 127.0.0.1:" + proxy.getLocalPort());
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
    }

    /** Answers the client's CONNECT and then passes the bytes both ways between it and the HTTPS server. */
    static void tunnel(Socket client, int port) {
        try (client; Socket portal = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            for (int b, ends = 0; ends < 4 && (b = in.read()) != -1; ) {
                ends = b == '\r' || b == '\n' ? ends + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(portal.getOutputStream());
                } catch (Exception e) {
                }
            }).start();
            portal.getInputStream().transferTo(client.getOutputStream());
        } catch (Exception e) {
        }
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
