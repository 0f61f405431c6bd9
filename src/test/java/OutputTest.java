/*
 * Tests the output side. It checks the naming rule (prefix, core, suffix, separators, index,
 * format, collision numbering and relative batch folders) and the aspect-keeping resize. It also
 * checks the write step for each format. profiledScan builds a 300-dpi JPEG tagged with a linear
 * RGB ICC profile. That file is loaded, its stamp is written as JPEG, TIFF, PNG and BMP, and each
 * output is checked for size and dpi. Completion counts are checked after a failing write.
 * Finally, the JPEG and PNG outputs, and a copy of the input with its JFIF segment cut out, are
 * reloaded to confirm the same profile bytes are read back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.bmp.BmpHeaderDirectory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

class OutputTest {
    @TempDir
    File dir;

    /**
     * Returns a data model with every name part switched on: prefix "pre", the input's name as
     * core, suffix "suf", "-" after the prefix and "+" before the suffix. It writes PNG, never
     * overwrites and uses no custom output folder.
     */
    private static dataModel naming(File input) {
        dataModel dm = new dataModel();
        dm.setDMSelectedFile(input);
        dm.setDMoIncPrefix(true);
        dm.setDMoPrefix("pre");
        dm.setDMoIncCore(true);
        dm.setDMoCoreName(true);
        dm.setDMoCore("stamp");
        dm.setDMoIncSuffix(true);
        dm.setDMoSuffix("suf");
        dm.setDMoSep1("-");
        dm.setDMoSep2("+");
        dm.setDMoFileFormat("PNG");
        dm.setDMoOverwrite(false);
        dm.setDMoOutput(false);
        return dm;
    }

    @Test
    void namingRuleJoinsTheIncludedPartsAndNeverReplacesAFile() throws Exception {
        File input = new File(dir, "scan.jpg");
        dataModel dm = naming(input);
        // Prefix, separator, input base name, separator and suffix, then _2 for index 2 and the
        // .png extension.
        assertEquals(new File(dir, "pre-scan+suf_2.png"), FileChooserClass.outputFile(dm, 2));
        dm.setDMoIncPrefix(false);
        dm.setDMoIncSuffix(false);
        dm.setDMoCoreName(false);
        dm.setDMoFileFormat("TIFF");
        // With the core name off, the custom core "stamp" is used. Index 0 adds no numeric suffix,
        // and TIFF maps to .tif.
        File custom = FileChooserClass.outputFile(dm, 0);
        assertEquals("stamp.tif", custom.getName());
        custom.createNewFile();
        // Once stamp.tif exists, the next name gets " (2)" instead of replacing it, unless
        // overwrite is on as in the next step.
        assertEquals("stamp (2).tif", FileChooserClass.outputFile(dm, 0).getName());
        dm.setDMoOverwrite(true);
        assertEquals("stamp.tif", FileChooserClass.outputFile(dm, 0).getName());
        dm.setDMoIncCore(false);
        // With the core part excluded, the input's base name "scan" remains as the name.
        assertEquals("scan.tif", FileChooserClass.outputFile(dm, 0).getName());
        // In a batch, a custom output folder keeps the file's folder relative to the dropped one.
        dm.setDMoOutput(true);
        dm.setDMoOutputLoc(new File(dir, "out").getPath());
        dm.setDMrelativeFilepaths(List.of(Path.of("a/b")));
        dm.setDMfileCounter(0);
        // The relative path a/b is kept under the custom folder, and index 1 gives _1.
        assertEquals(new File(dir, "out/a/b/scan_1.tif"), FileChooserClass.outputFile(dm, 1));
    }

    @Test
    void resizeKeepsTheAspect() throws Exception {
        dataModel dm = AppFixture.fresh().getDataModel();
        Mat stamp = new Mat(300, 400, CvType.CV_8UC3, Scalar.all(90));
        dm.setDMfinalSubimageMatForResize(stamp);
        dm.setDMoResizeSize("200");
        for (String option : new String[] {"None", "Width", "Height"}) {
            dm.setDMoResizeOpt(option);
            Mat resized = new ResizeImage().resizedMat();
            // A 400x300 stamp at width 200 becomes 200x150. At height 200 it becomes 400 * 200 /
            // 300 = 266.7, rounded to 267 columns.
            assertEquals(option.equals("None") ? 400 : option.equals("Width") ? 200 : 267, resized.cols(), option);
            assertEquals(option.equals("None") ? 300 : option.equals("Width") ? 150 : 200, resized.rows(), option);
        }
        // Puts the resize options back so this data model carries no resize state into later use.
        dm.setDMoResizeOpt("None");
        dm.setDMfinalSubimageMatForResize(null);
    }

    /** A 300-dpi JPEG in the linear RGB colour space, its profile embedded. */
    private File profiledScan() throws Exception {
        Mat scan = Imgcodecs.imread(AppFixture.scan(new File(dir, "plain.png"), 800, 600, 255,
                new double[] {400, 300, 400, 300, 0, 160, 80, 32}).getPath());
        ICC_Profile profile = ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB);
        // An 8-bit, three-band image in the linear RGB ICC space. The 2400-byte stride is 800 * 3,
        // and band offsets 2, 1, 0 let OpenCV's BGR bytes be copied in unchanged.
        BufferedImage image = new BufferedImage(new ComponentColorModel(new ICC_ColorSpace(profile), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE), java.awt.image.Raster.createInterleavedRaster(
                DataBuffer.TYPE_BYTE, 800, 600, 2400, 3, new int[] {2, 1, 0}, null), false, null);
        // Fills the image's backing byte array with all of the Mat's pixels in row order.
        scan.get(0, 0, ((java.awt.image.DataBufferByte) image.getRaster().getDataBuffer()).getData());
        ImageWriter writer = ImageIO.getImageWritersBySuffix("jpg").next();
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
        IIOMetadataNode jfif = (IIOMetadataNode) tree.getElementsByTagName("app0JFIF").item(0);
        // A JFIF resUnits value of 1 means dots per inch, so the densities below set 300 dpi on
        // both axes.
        jfif.setAttribute("resUnits", "1");
        jfif.setAttribute("Xdensity", "300");
        jfif.setAttribute("Ydensity", "300");
        metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        File file = new File(dir, "profiled.jpg");
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(new IIOImage(image, null, metadata));
        }
        return file;
    }

    @Test
    void writeStepKeepsSizeDpiAndProfileInEveryFormat() throws Exception {
        mainController mc = AppFixture.fresh();
        dataModel dm = mc.getDataModel();
        AppFixture.select(mc.getTglgDD(), "tglbDDSingle");
        File input = profiledScan();
        AppFixture.load(input);
        byte[] profile = dm.getDMIccProfileData();
        assertNotNull(profile);
        Mat stamp = dm.getDMMatFinal();
        // The pixels stay in the profile's colour space, the one that the outputs are tagged with.
        assertEquals(160, stamp.get(stamp.rows() / 2, stamp.cols() / 2)[0], 4);
        // Seeded with one input and nothing written or failed, so each write below adds to the
        // counts checked later.
        dm.setDMcompletionCounts(new ArrayList<>(List.of(1, 0, 0)));
        for (String name : new String[] {"out.jpg", "out.tif", "out.png", "out.bmp"}) {
            String path = new File(dir, name).getPath();
            FileChooserClass.writeImage(path);
            assertEquals(stamp.cols(), Imgcodecs.imread(path).cols(), name);
            if (name.endsWith("bmp")) {
                BmpHeaderDirectory bmp = ImageMetadataReader.readMetadata(new File(path)).getFirstDirectoryOfType(BmpHeaderDirectory.class);
                // BMP stores resolution as pixels per metre: 300 / 0.0254 is about 11811. It is
                // checked through the header instead of metadataRead.
                assertEquals(11811, bmp.getInt(BmpHeaderDirectory.TAG_X_PIXELS_PER_METER), 2);
                continue;
            }
            dm.setDMSelectedFile(new File(path));
            assertArrayEquals(new Integer[] {300, 300}, new metadataRead().readDpiFromImage(), name);
            dm.setDMSelectedFile(input);
        }
        // A format without metadata that cannot be written counts as a failure.
        FileChooserClass.writeImage(new File(dir, "missing/out.ppm").getPath());
        assertEquals(List.of(1, 4, 1), dm.getDMcompletionCounts());
        // The JPEG and the PNG carry the input's profile, and so does a JPEG without its JFIF
        // segment, where the profile's APP2 segment is read as an unknown one.
        byte[] jpeg = Files.readAllBytes(input.toPath());
        ByteArrayOutputStream noJfif = new ByteArrayOutputStream();
        noJfif.write(jpeg, 0, 2);
        // The first two bytes are the start-of-image marker. The APP0 segment's big-endian length
        // sits at bytes 4 and 5 and counts itself, so the segment ends at 4 plus that length.
        // Copying the marker and then everything after that end drops the JFIF segment.
        int app0End = 4 + ((jpeg[4] & 255) << 8 | (jpeg[5] & 255));
        noJfif.write(jpeg, app0End, jpeg.length - app0End);
        Files.write(new File(dir, "noJfif.jpg").toPath(), noJfif.toByteArray());
        for (String name : new String[] {"out.jpg", "out.png", "noJfif.jpg"}) {
            AppFixture.load(new File(dir, name));
            assertArrayEquals(profile, dm.getDMIccProfileData(), name);
        }
    }
}
