package liblog;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Run by the tests in a second JVM: holds an exclusive lock on the file
 * args[0] for args[1] milliseconds, prints "locked" once it has the lock and
 * the time in milliseconds just before it lets go.
 */
public class LockHolder {
    public static void main(String[] args) throws Exception {
        // Opening with only WRITE never creates the file.
        try (FileChannel channel = FileChannel.open(Paths.get(args[0]), StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            System.out.println("locked");
            Thread.sleep(Long.parseLong(args[1]));
            // Printed while still holding the lock, so the value is no later than the release.
            System.out.println(System.currentTimeMillis());
        }
    }
}
