/*
 * Runs one printPdf call the way the uni-app host would, with options taken from the options
 * system property, and prints what came out. It builds an Activity and registers the PrintSpooler
 * with target/printer.pdf as its printer file. It gives the module a UniSDKInstance whose events
 * are echoed, and calls printPdf. It then idles the main looper so the spooler lays out and writes
 * the job, and describes each job that the PrintManager lists.
 */
package com.telnono.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import spooler.PrintSpooler;

/**
 * The start: plays the uni-app host for one printPdf call, with the page's options from -Doptions='{...}'.
 * mvn -q test -Dtest=PrintExample -Doptions='{"filePath":"doc.pdf","jobName":"Invoice"}'
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void printPdf() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File printer = new File("target/printer.pdf");
        // Deleted first so the byte count printed at the end belongs to this run; a file that was
        // never written reports length 0.
        printer.delete();
        // Needs no variable because the constructor registers itself as the print service, and it
        // must run before the first PrintManager lookup on this activity.
        new PrintSpooler(activity, printer);
        PrintModule module = new PrintModule();
        module.mUniSDKInstance = new UniSDKInstance(activity, (event, params) ->
                System.out.println("event " + event + ": " + JSON.toJSONString(params)));

        // Without -Doptions the options are {}, which printPdf answers as a missing PDF file.
        module.printPdf(JSON.parseObject(System.getProperty("options", "{}")),
                result -> System.out.println("callback: " + JSON.toJSONString(result)));
        // The spooler posts each job to the main looper, so nothing is laid out or written until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        for (PrintJob job : activity.getSystemService(PrintManager.class).getPrintJobs()) {
            PrintJobInfo info = job.getInfo();
            PrintAttributes attributes = info.getAttributes();
            System.out.println("job \"" + info.getLabel() + "\": "
                    + (attributes.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME ? "monochrome" : "colour")
                    + ", " + attributes.getMediaSize().getId() + (attributes.getMediaSize().isPortrait() ? " portrait" : " landscape")
                    + ", " + PrintJobInfo.stateToString(info.getState())
                    + ", printer " + printer + " (" + printer.length() + " bytes)");
        }
    }
}
