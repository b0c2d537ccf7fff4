// Stand-in for the leak-test service at leaktest.example, which can't be had here. It does the
// service's work on this machine, with the JDK alone: DNS on 127.0.0.1:53 (UDP) answers every name
// under leaktest.example with 127.0.0.1 and records which address asked for the names of each test
// id; HTTPS on 127.0.0.1:443 answers /dnsleak/test/<id>?json with the address that asks, those
// resolvers, their networks from networks.csv and a conclusion. with-service.sh starts it.
// Usage: java LeakTestService.java <keystore.jks> <networks.csv>
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LeakTestService {
    static final String ZONE = "leaktest.example";
    static final Map<String, Set<String>> resolversById = new ConcurrentHashMap<>();
    static final List<String[]> networks = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1])))
            if (!line.startsWith("#") && !line.isBlank()) networks.add(line.split(",", -1));

        char[] password = "leaktest".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/dnsleak/test/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/dnsleak/test/".length());
            byte[] body = report(id, exchange.getRemoteAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        https.start();

        DatagramSocket dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening");
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket query = new DatagramPacket(buffer, buffer.length);
            dns.receive(query);
            try {
                byte[] reply = answer(buffer, query.getAddress().getHostAddress());
                dns.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (RuntimeException malformed) {
                // A query that can't be read gets no answer.
            }
        }
    }

    // A DNS reply with the query's id and question: an A record of 127.0.0.1 for an A query in the
    // zone, no records for other types in it, and REFUSED outside it, so the resolver asks the next
    // nameserver.
    static byte[] answer(byte[] query, String from) {
        List<String> labels = new ArrayList<>();
        int p = 12;
        for (; query[p] != 0; p += query[p] + 1)
            labels.add(new String(query, p + 1, query[p], StandardCharsets.US_ASCII).toLowerCase());
        int type = (query[p + 1] & 0xff) << 8 | query[p + 2] & 0xff;
        String name = String.join(".", labels);
        boolean inZone = name.equals(ZONE) || name.endsWith("." + ZONE);
        if (inZone && labels.size() == 4)
            resolversById.computeIfAbsent(labels.get(1), id -> ConcurrentHashMap.newKeySet()).add(from);
        boolean a = inZone && type == 1;

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(query, 0, 2);
        reply.write((inZone ? 0x84 : 0x80) | query[2] & 1);
        reply.write(inZone ? 0 : 5);
        reply.writeBytes(new byte[] {0, 1, 0, (byte) (a ? 1 : 0), 0, 0, 0, 0});
        reply.write(query, 12, p + 5 - 12);
        if (a) reply.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 0, 0, 4, 127, 0, 0, 1});
        return reply.toByteArray();
    }

    // The JSON the app reads: the client's row, a row for each resolver that asked for the id's
    // names, and a conclusion whose "ip" holds the verdict; an error object for an unknown id.
    static String report(String id, String client) throws IOException {
        Set<String> resolvers = resolversById.get(id);
        if (resolvers == null)
            return "{\"error\": \"No DNS queries were seen for test " + id.replace("\"", "'") + ". Please run the test again.\"}";
        String[] clientNetwork = network(client);
        List<String> rows = new ArrayList<>();
        rows.add(row("ip", client, clientNetwork));
        boolean shared = true;
        for (String resolver : resolvers) {
            String[] resolverNetwork = network(resolver);
            rows.add(row("dns", resolver, resolverNetwork));
            shared &= resolverNetwork[3].equals(clientNetwork[3]);
        }
        rows.add(row("conclusion", shared
                ? "No DNS leak: every resolver that asked is in your own network."
                : "DNS may be leaking: some resolvers that asked are outside your network.", new String[] {"", "", "", ""}));
        return "[" + String.join(",", rows) + "]";
    }

    static String row(String type, String ip, String[] network) {
        return String.format("{\"type\": \"%s\", \"ip\": \"%s\", \"country\": \"%s\", \"country_name\": \"%s\", \"asn\": \"%s\"}",
                type, ip, network[1], network[2], network[3]);
    }

    // The networks.csv row (network in CIDR, country code, country name, ASN) that holds the
    // address, or empty values.
    static String[] network(String ip) throws IOException {
        byte[] address = InetAddress.getByName(ip).getAddress();
        for (String[] row : networks) {
            String[] cidr = row[0].split("/");
            byte[] net = InetAddress.getByName(cidr[0]).getAddress();
            int shift = net.length * 8 - Integer.parseInt(cidr[1]);
            if (net.length == address.length
                    && new BigInteger(1, net).shiftRight(shift).equals(new BigInteger(1, address).shiftRight(shift)))
                return row;
        }
        return new String[] {ip, "", "", ""};
    }
}
