package barcode;

import java.util.Map;

import app.bitset.BitGrid;
import barcode.datamatrix.DataMatrixWriter;
import barcode.linear.CodabarWriter;
import barcode.linear.Code128Writer;
import barcode.linear.Code39Writer;
import barcode.linear.Ean13Writer;
import barcode.linear.Ean8Writer;
import barcode.linear.ItfWriter;
import barcode.linear.UpcAWriter;
import barcode.pdf417.Pdf417Writer;
import barcode.qrcode.QrCodeWriter;
import barcode.writer.AztecWriter;

/**
 * Each call picks a writer for the format and delegates to it. A new writer is built per call, so
 * no writer state carries over between calls.
 */
public final class MultiFormatWriter implements Writer {
    public MultiFormatWriter() {
    }

    @Override
    public BitGrid encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        Writer writer;
        switch(format) {
            case EAN_8:
                writer = new Ean8Writer();
                break;
            case EAN_13:
                writer = new Ean13Writer();
                break;
            case UPC_A:
                writer = new UpcAWriter();
                break;
            case QR_CODE:
                writer = new QrCodeWriter();
                break;
            case CODE_39:
                writer = new Code39Writer();
                break;
            case CODE_128:
                writer = new Code128Writer();
                break;
            case ITF:
                writer = new ItfWriter();
                break;
            case PDF_417:
                writer = new Pdf417Writer();
                break;
            case CODABAR:
                writer = new CodabarWriter();
                break;
            case DATA_MATRIX:
                writer = new DataMatrixWriter();
                break;
            case AZTEC:
                writer = new AztecWriter();
                break;
            // A format with no case here fails with IllegalArgumentException, not WriterException,
            // so callers catching only WriterException will not see it.
            default:
                throw new IllegalArgumentException("No encoder available for format " + format);
        }

        return writer.encode(contents, format, width, height, hints);
    }

    /**
     * This overload passes null hints straight through, so every writer listed above must accept a
     * null hints map.
     */
    public BitGrid encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return this.encode(contents, format, width, height, null);
    }
}
