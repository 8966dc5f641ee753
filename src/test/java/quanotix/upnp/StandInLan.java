/* What the tests share: the stand-in router of this test JVM, and a bounded wait. */
package quanotix.upnp;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;

import standin.Router;

final class StandInLan {
    /** Started before anything touches UPnP, whose gateway search runs once, when its class loads. */
    static final Router ROUTER = new Router();

    static {
        try {
            ROUTER.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private StandInLan() {}

    static boolean mapped(String protocol, int port) {
        return ROUTER.table().containsKey(protocol + " " + port);
    }

    static void await(Callable<Boolean> condition, Object shown) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("Timed out; seen: " + shown);
        }
    }
}
