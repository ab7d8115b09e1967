/*
 * Runs logcat for this process as a child process and copies its output, on a background thread,
 * into a timestamped text file. onStartCommand starts logcat only while mLogcat is null, and
 * onDestroy kills the process, which ends the copy loop once its stream reaches end or fails.
 */
package fi.dormeza.rcshub.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the device log (logcat) of this process into a file in the Utils.LOGGING_FOLDER folder
 * of the application's external storage while the service runs. Started when R&D logging is on,
 * stopped when it is switched off.
 */
public class LoggingService extends Service {

    private static final String DTAG = "LoggingService";

    private Process mLogcat = null;

    private Thread mWriter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start request while logging leaves the running process alone, so no second
        // file or writer thread is opened.
        if (mLogcat == null) {
            startLogging();
        }
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLogcat != null) {
            mLogcat.destroy();
            mLogcat = null;
        }
        super.onDestroy();
    }

    private void startLogging() {
        File base = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the folder is
        // then made under internal files.
        File dir = new File((base != null) ? base : getFilesDir(), Utils.LOGGING_FOLDER);
        dir.mkdirs();
        // Second-resolution stamp, so each start normally writes a new file; Locale.US keeps the
        // digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final File file = new File(dir, "log_" + time + ".txt");
        try {
            // Merging stderr into stdout sends logcat's own error messages into the same file.
            mLogcat = new ProcessBuilder("logcat", "-v", "time",
                    "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(DTAG, "Cannot start logcat", e);
            stopSelf();
            return;
        }
        final InputStream in = mLogcat.getInputStream();
        mWriter = new Thread() {
            @Override
            public void run() {
                OutputStream out = null;
                try {
                    // Append mode: a second start within the same second adds to that file instead
                    // of truncating it.
                    out = new FileOutputStream(file, true);
                    byte[] buf = new byte[4096];
                    int n;
                    // read blocks until logcat writes and returns -1 after the process ends; each
                    // chunk is flushed so the file stays current if the app dies.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // logcat was stopped
                } finally {
                    try {
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        // Closing failed
                    }
                }
            }
        };
        mWriter.start();
    }
}
