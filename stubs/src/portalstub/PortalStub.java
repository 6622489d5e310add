// A stand-in for the alarm portal, for local runs and tests: an HTTP server on 127.0.0.1 that
// answers the app's FleXML POSTs from the state in PortalState (see PortalCommands).
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class PortalStub {
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final PortalState state;
    private final PortalCommands commands;

    private PortalStub(HttpServer server, PortalState state, boolean verbose) {
        this.server = server;
        this.state = state;
        this.commands = new PortalCommands(state, verbose);
    }

    /** Starts a stand-in seeded from ./stubs; port 0 picks a free port. */
    public static PortalStub start(int port) throws IOException {
        return start(port, Paths.get("stubs"), false);
    }

    public static PortalStub start(int port, Path dataDir, boolean verbose) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        PortalStub stub = new PortalStub(server, new PortalState(dataDir), verbose);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to put in the app's portal.url preference. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/portal";
    }

    public PortalState state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port] [data folder]; defaults 8089 and ./stubs. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs");
        PortalStub stub = start(port, dir, true);
        System.out.println("Portal stand-in listening on " + stub.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] out;
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/media/")
                    && path.indexOf('/', 7) < 0) {
                // message images, named by NOTIFICATION_IMAGE_URL
                try {
                    out = state.media(path.substring(7));
                } catch (IOException e) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
            } else if (exchange.getRequestMethod().equals("POST")) {
                byte[] request = exchange.getRequestBody().readAllBytes();
                String host = exchange.getRequestHeaders().getFirst("Host");
                synchronized (state) {
                    out = commands.handle(request, host != null ? host : "127.0.0.1:" + port());
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // FleXML frame: <FLEXML XML_COMPRESS XML_CLEN XML_LEN XML_CRC BIN_LEN BIN_CRC />, 0, XML
    // (gzip when XML_COMPRESS is 2), 0, binary. The CRCs are CRC32 of the plain XML and binary.

    /** A decoded request: the XML root and the binary part (never null). */
    static class Frame {
        Element root;
        byte[] binary;
    }

    /** Returns null when the frame, its lengths or its CRCs do not match. */
    static Frame decode(byte[] data) {
        try {
            int end = 0;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            Element header = parse(java.util.Arrays.copyOf(data, end));
            int compress = Integer.parseInt(header.getAttribute("XML_COMPRESS"));
            int clen = Integer.parseInt(header.getAttribute("XML_CLEN"));
            int len = Integer.parseInt(header.getAttribute("XML_LEN"));
            long xmlCrc = Long.parseLong(header.getAttribute("XML_CRC"));
            int binLen = Integer.parseInt(header.getAttribute("BIN_LEN"));
            long binCrc = Long.parseLong(header.getAttribute("BIN_CRC"));
            if (end + 1 + clen > data.length) {
                return null;
            }
            byte[] xml = java.util.Arrays.copyOfRange(data, end + 1, end + 1 + clen);
            if (compress == 2) {
                try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(xml))) {
                    xml = in.readAllBytes();
                }
            }
            int binStart = Math.min(end + 1 + clen + 1, data.length);
            byte[] binary = java.util.Arrays.copyOfRange(data, binStart, data.length);
            if (xml.length != len || crc(xml) != xmlCrc || binary.length != binLen
                    || (binLen > 0 && crc(binary) != binCrc)) {
                return null;
            }
            Frame frame = new Frame();
            frame.root = parse(xml);
            frame.binary = binary;
            return frame;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] encode(String xml, byte[] binary) throws IOException {
        byte[] plain = xml.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(plain);
        }
        String header = String.format("<FLEXML XML_COMPRESS=\"2\" XML_CLEN=\"%d\" XML_LEN=\"%d\" XML_CRC=\"%d\" BIN_LEN=\"%d\" BIN_CRC=\"%d\" />",
                zipped.size(), plain.length, crc(plain), binary.length, binary.length > 0 ? crc(binary) : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        zipped.writeTo(out);
        out.write(0);
        out.write(binary);
        return out.toByteArray();
    }

    static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
    }
}
