/*
 * Exports a statistics page to PDF under Robolectric and checks the file, the paper and the viewer
 * intent, then checks that a failed layout reports an error and leaves no file. The
 * PrintingWebView shadow, registered through @Config, keeps three static fields that the test and
 * the print code share: the WebView that last got a client, the attributes of the last onLayout,
 * and a flag that makes onLayout fail. reset() clears them before each test, since JUnit does not
 * reset static fields. The first test drives the real menu and dialog; the second calls
 * PdfPrinter.printToPdf directly with paper "A4".
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Statistics' PDF export through PdfPrinter. Robolectric's WebView renders no page: its
 * createPrintDocumentAdapter returns null (PdfPrinter would then throw a NullPointerException) and
 * it calls no WebViewClient for a page loaded before the client is set, so the test calls
 * onPageFinished. PrintingWebView stands in for that part only: its
 * print adapter writes the loaded HTML after a "%PDF-" line instead of a rendered page. Everything
 * else is the real code: Statistics' menu, dialog, WebViewClient, PdfPrinter's print attributes,
 * file and callbacks, and the viewer intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfExportTest.PrintingWebView.class)
public class PdfExportTest {

    /**
     * Robolectric uses this shadow for every WebView in this class's tests, in place of the plain
     * ShadowWebView.
     */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Set on each setWebViewClient call, so it points at the WebView whose client was set
         * last; null until then.
         */
        static WebView lastWebView;
        static PrintAttributes printed;
        /**
         * Set only by the failure test, and cleared again by reset().
         */
        static boolean failLayout;
        /**
         * Robolectric injects the real WebView that this shadow belongs to.
         */
        @RealObject WebView webView;

        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            // The superclass keeps the client, which the test reads back through
            // shadowOf(page).getWebViewClient().
            super.setWebViewClient(client);
            lastWebView = webView;
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // A new adapter is made on each call; the name the caller gives becomes the document
            // name in onLayout.
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                                     LayoutResultCallback callback, Bundle extras) {
                    // Recorded before the failure check, so the failure test can still see the
                    // paper size and orientation it asked for.
                    printed = attributes;
                    if (failLayout) callback.onLayoutFailed("no page");
                    else callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                    WriteResultCallback callback) {
                    try {
                        // Writes the HTML from the most recent loadDataWithBaseURL call on this
                        // WebView, after a PDF header line, into the file descriptor the caller
                        // passed.
                        new FileOutputStream(destination.getFileDescriptor())
                                .write(("%PDF-1.4\n" + getLastLoadDataWithBaseURL().data).getBytes(StandardCharsets.UTF_8));
                        // Passing back the requested page ranges reports all of them as written.
                        callback.onWriteFinished(pages);
                    } catch (IOException e) {
                        // The message of the IOException becomes the failure text.
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    @Before
    public void reset() throws ReflectiveOperationException {
        Screens.forgetFileProviderRoots();
        // Static fields outlive a single test, so each is cleared here; otherwise a page,
        // attributes or failure flag left by one test would reach the next.
        PrintingWebView.lastWebView = null;
        PrintingWebView.printed = null;
        PrintingWebView.failLayout = false;
    }

    @Test
    public void statisticsExportWritesThePdfAndOpensIt() throws IOException {
        // Class 1's first rubric uses keys ending in 100: one row and two columns, with one
        // student whose second stored field the PDF check looks for.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putString("rubricNames1", " ,Essay, ")
                .putString("classStudentNames1", " ,Ann,Lee,7, ")
                .putString("columnHeaders100", " ,Poor,Good, ")
                .putString("rowHeaders100", " ,Ideas, ")
                .putString("score100AnnLee7", " ,0,1, ")
                .commit();
        // classInt 1 with rubricInt 0 selects the keys above; the class name and the rubric name
        // make the file name checked below, so "Art" and "Essay" give Art_Essay_Statistics.pdf.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Statistics.class)
                .putExtra("scale", 1f).putExtra("deviceType", "phone").putExtra("classInt", 1)
                .putExtra("className", "Art").putExtra("rubricInt", 0);
        Statistics statistics = Robolectric.buildActivity(Statistics.class, intent).setup().get();

        // The menu item opens the export options dialog, which is fetched next.
        statistics.onOptionsItemSelected(new RoboMenuItem(R.id.send_to_pdf));
        AlertDialog options = Screens.dialog();
        // The switch beside "include scores" turns the page to landscape.
        ((ViewGroup) Screens.withText(options.getWindow().getDecorView(),
                statistics.getString(R.string.includeScoresAndGrades)).getParent()).getChildAt(1).performClick();
        // Confirming the dialog starts the export.
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Statistics sets its client after loading the page; a device then calls onPageFinished.
        WebView page = PrintingWebView.lastWebView;
        // lastWebView is null if Statistics set no client since reset, and this line would then
        // throw.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);

        // The PDF goes to a PDF folder in the app's external files directory.
        File pdf = new File(statistics.getExternalFilesDir(null), "PDF/Art_Essay_Statistics.pdf");
        String written = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8);
        // The header line shows that onWrite made the file; the student's field shows that the
        // page HTML held the seeded data.
        assertTrue(written.startsWith("%PDF-1.4\n") && written.contains("Lee"));
        // Letter paper here, while the failure test, which passes "A4", gets ISO A4.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER.getId(), PrintingWebView.printed.getMediaSize().getId());
        // Landscape follows from the switch turned on above.
        assertFalse(PrintingWebView.printed.getMediaSize().isPortrait());
        // After the write, the app starts a viewer for the file; its data URI ends with the same
        // file name.
        Intent viewer = shadowOf(statistics).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().toString().endsWith("Art_Essay_Statistics.pdf"));
    }

    @Test
    public void layoutFailureReportsAnErrorAndWritesNoFile() {
        // A bare Activity is enough, as this test calls PdfPrinter without Statistics.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrintingWebView.failLayout = true;
        // A one-element array lets the anonymous callback change the result; appending records how
        // many callbacks ran and in what order, so "error" means exactly one onError and no
        // onSuccess.
        String[] result = {""};
        // A new WebView with nothing loaded; layout fails before any write. With false, the page
        // stays portrait, as checked below.
        PdfPrinter.printToPdf(activity, new WebView(activity), activity.getExternalFilesDir(null), "PDF/r.pdf",
                false, "A4", new PdfPrinter.PdfCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        result[0] += "success";
                    }

                    @Override
                    public void onError() {
                        result[0] += "error";
                    }
                });
        // Checked right after the call, with no idling, so the callback ran before printToPdf
        // returned.
        assertEquals("error", result[0]);
        // A failed layout must leave nothing at the target path.
        assertFalse(new File(activity.getExternalFilesDir(null), "PDF/r.pdf").exists());
        // Any paper but "A" is ISO A4, upright unless landscape is asked for.
        assertEquals(PrintAttributes.MediaSize.ISO_A4.getId(), PrintingWebView.printed.getMediaSize().getId());
        assertTrue(PrintingWebView.printed.getMediaSize().isPortrait());
    }
}
