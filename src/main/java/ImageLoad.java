import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.w3c.dom.NodeList;

/**
 * Handles the loading of images when changing images
 */
public class ImageLoad {

    private dataModel dataModelInstance;
    private EventBus eventBus;

    private SharedContext sharedContext = SharedContext.getInstance();
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    private static boolean listenerAdded = false;

    public ImageLoad() {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        // Only the first instance registers a listener, so each data update reloads the image once.
        if (!listenerAdded) {
            listenerAdded = true;
            EventBus.addListener(DataUpdateEvent.DATA_UPDATE, this::handleDataUpdateEvent);
        }
    }

    /**
     * Only reloads when the main view already shows an image, so data updates before the first
     * load do nothing.
     */
    public void handleDataUpdateEvent(DataUpdateEvent event) {
        ImageView imageView = sharedContext.getImageView("mainView");
        Image img = imageView.getImage();
        if (img != null) {
            loadImage();
        }
    }

    /**
     * Loads an image from the selected file into a Mat object.
     * <p>
     * This method handles the following tasks:
     * <ul>
     *   <li>Verifies if a file has been selected.</li>
     *   <li>Uses ImageIO for JPEG, PNG, BMP and TIFF.</li>
     *   <li>Loads the image as a matrix, swaps its channel order, and stores the original image
     *       in the data model.</li>
     *   <li>Invokes different processing methods based on whether the image is to be processed
     *       as a single stamp or file.</li>
     *   <li>Catches exceptions and logs any errors that occur.</li>
     * </ul>
     */
    public void loadImage() {
        File file = dataModelInstance.getDMSelectedFile();
        if (file != null) {
            // Clear any pre-existing values
            dataModelInstance.setDMinputMetadata(null);
            dataModelInstance.setDMstrReader(null);
            dataModelInstance.setDMIccProfileData(null);
            try {
                Path path = file.toPath();
                String origFilename = path.getFileName().toString();
                // Without a dot, lastIndexOf returns -1 and the whole name is used as the
                // extension. Any unrecognised extension is read as TIFF: "scan.TIF" gives "tif",
                // and "photo" gives "photo", both TIFF.
                String ext = origFilename.substring(origFilename.lastIndexOf('.') + 1).toLowerCase();
                String format = ext.equals("jpg") || ext.equals("jpeg") ? "JPEG" :
                        ext.equals("png") ? "PNG" :
                                ext.equals("bmp") ? "BMP" : "TIFF";

                BufferedImage bImg = null;
                IIOMetadata inputMetadata = null;
                ImageReader selectedReader = null;
                int sampleModelType = 0;

                // First try: Iterate through readers to find one with color profile
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
                if (!readers.hasNext()) {
                    throw new IOException("No " + format + " reader available");
                }

                while (readers.hasNext()) {
                    // Taken before the stream opens, so a file that cannot be opened still moves
                    // the loop on.
                    ImageReader reader = readers.next();
                    // A new stream is opened for every reader because setInput is called with
                    // seekForwardOnly true, so a stream one reader has consumed cannot be rewound
                    // for the next.
                    try (InputStream in = Files.newInputStream(path); ImageInputStream iis = ImageIO.createImageInputStream(in)) {
                        try {
                            reader.setInput(iis, true);
                            inputMetadata = reader.getImageMetadata(0);

                            // Extract image type information from reader
                            Iterator<ImageTypeSpecifier> imageTypes = reader.getImageTypes(0);
                            if (imageTypes.hasNext()) {
                                ImageTypeSpecifier imageType = imageTypes.next();
                                sampleModelType = imageType.getSampleModel().getDataType();
                            }

                            // Only a reader whose metadata yields a color profile is kept.
                            // hasColorProfile also stores the ICC bytes in the data model as a
                            // side effect, so by the time of this break the profile is already
                            // recorded.
                            if (inputMetadata != null && hasColorProfile(inputMetadata, format)) {
                                // The JPEG reader turns a profiled colour image into sRGB unless
                                // it is given a destination in the profile's colour space, so one
                                // is given: the pixels stay those that the kept profile describes.
                                ImageReadParam readParam = reader.getDefaultReadParam();
                                for (Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0); types.hasNext();) {
                                    ImageTypeSpecifier type = types.next();
                                    if (readParam.getDestination() == null && type.getNumBands() == 3 && !type.getColorModel().getColorSpace().isCS_sRGB()) {
                                        readParam.setDestination(type.createBufferedImage(reader.getWidth(0), reader.getHeight(0)));
                                    }
                                }
                                bImg = reader.read(0, readParam); // Use 0 as the image index
                                selectedReader = reader;

                                // Debug metadata
                                walkNodeNames((IIOMetadataNode) inputMetadata.getAsTree(inputMetadata.getNativeMetadataFormatName()), 0);

                                // Store metadata for later use
                                dataModelInstance.setDMinputMetadata(inputMetadata);
                                dataModelInstance.setDMstrReader(reader.getClass().getName());
                                break;
                            }
                        } catch (Exception e) {
                            // Continue to the next reader if this one fails
                            continue;
                        } finally {
                            // Clean up if this is not the reader we'll use
                            if (selectedReader != reader) {
                                reader.dispose();
                            }
                        }
                    } catch (IOException e) {
                        // Continue to the next reader if this one fails
                        continue;
                    }
                }

                // Fallback to standard reading if no color profile OR no image was loaded
                if (bImg == null || selectedReader == null) {
                    try (InputStream in = Files.newInputStream(path); ImageInputStream iis = ImageIO.createImageInputStream(in)) {
                        readers = ImageIO.getImageReadersByFormatName(format);
                        if (!readers.hasNext()) {
                            throw new IOException("No " + format + " reader could read the image");
                        }

                        selectedReader = readers.next();
                        try {
                            selectedReader.setInput(iis, true);
                            inputMetadata = selectedReader.getImageMetadata(0);

                            // Extract image type information
                            Iterator<ImageTypeSpecifier> imageTypes = selectedReader.getImageTypes(0);
                            if (imageTypes.hasNext()) {
                                ImageTypeSpecifier imageType = imageTypes.next();
                                sampleModelType = imageType.getSampleModel().getDataType();
                            }

                            // Read image and store reader information for later use
                            bImg = selectedReader.read(0);
                            dataModelInstance.setDMinputMetadata(inputMetadata);
                            dataModelInstance.setDMstrReader(selectedReader.getClass().getName());
                        } finally {
                            selectedReader.dispose();
                        }
                    }
                } else {
                    // The reader that found the profile has read the image and is done as well.
                    selectedReader.dispose();
                }

                // bImg is non-null here: a failed fallback read throws out of the try and reaches
                // the outer catch.
                int matH = bImg.getHeight();
                int matW = bImg.getWidth();

                // Grey, palette and alpha images are drawn into three bytes per pixel first, the
                // layout that the reads below take.
                if (bImg.getRaster().getNumBands() != 3) {
                    BufferedImage bgrImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);
                    bgrImg.createGraphics().drawImage(bImg, 0, 0, null);
                    bImg = bgrImg;
                    sampleModelType = DataBuffer.TYPE_BYTE;
                    // A grey profile does not describe the three channels the grey is spread over.
                    byte[] iccData = dataModelInstance.getDMIccProfileData();
                    if (iccData != null && ICC_Profile.getInstance(iccData).getNumComponents() != 3) {
                        dataModelInstance.setDMIccProfileData(null);
                    }
                }

                // Create a Mat for the image's pixels
                Mat imageMat = new Mat(matH, matW, CvType.CV_8UC3);

                // Read the data based on the sample model type of the image
                byte[] data;
                // sampleModelType comes from the first image type the reader reports, not from
                // bImg's own raster. Both branches assume three interleaved samples per pixel, so
                // a 100x50 image needs a buffer of 15000 elements.
                if (sampleModelType == DataBuffer.TYPE_BYTE) {
                    // 8 bits/channel
                    data = new byte[matW * matH * 3];
                    try {
                        bImg.getRaster().getDataElements(0, 0, matW, matH, data);
                    } catch (Exception e) {
                        System.err.println("Error reading 8-bit data: " + e.getMessage());
                        throw e;
                    }
                }
                else if (sampleModelType == DataBuffer.TYPE_USHORT) { // 16-bit unsigned short
                    // Need to downsample from 16-bit to 8-bit
                    short[] shortData = new short[matW * matH * 3];
                    try {
                        bImg.getRaster().getDataElements(0, 0, matW, matH, shortData);
                    } catch (Exception e) {
                        System.err.println("Error reading 16-bit data: " + e.getMessage());
                        throw e;
                    }

                    // Convert 16-bit to 8-bit for OpenCV
                    data = new byte[matW * matH * 3];
                    for (int i = 0; i < shortData.length; i++) {
                        // Scale 16-bit (0-65535) to 8-bit (0-255)
                        data[i] = (byte)(shortData[i] >> 8);
                    }
                } else {
                    throw new IOException("Unsupported sample model type: " + sampleModelType);
                }

                // Put the converted data into the Mat
                imageMat.put(0, 0, data);

                // Swap the first and third channels for OpenCV
                Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_BGR2RGB);

                // Clone to ensure it's no longer tied to the BufferedImage
                Mat originalMat = imageMat.clone();

                // Store the original image in the data model
                dataModelInstance.setDMMatOriginal(originalMat);

                // Process the image based on the current toggle state
                if (Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDSingle")) {
                    // Single-stamp mode always treats the whole image as one box at subimage index
                    // 0.
                    dataModelInstance.setDMbboxCount(1);
                    dataModelInstance.setDMsubimageNumber(0);
                    dataModelInstance.setDMprocessingPath("ProcessSingleStamp");
                    ProcessSingleStamp processSingleStamp = new ProcessSingleStamp();
                    if (dataModelInstance.getDMMatCropped() == null) {
                        processSingleStamp.processImageSingleStamp(originalMat, origFilename);
                    } else {
                        processSingleStamp.processImageSingleStamp(dataModelInstance.getDMMatCropped(), origFilename);
                    }
                } else if (dataModelInstance.getDMsingleFile() && !dataModelInstance.getDMddBypass()) {
                    // auto detect single file
                    dataModelInstance.setDMprocessingPath("ProcessAutodetectSingleFile");
                    dataModelInstance.setDMsubimageNumber(0);
                    ProcessAutodetectSingleFile processAutodetectSingleFile = new ProcessAutodetectSingleFile();
                    if (dataModelInstance.getDMMatCropped() == null) {
                        processAutodetectSingleFile.processImageAutoDetectSingleFile(originalMat, origFilename);
                    } else {
                        processAutodetectSingleFile.processImageAutoDetectSingleFile(dataModelInstance.getDMMatCropped(), origFilename);
                    }
                } else {
                    // auto detect multi file
                    dataModelInstance.setDMprocessingPath("ProcessAutodetect");
                    ProcessAutodetect processAutodetect = new ProcessAutodetect();
                    if (dataModelInstance.getDMMatCropped() == null) {
                        processAutodetect.processImageAutoDetect(originalMat, origFilename);
                    } else {
                        processAutodetect.processImageAutoDetect(dataModelInstance.getDMMatCropped(), origFilename);
                    }
                }
            } catch (Exception e) {
                // Every failure ends up in this one log entry: an unknown format, a reader error,
                // or an unsupported sample type. The exception message is not included. Metadata
                // or reader name stored before the failure stays in the model.
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e02: Unable to load image) – ", dataModelInstance.getDMsubimageNumber());
            }
        }
    }

    /**
     * Checks if the image metadata contains an ICC color profile and stores the binary data in the data model.
     * <p>
     * This method must be modified if adding a new image format.
     *
     * @param metadata the IIOMetadata containing the image metadata
     * @param format the image format ("TIFF", "JPEG", "PNG", or "BMP")
     * @return true if the image has a color profile, false otherwise
     */
    private boolean hasColorProfile(IIOMetadata metadata, String format) {
        // Any exception in the checks below returns false, which the reader loop treats the same
        // as no profile.
        try {
            String[] formats = metadata.getMetadataFormatNames();
            String nativeFormat = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(nativeFormat);
            if (format.equals("TIFF")) {
                // For TIFF format, check for ICC profile in multiple ways
                // First method: Try to access TIFF_TAG_ICC_PROFILE directly
                try {
                    TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);

                    // Check for ICC profile (tag 34675)
                    TIFFField iccField = dir.getTIFFField(BaselineTIFFTagSet.TAG_ICC_PROFILE);
                    // A field whose data is not a byte array throws ClassCastException, caught
                    // below, and the search falls through to the next method.
                    if (iccField != null) {
                        byte[] iccData = (byte[]) iccField.getData();
                        if (iccData != null && iccData.length > 0) {
                            try {
                                ICC_Profile.getInstance(iccData);
                                dataModelInstance.setDMIccProfileData(iccData);
                                return isValidICCProfile(iccData);
                            } catch (IllegalArgumentException e) {
                                // Not a valid ICC profile, continue checking
                            }
                        }
                    }
                } catch (Exception e) {
                    // Continue with other methods if this fails
                }

                // Second method: Look for "unknown" tags that might contain ICC profiles
                NodeList nodes = root.getElementsByTagName("unknown");
                if (nodes.getLength() > 0) {
                    IIOMetadataNode node = (IIOMetadataNode) nodes.item(0);
                    byte[] iccData = (byte[]) node.getUserObject();
                    if (iccData != null) {
                        try {
                            // Verify it's a valid ICC profile
                            ICC_Profile.getInstance(iccData);
                            dataModelInstance.setDMIccProfileData(iccData);
                            return isValidICCProfile(iccData);
                        } catch (IllegalArgumentException e) {
                            // Not a valid ICC profile
                        }
                    }
                }

                // Check for Adobe APP14 marker, which could indicate CMYK
                nodes = root.getElementsByTagName("app14Adobe");
                // Returns true without storing ICC data, so the reader is chosen while the model's
                // ICC data stays null.
                if (nodes.getLength() > 0) {
                    // We should check for Adobe APP14 marker, which could indicate CMYK with a color profile,
                    // but since we do not have a use case, this is avoided.
                    return true;
                }
                return false;
            }
            else if (format.equals("JPEG")) {
                // For JPEG format, look for ICC profile in APP2 segments
                // Get the proper metadata format name for JPEG
                String jpegFormat = Arrays.asList(formats).contains("javax_imageio_jpeg_image_1.0")
                        ? "javax_imageio_jpeg_image_1.0" : nativeFormat;

                root = (IIOMetadataNode) metadata.getAsTree(jpegFormat);

                walkNodeNames(root, 0);

                // Method 1: Check for app2ICC in JPEG metadata
                NodeList nodes = root.getElementsByTagName("app2ICC");
                if (nodes.getLength() > 0) {
                    IIOMetadataNode iccNode = (IIOMetadataNode) nodes.item(0);

                    // Try to get the ICC profile data using various approaches
                    Object userObject = iccNode.getUserObject();
                    byte[] iccData = null;

                    // Handle different representations of ICC data
                    if (userObject instanceof ICC_Profile) {
                        ICC_Profile profile = (ICC_Profile) userObject;
                        iccData = profile.getData();
                    } else if (userObject instanceof byte[]) {
                        iccData = (byte[]) userObject;
                    }
                    if (iccData != null) {
                        try {
                            ICC_Profile.getInstance(iccData);

                            // Approximate read of the description area; fails on too short data
                            new String(iccData, 40,
                                    Math.min(40, iccData.length - 40),
                                    StandardCharsets.UTF_8);
                            dataModelInstance.setDMIccProfileData(iccData);
                            return isValidICCProfile(iccData);
                        } catch (Exception e) {
                            // Invalid ICC profile
                            // Silently continue checking other methods
                        }
                    }
                }

                // Method 2: Look for marker segments in JPEG containing an ICC profile
                nodes = root.getElementsByTagName("unknown");
                for (int i = 0; i < nodes.getLength(); i++) {
                    IIOMetadataNode node = (IIOMetadataNode) nodes.item(i);

                    // Check the marker tag (226 decimal = 0xE2 hex, APP2)
                    if ("226".equals(node.getAttribute("MarkerTag"))) {
                        byte[] data = (byte[]) node.getUserObject();
                        // The length check guarantees the 11 bytes read for the signature and at
                        // least one byte after the header.
                        if (data != null && data.length > 14) {
                            // Convert first part to string to check the signature
                            String signature = new String(data, 0, 11, StandardCharsets.US_ASCII);
                            if (signature.equals("ICC_PROFILE")) {
                                // Extract the profile data (skipping header)
                                byte[] profileData = new byte[data.length - 14];
                                System.arraycopy(data, 14, profileData, 0, profileData.length);
                                try {
                                    // Try to parse the ICC profile to confirm it's valid
                                    ICC_Profile.getInstance(profileData);

                                    // Approximate read of the description area; fails on too short data
                                    new String(profileData, 40,
                                            Math.min(40, profileData.length - 40),
                                            StandardCharsets.UTF_8);
                                    dataModelInstance.setDMIccProfileData(profileData);
                                    return isValidICCProfile(profileData);
                                } catch (Exception e) {
                                    // Invalid ICC profile
                                    // Silently continue checking other methods
                                }
                            }
                        }
                    }
                }
                return false;
            }
            else if (format.equals("PNG")) {
                // Get the proper metadata format name for PNG
                String pngFormat = Arrays.asList(formats).contains("javax_imageio_png_1.0")
                        ? "javax_imageio_png_1.0" : nativeFormat;
                root = (IIOMetadataNode) metadata.getAsTree(pngFormat);

                // Parsing method 1: Look for iCCP chunk
                NodeList nodes = root.getElementsByTagName("iCCP");
                if (nodes.getLength() > 0) {
                    IIOMetadataNode iccpNode = (IIOMetadataNode) nodes.item(0);
                    String profileName = iccpNode.getAttribute("profileName");
                    // Try to get the ICC profile data
                    byte[] iccData = (byte[]) iccpNode.getUserObject();

                    if (iccData != null) {
                        // Decompress the ICC profile
                        iccData = decompressPNGICCData(iccData, profileName);
                        if (iccData != null) {
                            dataModelInstance.setDMIccProfileData(iccData);
                            return isValidICCProfile(iccData);
                        }
                    }
                }

                // Parsing method 2: Look for sRGB chunk
                nodes = root.getElementsByTagName("sRGB");
                if (nodes.getLength() > 0) {
                    // sRGB chunk indicates standard RGB color space
                    byte[] sRGBProfileData = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
                    dataModelInstance.setDMIccProfileData(sRGBProfileData);
                    return isValidICCProfile(sRGBProfileData);
                }
                return false;
            }
            else if (format.equals("BMP")) {
                // Check for unknown chunks that might contain ICC profiles
                NodeList nodes = root.getElementsByTagName("unknown");

                // Every "unknown" node is tried in order, and the first whose bytes parse as an
                // ICC profile wins. A user object of another type ends the whole check with false
                // through the outer catch.
                for (int i = 0; i < nodes.getLength(); i++) {
                    IIOMetadataNode node = (IIOMetadataNode) nodes.item(i);
                    byte[] iccData = (byte[]) node.getUserObject();

                    if (iccData != null) {
                        try {
                            ICC_Profile.getInstance(iccData);
                            dataModelInstance.setDMIccProfileData(iccData);
                            return isValidICCProfile(iccData);
                        } catch (IllegalArgumentException e) {
                            // Not a valid ICC profile
                        }
                    }
                }
                return false;
            }
            // Formats other than the four handled above never report a profile.
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decompresses the binary ICC profile data stored in the iCCP metadata tag of a PNG file.
     *
     * @param iccData the byte array containing potentially compressed ICC profile data
     * @param profileName the name of the ICC profile from the PNG metadata
     * @return the decompressed ICC profile data, or null if decompression fails
     */
    private byte[] decompressPNGICCData(byte[] iccData, String profileName) {
        try {
            byte[] nameBytes = profileName.getBytes(StandardCharsets.US_ASCII);

            // Check if the data starts with the profile name
            boolean hasProfileNamePrefix = false;
            if (iccData.length >= nameBytes.length) {
                byte[] dataPrefix = Arrays.copyOf(iccData, nameBytes.length);
                hasProfileNamePrefix = Arrays.equals(dataPrefix, nameBytes);
            }

            byte[] compressedData;
            if (hasProfileNamePrefix) {
                // Skip the profile name and null terminator to get to the compression method and data
                int offset = nameBytes.length;
                // Needs the terminator, the method byte and at least one data byte after the name.
                // For a 3-byte name, the terminator is at 3, the method at 4 and data from 5, so
                // the length must be at least 6.
                if (offset + 2 >= iccData.length) {
                    return null;
                }

                // Check compression method
                byte compressionMethod = iccData[offset + 1];
                // PNG defines only compression method 0, zlib deflate.
                if (compressionMethod != 0) {
                    // Only deflate (method 0) is standard for PNG
                    return null;
                }

                // Extract the compressed data without the name header
                compressedData = new byte[iccData.length - offset - 2];
                System.arraycopy(iccData, offset + 2, compressedData, 0, compressedData.length);
            } else {
                // No name prefix, treat the whole array as compressed data
                compressedData = iccData;
            }
            // Decompress the profile using Inflater (deflate algorithm)
            Inflater inflater = new Inflater();
            inflater.setInput(compressedData);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            try {
                while (!inflater.finished()) {
                    int count = inflater.inflate(buffer);
                    // Truncated input stops the loop. Whatever was inflated so far is still
                    // returned if it is non-empty.
                    if (count == 0 && inflater.needsInput()) {
                        // Not enough data, but not an error
                        break;
                    }
                    outputStream.write(buffer, 0, count);
                }
            } catch (DataFormatException e) {
                // Not valid deflate data
                inflater.end();
                return null;
            } finally {
                inflater.end();
            }

            byte[] decompressedData = outputStream.toByteArray();

            // Return the decompressed data
            return decompressedData.length > 0 ? decompressedData : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Debug method that walks the tree of IIOMetadataNode nodes that stores image metadata
     *
     * @param node incoming IIOMetadataNode node
     * @param indent the indent level
     */
    private void walkNodeNames(IIOMetadataNode node, int indent) {

        // Read the node's user object
        if (node.getUserObject() != null) {
        }

        // Read attributes
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            node.getAttributes().item(i);
        }

        // Recursively process child nodes
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            // Each child is cast to IIOMetadataNode. Recursion depth equals the depth of the
            // metadata tree.
            walkNodeNames((IIOMetadataNode)node.getChildNodes().item(i), indent + 1);
        }
    }

    /**
     * Debug method used to read information about an ICC profile
     * @param iccData incoming ICC profile data
     * @return true if the data is a valid ICC profile, false otherwise
     */
    private boolean isValidICCProfile(byte[] iccData) {
        // The result depends only on whether ICC_Profile.getInstance accepts the bytes. Class,
        // color space and description lookups never change it.
        try {
            ICC_Profile iccProfile = ICC_Profile.getInstance(iccData);

            // Basic ICC profile information
            // Common profile classes
            String profileClass = iccProfile.getProfileClass() == ICC_Profile.CLASS_DISPLAY ? "Display Profile" :
                    iccProfile.getProfileClass() == ICC_Profile.CLASS_INPUT ? "Input Profile" :
                            iccProfile.getProfileClass() == ICC_Profile.CLASS_OUTPUT ? "Output Profile" :
                                    "Unknown Profile";

            // Color space
            int colorSpaceType = iccProfile.getColorSpaceType();
            String colorSpace;
            switch (colorSpaceType) {
                case ColorSpace.TYPE_RGB:
                    colorSpace = "RGB";
                    break;
                case ColorSpace.TYPE_GRAY:
                    colorSpace = "Grayscale";
                    break;
                case ColorSpace.TYPE_CMYK:
                    colorSpace = "CMYK";
                    break;
                default:
                    colorSpace = "Unknown";
            }

            // Try to extract profile description
            String profileDescription = "Unknown";
            try {
                byte[] descTag = iccProfile.getData(ICC_Profile.icSigProfileDescriptionTag);
                if (descTag != null) {
                    // Skips the 4-byte type signature and the 4 reserved bytes at the start of the
                    // tag.
                    profileDescription = new String(descTag, 8, descTag.length - 8, StandardCharsets.US_ASCII).trim();
                }
            } catch (Exception e) {
                // Ignore description extraction errors
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
