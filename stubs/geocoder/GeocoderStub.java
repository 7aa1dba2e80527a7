// Stand-in for the reverse-geocoding service the app names (maps.googleapis.com, geocode/xml):
// a small test server of this project, NOT Google's service. It answers latlng=LAT,LNG with the
// nearest point of its own data file (haversine distance, within 300 m), in the XML layout that
// TaskGeocode.Parse reads in order. Runs reach it through the JVM's http.proxyHost/http.proxyPort.
// Start: java stubs/geocoder/GeocoderStub.java stubs/geocoder/points.txt 8098
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GeocoderStub {
    static final double RADIUS_M = 300;
    static final double EARTH_RADIUS_M = 6371000;

    record Point(double lat, double lng, String street, String number, String locality) {}

    static final List<Point> points = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java GeocoderStub.java POINTS_FILE PORT");
            System.exit(2);
        }
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != 5) throw new IllegalArgumentException("bad line: " + line);
            points.add(new Point(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
                    f[2].trim(), f[3].trim(), f[4].trim()));
        }
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The context is matched on the path, so proxy-style absolute URIs land here too.
        server.createContext("/maps/api/geocode/xml", GeocoderStub::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort() + " (" + points.size() + " points)");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String xml;
        try {
            xml = answer(ex.getRequestURI().getRawQuery());
        } catch (RuntimeException e) {
            xml = "<GeocodeResponse><status>INVALID_REQUEST</status></GeocodeResponse>";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + xml.replaceAll("\\s*\n\\s*", ""));
        System.out.flush();
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Throws on a missing or bad latlng parameter. */
    static String answer(String query) {
        String latlng = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("latlng"))
                latlng = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        String[] ll = latlng.split(",");
        if (ll.length != 2) throw new IllegalArgumentException("latlng");
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) throw new IllegalArgumentException("latlng");

        Point best = null;
        double bestDist = Double.MAX_VALUE;
        for (Point p : points) {
            double d = distance(lat, lng, p.lat(), p.lng());
            if (d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        // One result at most comes back here, the nearest point within 300 m, whereas Google's
        // reverse geocoding can return several results for one position.
        if (best == null || bestDist > RADIUS_M)
            return "<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>";

        boolean hasNumber = !best.number().isEmpty();
        StringBuilder sb = new StringBuilder("<GeocodeResponse>\n <status>OK</status>\n <result>\n");
        sb.append("  <type>").append(hasNumber ? "street_address" : "route").append("</type>\n");
        String formatted = best.street() + (hasNumber ? ", " + best.number() : "") + ", " + best.locality();
        sb.append("  <formatted_address>").append(esc(formatted)).append("</formatted_address>\n");
        if (hasNumber) component(sb, best.number(), "street_number");
        component(sb, best.street(), "route");
        component(sb, best.locality(), "locality", "political");
        return sb.append(" </result>\n</GeocodeResponse>").toString();
    }

    static void component(StringBuilder sb, String name, String... types) {
        sb.append("  <address_component>\n   <long_name>").append(esc(name)).append("</long_name>\n");
        sb.append("   <short_name>").append(esc(name)).append("</short_name>\n");
        for (String t : types) sb.append("   <type>").append(t).append("</type>\n");
        sb.append("  </address_component>\n");
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
