/*
 * ControlCenterStub - a STAND-IN for the ChiamaTaxi control centre, written for this project's runs
 * and tests. It is not the real control centre and shares no code with it.
 *
 * A small SOAP 1.1 (ASMX-like) server on the JDK HTTP server, bound to 127.0.0.1. It answers the
 * seven operations of it.selbera.chiamataxiclient.controlcenter.ControlCenterWebService from its
 * own config (a properties file, each key overridable with --key=value) and its own street data
 * file (addresses.txt: change rows with row versions, read once at start).
 *
 *   java stubs/controlcenter/ControlCenterStub.java stubs/controlcenter/controlcenter.properties [--key=value ...]
 *
 * stdout: "listening on http://127.0.0.1:PORT/PATH" once ready, then one line per request
 * (the one-way TraceCall, UnknownAddress and UncaughtException lines say what they carried).
 *
 * Responses are written without whitespace between tags: the app's pull parser reads children
 * strictly by position and would trip over whitespace text.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControlCenterStub {

    static final String NS = "http://controlcenter.chiamataxiclient.it";
    static final String SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final DateTimeFormatter XSD_DATETIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");

    /** One change row of the data file. Street: id, zip, type, name. Alias: id, street id, name. */
    record Change(long rowVersion, String changeType, boolean alias, String[] fields) {}

    static final Properties conf = new Properties();
    static final List<Change> changes = new ArrayList<>();
    static final TreeMap<Integer, String[]> streets = new TreeMap<>();
    static final TreeMap<Integer, String[]> aliases = new TreeMap<>();
    static long maxRowVersion = 0;

    /** A SOAP fault to send back (HTTP 500). */
    static class Fault extends Exception {
        final String code;
        Fault(String code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].startsWith("--")) {
            System.err.println("usage: java ControlCenterStub.java CONFIG.properties [--key=value ...]");
            System.exit(2);
        }
        Path confFile = Paths.get(args[0]).toAbsolutePath();
        try (Reader r = Files.newBufferedReader(confFile, StandardCharsets.UTF_8)) {
            conf.load(r);
        }
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (!args[i].startsWith("--") || eq < 0) {
                System.err.println("bad argument (want --key=value): " + args[i]);
                System.exit(2);
            }
            conf.setProperty(args[i].substring(2, eq), args[i].substring(eq + 1));
        }
        readAddresses(confFile.getParent().resolve(cfg("addresses.file")));

        String path = cfg("path");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(cfg("port"))), 0);
        server.createContext(path, ControlCenterStub::handle);
        server.start();
        out("listening on http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    static String cfg(String key) {
        String value = conf.getProperty(key);
        if (value == null)
            throw new IllegalStateException("missing config key: " + key);
        return value.trim();
    }

    static int cfgInt(String key) { return Integer.parseInt(cfg(key)); }

    static void out(String line) { System.out.println(line); System.out.flush(); }

    // ---- data file ----

    static void readAddresses(Path file) throws Exception {
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] columns = line.split("\\|", -1);
            boolean ok = columns.length >= 4 && columns[1].matches("[IUD]") && columns[2].matches("[AL]");
            if (ok) {
                boolean del = columns[1].equals("D"), alias = columns[2].equals("L");
                int expected = del ? 4 : (alias ? 6 : 7);
                ok = columns.length == expected;
            }
            if (!ok)
                throw new IllegalArgumentException(file + ":" + lineNo + ": bad row: " + line);
            String[] fields = new String[columns.length - 3];
            System.arraycopy(columns, 3, fields, 0, fields.length);
            changes.add(new Change(Long.parseLong(columns[0]), columns[1], columns[2].equals("L"), fields));
        }
        changes.sort(Comparator.comparingLong(Change::rowVersion));
        // The current rows: every change applied in row-version order.
        for (Change ch : changes) {
            TreeMap<Integer, String[]> table = ch.alias() ? aliases : streets;
            int id = Integer.parseInt(ch.fields()[0]);
            if (ch.changeType().equals("D"))
                table.remove(id);
            else
                table.put(id, ch.fields());
            maxRowVersion = Math.max(maxRowVersion, ch.rowVersion());
        }
    }

    // ---- HTTP / SOAP ----

    static void handle(HttpExchange ex) {
        int status = 200;
        String body;
        try {
            if (!ex.getRequestURI().getPath().equals(cfg("path")))
                throw new Fault("soap:Client", "No such service: " + ex.getRequestURI().getPath());
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization")))
                throw new Fault("soap:Client", "Access denied: wrong or missing credentials.");
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            action = action == null ? "" : action.replace("\"", "").trim();
            String op = action.startsWith(NS + "/") ? action.substring(NS.length() + 1) : action;
            Element req = requestElement(ex);
            switch (op) {
                case "Register_1_1_0": body = register(expect(req, "Register_1_1_0Request")); break;
                case "GetLastVersion": body = getLastVersion(expect(req, "GetLastVersionRequest")); break;
                case "FullAddressDatabase": body = fullAddressDatabase(expect(req, "FullAddressDatabaseRequest")); break;
                case "AddressDatabaseUpdates": body = addressDatabaseUpdates(expect(req, "AddressDatabaseUpdatesRequest")); break;
                case "TraceCall": body = traceCall(expect(req, "TraceCallRequest")); break;
                case "UnknownAddress": body = unknownAddress(expect(req, "UnknownAddressRequest")); break;
                case "UncaughtException": body = uncaughtException(expect(req, "UncaughtExceptionRequest")); break;
                default:
                    throw new Fault("soap:Client",
                            "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
            }
        } catch (Fault f) {
            status = 500;
            body = fault(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = fault("soap:Server", "Server was unable to process request. " + e);
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAPENV + "\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        try {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("write failed: " + e);
        } finally {
            ex.close();
        }
    }

    static boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            return false;
        String pair;
        try { pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return false; }
        int colon = pair.indexOf(':');
        return colon >= 0 && pair.substring(0, colon).equals(cfg("username"))
                && pair.substring(colon + 1).equals(cfg("password"));
    }

    /** The first element inside soap:Body of the request. */
    static Element requestElement(HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc;
        try {
            doc = f.newDocumentBuilder().parse(ex.getRequestBody());
        } catch (Exception e) {
            throw new Fault("soap:Client", "Request is not valid XML: " + e.getMessage());
        }
        Element env = doc.getDocumentElement();
        if (!"Envelope".equals(env.getLocalName()) || !SOAPENV.equals(env.getNamespaceURI()))
            throw new Fault("soap:VersionMismatch", "Not a SOAP 1.1 envelope.");
        Element body = child(env, "Body");
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e)
                return e;
        throw new Fault("soap:Client", "Empty SOAP body.");
    }

    static Element expect(Element req, String name) throws Fault {
        if (!name.equals(req.getLocalName()) || !NS.equals(req.getNamespaceURI()))
            throw new Fault("soap:Client", "Expected {" + NS + "}" + name + ", got {"
                    + req.getNamespaceURI() + "}" + req.getLocalName() + ".");
        return req;
    }

    static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && name.equals(e.getLocalName()))
                return e;
        return null;
    }

    /** Text of a child element; "" when absent or empty (the client writes null as empty). */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    // ---- XML writing ----

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Appends <name>value</name>; nothing when value is null (an optional field left out). */
    static void el(StringBuilder sb, String name, Object value) {
        if (value != null)
            sb.append('<').append(name).append('>').append(esc(value.toString())).append("</").append(name).append('>');
    }

    static void resultInfo(StringBuilder sb, int code, String description) {
        sb.append("<ResultInfo>");
        el(sb, "ResultCode", code);
        el(sb, "ResultDescription", description);
        sb.append("</ResultInfo>");
    }

    static String fault(String code, String message) {
        out("Fault code=" + code + " message=" + q(message));
        return "<soap:Fault><faultcode>" + esc(code) + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></soap:Fault>";
    }

    /** A value quoted for the stdout lines. */
    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }

    // ---- operations ----

    static String register(Element req) {
        Element app = child(req, "ApplicationInfo");
        String pkg = text(app, "Package");
        String device = text(app, "DeviceIdentifier");
        boolean accepted = pkg.equals(cfg("package"));  // else refused with ResultCode 1
        // The same device always gets the same id (an absent identifier counts as "").
        String userId = UUID.nameUUIDFromBytes(("device:" + device).getBytes(StandardCharsets.UTF_8)).toString();
        StringBuilder sb = new StringBuilder("<Register_1_1_0Response xmlns=\"" + NS + "\">");
        if (accepted) {
            resultInfo(sb, 0, "Registrazione effettuata");
            el(sb, "UserId", userId);
            sb.append("<SIPInfo>");
            el(sb, "SIPServer", cfg("sip.server"));
            el(sb, "SIPServerNumber", cfg("sip.servernumber"));
            el(sb, "STUNServer", cfg("stun.server"));
            el(sb, "SIPNumber", cfg("sip.number"));
            el(sb, "SIPUserName", cfg("sip.username"));
            el(sb, "SIPPassword", cfg("sip.password"));
            sb.append("</SIPInfo>");
        } else { // UserId and SIPInfo are optional on the client: left out on refusal.
            resultInfo(sb, 1, "Registrazione rifiutata: applicazione sconosciuta (" + pkg + ")");
        }
        // SystemParameters and CurrentMaxAddressUpdateRowVersion are required by the client.
        sb.append("<SystemParameters>");
        el(sb, "AddressUpdateTimeoutMinutes", cfgInt("addressupdate.timeoutminutes"));
        el(sb, "MaxAddressUpdatesEachBlock", cfgInt("addressupdate.maxeachblock"));
        sb.append("</SystemParameters>");
        el(sb, "CurrentMaxAddressUpdateRowVersion", maxRowVersion);
        sb.append("</Register_1_1_0Response>");
        out("Register package=" + q(pkg) + " device=" + q(device) + " result=" + (accepted ? 0 : 1)
                + (accepted ? " user=" + q(userId) : "") + " rowversion=" + maxRowVersion);
        return sb.toString();
    }

    static String getLastVersion(Element req) {
        String sent = text(child(req, "ApplicationInfo"), "VersionCode");
        Integer client = sent.matches("-?\\d{1,9}") ? Integer.valueOf(sent) : null;
        int latest = cfgInt("latest.versioncode");
        boolean mandatory = Boolean.parseBoolean(cfg("latest.mandatory"));
        StringBuilder sb = new StringBuilder("<GetLastVersionResponse xmlns=\"" + NS + "\">");
        int code;
        if (client == null || client > latest) {
            code = 2;
            resultInfo(sb, code, "Versione sconosciuta (" + sent + ")");
        } else if (client == latest) {
            code = 1;
            resultInfo(sb, code, "Versione aggiornata");
        } else {
            code = 0;
            resultInfo(sb, code, "Nuova versione disponibile");
            sb.append("<VersionInfo>");
            el(sb, "VersionCode", latest);
            el(sb, "DownloadURL", cfg("latest.downloadurl"));
            el(sb, "Mandatory", mandatory);
            sb.append("</VersionInfo>");
        }
        sb.append("</GetLastVersionResponse>");
        out("GetLastVersion user=" + q(text(req, "UserId")) + " versioncode=" + q(sent) + " latest=" + latest
                + " result=" + code + (code == 0 ? " mandatory=" + mandatory : ""));
        return sb.toString();
    }

    static String fullAddressDatabase(Element req) {
        StringBuilder sb = new StringBuilder("<FullAddressDatabaseResponse xmlns=\"" + NS + "\">");
        resultInfo(sb, 0, "OK");
        // An array wrapper must hold at least one element on the client: an empty one is left out.
        if (!streets.isEmpty()) {
            sb.append("<Address>");
            for (String[] s : streets.values()) {
                sb.append("<AddressDetail>");
                el(sb, "ID", s[0]);
                el(sb, "ZipCode", s[1]);
                el(sb, "Type", s[2]);
                el(sb, "Name", s[3]);
                sb.append("</AddressDetail>");
            }
            sb.append("</Address>");
        }
        if (!aliases.isEmpty()) {
            sb.append("<AddressAlias>");
            for (String[] a : aliases.values()) {
                sb.append("<AddressAliasDetail>");
                el(sb, "IDAlias", a[0]);
                el(sb, "IDAddress", a[1]);
                el(sb, "Name", a[2]);
                sb.append("</AddressAliasDetail>");
            }
            sb.append("</AddressAlias>");
        }
        sb.append("</FullAddressDatabaseResponse>");
        out("FullAddressDatabase user=" + q(text(req, "UserId")) + " streets=" + streets.size()
                + " aliases=" + aliases.size() + " rowversion=" + maxRowVersion);
        return sb.toString();
    }

    static String addressDatabaseUpdates(Element req) throws Fault {
        String sent = text(req, "LastAddressUpdateRowVersion");
        long last;
        try {
            last = sent.isEmpty() ? 0 : Long.parseLong(sent);
        } catch (NumberFormatException e) {
            throw new Fault("soap:Client", "Invalid LastAddressUpdateRowVersion: " + sent);
        }
        int max = cfgInt("addressupdate.maxeachblock");
        StringBuilder rows = new StringBuilder(), sentVersions = new StringBuilder();
        int count = 0;
        for (Change ch : changes) {
            if (ch.rowVersion() <= last)
                continue;
            if (count++ == max)
                break;
            String[] f = ch.fields();
            boolean del = ch.changeType().equals("D");
            rows.append("<AddressUpdateDetail>");
            el(rows, "RowVersion", ch.rowVersion());
            el(rows, "ChangeType", ch.changeType());
            if (!ch.alias()) {
                el(rows, "AddressID", f[0]);
                if (!del) {
                    el(rows, "AddressZipCode", f[1]);
                    el(rows, "AddressType", f[2]);
                    el(rows, "AddressName", f[3]);
                }
            } else {
                el(rows, "AddressAliasID", f[0]);
                if (!del) {
                    el(rows, "AddressAliasAddressID", f[1]);
                    el(rows, "AddressAliasName", f[2]);
                }
            }
            rows.append("</AddressUpdateDetail>");
            sentVersions.append(sentVersions.length() == 0 ? "" : ",").append(ch.rowVersion());
        }
        StringBuilder sb = new StringBuilder("<AddressDatabaseUpdatesResponse xmlns=\"" + NS + "\">");
        resultInfo(sb, 0, "OK");
        if (rows.length() > 0)
            sb.append("<Update>").append(rows).append("</Update>");
        sb.append("</AddressDatabaseUpdatesResponse>");
        out("AddressDatabaseUpdates user=" + q(text(req, "UserId")) + " last=" + last
                + " sent=" + (sentVersions.length() == 0 ? "none" : sentVersions));
        return sb.toString();
    }

    // One-way operations: an empty Body back, and a line saying what they carried.

    static String traceCall(Element req) {
        Element address = child(req, "Address");
        out("TraceCall user=" + q(text(req, "UserId")) + " route=" + q(text(address, "Route"))
                + " streetnumber=" + q(text(address, "StreetNumber")) + " callid=" + q(text(req, "CallId")));
        return "";
    }

    static String unknownAddress(Element req) {
        out("UnknownAddress user=" + q(text(req, "UserId")) + " address=" + q(text(req, "Address")));
        return "";
    }

    static String uncaughtException(Element req) throws Fault {
        Element app = child(req, "ApplicationInfo");
        Element info = child(req, "ExceptionInfo");
        String timestamp = text(info, "Timestamp");
        if (!timestamp.isEmpty()) {
            try {
                timestamp = OffsetDateTime.parse(timestamp, XSD_DATETIME).toString();
            } catch (Exception e) {
                throw new Fault("soap:Client", "Invalid xsd:dateTime in Timestamp: " + timestamp);
            }
        }
        Element trace = child(info, "StackTrace");
        Element log = child(info, "Log");
        String firstLine = trace == null ? "" : trace.getTextContent().strip().split("\\R", 2)[0];
        out("UncaughtException user=" + q(text(req, "UserId")) + " package=" + q(text(app, "Package"))
                + " versioncode=" + q(text(app, "VersionCode")) + " android=" + q(text(req, "AndroidVersion"))
                + " timestamp=" + q(timestamp) + " stacktrace-first-line=" + q(firstLine)
                + " loglength=" + (log == null ? 0 : log.getTextContent().length()));
        return "";
    }
}
