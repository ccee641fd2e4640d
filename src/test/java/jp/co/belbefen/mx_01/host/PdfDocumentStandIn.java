/*
 * Robolectric shadow for PdfDocument. startPage gives each page a canvas on a new ARGB bitmap of
 * the page's size, and the drawing happens straight on that bitmap. writeTo turns every bitmap
 * into a PDFBox page of the same size in points, holding one lossless image, in the order the
 * pages were started. close drops the bitmaps, so writeTo after close writes a document with no
 * pages.
 */
package jp.co.belbefen.mx_01.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PDF writer behind PdfDocument, which Robolectric lacks: each page is a
 * canvas on a bitmap of the page's size, and writeTo hands the pages to Apache PDFBox, one image
 * per page.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    /**
     * Page bitmaps in the order startPage created them.
     */
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        pages.add(bitmap);
        // Page's constructor is not public, so it is called by reflection with the canvas and page
        // info.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // TYPE_INT_RGB drops alpha. getPixels yields packed ARGB ints, the form setRGB
                // takes, with the stride set to the width.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                // One point per pixel, so a 1000-pixel-wide bitmap gives a 1000-point-wide media
                // box.
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                // Lossless encoding keeps the pixels exactly as drawn.
                PDImageXObject picture = LosslessFactory.createFromImage(document, image);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(picture, 0, 0, width, height);
                }
            }
            document.save(out);
        }
    }

    @Implementation
    protected void close() {
        // Clearing drops the bitmaps, and writeTo after close writes no pages.
        pages.clear();
    }

    @Implementation
    protected void finalize() {
    }
}
