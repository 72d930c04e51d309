// Stand-in for the pdfium-android renderer (native code that can't load on the JVM): the calls
// android-pdf-viewer makes. It opens documents from bytes or a file descriptor, reports their page
// count and sizes (MediaBox, in points), and leaves pages blank (white); no links or outlines.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /**
     * Ignores the password, which pdfium-android uses to open encrypted files.
     */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(data);
    }

    /** Reads the whole file from its start; the descriptor stays open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        ByteBuffer data = ByteBuffer.allocate((int) channel.size());
        while (data.hasRemaining() && channel.read(data, data.position()) > 0) {
        }
        PdfDocument document = new PdfDocument(data.array());
        document.parcelFileDescriptor = fd;
        return document;
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pages.size();
    }

    /** Checks that the page exists; the returned handle is the page index. */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.pages.get(pageIndex);
        return pageIndex;
    }

    /**
     * Returns points; pdfium-android scales these to pixels at the screen density.
     */
    public Size getPageSize(PdfDocument doc, int index) {
        return doc.pages.get(index);
    }

    /** The bitmap holds a part of the page: it is left a blank page, white. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /** Maps a rectangle in page points (origin bottom left) to the drawn area on the device. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX,
                                 int sizeY, int rotate, RectF coords) {
        // rotate is ignored here, while pdfium-android applies it.
        Size page = doc.pages.get(pageIndex);
        float scaleX = (float) sizeX / page.getWidth();
        float scaleY = (float) sizeY / page.getHeight();
        return new RectF(startX + coords.left * scaleX, startY + (page.getHeight() - coords.top) * scaleY,
                startX + coords.right * scaleX, startY + (page.getHeight() - coords.bottom) * scaleY);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            if (doc.parcelFileDescriptor != null) {
                doc.parcelFileDescriptor.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}
