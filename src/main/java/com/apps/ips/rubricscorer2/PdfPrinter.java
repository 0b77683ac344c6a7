package com.apps.ips.rubricscorer2;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

/**
 * Writes a WebView's loaded page to a PDF file through Android's own print classes: the WebView's
 * print adapter lays the page out on the chosen paper and writes it into the file, then the
 * callback reports the file's path, or an error.
 */
public class PdfPrinter {

    public interface PdfCallback {
        void onSuccess(String filePath);
        void onError();
    }

    /**
     * Prints to directory + fileName. Paper "A" is ANSI A (US Letter), any other value ISO A4;
     * landscape turns the page for wide tables.
     */
    public static void printToPdf(Activity activity, WebView webView, File directory, String fileName,
                                  boolean landscape, String paper, PdfCallback callback) {
        PrintAttributes.MediaSize mediaSize = paper.equals("A")
                ? PrintAttributes.MediaSize.NA_LETTER : PrintAttributes.MediaSize.ISO_A4;
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(landscape ? mediaSize.asLandscape() : mediaSize.asPortrait())
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        File file = new File(directory, fileName);
        file.getParentFile().mkdirs();

        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(file.getName());
        adapter.onStart();
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor;
                try {
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    callback.onError();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(descriptor);
                                adapter.onFinish();
                                callback.onSuccess(file.getAbsolutePath());
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(descriptor);
                                adapter.onFinish();
                                callback.onError();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
                callback.onError();
            }
        }, null);
    }

    static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
            // The file is written; a failed close leaves nothing to report.
        }
    }
}
