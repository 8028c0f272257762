/*
 * Gives the subclasses a fresh LogManager, a mock log server and helpers to read results back.
 * Results come from three places: gzipped upload bodies, the Hawk queue and rows of the logData
 * database. Asynchronous replies are posted to the main looper, which Robolectric runs only when a
 * helper idles it. idleUntil and awaitReply poll with short sleeps until the expected state
 * appears.
 */
package com.rendario.galabasesdk.logmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.rendario.galabasesdk.logmanager.data.Consts;
import com.rendario.galabasesdk.logmanager.data.GameInfo;
import com.rendario.galabasesdk.logmanager.data.LogRecord;
import com.rendario.galabasesdk.logmanager.log.LogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

/**
 * Starts each test with a new LogManager, Hawk built by initApplication and MockWebServer as the
 * game's log server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LogServerTest {
    protected Application app;
    protected LogManager logManager;
    protected final MockWebServer server = new MockWebServer();
    private Thread.UncaughtExceptionHandler handlerBefore;

    @Before
    public void startLogServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Saved because initApplication installs CrashHandler as the process-wide handler;
        // stopLogServer puts it back so that later tests do not inherit it.
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        // Clears the static singleton by reflection, so getInstance builds a new LogManager
        // instead of one that an earlier test initialized.
        Field field = LogManager.class.getDeclaredField("logManager");
        field.setAccessible(true);
        field.set(null, null);
        // Started before init, which needs the server's host and port to build the log URL.
        server.start();
        logManager = LogManager.getInstance();
        logManager.initApplication(app, app);
    }

    @After
    public void stopLogServer() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        server.shutdown();
    }

    protected void init() {
        // The uploads in the tests are expected to carry these values back as game 3, gameVersion
        // 1.2, channel store and packageTag pkg.
        logManager.initLogManager(app, GameInfo.BIGSTAR, "1.2", "store",
                "http://" + server.getHostName() + ":" + server.getPort(), "pkg");
    }

    /** Lets CrashHandler take over from a recording handler, then crashes; returns what that handler got. */
    protected List<Throwable> crash(Throwable crash) {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before initApplication, so CrashHandler records this recorder as the earlier
        // handler it passes crashes to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        logManager.initApplication(app, app);
        init();
        // Calls the handler directly instead of throwing on a thread, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        return handedOn;
    }

    /** Sends an error whose reply can't be parsed; returns the one report of it that follows. */
    protected JsonObject reportOfUnparseableReply(List<Integer> tags) throws Exception {
        init();
        // Two unparseable replies: one for the error and one for the report of it. The count
        // staying at 2 afterwards shows that the report's own bad reply is not reported again.
        server.enqueue(new MockResponse().setBody("busy"));
        server.enqueue(new MockResponse().setBody("busy"));
        logManager.commitError(app, "first", tags, 1, "", false);
        // Takes the error's own request, so the next upload() returns the report.
        upload();
        // The report is sent only after the first reply has run on the main looper, so the looper
        // must be idled.
        idleUntil(() -> server.getRequestCount() == 2);
        JsonObject report = upload().get(0).getAsJsonObject();
        assertTrue(stack(report).endsWith("busy"));
        // Gives any third request time to arrive before the count is checked.
        Thread.sleep(500);
        idleUntil(() -> true);
        assertEquals(2, server.getRequestCount());
        return report;
    }

    protected static String stack(JsonObject record) {
        return record.getAsJsonArray("logStack").get(0).getAsString();
    }

    /** The next upload's records, read back from the gzipped body. */
    protected JsonArray upload() throws Exception {
        // takeRequest returns null after 5 s, so a missing upload shows up as a
        // NullPointerException on the next line.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/log", request.getPath());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        return JsonParser.parseString(gunzip(request.getBody())).getAsJsonArray();
    }

    protected static String gunzip(Buffer body) throws IOException {
        return Okio.buffer(new GzipSource(body)).readUtf8();
    }

    /** Runs the main looper's callbacks until done holds, for 5 s at most. */
    protected void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms make up the 5 s limit; idle runs only what is already posted, so
        // replies still arriving from OkHttp threads need further rounds.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Waits up to 5 s for a reply to reach the main looper, then runs it. */
    protected void awaitReply() throws InterruptedException {
        // Sleeps while nothing is queued, then runs whatever arrived; after 5 s it idles anyway
        // and returns without failing.
        for (int i = 0; i < 100 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
    }

    /** The records queued in Hawk, as Gson writes them. */
    protected JsonArray queue() {
        // Going through Gson gives the same field names that the upload body uses, so both can be
        // asserted alike.
        return new Gson().toJsonTree(Hawk.get(Consts.UPLOAD_QUEUE_LOG_LIST, new ArrayList<LogRecord>())).getAsJsonArray();
    }

    /** A column of the stored row for this message, or null when there is none. */
    protected String stored(String column, String message) {
        // Opens the file read-only on a separate connection; column is spliced into the SQL, while
        // message is bound as a parameter.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("logData").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select " + column + " from logData where logInfo=?", new String[]{message})) {
            // Only the first matching row is read.
            return c.moveToNext() ? c.getString(0) : null;
        }
    }
}
