import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jfif.JfifDirectory;
import com.drew.metadata.png.PngDirectory;

/**
 * Reads the resolution that the selected input file records.
 */
public class metadataRead {
    private static final int DEFAULT_DPI = 72;

    private final dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();

    /**
     * {x, y} dots per inch from the file's JFIF header, EXIF/TIFF resolution or PNG pHYs chunk,
     * in that order; 72 when the file records none or cannot be read.
     */
    public Integer[] readDpiFromImage() {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(dataModelInstance.getDMSelectedFile());
            JfifDirectory jfif = metadata.getFirstDirectoryOfType(JfifDirectory.class);
            if (jfif != null && jfif.containsTag(JfifDirectory.TAG_UNITS) && jfif.getInt(JfifDirectory.TAG_UNITS) > 0) {
                // Units 1: dots per inch; 2: dots per centimetre.
                double perInch = jfif.getInt(JfifDirectory.TAG_UNITS) == 2 ? 2.54 : 1;
                return dpi(jfif.getDouble(JfifDirectory.TAG_RESX) * perInch, jfif.getDouble(JfifDirectory.TAG_RESY) * perInch);
            }
            ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exif != null && exif.containsTag(ExifIFD0Directory.TAG_X_RESOLUTION) && exif.containsTag(ExifIFD0Directory.TAG_Y_RESOLUTION)) {
                // Resolution unit 3: centimetres; otherwise inches.
                double perInch = exif.containsTag(ExifIFD0Directory.TAG_RESOLUTION_UNIT)
                        && exif.getInt(ExifIFD0Directory.TAG_RESOLUTION_UNIT) == 3 ? 2.54 : 1;
                return dpi(exif.getDouble(ExifIFD0Directory.TAG_X_RESOLUTION) * perInch,
                        exif.getDouble(ExifIFD0Directory.TAG_Y_RESOLUTION) * perInch);
            }
            for (PngDirectory png : metadata.getDirectoriesOfType(PngDirectory.class)) {
                if (png.containsTag(PngDirectory.TAG_UNIT_SPECIFIER) && png.getInt(PngDirectory.TAG_UNIT_SPECIFIER) == 1) {
                    // Unit 1: pixels per metre.
                    return dpi(png.getDouble(PngDirectory.TAG_PIXELS_PER_UNIT_X) * 0.0254,
                            png.getDouble(PngDirectory.TAG_PIXELS_PER_UNIT_Y) * 0.0254);
                }
            }
        } catch (Exception e) {
            // An unreadable file records no resolution.
        }
        return new Integer[] {DEFAULT_DPI, DEFAULT_DPI};
    }

    private static Integer[] dpi(double x, double y) {
        return new Integer[] {(int) Math.round(x), (int) Math.round(y)};
    }
}
