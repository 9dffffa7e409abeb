/*
 * Appends one log entry to a fixed file, and only when that file already exists. writeLogEntry
 * builds the entry from a header produced by composeHeader and the message text. It opens an
 * append stream and tries the channel's exclusive lock several times, pausing between attempts.
 * Once it holds the lock, it writes and closes the writer. close releases the lock and closes the
 * channel and stream, so callers call it after each write.
 */
package liblog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogTask {
    private static final String SAMLOG_FILE = "/var/sam/log/samlog";
    /**
     * Every header written by this class carries this uid, since nothing else assigns the field.
     */
    private static final int UID_DEFAULT = 0;

    private File file;
    private String logfilePath;
    private int uid;
    private FileChannel channel = null;
    private RandomAccessFile raf = null;
    private FileOutputStream fos = null;
    private Writer out = null;
    private FileLock lock = null;
    private int retrynum = 3;

    public LogTask() throws IOException {
	uid = UID_DEFAULT;
        logfilePath = SAMLOG_FILE;
        file = new File(logfilePath);
    }

    public synchronized void writeLogEntry(int level, String message) {
	String entry = composeHeader(level) + "\n" + message + "\n";
	// When the log file is missing, the entry is silently dropped and nothing is created.
	if (file.exists()) {
	    try {
		fos = new FileOutputStream(file, true);                 
        	out = new OutputStreamWriter(fos, "UTF-8");
		channel = fos.getChannel();
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	    // try to get the file lock, waiting between attempts
	    while (retrynum > 0) {
	         try {
                  	try {
                  	    // tryLock returns null at once when another process holds the lock,
                  	    // instead of blocking.
                  	    lock = channel.tryLock();
                  	} catch (OverlappingFileLockException ofle) {
                  	    lock = null; // held by another thread of this process
                  	}
                  	if (lock != null) {
                 		try {
                   		out.write(entry);
				out.close();
       			} catch (IOException ioe) {
           			ioe.printStackTrace();
				close();
       			}
                  	break;
		  	} else {
        		  	Thread.sleep(2000);
		  	}
	    		// Starting from 3, a lock that never frees gives three failed attempts with a
	    		// 2-second sleep after each, about 6 seconds in all, before the entry is dropped.
	    		retrynum--;
            	} catch (Exception e) {
                	e.printStackTrace();
                	close();
                	break;
            	}
	    }
            // The counter is an instance field, so it is restored here to give the next call its
            // full set of attempts.
            retrynum = 3;
        }
    }	

    public synchronized void close() {
	if (file.exists()) {
	    try {
	    	if (lock != null && lock.isValid()) {
	    	    lock.release();
	    	}
            	if (channel != null) {
            	    channel.close();
            	}
            	if (fos != null) {
            	    fos.close();
            	}
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
	}
    }

    private static String getCurrentHost()
    {
	String address = "";
	String host = "";

	try {
	    InetAddress localAddress =
	        InetAddress.getLocalHost();
	    // The host name is preferred and the numeric address is the fallback. A failed lookup
	    // leaves the host field empty.
	    address = localAddress.getHostAddress();
	    host = localAddress.getHostName();
	} catch (UnknownHostException e) {
	    return "";
	}

	if (host != "") {
	    return host;
	}

	return address;
    }

    private String composeHeader(int level) {
       	char TAG_DELIM = '@';
        long millis = System.currentTimeMillis();

        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.MEDIUM);

	Date time = new Date( millis );
        // The spaces are replaced so the date and time form one token, and the zone offset is then
        // added without a separator.
        String date = df.format( time ).replace(' ', '-');

        SimpleDateFormat tz = new SimpleDateFormat("Z");
        date = date + tz.format( time );

        // The header reads "@!@level@seconds@uid@host@date". For example, an error logged at 1500
        // ms gives level 16, seconds 1 and uid 0.
        String hostname = getCurrentHost();

	// build the header string
	return new StringBuffer()
	    .append(TAG_DELIM)
            .append('!')
            .append(TAG_DELIM)
            .append(level)
            .append(TAG_DELIM)
            .append( millis / 1000 )
            .append(TAG_DELIM)
            .append(uid)
            .append(TAG_DELIM)
            .append(hostname)
            .append(TAG_DELIM)
            .append(date)
            .toString();
    }
}
