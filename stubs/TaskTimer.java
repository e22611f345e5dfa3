/**
 * STAND-IN for the carrier's SMS sending (WMA) used to pay for items (not available here).
 * send() starts a countdown the game loop runs down (timeoutTicks, one per frame); a moment later
 * the stand-in answers: UNPAID (success false). Nothing in the game, its start, settings or the date
 * makes it answer paid: only a test's own call to answerPaidForTest(true) does.
 */
public final class TaskTimer {
    /** frames the game waits for the answer; the game loop counts it down */
    public static int timeoutTicks;
    /** true while the SMS is on its way */
    public static boolean waiting;
    /** the answer: true = paid; read after reset() */
    public static boolean success;

    private static boolean paidForTest;

    /** For tests only: makes the next answers paid (true) or unpaid (false). */
    public static void answerPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void send(String number, String text) {
        success = false;
        waiting = true;
        timeoutTicks = 200;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                success = paidForTest;
                waiting = false;
            }
        }.start();
    }

    public void reset() {
        timeoutTicks = 0;
        waiting = false;
    }
}
