/*
 * The starts and stops: each stand-in host runs as stubs/start.sh runs it, the jar in its
 * plugins/ folder, on this JVM's stand-in LAN and router. Runs after package.
 */
package quanotix.upnp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quanotix.upnp.StandInLan.await;
import static quanotix.upnp.StandInLan.mapped;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HostsIT {
    /**
     * The host's working folder, target/it/NAMEPORT, holding plugins/ and output.txt; every call
     * to start replaces it, so each test works on one host at a time.
     */
    private Path work;
    private Process host;
    private PrintStream console;

    private void start(String name, int port, boolean ownLan) throws Exception {
        // The folder name joins host and port, e.g. "bukkit25701", so the parameterised rows never
        // share a plugins folder, a data folder or an output file.
        work = Path.of("target/it", name + port);
        Files.createDirectories(work.resolve("plugins"));
        // REPLACE_EXISTING lets a rerun reuse a folder left by an earlier build; Files.copy would
        // otherwise throw FileAlreadyExistsException.
        Files.copy(Path.of("target/quanotix-upnp-1.0.0.jar"), work.resolve("plugins/quanotix-upnp.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Only the no-router test passes ownLan, and then the command is prefixed with
        // stubs/lan.sh; that host reports no UPnP gateway.
        List<String> command = new ArrayList<>(ownLan ? List.of("stubs/lan.sh") : List.of());
        // The main class comes from the name: "velocity" gives standin.VelocityHost. It runs on
        // this JVM's own java binary with the stub jar plus the listed host classpath, and gets
        // WORK and PORT as arguments.
        command.addAll(List.of(ProcessHandle.current().info().command().orElseThrow(), "-cp", "target/quanotix-upnp-1.0.0-stubs.jar"
                + File.pathSeparator + Files.readString(Path.of("target/host-classpath.txt")).trim(),
                "standin." + name.substring(0, 1).toUpperCase() + name.substring(1) + "Host", work.toString(), String.valueOf(port)));
        // Reading ROUTER loads StandInLan, whose static block starts the router before the host
        // process exists.
        StandInLan.ROUTER.table(); // the router listens first
        // Standard error is merged into standard output and both go to output.txt, the file that
        // send and the row checks poll; standard input stays a pipe.
        host = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(work.resolve("output.txt").toFile()).start();
        // Autoflush is on, so each println reaches the host's console at once instead of waiting
        // in a buffer until send times out.
        console = new PrintStream(host.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    private void send(String line, String expected) throws Exception {
        console.println(line);
        // The check is contains on the list of lines, so expected must match a whole output line
        // exactly. A matching line printed earlier satisfies it at once. The wait lasts up to 20
        // s, and the work path is shown on failure.
        await(() -> Files.readAllLines(work.resolve("output.txt")).contains(expected), work);
    }

    private void stop() throws InterruptedException {
        console.println("stop");
        assertTrue(host.waitFor(20, TimeUnit.SECONDS), "the host stops");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "bukkit   | 25701 | You do not have permission to use this command.     | plugins/QuanotixUPnP  | tab upnp              | [tab] status, retry, reload, close, add, remove",
        "bungee   | 25702 | You do not have permission to execute this command! | plugins/QuanotixUPnP  | unpn                  | Checking UPnP status...",
        "velocity | 25703 | Permission denied: /upnp                            | plugins/quanotix-upnp | tab upnp              | [tab] status, retry, reload, close, add, remove",
        "sponge   | 25704 | Permission denied: /upnp                            | config/quanotix-upnp  | upnp add  25804   UDP | [UPnP] Mapped port 25804 (UDP).",
        "sponge   | 25705 | Permission denied: /upnp                            | config/quanotix-upnp  | 'upnp   '             | Checking UPnP status...",
    })
    void startsRunsCommandsAndClosesEverythingAtStop(String name, int port, String refusal, String data, String line, String reply) throws Exception {
        // The extra rule port sits 100 above the host port, e.g. 25701 gives 25801, so no two rows
        // share a port on the one router.
        int extra = port + 100;
        start(name, port, false);
        // At enable the plugin maps the host port on both TCP and UDP; on timeout the router's
        // table is shown.
        await(() -> mapped("TCP", port) && mapped("UDP", port), StandInLan.ROUTER.table());
        send("upnp add " + extra + " TCP", "[UPnP] Mapped port " + extra + " (TCP).");
        send("unpn status", "• External IP: 203.0.113.7:" + port);
        send("tab upnp re", "[tab] retry, reload, remove");
        send("guest upnp status", refusal);
        // The guest is offered nothing, and joining an empty list leaves just "[tab] " with its
        // trailing space.
        send("guest tab upnp re", "[tab] ");
        // The trailing space leaves an empty last word, so every protocol matches.
        send("tab upnp add 25565 ", "[tab] BOTH, TCP, UDP");
        // Each row adds one host-specific line. The sponge rows check that extra spaces are
        // accepted: in "upnp add  25804   UDP", and in 'upnp   ', which is quoted so the CSV keeps
        // its trailing spaces.
        send(line, reply);
        stop();
        // Stopping must close both the host port and the added port, on both protocols.
        for (int closed : new int[] {port, extra}) {
            assertFalse(mapped("TCP", closed) || mapped("UDP", closed), StandInLan.ROUTER.table().toString());
        }
        // The rule added above was saved to config.json in the host's data folder; the data column
        // gives that folder for each host.
        assertTrue(Files.readString(work.resolve(data + "/config.json")).contains("\"port\": " + extra));
    }

    @Test
    void withoutRouterTheJobsSaySo() throws Exception {
        start("bukkit", 25706, true);
        send("upnp status", "[UPnP] No UPnP gateway detected on your network.");
        send("upnp add 25806", "[UPnP] Saved rule, but no UPnP gateway was found.");
        // Thirty minutes is the default retry interval, because this host's config was never
        // written.
        send("upnp retry", "[INFO] No UPnP-enabled router found. Will retry automatically in 30 min.");
        stop();
    }
}
