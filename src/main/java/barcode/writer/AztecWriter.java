/*
 * Renders an Aztec code as a BitMatrix. encode reads the charset, error-correction and layer hints
 * and fills in defaults. encodeBytes checks the format and runs the ZXing encoder on the bytes.
 * renderMatrix scales the symbol by a whole-number factor and centres it on a canvas at least as
 * large as the request.
 */
package barcode.writer;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

/**
 * This object renders an Aztec code as a {@link BitMatrix}.
 */
public final class AztecWriter implements Writer {

    /**
     * Used whenever no character-set hint is given.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

    private static BitMatrix encodeBytes(String contents, BarcodeFormat format, int width, int height, Charset charset,
        int eccPercent, int layers) {

        // Any format other than AZTEC is rejected before encoding.
        if (format != BarcodeFormat.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }

        // In ZXing, a layer count of 0 lets the encoder choose the smallest symbol that fits.
        AztecCode aztecCode = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
        return renderMatrix(aztecCode, width, height);
    }

    private static BitMatrix renderMatrix(AztecCode code, int width, int height) {
        BitMatrix matrix = code.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();

        // The canvas is never smaller than the symbol, even when the requested size is.
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);

        // One scale for both axes keeps the modules square. For example, a 23x23 symbol on 200x100
        // gives min(8, 4) = 4, so the symbol is 92x92.
        int multiple = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);

        // Continuing the example, the margins are (200-92)/2 = 54 on the left and (100-92)/2 = 4
        // on top, which centres the symbol.
        int leftMargin = (outputWidth - (matrixWidth * multiple)) / 2;
        int topMargin = (outputHeight - (matrixHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputX = 0, outputX = leftMargin; inputX < matrixWidth; inputX++, outputX += multiple) {
            for (int inputY = 0, outputY = topMargin; inputY < matrixHeight; inputY++, outputY += multiple) {
                // Each dark module becomes a multiple-by-multiple block at its scaled position.
                if (matrix.get(inputX, inputY)) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
        Map<EncodeHintType, ?> hints) {
        // Hint values are cast to String and Number, so a hint of another type throws
        // ClassCastException.
        String charset = hints == null ? null : (String) hints.get(EncodeHintType.CHARACTER_SET);
        Number eccPercent = hints == null ? null : (Number) hints.get(EncodeHintType.ERROR_CORRECTION);
        Number layers = hints == null ? null : (Number) hints.get(EncodeHintType.AZTEC_LAYERS);
        // Without hints, this uses ISO-8859-1, 33 percent error correction and 0 layers.
        return encodeBytes(contents, format, width, height,
            charset == null ? DEFAULT_CHARSET : Charset.forName(charset),
            eccPercent == null ? 33 : eccPercent.intValue(),
            layers == null ? 0 : layers.intValue());
    }

}
