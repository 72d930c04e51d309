// Stand-in for the pdfium-android renderer (native code that can't load on the JVM): an open PDF,
// read from its bytes: the page tree from the catalog down, each page's MediaBox (inherited from
// its ancestors when the page has none). Object streams (compressed PDF 1.5 objects) are not read.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfDocument {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern CATALOG = Pattern.compile("/Type\\s*/Catalog\\b");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");

    final List<Size> pages = new ArrayList<>();
    ParcelFileDescriptor parcelFileDescriptor;

    /** Reads the document; what is not a PDF, or has no page tree to read, throws IOException. */
    PdfDocument(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("Not a PDF file");
        }
        Map<String, String> objects = new HashMap<>();
        String root = null;
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            Matcher pagesRef = PAGES.matcher(object.group(2));
            if (CATALOG.matcher(object.group(2)).find() && pagesRef.find()) {
                root = pagesRef.group(1);
            }
        }
        if (root == null) {
            throw new IOException("PDF without a readable page tree");
        }
        addPages(objects, root, null, 0);
    }

    private void addPages(Map<String, String> objects, String id, String mediaBox, int depth) throws IOException {
        String dictionary = objects.get(id);
        if (dictionary == null || depth > 32) {
            throw new IOException("PDF page tree broken at object " + id);
        }
        Matcher box = MEDIA_BOX.matcher(dictionary);
        if (box.find()) {
            mediaBox = box.group(1);
        }
        Matcher kids = KIDS.matcher(dictionary);
        if (kids.find()) {
            Matcher kid = REF.matcher(kids.group(1));
            while (kid.find()) {
                addPages(objects, kid.group(1), mediaBox, depth + 1);
            }
        } else if (mediaBox == null) {
            throw new IOException("PDF page without a MediaBox");
        } else {
            String[] corners = mediaBox.trim().split("\\s+");
            double width = Double.parseDouble(corners[2]) - Double.parseDouble(corners[0]);
            double height = Double.parseDouble(corners[3]) - Double.parseDouble(corners[1]);
            pages.add(new Size((int) Math.round(Math.abs(width)), (int) Math.round(Math.abs(height))));
        }
    }

    /** The document's information; this stand-in reads none of it. */
    public static class Meta {
    }

    /** An outline entry; this stand-in reads no outlines. */
    public static class Bookmark {
    }

    /** A link on a page, in page coordinates. */
    public static class Link {

        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
