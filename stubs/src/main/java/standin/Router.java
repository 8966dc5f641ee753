/*
 * Stand-in for the LAN's UPnP router (a device): answers SSDP searches and WaifUPnP's
 * WANIPConnection actions over a table of port mappings, printing each; refuses ports below 1024.
 * Environment: LAN_IP (set by stubs/lan.sh), ROUTER_PORT (49000), ROUTER_EXTERNAL_IP (203.0.113.7).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router {
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    /** "TCP 25565" to "10.47.0.2:25565": external protocol and port to internal client and port. */
    private final Map<String, String> table = new ConcurrentSkipListMap<>();
    private final String externalIp = Objects.requireNonNullElse(System.getenv("ROUTER_EXTERNAL_IP"), "203.0.113.7");
    private MulticastSocket ssdp;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        new Router().start();
    }

    public void start() throws IOException {
        InetAddress lan = InetAddress.getByName(Objects.requireNonNull(System.getenv("LAN_IP"), "LAN_IP is unset: run inside stubs/lan.sh"));
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(lan));
        http = HttpServer.create(new InetSocketAddress(lan, Integer.parseInt(Objects.requireNonNullElse(System.getenv("ROUTER_PORT"), "49000"))), 0);
        // The description lists the service directly under the root device, whereas a real
        // Internet Gateway Device nests WANIPConnection inside WANDevice and WANConnectionDevice
        // entries.
        http.createContext("/description.xml", exchange -> respond(exchange, 200, "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + DEVICE
                + "</deviceType><serviceList><service><serviceType>" + SERVICE + "</serviceType><controlURL>/control</controlURL></service></serviceList></device></root>"));
        http.createContext("/control", this::control);
        http.start();
        String location = "http://" + lan.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml";
        Thread searches = new Thread(() -> answerSearches(location), "router-ssdp");
        searches.setDaemon(true);
        searches.start();
        System.out.println("[router] listening on " + location + ", external IP " + externalIp);
    }

    /** The current port mappings, for tests. */
    public Map<String, String> table() {
        return new TreeMap<>(table);
    }

    private void answerSearches(String location) {
        byte[] buffer = new byte[1536];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                // Only searches naming the gateway device or the WANIPConnection service, with
                // exactly one space after "ST:", get an answer, and it is sent at once; a real
                // UPnP device also answers ssdp:all and upnp:rootdevice and waits a random time up
                // to MX.
                String st = search.contains("ST: " + DEVICE) ? DEVICE : search.contains("ST: " + SERVICE) ? SERVICE : null;
                if (search.startsWith("M-SEARCH") && st != null) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nST: " + st + "\r\nUSN: uuid:stand-in-router::" + st
                            + "\r\nLOCATION: " + location + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                System.out.println("[router] SSDP: " + e);
            }
        }
    }

    private void control(HttpExchange exchange) throws IOException {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
        String action = header.substring(header.indexOf('#') + 1).replace("\"", "");
        Map<String, String> in = new TreeMap<>();
        Matcher argument = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (argument.find()) {
            in.put(argument.group(1), argument.group(2));
        }
        String key = in.get("NewProtocol") + " " + in.get("NewExternalPort");
        String mapping = table.get(key);
        String out = "";
        int fault = 0;
        if (action.equals("GetExternalIPAddress")) {
            out = "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>";
        } else if (action.equals("AddPortMapping") && Integer.parseInt(in.get("NewExternalPort")) < 1024) {
            fault = 718;
        } else if (action.equals("AddPortMapping")) {
            // Adding replaces any entry with the same protocol and port and ignores lease duration
            // and description, whereas a real router refuses with error 718 a mapping held by
            // another client.
            mapping = in.get("NewInternalClient") + ":" + in.get("NewInternalPort");
            table.put(key, mapping);
        } else if (mapping == null) {
            fault = 714;
        } else if (action.equals("DeletePortMapping")) {
            table.remove(key);
        } else {
            // Any other action name is answered as a port-mapping lookup, and the reply carries
            // only port and client, without the enabled flag, description and lease duration a
            // real GetSpecificPortMappingEntry returns.
            out = "<NewInternalPort>" + mapping.split(":")[1] + "</NewInternalPort><NewInternalClient>" + mapping.split(":")[0] + "</NewInternalClient>";
        }
        String error = fault == 714 ? "NoSuchEntryInArray" : "ConflictInMappingEntry";
        System.out.println("[router] " + action + (in.containsKey("NewProtocol") ? " " + key : " " + externalIp)
                + (fault != 0 ? " refused: " + fault + " " + error : action.equals("AddPortMapping") ? " -> " + mapping : ""));
        respond(exchange, fault != 0 ? 500 : 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + (fault != 0
                ? "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                        + "<errorCode>" + fault + "</errorCode><errorDescription>" + error + "</errorDescription></UPnPError></detail></s:Fault>"
                : "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + out + "</u:" + action + "Response>") + "</s:Body></s:Envelope>");
    }

    private static void respond(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
