/*
 * Checks that BarcodeRenderer's bitmaps decode back through ZXing to the same format and text. It
 * also checks that a Code 128 has a fixed height, that a QR code is square, and that an unknown
 * format name falls back to QR.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard shows a card's number as a barcode: what is drawn reads back as the text. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeRendererTest {

    /**
     * Copies the bitmap's ARGB pixels row by row, with stride w, into a luminance source.
     * MultiFormatReader tries every format it knows and throws if none decodes, which fails the
     * test.
     */
    private static Result read(Bitmap bmp) throws Exception {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))));
    }

    @Test
    public void eachFormatReadsBackAsItsText() throws Exception {
        BarcodeRenderer r = BarcodeRenderer.INSTANCE;
        // Each name must map through parseFormat to a format that encodes and also reads back as
        // that same format.
        for (String type : new String[] {"qrcode", "code128", "pdf417", "code39"}) {
            BarcodeFormat format = r.parseFormat(type);
            Bitmap bmp = r.encode("id123-card-42", format, null);
            Result back = read(bmp);
            assertEquals(format, back.getBarcodeFormat());
            // Code 39 carries upper case only
            assertEquals(format == BarcodeFormat.CODE_39 ? "ID123-CARD-42" : "id123-card-42", back.getText());
        }
    }

    @Test
    public void sizeFollowsFormatAndTextLength() throws Exception {
        BarcodeRenderer r = BarcodeRenderer.INSTANCE;
        Bitmap code128 = r.encode("1234567890", BarcodeFormat.CODE_128, null);
        // With null as the third argument, a Code 128 of ten digits is expected to be 175 pixels
        // high.
        assertEquals(175, code128.getHeight());
        Bitmap qr = r.encode("1234567890", BarcodeFormat.QR_CODE, null);
        assertEquals(qr.getWidth(), qr.getHeight());
        assertEquals("unknown names fall back to QR", BarcodeFormat.QR_CODE, r.parseFormat("ean13"));
    }
}
