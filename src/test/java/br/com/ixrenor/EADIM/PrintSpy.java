package br.com.ixrenor.EADIM;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's print service, which Robolectric lacks: keeps what the app hands to
 * PrintManager.print and answers with a queued job.
 */
@Implements(PrintManager.class)
public class PrintSpy {

    // Robolectric's WebView makes no print adapter, so only the job's name and attributes are kept.
    static String name;
    /**
     * The last print call's values, kept across instances so tests can read them after the app
     * prints; nothing here clears them.
     */
    static PrintAttributes attributes;

    @RealObject
    private PrintManager real;

    /**
     * getPrintJobInfo answers with the last job whatever id is asked; it is null before the first
     * print.
     */
    private static PrintJobInfo info;

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        return info;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        name = printJobName;
        attributes = printAttributes;
        // The job is reported as queued, so the app sees it as pending.
        info = new PrintJobInfo();
        info.setLabel(printJobName);
        info.setState(PrintJobInfo.STATE_QUEUED);
        // PrintJob has no public constructor, so it is built by reflection from the job info and
        // the real manager.
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, real));
    }
}
