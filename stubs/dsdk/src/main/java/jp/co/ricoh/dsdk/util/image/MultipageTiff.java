// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.util.image;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * A multipage TIFF of page images (ImageIO), each with its resolution; bilevel pages are
 * MH-coded. The callers turn no page: a rotation other than 0 is refused.
 */
public class MultipageTiff {
    final List<IIOImage> pages = new ArrayList<>();

    public void addPage(String file, int rotation) throws IOException, FormatException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(file))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (rotation % 4 != 0 || !readers.hasNext()) {
                throw new FormatException();
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            pages.add(reader.readAll(0, null));
            reader.dispose();
        }
    }

    public void write(OutputStream out) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (IIOImage page : pages) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                if (page.getRenderedImage().getColorModel().getPixelSize() == 1) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionType("CCITT RLE");
                }
                writer.writeToSequence(page, param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }
}
