/*
 * Stand-in for a host's console, shared by the stand-in hosts. "upnp ARGS" runs a command as the
 * console, which holds every permission; "guest upnp ARGS" as a player with none; "tab upnp ARGS"
 * prints what the host offers; "stop", or end of input, shuts the host down.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public abstract class Console {
    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    }

    /** Runs a command line (name and arguments) as the console, or as the guest. */
    protected abstract void command(String line, boolean admin) throws Exception;

    protected abstract List<String> complete(String line, boolean admin) throws Exception;

    protected abstract void stop() throws Exception;

    public final void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            boolean admin = !line.startsWith("guest ");
            String rest = admin ? line : line.substring(6);
            try {
                if (rest.startsWith("tab ")) {
                    print("[tab] " + String.join(", ", complete(rest.substring(4), admin)));
                } else if (!rest.isBlank()) {
                    command(rest, admin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stop();
        System.exit(0);
    }

    public static void print(String message) {
        System.out.println(message.replaceAll("§.", ""));
    }

    static void refuse(String line) {
        print("Permission denied: /" + name(line));
    }

    static String name(String line) {
        return line.split(" ", 2)[0].toLowerCase();
    }

    /** What follows the command's name: empty when nothing does. */
    static String rest(String line) {
        int space = line.indexOf(' ');
        return space < 0 ? "" : line.substring(space + 1);
    }

    /** The words after the command's name: none if nothing follows; a trailing space gives an empty last word. */
    static String[] words(String line) {
        return rest(line).isEmpty() ? new String[0] : rest(line).split(" ", -1);
    }

    /** Each jar in WORK/plugins holding the descriptor, as a class loader of its own, with the descriptor. */
    static Map<URLClassLoader, String> plugins(File work, String descriptor) throws Exception {
        Map<URLClassLoader, String> found = new LinkedHashMap<>();
        for (File jar : new File(work, "plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
            URL entry = loader.findResource(descriptor);
            if (entry != null) {
                found.put(loader, new String(entry.openStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return found;
    }

    /** Calls each plugin's methods that carry the marker and take this event. */
    static void fire(List<Object> plugins, Class<? extends Annotation> marker, Object event) throws Exception {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.isAnnotationPresent(marker) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(plugin, event);
                }
            }
        }
    }

    /** An object of a host interface or abstract class (made by ByteBuddy) answering as told, else null or zero. */
    static <T> T fake(Class<T> type, InvocationHandler answer) throws Exception {
        InvocationHandler handler = (proxy, method, args) -> {
            Object result = answer.invoke(proxy, method, args);
            Class<?> returned = method.getReturnType();
            return result != null || !returned.isPrimitive() || returned == void.class ? result : Array.get(Array.newInstance(returned, 1), 0);
        };
        return type.isInterface() ? type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler))
                : new ByteBuddy().subclass(type).method(ElementMatchers.isAbstract()).intercept(InvocationHandlerAdapter.of(handler))
                        .make().load(type.getClassLoader()).getLoaded().getDeclaredConstructor().newInstance();
    }

    /** An Adventure audience that prints the messages sent to it. */
    static Object audience(Object proxy, Method method, Object[] args) {
        for (Object arg : method.getName().equals("sendMessage") ? args : new Object[0]) {
            if (arg instanceof Component) {
                print(PlainTextComponentSerializer.plainText().serialize((Component) arg));
            }
        }
        return null;
    }
}
