package quran.tilawatequran.SheikhNaifalfaisal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each time, so that no two of them match; they start
 * from the clock, so that a new process does not reuse the codes of an earlier one.
 */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
