// Stand-in for the app's backend, which can't be had here: the non-JSON bodies it serves
// (one-page PDFs, solid-colour PNG thumbnails, a tiny MP4 byte file, small HTML pages).
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the backend's non-JSON bodies in memory from their arguments: a one-page A4 PDF whose
 * cross-reference table holds the exact byte offset of each object, a solid-colour truecolour PNG
 * made of IHDR, one deflated IDAT and IEND chunks (each with its CRC-32), a few MP4 boxes with an
 * empty media box, and a UTF-8 HTML page with an escaped title. Every method is static, and the
 * class keeps no state.
 */
final class Media {

    private Media() {
    }

    /** A valid one-page PDF (A4, Helvetica, WinAnsi) with the given lines of text. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder content = new StringBuilder("BT\n/F1 20 Tf\n72 770 Td\n");
        content.append(pdfString(title)).append(" Tj\n/F1 12 Tf\n");
        for (String line : lines) {
            content.append("0 -24 Td\n").append(pdfString(line)).append(" Tj\n");
        }
        content.append("ET\n");
        String stream = content.toString();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "endstream",
            "<< /Title " + pdfString(title) + " /Producer (EADIM stand-in) >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n% EADIM stand-in file (the app's backend can't be had here)\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // Every character is ASCII here (see pdfString), so string length equals byte offset.
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A PDF literal string; non-ASCII Latin-1 letters become octal escapes (WinAnsi codes). */
    private static String pdfString(String text) {
        StringBuilder sb = new StringBuilder("(");
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c >= 32 && c < 127) {
                sb.append(c);
            } else if (c >= 160 && c <= 255) {
                sb.append('\\').append(Integer.toOctalString(c));
            } else {
                sb.append('?');
            }
        }
        return sb.append(')').toString();
    }

    /** A solid-colour RGB PNG of the given size. */
    static byte[] png(int width, int height, int rgb) {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(row, 0, row.length);
        }
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A few bytes shaped like an MP4 file (ftyp, free and empty mdat boxes); it does not play. */
    static byte[] mp4(String label) {
        byte[] text = ("EADIM stand-in video " + label).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + text.length + 8);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + text.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(text);
        b.putInt(8).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    /** A small UTF-8 HTML page; body is already HTML. */
    static byte[] html(String title, String body) {
        String page = "<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:24px}td{padding:4px 12px 4px 0}"
                + ".linha{font-family:monospace;font-size:1.1em}</style></head><body>"
                + "<h1>" + esc(title) + "</h1>" + body + "</body></html>\n";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
