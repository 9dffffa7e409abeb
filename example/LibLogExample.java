import liblog.LibLog;

/** Logs each argument at the summary level to the record facility. */
public class LibLogExample {
    public static void main(String[] args) {
        // Each argument becomes its own entry; no arguments write nothing.
        for (String arg : args) {
            LibLog.summary(arg);
        }
    }
}
