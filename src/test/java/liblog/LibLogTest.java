package liblog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LibLogTest {
    private static final Path LOG = Paths.get("/var/sam/log/samlog");

    /** The outermost of the log file and its folders that the tests made, if any. */
    private static Path created;

    @BeforeAll
    static void createLogFileWhenMissing() throws IOException {
        if (Files.notExists(LOG)) {
            // Stays null when the file already exists, so teardown deletes nothing.
            created = LOG;
            // Walks up to the outermost missing folder, so teardown removes only what this setup
            // made.
            for (Path p = LOG.getParent(); Files.notExists(p); p = p.getParent()) {
                created = p;
            }
            Files.createDirectories(LOG.getParent());
            Files.createFile(LOG);
        }
    }

    @AfterAll
    static void removeWhatTheTestsCreated() throws IOException {
        // Deletes child before parent so each folder is empty when removed, stopping above the
        // outermost created path.
        for (Path p = LOG; created != null && p.startsWith(created); p = p.getParent()) {
            Files.delete(p);
        }
    }

    private static List<String> linesAppendedSince(long size) throws IOException {
        byte[] all = Files.readAllBytes(LOG);
        // Decodes only the bytes after the earlier size; the casts hold only while the log stays
        // under 2 GiB.
        return new String(all, (int) size, all.length - (int) size, StandardCharsets.UTF_8).lines().toList();
    }

    /** Starts a LockHolder on the log file and returns once it holds the lock. */
    private static BufferedReader holdLock(long millis) throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process holder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                LockHolder.class.getName(), LOG.toString(), String.valueOf(millis))
                .redirectError(Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(holder.getInputStream()));
        // Blocks until the child holds the lock, so the write under test starts against a locked
        // file.
        assertEquals("locked", out.readLine());
        return out;
    }

    @Test
    void eachLevelCallAppendsHeaderAndMessage() throws Exception {
        List<Consumer<String>> calls = List.of(LibLog::summary, LibLog::detail, LibLog::verbose,
                LibLog::debug, LibLog::error, LibLog::warning, LibLog::note);
        // Warning and note share level 32.
        int[] levels = {1, 2, 4, 8, 16, 32, 32};
        long size = Files.size(LOG);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < levels.length; i++) {
            calls.get(i).accept("message " + i);
        }
        List<String> lines = linesAppendedSince(size);
        // Every entry is one header line followed by one message line.
        assertEquals(2 * levels.length, lines.size());
        String host = InetAddress.getLocalHost().getHostName();
        for (int i = 0; i < levels.length; i++) {
            // Headers start with "@", so field 0 is empty and seven fields result.
            String[] field = lines.get(2 * i).split("@");
            assertEquals(7, field.length, lines.get(2 * i));
            assertEquals("!", field[1]);
            assertEquals(String.valueOf(levels[i]), field[2]);
            // The timestamp is in seconds; five seconds of slack covers the time the writes take.
            assertTrue(Math.abs(Long.parseLong(field[3]) - now) <= 5, field[3]);
            assertEquals("0", field[4]);
            assertEquals(host, field[5]);
            assertEquals("message " + i, lines.get(2 * i + 1));
        }
    }

    @Test
    void oneLogTaskWritesEveryEntryInOrder() throws Exception {
        long size = Files.size(LOG);
        LogTask task = new LogTask();
        task.writeLogEntry(LibLog.SAMLOG_DETAIL, "first");
        task.writeLogEntry(LibLog.SAMLOG_DEBUG, "second");
        task.close();
        List<String> lines = linesAppendedSince(size);
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("@!@2@"), lines.get(0));
        assertEquals("first", lines.get(1));
        assertTrue(lines.get(2).startsWith("@!@8@"), lines.get(2));
        assertEquals("second", lines.get(3));
    }

    @Test
    void writeWaitsWhileAnotherProcessHoldsTheLock() throws Exception {
        long size = Files.size(LOG);
        BufferedReader holder = holdLock(1000);
        LogTask task = new LogTask();
        task.writeLogEntry(LibLog.SAMLOG_ERROR, "after the lock");
        long returned = System.currentTimeMillis();
        task.close();
        // The holder prints its release time; returning earlier would mean the write skipped the
        // lock.
        assertTrue(Long.parseLong(holder.readLine()) <= returned, "returned before the lock was released");
        assertEquals("after the lock", linesAppendedSince(size).get(1));
    }

    @Test
    void writeWaitsWhileAnotherThreadHoldsTheLock() throws Exception {
        long size = Files.size(LOG);
        Thread writer = new Thread(() -> LibLog.summary("after the other thread"));
        try (FileChannel channel = FileChannel.open(LOG, StandardOpenOption.WRITE)) {
            FileLock lock = channel.lock();
            writer.start();
            // Gives the writer time to reach the lock and block on it.
            Thread.sleep(1000);
            lock.release();
            writer.join();
        }
        assertEquals("after the other thread", linesAppendedSince(size).get(1));
    }

    @Test
    void writeGivesUpWhenTheLockNeverComes() throws Exception {
        long size = Files.size(LOG);
        BufferedReader holder = holdLock(7000); // longer than three tries two seconds apart
        LogTask task = new LogTask();
        task.writeLogEntry(LibLog.SAMLOG_ERROR, "never written");
        task.close();
        // An unchanged size means the entry was dropped, not written late.
        assertEquals(size, Files.size(LOG));
        holder.readLine(); // the holder lets go, leaving the file free for the other tests
    }

    @Test
    void missingLogFileTurnsTheFacilityOff() throws Exception {
        Path aside = LOG.resolveSibling("samlog.aside");
        Files.move(LOG, aside);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(printed));
            LibLog.summary("nowhere");
            assertFalse(Files.exists(LOG));
            // No new file and nothing on stderr: the facility turns off silently.
            assertEquals("", printed.toString());
        } finally {
            System.setErr(err);
            // Replacing covers a run that left a new log file behind.
            Files.move(aside, LOG, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
