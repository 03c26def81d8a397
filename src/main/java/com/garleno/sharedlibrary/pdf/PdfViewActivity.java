package com.garleno.sharedlibrary.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the PDF whose raw resource id arrives in the "raw_resource_id" extra. The renderer is
 * opened in onStart and released in onStop, so it is held only while the activity is visible.
 */
public class PdfViewActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private PdfAdapter pdfAdapter = null;
    private Bundle extras = null;

    private PdfRenderer pdfRenderer = null;
    private ParcelFileDescriptor pdfFileDescriptor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        recyclerView = findViewById(R.id.page_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        extras = getIntent().getExtras();
    }

    private void openPdfFile(final Context context, final Bundle extras) {
        try {
            File pdf = null;

            // -1 marks a missing id. With no extras or no id, pdf stays null and the "File was
            // null" toast is shown instead.
            if (extras != null && extras.getInt("raw_resource_id", -1) != -1) {
                // The cache file name is keyed on the resource id, so each resource is copied once
                // and reused on every later start.
                pdf = new File(context.getCacheDir(), "RESOURCE_PDF_FILE_" + extras.getInt("raw_resource_id", -1));

                if (!pdf.exists()) {
                    // copy the pdf from the raw resource to Context.getCacheDir() so we can load the document
                    // Both streams are closed however the copy ends, and a copy that fails partway
                    // deletes its file so that the next start copies it again.
                    try (InputStream asset = getResources().openRawResource(extras.getInt("raw_resource_id", -1));
                         FileOutputStream output = new FileOutputStream(pdf)) {
                        // Copies in 1 KB chunks. Only size bytes are written because the last read is
                        // usually short.
                        final byte[] buffer = new byte[1024];
                        int size;
                        while ((size = asset.read(buffer)) != -1) {
                            output.write(buffer, 0, size);
                        }
                    } catch (IOException e) {
                        pdf.delete();
                        throw e;
                    }
                }
            }

            // open the file as file handle, read-only mode
            if (pdf != null) {
                pdfFileDescriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                // On any IOException from the copy or the open, or a missing resource, no adapter
                // is set and the page list stays empty.
                if (pdfFileDescriptor != null) {
                    // PdfRenderer is supported by API 21+
                    pdfRenderer = new PdfRenderer(pdfFileDescriptor);
                    pdfAdapter = new PdfAdapter(pdfRenderer);
                    recyclerView.setAdapter(pdfAdapter);
                }
            } else {
                Toast.makeText(this, StaticApp.getStr(R.string.error_reading_pdf_file, "File was null"), Toast.LENGTH_LONG).show();
            }
        }
        catch (IOException | Resources.NotFoundException e) {
            Toast.makeText(this, StaticApp.getStr(R.string.error_reading_pdf_file, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The renderer is closed before the descriptor it reads from. Both fields are reset to null so
     * a repeat call does nothing and the next onStart reopens cleanly.
     */
    private void closePdfFile() {
        // close the PDFRenderer
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }

        pdfRenderer = null;

        // close the file
        try {
            if (pdfFileDescriptor != null) {
                pdfFileDescriptor.close();
            }
        }
        catch (IOException ioe) {
            Toast.makeText(PdfViewActivity.this, StaticApp.getStr(R.string.error_closing_pdf_file, ioe.getLocalizedMessage()), Toast.LENGTH_LONG).show();
        }
        finally {
            // Cleared even when close fails, so a later close never retries a stale descriptor.
            pdfFileDescriptor = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with closePdfFile in onStop, so each start/stop cycle opens exactly one renderer
        // and file handle.
        openPdfFile(this, extras);
    }

    @Override
    protected void onStop() {
        super.onStop();
        closePdfFile();
    }
}
