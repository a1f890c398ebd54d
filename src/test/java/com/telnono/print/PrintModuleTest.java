/*
 * Tests PrintModule.printPdf end to end under Robolectric. Each test builds an Activity with a
 * small PDF in its files dir. Tests that need a job register the PrintSpooler; the others exercise
 * failures where no job can be made. print() makes each call, recording the page events and
 * returning the callback's answer: code 0 on success, or -1 with a message on failure. Jobs are
 * then read back from the PrintManager, and the printer file is compared with the source bytes.
 */
package com.telnono.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import spooler.PrintSpooler;

/** printPdf as the uni-app host calls it: an Activity, the page instance, the print service. */
@RunWith(RobolectricTestRunner.class)
public class PrintModuleTest {
    /**
     * Not a full PDF, only the header and EOF markers; the tests compare raw bytes, so they check
     * that the module passes the file through unchanged.
     */
    private static final byte[] PDF = "%PDF-1.4 test document\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private Activity activity;
    private File printer;
    private File pdf;
    /**
     * Holds the params of every PrintModuleLog event from all print() calls in a test, in arrival
     * order, which logsEachStepToThePage relies on.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        printer = new File(activity.getFilesDir(), "printer.pdf");
        pdf = new File(activity.getFilesDir(), "doc.pdf");
        Files.write(pdf.toPath(), PDF);
    }

    /**
     * Tests that expect a job call this first, because PrintSpooler must be registered before the
     * first PrintManager lookup on the activity.
     */
    private void startPrintService() {
        new PrintSpooler(activity, printer);
    }

    /**
     * Gives a fresh module a page instance on the given context, asserting that every event is
     * PrintModuleLog and recording it. It then idles the main looper so the spooler's posted work
     * finishes before the answer is returned.
     */
    private JSONObject print(Context context, JSONObject options) {
        PrintModule module = new PrintModule();
        module.mUniSDKInstance = new UniSDKInstance(context, (event, params) -> {
            assertEquals("PrintModuleLog", event);
            events.add(params);
        });
        // One-element array so the lambda can store the answer; it stays null if the callback is
        // never invoked.
        JSONObject[] answer = new JSONObject[1];
        module.printPdf(options, result -> answer[0] = (JSONObject) result);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    private JSONObject print(String options) {
        return print(activity, JSON.parseObject(options));
    }

    private List<PrintJob> jobs() {
        return activity.getSystemService(PrintManager.class).getPrintJobs();
    }

    private static void assertFailed(String message, JSONObject answer) {
        assertEquals(-1, answer.getIntValue("code"));
        assertEquals(message, answer.getString("message"));
    }

    @Test
    public void printsFileByteForByte() throws Exception {
        startPrintService();

        JSONObject answer = print("{\"filePath\":\"" + pdf + "\",\"jobName\":\"Invoice\"}");

        assertEquals(0, answer.getIntValue("code"));
        assertEquals("PDF打印任务已提交", answer.getString("message"));
        PrintJobInfo job = jobs().get(0).getInfo();
        // The answer's jobId is the string form of the spooler's PrintJobId.
        assertEquals(job.getId().toString(), answer.getJSONObject("data").getString("jobId"));
        assertEquals("Invoice", job.getLabel());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, job.getAttributes().getColorMode());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.getAttributes().getMediaSize());
        // The spooler sets COMPLETED only after onWriteFinished, so this also proves that the
        // adapter reported a finished write.
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        assertArrayEquals(PDF, Files.readAllBytes(printer.toPath()));
    }

    @Test
    public void printsBase64DataThroughCacheFile() throws Exception {
        startPrintService();

        JSONObject answer = print("{\"base64Data\":\"" + Base64.encodeToString(PDF, Base64.NO_WRAP) + "\",\"filePath\":\"\"}");

        assertEquals(0, answer.getIntValue("code"));
        assertArrayEquals(PDF, Files.readAllBytes(printer.toPath()));
        // The base64 bytes pass through a file in the cache dir, and the module is expected to
        // leave none behind once the job is written.
        assertEquals(0, activity.getCacheDir().list().length);
    }

    @Test
    public void printSettingsReachPrintService() {
        startPrintService();

        // Example: colorMode monochrome and orientation LANDSCAPE must arrive as
        // COLOR_MODE_MONOCHROME and ISO A4 turned landscape, with no margins; the empty jobName
        // falls back to the default label.
        print("{\"filePath\":\"" + pdf + "\",\"colorMode\":\"monochrome\",\"orientation\":\"LANDSCAPE\",\"jobName\":\"\"}");

        PrintJobInfo job = jobs().get(0).getInfo();
        assertEquals("PDF打印", job.getLabel());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.getAttributes().getColorMode());
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), job.getAttributes().getMediaSize());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, job.getAttributes().getMinMargins());
    }

    @Test
    public void failuresAnswerCodeMinusOne() {
        assertFailed("PDF文件不存在", print("{\"filePath\":\"" + new File(activity.getFilesDir(), "missing.pdf") + "\"}"));
        // An empty options object has neither filePath nor base64Data, so it is answered like a
        // missing file.
        assertFailed("PDF文件不存在", print("{}"));
        // Without a print service the framework's PrintManager.print gives no job.
        assertTrue(print("{\"filePath\":\"" + pdf + "\"}").getString("message").startsWith("打印失败："));

        PrintModule module = new PrintModule();
        module.mUniSDKInstance = new UniSDKInstance(activity, (event, params) -> { });
        // A null callback must not throw; the call only has to return.
        module.printPdf(new JSONObject(), null);
    }

    @Test
    public void logsEachStepToThePage() {
        print("{}");

        List<String> levels = new ArrayList<>();
        for (Map<String, Object> event : events) {
            assertTrue(((String) event.get("message")).startsWith("[PrintModule] "));
            assertTrue(event.get("timestamp") instanceof Long);
            levels.add((String) event.get("level"));
        }
        // The {} call that ends in PDF文件不存在 logs a fixed sequence: two info steps, then a warn,
        // then an error.
        assertEquals(List.of("info", "info", "warn", "error"), levels);
    }

    @Test
    public void unwrapsActivityAndRepairsPrintManager() {
        startPrintService();

        // Two wrappers around the Activity, so the module has to reach the Activity beneath them
        // to print.
        JSONObject answer = print(new ContextWrapper(new ContextWrapper(activity)), JSON.parseObject("{\"filePath\":\"" + pdf + "\"}"));

        assertEquals(0, answer.getIntValue("code"));
        assertEquals(1, jobs().size());
    }

    @Test
    public void branchesUnderTheJobs() throws Exception {
        startPrintService();

        // filePath wins over base64Data
        print("{\"filePath\":\"" + pdf + "\",\"base64Data\":\"" + Base64.encodeToString(new byte[]{1, 2}, Base64.NO_WRAP) + "\"}");
        // The printer got the file's bytes, not the two base64 bytes, and no cache file was made.
        assertArrayEquals(PDF, Files.readAllBytes(printer.toPath()));
        assertEquals(0, activity.getCacheDir().list().length);

        // A base64Data that yields no usable file is answered like a missing file.
        assertFailed("PDF文件不存在", print("{\"base64Data\":\"abcde\"}"));
        // The application context has no Activity beneath it, so the call stops before anything is
        // printed.
        assertFailed("无法获取 Activity 上下文", print(activity.getApplicationContext(), JSON.parseObject("{\"filePath\":\"" + pdf + "\"}")));
        assertFailed("参数为空", print(activity, null));
        // Only the first call in this test made a job; none of the failures queued one.
        assertEquals(1, jobs().size());
    }
}
