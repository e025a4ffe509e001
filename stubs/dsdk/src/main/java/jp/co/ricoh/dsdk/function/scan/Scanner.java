// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import jp.co.ricoh.dsdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanChromaticity;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanMediaSize;
import jp.co.ricoh.dsdk.function.scan.attribute.standard.ScanPixelDepth;
import jp.co.ricoh.dsdk.stub.Launcher;
import jp.co.ricoh.dsdk.util.image.FormatException;
import jp.co.ricoh.dsdk.util.image.MultipagePdf;
import org.w3c.dom.Element;

/**
 * The scanner's originals and page files. The feeder holds the image files (one page each) of
 * the folder dsdk.scan.originals, in name order; the empty glass gives a blank A4 page.
 */
final class Scanner {
    private Scanner() {
    }

    static File[] originals() {
        File[] files = Launcher.file("dsdk.scan.originals", "originals").listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    /**
     * A page as the request asks it (colour, depth, size, dpi {across, down}); original null: the glass. An
     * original is a sheet of the requested size, else A4 turned as the image is; it is drawn to fit, at the top left.
     */
    static BufferedImage page(File original, HashScanRequestAttributeSet request, int[] dpi) throws IOException {
        BufferedImage src = original == null ? null : ImageIO.read(original);
        if (original != null && src == null) {
            throw new IOException("not an image: " + original);
        }
        ScanMediaSize size = (ScanMediaSize) request.get(ScanMediaSize.class);
        int[] mm = size != null ? size.mm() : src != null && src.getWidth() > src.getHeight() ? new int[] {297, 210} : new int[] {210, 297};
        int w = Math.round(mm[0] * dpi[0] / 25.4f);
        int h = Math.round(mm[1] * dpi[1] / 25.4f);
        double fit = src == null ? 0 : Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
        int type = request.get(ScanPixelDepth.class) == ScanPixelDepth.DEPTH_BITS_1 ? BufferedImage.TYPE_BYTE_BINARY
                : request.get(ScanChromaticity.class) == ScanChromaticity.MONOCHROME ? BufferedImage.TYPE_BYTE_GRAY
                : BufferedImage.TYPE_INT_RGB;
        BufferedImage page = new BufferedImage(w, h, type);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        if (src != null) {
            g.drawImage(src, 0, 0, (int) Math.round(src.getWidth() * fit), (int) Math.round(src.getHeight() * fit), null);
        }
        g.dispose();
        return page;
    }

    /**
     * Writes the pages as the doc's files: flavor JPEG or TIFF (bilevel pages MH-coded) one file
     * a page, <name>0001.jpg and on; HCPDF one <name>0001.pdf. Returns the files' paths.
     */
    static List<String> write(List<BufferedImage> pages, SimpleScanDoc doc, int[] dpi) throws IOException, FormatException {
        List<String> files = new ArrayList<>();
        boolean pdf = doc.flavor == ScanDocFlavor.OUTPUT_FILES.HCPDF;
        boolean jpeg = pdf || doc.flavor == ScanDocFlavor.OUTPUT_FILES.JPEG;
        MultipagePdf document = new MultipagePdf();
        for (int i = 0; i < pages.size(); i++) {
            BufferedImage page = pages.get(i);
            File file = pdf ? File.createTempFile("page", ".jpg")
                    : doc.files.file(String.format("%04d", i + 1) + (jpeg ? ".jpg" : ".tif"));
            write(page, jpeg, dpi, file);
            if (pdf) {
                document.addPage(file.getPath(), 0);
                file.delete();
            } else {
                files.add(file.getPath());
            }
        }
        if (pdf) {
            File file = doc.files.file("0001.pdf");
            try (OutputStream out = new FileOutputStream(file)) {
                document.write(out);
            }
            files.add(file.getPath());
        }
        return files;
    }

    /** One image file with its resolution: JPEG (JFIF dots per inch), or TIFF. */
    private static void write(BufferedImage image, boolean jpeg, int[] dpi, File file) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(jpeg ? "jpeg" : "tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (!jpeg && image.getType() == BufferedImage.TYPE_BYTE_BINARY) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType("CCITT RLE");
        }
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        if (jpeg) {
            String format = "javax_imageio_jpeg_image_1.0";
            Element tree = (Element) meta.getAsTree(format);
            Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            jfif.setAttribute("resUnits", "1");
            jfif.setAttribute("Xdensity", String.valueOf(dpi[0]));
            jfif.setAttribute("Ydensity", String.valueOf(dpi[1]));
            meta.setFromTree(format, tree);
        } else {
            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
            IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
            root.appendChild(dimension);
            for (int i = 0; i < 2; i++) {
                IIOMetadataNode size = new IIOMetadataNode(i == 0 ? "HorizontalPixelSize" : "VerticalPixelSize");
                size.setAttribute("value", String.valueOf(25.4f / dpi[i]));
                dimension.appendChild(size);
            }
            meta.mergeTree("javax_imageio_1.0", root);
        }
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, meta), param);
        } finally {
            writer.dispose();
        }
    }
}
