// Stand-in for Android's print spooler, which Robolectric lacks: registered as the "print" system service,
// it keeps each job that PrintManager.print hands it, then drives the app's PrintDocumentAdapter as the
// spooler does (start, layout, write of all pages into its printer, a file, finish) and marks the job
// completed. Its calls to the adapter arrive on the main looper, which the host idles.
package spooler;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public class PrintSpooler {
    private final Context context;
    private final File printer;
    private final List<PrintJobInfo> jobs = new ArrayList<>();

    /** Registers this spooler; call it before the first getSystemService(PRINT_SERVICE) of the context. */
    public PrintSpooler(Context context, File printer) {
        this.context = context;
        this.printer = printer;
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
                ReflectionHelpers.createDelegatingProxy(IPrintManager.class, this));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
    }

    public Bundle print(String printJobName, IPrintDocumentAdapter adapter, PrintAttributes attributes,
                        String packageName, int appId, int userId) {
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setLabel(printJobName);
        job.setAttributes(attributes);
        job.setState(PrintJobInfo.STATE_QUEUED);
        jobs.add(job);
        new Handler(Looper.getMainLooper()).post(() -> run(job, adapter));

        // Unlike Android's spooler, no print dialog is involved: this intent shows the user
        // nothing, and the posted job runs by itself once the main looper is idled.
        Intent dialog = new Intent(Intent.ACTION_VIEW).setPackage(packageName);
        Bundle result = new Bundle();
        result.putParcelable(PrintManager.EXTRA_PRINT_JOB, job);
        result.putParcelable(PrintManager.EXTRA_PRINT_DIALOG_INTENT,
                PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return result;
    }

    /**
     * Returns every job whatever appId and userId are, whereas Android's print service lists only
     * the calling app's jobs.
     */
    public List<PrintJobInfo> getPrintJobInfos(int appId, int userId) {
        return new ArrayList<>(jobs);
    }

    public PrintJobInfo getPrintJobInfo(PrintJobId printJobId, int appId, int userId) {
        for (PrintJobInfo job : jobs) {
            if (job.getId().equals(printJobId)) {
                return job;
            }
        }
        return null;
    }

    /** Lays the document out once, then writes all of its pages into the printer file. */
    private void run(PrintJobInfo job, IPrintDocumentAdapter adapter) {
        try {
            adapter.start();
            // Android's spooler lays the document out again when the user changes options; this
            // stub lays it out once, with null old attributes.
            adapter.layout(null, job.getAttributes(), callback(ILayoutResultCallback.class, new Object() {
                public void onLayoutStarted(ICancellationSignal cancellation, int sequence) {
                }

                public void onLayoutFinished(PrintDocumentInfo info, boolean changed, int sequence) throws Exception {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(printer, ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    adapter.write(new PageRange[]{PageRange.ALL_PAGES}, fd, callback(IWriteResultCallback.class, new Object() {
                        public void onWriteStarted(ICancellationSignal cancellation, int sequence) {
                        }

                        public void onWriteFinished(PageRange[] pages, int sequence) throws Exception {
                            adapter.finish();
                            job.setState(PrintJobInfo.STATE_COMPLETED);
                        }

                        public void onWriteFailed(CharSequence error, int sequence) throws Exception {
                            fail(job, adapter);
                        }

                        public void onWriteCanceled(int sequence) throws Exception {
                            fail(job, adapter);
                        }
                    }), sequence);
                }

                public void onLayoutFailed(CharSequence error, int sequence) throws Exception {
                    fail(job, adapter);
                }

                public void onLayoutCanceled(int sequence) throws Exception {
                    fail(job, adapter);
                }
            }), new Bundle(), 0);
        } catch (Exception e) {
            fail(job, adapter);
        }
    }

    private void fail(PrintJobInfo job, IPrintDocumentAdapter adapter) {
        job.setState(PrintJobInfo.STATE_FAILED);
        try {
            adapter.finish();
        } catch (Exception ignored) {
            // the adapter is gone; the job stays failed
        }
    }

    private static <T> T callback(Class<T> type, Object delegate) {
        return ReflectionHelpers.createDelegatingProxy(type, delegate);
    }
}
