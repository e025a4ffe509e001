// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.util.image;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A PDF of page images (PDFBox): each page is one image at its own resolution (72 dpi when the
 * file tells none), turned clockwise by the page's quarter turns.
 */
public class MultipagePdf {
    final PDDocument document = new PDDocument();

    public void addPage(String file, int rotation) throws IOException, FormatException {
        PDImageXObject image;
        try {
            image = PDImageXObject.createFromFileByContent(new File(file), document);
        } catch (IllegalArgumentException e) {
            throw new FormatException();
        }
        float[] mm = pixelSize(new File(file));
        PDPage page = new PDPage(new PDRectangle(image.getWidth() * mm[0] * 72 / 25.4f, image.getHeight() * mm[1] * 72 / 25.4f));
        page.setRotation(90 * (rotation % 4));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
            content.drawImage(image, 0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
        }
    }

    public void write(OutputStream out) throws IOException {
        document.save(out);
        document.close();
    }

    /** Millimetres per pixel {across, down} as the image file tells them. */
    private static float[] pixelSize(File file) throws IOException {
        float[] mm = {25.4f / 72, 25.4f / 72};
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            Node root = reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            reader.dispose();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                for (Node d = "Dimension".equals(n.getNodeName()) ? n.getFirstChild() : null; d != null; d = d.getNextSibling()) {
                    int i = "HorizontalPixelSize".equals(d.getNodeName()) ? 0 : "VerticalPixelSize".equals(d.getNodeName()) ? 1 : -1;
                    if (i >= 0) {
                        mm[i] = Float.parseFloat(((Element) d).getAttribute("value"));
                    }
                }
            }
        }
        return mm;
    }
}
