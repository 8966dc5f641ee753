/* The core's jobs, through UpnpCore as the entries build it; each test has ports of its own. */
package quanotix.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quanotix.upnp.StandInLan.await;
import static quanotix.upnp.StandInLan.mapped;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpnpCoreTest {
    static {
        // A static reference to ROUTER runs StandInLan's initializer, so the router is up before
        // the first UpnpCore is built.
        StandInLan.ROUTER.table(); // the router listens before any test touches UPnP
    }

    /**
     * JUnit gives each test a fresh folder, so names like "a" can repeat across tests. The router
     * is shared, which is why each test uses ports of its own.
     */
    @TempDir
    Path dir;
    /** Replies and log lines, colour codes removed. */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private UpnpCore core(String folder, String configJson) throws IOException {
        Files.createDirectories(dir.resolve(folder));
        // With null no file is written, and the core creates config.json with defaults, as
        // configDefaultsMissingKeysUnreadableFileAndDisabled checks.
        if (configJson != null) Files.writeString(dir.resolve(folder + "/config.json"), configJson);
        // Both consumers handed to UpnpCore add to lines, so awaitLine sees log output and replies
        // alike.
        return new UpnpCore(dir.resolve(folder), lines::add, lines::add);
    }

    /** A started core that has mapped its customPort. */
    private UpnpCore started(int customPort, String settings) throws Exception {
        // settings is appended after customPort, so it must begin with a comma, e.g. ", 'openTcp':
        // false". The 25565 passed to start is ignored, because useServerPort is false.
        UpnpCore core = core("a", "{'useServerPort': false, 'customPort': " + customPort + settings + "}");
        core.start(25565);
        awaitLine("UPnP mapped port " + customPort);
        return core;
    }

    private void run(UpnpCore core, String... args) {
        // Colour codes are stripped before replies are stored: "§." removes the section sign and
        // the one character after it, so "§aYes" becomes "Yes".
        core.handleCommand(args, reply -> lines.add(reply.replaceAll("§.", "")));
    }

    private void awaitLine(String line) throws Exception {
        // This matches a substring of any line seen, unlike HostsIT, which needs a whole output
        // line.
        await(() -> lines.stream().anyMatch(seen -> seen.contains(line)), lines);
    }

    private JsonElement config(String folder, String key) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(folder + "/config.json"))).getAsJsonObject().get(key);
    }

    @Test
    void autoMapsPrimaryAndExtraRulesButNotARuleOnThePrimary() throws Exception {
        // A retry interval of 0 is reported as "Every 1 min". The rules are an extra rule on 25601
        // written as lowercase 'udp', and a UDP rule on the primary 25600. Because openUdp is
        // false, the primary is mapped on TCP only, and its rule is not auto-mapped.
        UpnpCore core = core("a", "{'openUdp': false, 'retryIntervalMinutes': 0, 'extraPorts': ["
                + "{'port': 25601, 'protocol': 'udp'}, {'port': 25600, 'protocol': 'UDP'}]}");
        core.start(25600);
        awaitLine("UPnP mapped port 25601 (TCP: false, UDP: true)");
        assertTrue(mapped("TCP", 25600) && mapped("UDP", 25601));
        assertFalse(mapped("UDP", 25600) || mapped("TCP", 25601));
        run(core, "status");
        awaitLine("Auto-Retry: Every 1 min");
        // The add command does map a rule on the primary, even though start skipped it.
        run(core, "add", "25600", "udp");
        awaitLine("[UPnP] Mapped port 25600 (UDP).");
        assertTrue(mapped("UDP", 25600), "add maps a rule on the primary port");
    }

    @Test
    void configDefaultsMissingKeysUnreadableFileAndDisabled() throws Exception {
        core("new", null);
        // The parsed trees are compared, so whitespace and key order in the written file don't
        // matter. Gson's lenient parser accepts the single quotes.
        assertEquals(JsonParser.parseString("{'enabled': true, 'useServerPort': true, 'customPort': 25565, 'openTcp': true, 'openUdp': true,"
                + " 'retryIntervalMinutes': 30, 'extraPorts': []}"), JsonParser.parseString(Files.readString(dir.resolve("new/config.json"))));
        // Keys missing from the file are filled in: customPort keeps 25611, and
        // retryIntervalMinutes gets the default of 30.
        core("partial", "{'customPort': 25611}");
        assertEquals(25611, config("partial", "customPort").getAsInt());
        assertEquals(30, config("partial", "retryIntervalMinutes").getAsInt());
        // Truncated JSON is logged and the defaults are used, but the file on disk is left
        // untouched.
        core("broken", "{\"customPort\": ");
        awaitLine("Failed to read config.json, using defaults: ");
        assertEquals("{\"customPort\": ", Files.readString(dir.resolve("broken/config.json")), "a broken file is kept");
        UpnpCore core = core("disabled", "{'enabled': false}");
        core.start(25612);
        awaitLine("UPnP is disabled in config.json.");
        run(core, "reload");
        awaitLine("[UPnP] Config reloaded (UPnP is disabled).");
        // A disabled core maps nothing, either at start or at reload.
        assertFalse(mapped("TCP", 25612) || mapped("UDP", 25612));
    }

    @Test
    void customPortWithItsProtocolsAndStatus() throws Exception {
        UpnpCore core = started(25613, ", 'openTcp': false");
        // With no arguments the core runs status. TCP shows No because openTcp is false, and only
        // the custom port is active.
        run(core);
        awaitLine("[UPnP Status]\n• External IP: 203.0.113.7:25613\n• TCP Mapped: No\n• UDP Mapped: Yes\n• Active Ports: [25613]\n• Auto-Retry: Every 30 min");
    }

    @Test
    void retryMapsNowOrReportsRefusalOrNoPort() throws Exception {
        // Retry on a core that was never started maps the configured port at once.
        run(core("a", "{'useServerPort': false, 'customPort': 25614}"), "retry");
        awaitLine("[UPnP] Mapped ports [25614] -> 203.0.113.7");
        run(core("b", "{'useServerPort': false, 'customPort': 80}"), "retry");
        awaitLine("[UPnP] Failed to map port 80.");
        // A customPort of 0 counts as no valid port.
        run(core("c", "{'useServerPort': false, 'customPort': 0}"), "retry");
        awaitLine("[UPnP] No valid port configured or open yet.");
    }

    @Test
    void reloadClosesRereadsAndRestarts() throws Exception {
        UpnpCore core = started(25615, "");
        // The config is rewritten while the core runs. Reload must close 25615, map 25616 and take
        // up the 5-minute interval.
        Files.writeString(dir.resolve("a/config.json"), "{'useServerPort': false, 'customPort': 25616, 'retryIntervalMinutes': 5}");
        run(core, "reload");
        awaitLine("[UPnP] Config reloaded! Auto-retry active every 5 min.");
        awaitLine("UPnP mapped port 25616");
        assertFalse(mapped("TCP", 25615) || mapped("UDP", 25615));
    }

    @Test
    void closeClosesEveryMapping() throws Exception {
        UpnpCore core = started(25617, "");
        run(core, "close");
        awaitLine("[UPnP] Closed all UPnP port mappings and paused auto-retry.");
        assertFalse(mapped("TCP", 25617) || mapped("UDP", 25617));
        // A second close finds nothing left to close.
        run(core, "close");
        awaitLine("[UPnP] No active UPnP port mappings to close.");
    }

    @Test
    void addValidatesSavesBeforeMappingAndKeepsOneRulePerPort() throws Exception {
        UpnpCore core = core("a", null);
        run(core, "add");
        awaitLine("Usage: /upnp add <port> [TCP|UDP|BOTH]");
        // 70000 falls outside 1 to 65535 and is rejected.
        run(core, "add", "70000");
        awaitLine("[UPnP] Port must be a number between 1 and 65535.");
        // The protocol is uppercased before it is checked, so the error message shows 'TCPX'.
        run(core, "add", "25618", "tcpx");
        awaitLine("[UPnP] Invalid protocol 'TCPX'. Use TCP, UDP, or BOTH.");
        // With no protocol given, the rule uses BOTH.
        run(core, "add", "25618");
        awaitLine("[UPnP] Mapped port 25618 (BOTH).");
        assertTrue(mapped("TCP", 25618) && mapped("UDP", 25618));
        // Adding 25618 again as UDP replaces its BOTH rule in place, keeping one rule per port.
        // The rule on 100 is saved even though mapping it fails.
        run(core, "add", "25618", "udp");
        run(core, "add", "100", "TCP");
        awaitLine("[UPnP] Saved rule, but failed to map port 100.");
        assertEquals(JsonParser.parseString("[{'port': 25618, 'protocol': 'UDP'}, {'port': 100, 'protocol': 'TCP'}]"), config("a", "extraPorts"));
    }

    @Test
    void removeDropsTheRuleAndClosesBothProtocols() throws Exception {
        UpnpCore core = core("a", null);
        run(core, "remove");
        awaitLine("Usage: /upnp remove <port>");
        run(core, "add", "25619");
        awaitLine("[UPnP] Mapped port 25619 (BOTH).");
        // Removing 25619 closes it on both TCP and UDP.
        run(core, "remove", "25619");
        awaitLine("[UPnP] Removed and closed port 25619.");
        assertFalse(mapped("TCP", 25619) || mapped("UDP", 25619));
        // The rule is also dropped from config.json, leaving an empty array.
        assertEquals(0, config("a", "extraPorts").getAsJsonArray().size());
    }

    @Test
    void unknownSubcommand() throws Exception {
        run(core("a", null), "open");
        awaitLine("Unknown subcommand. Use: status, retry, reload, close, add, remove");
    }

    @Test
    void tabCompletesSubcommandsAndAddProtocols() throws Exception {
        UpnpCore core = core("a", null);
        // Subcommand prefixes match without regard to case: "RE" gives retry, reload and remove,
        // in the order they are listed.
        assertEquals(List.of("retry", "reload", "remove"), core.tabComplete(new String[] {"RE"}));
        assertEquals(List.of("BOTH", "TCP", "UDP"), core.tabComplete(new String[] {"add", "25565", ""}));
        assertEquals(List.of("UDP"), core.tabComplete(new String[] {"ADD", "25565", "u"}));
        // Only add offers protocols as its third word; remove offers nothing there.
        assertEquals(List.of(), core.tabComplete(new String[] {"remove", "25565", ""}));
    }
}
