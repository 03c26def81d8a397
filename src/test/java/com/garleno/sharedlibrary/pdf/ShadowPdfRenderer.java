/*
 * Replaces PdfRenderer and its Page under Robolectric. The constructor reads the whole file once:
 * it counts page objects and takes the first MediaBox as the size of every page. openPage builds a
 * Page through its constructor, whose shadow takes the size from this renderer's shadow through
 * Shadow.extract, so pages can only be used after the renderer has been constructed.
 */
package com.garleno.sharedlibrary.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the host's PDF renderer: Robolectric has none, and the device's is native code.
 * Registered in robolectric.properties. It reads the document's pages and their size from the
 * file (its page objects and MediaBox) and renders each page as a plain white page.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Matches "/Type /Page" only when no letter follows, so the page tree's "/Type /Pages" is not
     * counted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    /**
     * Captures the four MediaBox numbers (lower-left x, y, upper-right x, y), which may be
     * negative or decimal.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    /**
     * Set only by the constructor, which counts one page for each PAGE match.
     */
    private int pageCount;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is not closed: the descriptor belongs to the caller.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int size;
        while ((size = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, size);
        }
        // ISO-8859-1 turns each byte into one character, so binary content never fails to decode
        // and the patterns see the raw bytes.
        String document = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!document.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher pages = PAGE.matcher(document);
        while (pages.find()) {
            pageCount++;
        }
        Matcher box = MEDIA_BOX.matcher(document);
        // A file with no page object or no MediaBox is rejected with the same message as one
        // without the header.
        if (pageCount == 0 || !box.find()) {
            throw new IOException("file not in PDF format or corrupted");
        }
        // Width is upper-right x minus lower-left x, truncated to int. For example, [0 0 612 792]
        // gives 612 by 792.
        width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
        height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Rejects indexes outside 0 to pageCount − 1 before any Page is built.
        if (index < 0 || index >= pageCount) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Calls Page's (renderer, index) constructor by reflection, which under Robolectric runs
        // ShadowPage's __constructor__.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /**
         * The renderer's shadow, whose fields supply each page's width and height.
         */
        private ShadowPdfRenderer document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Fetches the shadow of the real renderer, whose fields its constructor has already
            // filled.
            this.document = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return document.width;
        }

        @Implementation
        protected int getHeight() {
            return document.height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // A plain page: the caller's white bitmap is the page.
        }

        @Implementation
        protected void close() {
        }
    }
}
