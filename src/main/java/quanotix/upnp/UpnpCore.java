/*
 * Keeps UPnP gateway port mappings for a game server, driven by a JSON config and an admin command
 * shared by every platform entry. start records the server port and launches a single daemon
 * thread that maps the primary port and every extra rule, once immediately and then every retry
 * interval. stop cancels that thread and closes everything recorded in mappedPorts. Command
 * handlers reply at once and do the gateway work on the common pool, so later replies may arrive
 * from other threads. The config object is shared by all paths and written back to disk whenever
 * it is loaded or an extra rule is added or removed.
 */
package quanotix.upnp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.simtechdata.waifupnp.UPnP;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class UpnpCore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configFile;
    private final Consumer<String> infoLogger;
    private final Consumer<String> errorLogger;

    /**
     * A single extra port rule with its own protocol choice.
     */
    public static class PortRule {
        public int port;
        public String protocol; // "TCP", "UDP", or "BOTH"

        /**
         * The empty constructor lets Gson build rules read from the file, where protocol keeps
         * whatever case was written, which is why the checks below ignore case.
         */
        public PortRule() {}

        /**
         * Upper-casing here means rules created by the add command are always stored as TCP, UDP
         * or BOTH.
         */
        public PortRule(int port, String protocol) {
            this.port = port;
            this.protocol = protocol.toUpperCase();
        }

        /**
         * BOTH counts as both protocols; a null or unrecognised protocol makes both checks false,
         * so such a rule maps nothing and logs a failure.
         */
        public boolean isTcp() { return "TCP".equalsIgnoreCase(protocol) || "BOTH".equalsIgnoreCase(protocol); }
        public boolean isUdp() { return "UDP".equalsIgnoreCase(protocol) || "BOTH".equalsIgnoreCase(protocol); }
    }

    /**
     * The field initializers are the defaults: Gson uses the implicit no-arg constructor, so keys
     * missing from the file keep these values.
     */
    public static class ModConfig {
        public boolean enabled = true;
        public boolean useServerPort = true;
        public int customPort = 25565;
        public boolean openTcp = true;
        public boolean openUdp = true;
        public int retryIntervalMinutes = 30;

        // Additional ports the admin configured via commands or by editing config
        // directly. Each entry carries its own protocol so e.g. port 25565 can
        // be TCP-only while port 19132 is UDP-only.
        public List<PortRule> extraPorts = new ArrayList<>();
    }

    /**
     * Holds only port numbers, not protocols, which is why closing always releases both TCP and
     * UDP for each entry. It is filled by openPortWithProtocol and emptied by closeAllPorts and
     * the remove command.
     */
    private final Set<Integer> mappedPorts = new HashSet<>();
    private ModConfig config;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> refreshTask;
    private int activeServerPort = 25565;

    public UpnpCore(Path dataFolder, Consumer<String> infoLogger, Consumer<String> errorLogger) {
        this.configFile = dataFolder.resolve("config.json");
        this.infoLogger = infoLogger;
        this.errorLogger = errorLogger;
        // loadConfig also assigns the field itself, because saveConfig serializes the field rather
        // than a return value.
        this.config = loadConfig();
    }

    public void start(int serverPort) {
        this.activeServerPort = serverPort;
        startAutoRefreshTask();
    }

    public void stop() {
        stopAutoRefreshTask();
        closeAllPorts();
    }

    private synchronized void startAutoRefreshTask() {
        // Cancelling any earlier task first keeps at most one scheduler alive, so reload and
        // repeated starts never stack timers.
        stopAutoRefreshTask();

        if (!config.enabled) {
            infoLogger.accept("UPnP is disabled in config.json.");
            return;
        }

        int primaryPort = resolvePrimaryPort();
        // With useServerPort off and a customPort of zero or less, nothing is scheduled.
        if (primaryPort <= 0) return;

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "QuanotixUPnP-AutoRetry");
            // A daemon thread, so a lingering scheduler cannot keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

        // Clamped so a configured 0 or negative interval runs every minute; a non-positive period
        // would make scheduleAtFixedRate throw.
        long intervalMinutes = Math.max(1, config.retryIntervalMinutes);
        refreshTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                int port = resolvePrimaryPort();
                if (port <= 0) return;

                // A protocol that is switched off counts as mapped, so with openTcp false and UDP
                // already mapped this is true; the result only decides whether to log, since every
                // run remaps anyway.
                boolean alreadyMapped =
                        (!config.openTcp || UPnP.isMappedTCP(port))
                                && (!config.openUdp || UPnP.isMappedUDP(port));

                if (!alreadyMapped) {
                    infoLogger.accept("[UPnP Auto-Retry] Port " + port + " is not mapped. Attempting to map configured ports...");
                }
                openConfiguredPorts(port);
            } catch (Exception e) {
                // Catching here keeps the timer alive, because an exception escaping a fixed-rate
                // task cancels all later runs.
                errorLogger.accept("[UPnP Auto-Retry] Unexpected error: " + e.getMessage());
            }
        }, 0, intervalMinutes, TimeUnit.MINUTES);
    }

    private synchronized void stopAutoRefreshTask() {
        if (refreshTask != null) {
            // cancel(false) lets a run in progress finish; shutdownNow then interrupts the thread
            // and drops anything queued.
            refreshTask.cancel(false);
            refreshTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private int resolvePrimaryPort() {
        return config.useServerPort ? activeServerPort : config.customPort;
    }

    public void handleCommand(String[] args, Consumer<String> reply) {
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            reply.accept("§eChecking UPnP status...");
            CompletableFuture.runAsync(() -> {
                if (!UPnP.isUPnPAvailable()) {
                    reply.accept("§c[UPnP] No UPnP gateway detected on your network.");
                    return;
                }
                String externalIp = UPnP.getExternalIP();
                int port = resolvePrimaryPort();
                // A non-positive port skips the gateway queries and reports both protocols as
                // unmapped.
                boolean tcpOpen = port > 0 && UPnP.isMappedTCP(port);
                boolean udpOpen = port > 0 && UPnP.isMappedUDP(port);

                reply.accept(String.format(
                        "§a[UPnP Status]\n§7• External IP: §f%s:%d\n§7• TCP Mapped: %s\n§7• UDP Mapped: %s\n§7• Active Ports: §f%s\n§7• Auto-Retry: §fEvery %d min",
                        externalIp != null ? externalIp : "Unknown",
                        port,
                        tcpOpen ? "§aYes" : "§cNo",
                        udpOpen ? "§aYes" : "§cNo",
                        mappedPorts.isEmpty() ? "None" : mappedPorts.toString(),
                        Math.max(1, config.retryIntervalMinutes)
                ));
            });
            return;
        }

        switch (args[0].toLowerCase()) {
            case "retry":
                // The port is resolved before going async, so the reply names the port that was
                // actually attempted.
                int retryPort = resolvePrimaryPort();
                if (retryPort <= 0) {
                    reply.accept("§c[UPnP] No valid port configured or open yet.");
                    return;
                }
                reply.accept("§e[UPnP] Mapping configured ports...");
                CompletableFuture.runAsync(() -> {
                    // Success reflects only the primary port; extra rules can fail without
                    // changing this reply.
                    if (openConfiguredPorts(retryPort)) {
                        reply.accept("§a[UPnP] Mapped ports " + mappedPorts + " -> " + UPnP.getExternalIP());
                    } else {
                        reply.accept("§c[UPnP] Failed to map port " + retryPort + ".");
                    }
                });
                break;

            case "reload":
                reply.accept("§e[UPnP] Reloading config.json...");
                CompletableFuture.runAsync(() -> {
                    // Closing before reloading releases mappings made under the old config, since
                    // the new one may list different ports.
                    stopAutoRefreshTask();
                    closeAllPorts();
                    config = loadConfig();
                    // startAutoRefreshTask checks enabled too, but testing here first lets the
                    // sender get a specific reply.
                    if (!config.enabled) {
                        reply.accept("§e[UPnP] Config reloaded (UPnP is disabled).");
                        return;
                    }
                    startAutoRefreshTask();
                    reply.accept("§a[UPnP] Config reloaded! Auto-retry active every " + Math.max(1, config.retryIntervalMinutes) + " min.");
                });
                break;

            case "close":
                // Auto-retry is stopped even when nothing is mapped, and stays paused until reload
                // or the next start.
                stopAutoRefreshTask();
                if (mappedPorts.isEmpty()) {
                    reply.accept("§c[UPnP] No active UPnP port mappings to close.");
                    return;
                }
                CompletableFuture.runAsync(() -> {
                    closeAllPorts();
                    reply.accept("§e[UPnP] Closed all UPnP port mappings and paused auto-retry.");
                });
                break;

            // /upnp add <port> [TCP|UDP|BOTH]
            case "add": {
                if (args.length < 2) {
                    reply.accept("§cUsage: /upnp add <port> [TCP|UDP|BOTH]");
                    return;
                }
                int np = parsePort(args[1], reply);
                if (np <= 0) return;

                String proto = args.length >= 3 ? args[2].toUpperCase() : "BOTH";
                if (!proto.equals("TCP") && !proto.equals("UDP") && !proto.equals("BOTH")) {
                    reply.accept("§c[UPnP] Invalid protocol '" + proto + "'. Use TCP, UDP, or BOTH.");
                    return;
                }

                // Dropping any rule for the same port first keeps one rule per port, so "add 19132
                // UDP" after "add 19132 TCP" replaces the rule instead of adding a second.
                PortRule rule = new PortRule(np, proto);
                synchronized (this) {
                    config.extraPorts.removeIf(r -> r.port == np);
                    config.extraPorts.add(rule);
                }
                // Saved before the gateway is contacted, so the rule persists even if mapping
                // fails.
                saveConfig();

                reply.accept("§e[UPnP] Opening port " + np + " (" + proto + ")...");
                CompletableFuture.runAsync(() -> {
                    if (!UPnP.isUPnPAvailable()) {
                        reply.accept("§c[UPnP] Saved rule, but no UPnP gateway was found.");
                        return;
                    }
                    // Mapped directly even when np equals the primary port, which
                    // openConfiguredPorts would skip.
                    if (openPortWithProtocol(np, rule.isTcp(), rule.isUdp())) {
                        reply.accept("§a[UPnP] Mapped port " + np + " (" + proto + ").");
                    } else {
                        reply.accept("§c[UPnP] Saved rule, but failed to map port " + np + ".");
                    }
                });
                break;
            }

            // /upnp remove <port>
            case "remove": {
                if (args.length < 2) {
                    reply.accept("§cUsage: /upnp remove <port>");
                    return;
                }
                int np = parsePort(args[1], reply);
                if (np <= 0) return;

                // Removing a port that has no rule is not an error; the gateway close calls still
                // run.
                synchronized (this) { config.extraPorts.removeIf(r -> r.port == np); }
                saveConfig();

                CompletableFuture.runAsync(() -> {
                    // Both protocols are closed whatever the rule said; if np is the primary port,
                    // the next auto-retry run maps it again.
                    UPnP.closePortTCP(np);
                    UPnP.closePortUDP(np);
                    synchronized (this) { mappedPorts.remove(np); }
                    reply.accept("§e[UPnP] Removed and closed port " + np + ".");
                });
                break;
            }

            default:
                reply.accept("§cUnknown subcommand. Use: status, retry, reload, close, add, remove");
        }
    }

    public List<String> tabComplete(String[] args) {
        // Prefix matching ignores case, so "re" offers retry, reload and remove.
        if (args.length == 1) {
            return filterPrefix(Arrays.asList("status", "retry", "reload", "close", "add", "remove"), args[0]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            return filterPrefix(Arrays.asList("BOTH", "TCP", "UDP"), args[2]);
        }
        return Collections.emptyList();
    }

    private List<String> filterPrefix(List<String> options, String prefix) {
        List<String> res = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(prefix.toLowerCase())) {
                res.add(opt);
            }
        }
        return res;
    }

    private int parsePort(String raw, Consumer<String> reply) {
        try {
            int p = Integer.parseInt(raw);
            // Out-of-range values such as 0 or 70000 fall through to the same message as
            // non-numeric text; callers treat the -1 as already reported.
            if (p >= 1 && p <= 65535) return p;
        } catch (NumberFormatException ignored) { }
        reply.accept("§c[UPnP] Port must be a number between 1 and 65535.");
        return -1;
    }

    /**
     * Synchronized with closeAllPorts and the timer start and stop methods, so a full remap and a
     * close-all do not run at once.
     */
    private synchronized boolean openConfiguredPorts(int primaryPort) {
        if (!UPnP.isUPnPAvailable()) {
            infoLogger.accept("No UPnP-enabled router found. Will retry automatically in " + Math.max(1, config.retryIntervalMinutes) + " min.");
            return false;
        }

        boolean primaryOk = openPortWithProtocol(primaryPort, config.openTcp, config.openUdp);

        // Extra ports (configurable option): each with its own TCP/UDP choice.
        if (config.extraPorts != null) {
            for (PortRule rule : config.extraPorts) {
                // Invalid ports and rules for the primary port are skipped, so the primary keeps
                // the protocols chosen by openTcp and openUdp.
                if (rule.port <= 0 || rule.port > 65535 || rule.port == primaryPort) continue;
                // Failing extra ports don't affect the result - only the primary is reported.
                openPortWithProtocol(rule.port, rule.isTcp(), rule.isUdp());
            }
        }

        return primaryOk;
    }

    private synchronized boolean openPortWithProtocol(int port, boolean wantTcp, boolean wantUdp) {
        // Short-circuiting means an unwanted protocol is never sent to the gateway; the port
        // counts as mapped if either wanted protocol succeeds, so TCP failing while UDP succeeds
        // still records it.
        boolean tcp = wantTcp && UPnP.openPortTCP(port);
        boolean udp = wantUdp && UPnP.openPortUDP(port);
        if (!tcp && !udp) {
            errorLogger.accept("UPnP gateway found, but failed to map port " + port);
            return false;
        }
        mappedPorts.add(port);
        infoLogger.accept("UPnP mapped port " + port + " (TCP: " + tcp + ", UDP: " + udp + ") -> External IP: " + UPnP.getExternalIP());
        return true;
    }

    private synchronized void closeAllPorts() {
        for (int port : mappedPorts) {
            UPnP.closePortTCP(port);
            UPnP.closePortUDP(port);
            infoLogger.accept("Closed UPnP port mappings for port " + port + ".");
        }
        mappedPorts.clear();
    }

    private ModConfig loadConfig() {
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                ModConfig loaded = GSON.fromJson(reader, ModConfig.class);
                if (loaded != null) {
                    // An explicit null in the file overrides the field default, so the list is
                    // restored here.
                    if (loaded.extraPorts == null) loaded.extraPorts = new ArrayList<>();
                    // Re-save so any newly-added config fields (like extraPorts) appear in the file.
                    this.config = loaded;
                    // Assigned before saving because saveConfig writes this.config, not loaded.
                    saveConfig();
                    return loaded;
                }
            } catch (Exception e) {
                errorLogger.accept("Failed to read config.json, using defaults: " + e.getMessage());
                // The file is kept as written, so a syntax error can be fixed and reloaded.
                return new ModConfig();
            }
        }
        // Reached when the file is missing or empty (Gson returns null); the defaults are then
        // written to disk.
        ModConfig defaults = new ModConfig();
        this.config = defaults;
        saveConfig();
        return defaults;
    }

    private void saveConfig() {
        try {
            // Creates the data folder on first run; write failures are logged, not thrown, so
            // commands carry on with the in-memory config.
            Files.createDirectories(configFile.getParent());
            try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            errorLogger.accept("Failed to save config.json: " + e.getMessage());
        }
    }
}
