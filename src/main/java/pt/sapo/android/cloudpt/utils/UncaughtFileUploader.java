/*
 * Saves the stack trace of each uncaught exception to a file in the app's cache directory and
 * later posts such files as crash reports. The constructor installs a default handler that writes
 * "stacktrace." plus the current millisecond time, then passes the crash on to the handler it
 * replaced. It also starts a background thread that, two seconds later, reads every file with that
 * prefix. The thread posts each file as a URL-encoded form, with app version, device and display
 * details, to the URL in the crash_report_url string resource. A file is deleted only after an
 * HTTP 200, so others stay for the next construction.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UncaughtFileUploader {
    private static final String FILE_START = "stacktrace.";

    public UncaughtFileUploader(final Context context) {
        final File cacheDir = context.getCacheDir();
        Thread
                .setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    // This initializer runs before setDefaultUncaughtExceptionHandler takes
                    // effect, so it captures the previous handler and the two are chained.
                    Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread
                            .getDefaultUncaughtExceptionHandler();

                    @Override
                    public void uncaughtException(Thread thread,
                            Throwable throwable) {

                        // If the file cannot be written, the error is only printed, and the
                        // finally block still hands the crash to the previous handler.
                        try {
                            // The millisecond timestamp in the name keeps crashes apart; the
                            // stream is closed, so the trace is flushed to the file.
                            PrintStream printStream = new PrintStream(new File(
                                    cacheDir, FILE_START
                                            + System.currentTimeMillis()));
                            throwable.printStackTrace(printStream);
                            printStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            defaultUncaughtExceptionHandler.uncaughtException(
                                    thread, throwable);
                        }
                    }
                });

        new Thread() {
            public void run() {
                try {
                    // An interrupt during this wait lands in the outer catch and ends the run
                    // without uploading.
                    sleep(2000);
                    String[] stacks = cacheDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.startsWith(FILE_START);
                        }
                    });
                    // File.list returns null when the directory cannot be read, which ends the
                    // run.
                    if (stacks == null)
                        return;

                    // The catch sits outside this loop, so one failing file stops the remaining
                    // uploads, and those files wait for a later start.
                    for (String fileName : stacks) {
                        File file = new File(cacheDir, fileName);
                        BufferedReader reader = new BufferedReader(
                                new FileReader(file));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        // readLine strips line terminators, so "\n" is appended to each line; for
                        // example "a\r\nb" is stored as "a\nb\n".
                        do {
                            line = reader.readLine();
                            if (line == null)
                                break;
                            else
                                stringBuilder.append(line).append("\n");
                        } while (true);
                        reader.close();

                        // Each file gets its own client, which is shut down after its post.
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(
                                context.getString(pt.sapo.android.cloudpt.R.string.crash_report_url));

                        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                        // Each value goes through String.valueOf in add, so this modification time
                        // is sent as decimal milliseconds.
                        add(nameValuePairs, "entry.1006860920", file.lastModified());
                        add(nameValuePairs, "entry.2039403295", context.getPackageName());
                        PackageInfo packageInfo = context
                                .getPackageManager().getPackageInfo(
                                        context.getPackageName(), 0);
                        add(nameValuePairs, "entry.1871303411", packageInfo.versionName);
                        add(nameValuePairs, "entry.236745688", packageInfo.versionCode);
                        add(nameValuePairs, "entry.1681332538",
                                stringBuilder.toString());
                        add(nameValuePairs, "entry.1370415436",
                                Build.MANUFACTURER);
                        add(nameValuePairs, "entry.1152132283",
                                Build.MODEL);
                        // The mask keeps only the screen-size class, so a large screen sends "3",
                        // the value of SCREENLAYOUT_SIZE_LARGE.
                        add(nameValuePairs, "entry.411186181",
                                context.getResources().getConfiguration().screenLayout
                                        & Configuration.SCREENLAYOUT_SIZE_MASK);
                        DisplayMetrics display = context.getResources()
                                .getDisplayMetrics();
                        add(nameValuePairs, "entry.1474611484", display.heightPixels);
                        add(nameValuePairs, "entry.1370589531", display.widthPixels);
                        add(nameValuePairs, "entry.889566982", display.densityDpi);
                        // scaledDensity is a float and is sent in String.valueOf form, for example
                        // "2.0".
                        add(nameValuePairs, "entry.1385563493", display.scaledDensity);

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse httpResponse = httpClient
                                .execute(httpPost);
                        // Any status other than 200 keeps the file, so it is posted again on a
                        // later run.
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            file.delete();
                        }
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            void add(ArrayList<BasicNameValuePair> nameValuePairs, String key,
                    Object value) {
                // String.valueOf turns a null value into the text "null" rather than failing.
                nameValuePairs.add(new BasicNameValuePair(key,
                        String.valueOf(value)));
            }
        }.start();
    }
}
