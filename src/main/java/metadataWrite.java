/*
 * Turns the resized image held by ResizeImage into an output file: JPEG, TIFF, PNG or BMP through
 * Java Image I/O, carrying over the input's resolution and, where the writer accepts it, its ICC
 * profile or native metadata, or any format through OpenCV with no metadata. Each Image I/O write
 * method follows the same path. It copies the resized Mat's bytes into a BGR BufferedImage, picks
 * an ImageWriter from the same provider family as the input's reader, builds metadata on that
 * writer's defaults, and writes. The data model reached through the controller singleton is the
 * shared state: it supplies the reader class name, input metadata and ICC bytes, and it receives
 * success and failure counts. The private helpers build the ICC colour space for JPEG, the
 * standard resolution tree for TIFF and BMP, and read a profile back out of Image I/O metadata.
 */
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;

import java.awt.Transparency;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.w3c.dom.NodeList;

public class metadataWrite {
    /**
     * Source of the resolution: readDpiFromImage returns an Integer array read with index 0 as
     * horizontal and index 1 as vertical DPI, used by every Image I/O write method.
     */
    private metadataRead metadataRead;
    private dataModel dataModelInstance;
    /**
     * Initialised as a field, so it is already set when the constructor body runs and uses it to
     * reach the data model.
     */
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    public metadataWrite() {
        // Held for the object's lifetime; every write method, writeNoMeta included, increments
        // completion count index 1 on success and index 2 on failure through it.
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        metadataRead = new metadataRead();
    }

    /**
     * Writes a JPEG at quality 0.95 whose JFIF segment carries the input's DPI. The ICC profile
     * travels through the colour model that bgrImage builds, not through the metadata. Failures
     * are counted and then rethrown.
     */
    public void writeJPG(String filePath) throws IOException {
        ResizeImage resizeImage = new ResizeImage();
        // The Mat's height and width size the BufferedImage so that the byte copy below fills its
        // raster exactly.
        Mat matFinal = resizeImage.resizedMat();
        int matH = matFinal.height();
        int matW = matFinal.width();

        BufferedImage bImg = bgrImage(matW, matH);
        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        // Copies the Mat's bytes in row order straight into the raster's backing array, which
        // holds three bytes per pixel in B, G, R order, OpenCV's usual channel order; the Mat is
        // expected to be 8-bit, three-channel and of the same size.
        matFinal.get(0, 0, data);

        // The stream is opened before the try, so an error opening the file propagates without
        // changing the fail count.
        FileOutputStream fos = new FileOutputStream(filePath);
        ImageOutputStream ios = null;
        ImageWriter writer = null;

        try {
            String readerClassName = dataModelInstance.getDMstrReader(); // Capturar el nombre de la clase del reader

            Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("jpeg");
            if (!writers.hasNext()) throw new IOException("No JPEG writer");
            
            // Filtrado de writers manteniendo la prioridad original
            writer = null;
            // Picks the first writer from the reader's provider family. If the reader class name
            // contains "jaiimageio", that is the first writer whose class name also contains it;
            // otherwise it is the first whose class name does not. For example, a JDK reader
            // selects a JDK JPEG writer even when a JAI one is listed first.
            if (readerClassName != null) {
                while (writers.hasNext()) {
                    ImageWriter candidate = writers.next();
                    String writerClassName = candidate.getClass().getName();
                    if (readerClassName.contains("jaiimageio") && writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    } else if (!readerClassName.contains("jaiimageio") && !writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    }
                }
            }
            // Si no se selecciona ninguno prioritario, mantener el primero disponible
            if (writer == null) {
                // A fresh iterator is needed because the loop may have consumed the first one;
                // this path covers a null reader name or no writer in the matching family, and
                // takes the first writer listed.
                writers = ImageIO.getImageWritersBySuffix("jpeg");
                writer = writers.next();
            }

            ios = ImageIO.createImageOutputStream(fos);
            writer.setOutput(ios);

            // The cast expects the writer's default parameter to be a JPEGImageWriteParam; a
            // ClassCastException otherwise is counted as a failure. Explicit mode must be set
            // before a quality can be given.
            JPEGImageWriteParam jpegParams = (JPEGImageWriteParam) writer.getDefaultWriteParam();
            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            jpegParams.setCompressionQuality(0.95f);

            // Defaults are built for this BufferedImage and these parameters, so they match the
            // pixels actually written rather than the input file.
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bImg), jpegParams);

            // activate the JFIF
            String formatName = "javax_imageio_jpeg_image_1.0";
            Integer[] intDPI = metadataRead.readDpiFromImage();
            IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(formatName);
            // The first app0JFIF element is edited in place; an input read at 300 by 300 DPI gives
            // Xdensity and Ydensity of 300.
            IIOMetadataNode jfif = (IIOMetadataNode) tree.getElementsByTagName("app0JFIF").item(0);

            // Se activa la JFIF y los DPI se establecen en el formato solicitado (archivo
            // de salida)
            jfif.setAttribute("Xdensity", Integer.toString(intDPI[0]));
            jfif.setAttribute("Ydensity", Integer.toString(intDPI[1]));
            jfif.setAttribute("resUnits", "1"); // 1 = DPI

            // Edits to the tree returned by getAsTree take effect only once the tree is set back
            // into the metadata under the same format name.
            metadata.setFromTree(formatName, tree);

            // The input's whole tree is not merged: its Huffman tables fit only the input's image.
            // Its ICC profile comes with the image's colour space (bgrImage), which the writer embeds.

            // Escribir la imagen con los metadatos
            IIOImage imageWithMetadata = new IIOImage(bImg, null, metadata);
            // jpegParams is passed again so the 0.95 quality applies; a null stream metadata
            // argument leaves stream-level settings to the writer.
            writer.write(null, imageWithMetadata, jpegParams);
            ios.flush();
            dataModelInstance.getDMcompletionCounts().set(1,
                    dataModelInstance.getDMcompletionCounts().get(1) + 1); // Increment output total count
        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2,
                    dataModelInstance.getDMcompletionCounts().get(2) + 1); // Increment total fail count
            // The failure is counted before rethrowing, so the caller sees both the count and the
            // exception.
            throw e;
        } finally {
            // Closes in order: the image stream first so its buffered bytes reach fos, then fos,
            // then the writer is disposed. An IOException from any of these skips the steps after
            // it.
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (writer != null) {
                    writer.dispose();
                }
            } catch (IOException e) {
                // Ignorar errores de cierre
            }
        }
    }

    /**
     * Writes a TIFF that merges the input's native metadata where the writer accepts its format,
     * adds DPI through the standard tree and sets little-endian byte order in the stream metadata.
     */
    public void writeTIFF(String filename) throws IOException {
        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();
        int matH = matFinal.height();
        int matW = matFinal.width();

        // A plain TYPE_3BYTE_BGR image, unlike writeJPG, so no ICC colour space is attached here;
        // a profile can only arrive through the merged input metadata.
        BufferedImage bImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        matFinal.get(0, 0, data);

        File outputFile = new File(filename);
        FileOutputStream fos = new FileOutputStream(outputFile);
        ImageOutputStream ios = null;
        ImageWriter writer = null;
        // Derived from the image's predefined type and used to ask the writer for default image
        // metadata.
        ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromBufferedImageType(bImg.getType());

        try {
            String readerClassName = dataModelInstance.getDMstrReader(); // Capturar el nombre de la clase del reader
            // Looked up by the format name "TIF" rather than by suffix; selection then follows the
            // same reader-family rule as writeJPG.
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("TIF");
            if (!writers.hasNext()) throw new IOException("No TIFF writer");
            
            // Filtrado de writers manteniendo la prioridad original
            writer = null;
            if (readerClassName != null) {
                while (writers.hasNext()) {
                    ImageWriter candidate = writers.next();
                    String writerClassName = candidate.getClass().getName();
                    if (readerClassName.contains("jaiimageio") && writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    } else if (!readerClassName.contains("jaiimageio") && !writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    }
                }
            }
            // Si no se selecciona ninguno prioritario, mantener el primero disponible
            if (writer == null) {
                // Falls back to the first "TIF" writer from a fresh iterator when no writer of the
                // matching family was found.
                writers = ImageIO.getImageWritersByFormatName("TIF");
                writer = writers.next();
            }

            ios = ImageIO.createImageOutputStream(fos);
            writer.setOutput(ios);

            // Obtener parametros por defecto
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Explicit mode with the compression type set to null; the chosen writer's handling of
            // that setting decides how the pixels are stored.
            writeParam.setCompressionType(null);

            // Obtener metadatos predeterminados y validar
            IIOMetadata imageMetadata = writer.getDefaultImageMetadata(imageType, writeParam);
            // Both merges below need writable metadata that supports the standard format;
            // otherwise an IOException is thrown here and counted as a failure.
            if (!imageMetadata.isStandardMetadataFormatSupported() || imageMetadata.isReadOnly()) {
                throw new IOException("Metadata not supported or read-only");
            }

            // Recuperar metadatos de la imagen de entrada
            IIOMetadata inputMetadata = dataModelInstance.getDMinputMetadata();

            if (inputMetadata != null) {
                try {
                    String nativeFormat = inputMetadata.getNativeMetadataFormatName();
                    // The input's tree is merged under its own native format name. Any exception
                    // is swallowed, so an input whose format this writer rejects still produces a
                    // file, with the metadata built so far.
                    imageMetadata.mergeTree(nativeFormat, inputMetadata.getAsTree(nativeFormat));
                } catch (Exception e) {
                    // Ignorar errores de metadatos incompatibles
                }
            }

            // Agregar DPI
            // It goes in through the standard format, which the TIFF writers take.
            try {
                // Merged after the input's tree, so the DPI from readDpiFromImage is applied last;
                // 300 DPI becomes a pixel size of about 0.0847 mm each way.
                imageMetadata.mergeTree("javax_imageio_1.0", dpiTree(metadataRead.readDpiFromImage()));
            } catch (Exception e) {
                // Ignorar errores en metadatos DPI
            }

            // Configurar metadatos de flujo para orden de bytes
            IIOMetadata streamMetadata = writer.getDefaultStreamMetadata(null);
            // The stream tree holds only a ByteOrder node, using the native stream format name the
            // writer reports, so that name always matches the metadata object it is set into.
            String tiffMetadataFormatName = streamMetadata.getNativeMetadataFormatName();
            IIOMetadataNode streamTree = new IIOMetadataNode(tiffMetadataFormatName);
            IIOMetadataNode endianNode = new IIOMetadataNode("ByteOrder");
            endianNode.setAttribute("value", "LITTLE_ENDIAN");
            streamTree.appendChild(endianNode);
            streamMetadata.setFromTree(tiffMetadataFormatName, streamTree);

            // Escribir imagen con metadatos
            IIOImage imageWithMetadata = new IIOImage(bImg, null, imageMetadata);
            // Unlike the other formats, stream metadata is passed here; that is what carries the
            // little-endian byte order into the file.
            writer.write(streamMetadata, imageWithMetadata, writeParam);
            ios.flush();
            dataModelInstance.getDMcompletionCounts().set(1,
                    dataModelInstance.getDMcompletionCounts().get(1) + 1); // increment output total count
        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2,
                    dataModelInstance.getDMcompletionCounts().get(2) + 1); // increment total fail count
            throw e;
        } finally {
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (writer != null) {
                    writer.dispose();
                }
            } catch (IOException e) {
               // Ignorar errores de cierre
            }
        }
    }

    /**
     * Writes a PNG with a pHYs chunk for the DPI. If the input's metadata is already PNG-native it
     * is merged whole; otherwise the input's ICC bytes are stored in a deflate-compressed iCCP
     * chunk.
     */
    public void writePNG(String filename) throws IOException {
        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();
        int matH = matFinal.height();
        int matW = matFinal.width();

        BufferedImage bImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        matFinal.get(0, 0, data);

        FileOutputStream fos = new FileOutputStream(filename);
        ImageOutputStream ios = null;
        ImageWriter writer = null;

        try {
            String readerClassName = dataModelInstance.getDMstrReader(); // Capturar el nombre de la clase del reader
            // Looked up by suffix "png", with the same reader-family selection and first-writer
            // fallback as writeJPG.
            Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("png");
            if (!writers.hasNext()) throw new IOException("Cannot get a PNG image writer");

            // Filtrado de writers manteniendo la prioridad original
            writer = null;
            if (readerClassName != null) {
                while (writers.hasNext()) {
                    ImageWriter candidate = writers.next();
                    String writerClassName = candidate.getClass().getName();
                    if (readerClassName.contains("jaiimageio") && writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    } else if (!readerClassName.contains("jaiimageio") && !writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    }
                }
            }
            // Si no se selecciona ninguno prioritario, mantener el primero disponible
            if (writer == null) {
                writers = ImageIO.getImageWritersBySuffix("png");
                writer = writers.next();
            }

            ios = ImageIO.createImageOutputStream(fos);
            writer.setOutput(ios);

            ImageWriteParam writeParam = writer.getDefaultWriteParam();

            // Get metadata
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bImg), writeParam);

            // Define PNG format and get current metadata
            String formatName = "javax_imageio_png_1.0";
            // Set DPI before writing
            Integer[] intDPI = metadataRead.readDpiFromImage();
            IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(formatName);
            // PNG stores resolution as pixels per unit, so a new pHYs node is added to the native
            // tree with the metre as its unit.
            IIOMetadataNode physNode = new IIOMetadataNode("pHYs");
            // Convert DPI to pixels per meter for PNG
            String pixelsPerMeterW = Integer.toString((int) Math.ceil(intDPI[0] / 0.0254));
            String pixelsPerMeterH = Integer.toString((int) Math.ceil(intDPI[1] / 0.0254));
            physNode.setAttribute("pixelsPerUnitXAxis", pixelsPerMeterW);
            physNode.setAttribute("pixelsPerUnitYAxis", pixelsPerMeterH);
            physNode.setAttribute("unitSpecifier", "meter");

            tree.appendChild(physNode);
            metadata.setFromTree(formatName, tree);

            // Recuperar metadatos de la imagen de entrada
            IIOMetadata inputMetadata = dataModelInstance.getDMinputMetadata();

            if (inputMetadata != null) {
                try {
                    // Intentar copia nativa
                    String inputFormat = inputMetadata.getNativeMetadataFormatName();
                    // A PNG-native input tree is merged on top of the metadata built above, so its
                    // own chunks, including any pHYs, may replace the DPI just set.
                    if (inputFormat.equals(formatName)) {
                        metadata.mergeTree(inputFormat, inputMetadata.getAsTree(inputFormat));
                    } else {
                        // Intentar el perfil ICC
                        byte[] iccData = dataModelInstance.getDMIccProfileData();
                        if (iccData != null) {
                            tree = (IIOMetadataNode) metadata.getAsTree(formatName);
                            IIOMetadataNode iccNode = new IIOMetadataNode("iCCP");
                            iccNode.setAttribute("profileName", "ICC Profile");
                            iccNode.setAttribute("compressionMethod", "deflate");

                            // Guardo el perfil ICC de nuevo
                            Deflater deflater = new Deflater();
                            // finish() marks the whole profile as the input, so the loop drains
                            // compressed output 1024 bytes at a time until the deflater reports
                            // finished; end() then frees its native resources.
                            deflater.setInput(iccData);
                            deflater.finish();
                            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            while (!deflater.finished()) {
                                int count = deflater.deflate(buffer);
                                compressed.write(buffer, 0, count);
                            }
                            deflater.end();
                            // The compressed bytes are attached as the node's user object before
                            // the node is appended and the tree is set back.
                            iccNode.setUserObject(compressed.toByteArray());

                            tree.appendChild(iccNode);
                            metadata.setFromTree(formatName, tree);
                        }
                    }
                } catch (Exception e) {
                    // Ignorar errores de metadatos incompatibles
                }
            }
            // Escribir PNG con metadatos
            IIOImage imageWithMetadata = new IIOImage(bImg, null, metadata);
            // Stream metadata is null here; the pHYs and iCCP chunks travel in the image metadata.
            writer.write(null, imageWithMetadata, writeParam);
            ios.flush();
            dataModelInstance.getDMcompletionCounts().set(1,
                    dataModelInstance.getDMcompletionCounts().get(1) + 1); // increment output total count
        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2,
                    dataModelInstance.getDMcompletionCounts().get(2) + 1); // increment total fail count
            throw e;
        } finally {
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (writer != null) {
                    writer.dispose();
                }
            } catch (IOException e) {
               // Ignorar errores de cierre
            }
        }
    }

    /**
     * Writes a BMP, adding the input's ICC profile as an "unknown" node of the native tree and the
     * DPI through the standard tree, after switching to a writer whose metadata can be set when
     * one exists.
     */
    public void writeBMP(String filePath) throws IOException {
        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();
        int matH = matFinal.height();
        int matW = matFinal.width();

        // The image stream is created directly on this File, so unlike the other formats there is
        // no FileOutputStream to close in the finally block.
        File outputFile = new File(filePath);
        BufferedImage bImg = new BufferedImage(matW, matH, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
        matFinal.get(0, 0, data);

        ImageOutputStream ios = null;
        ImageWriter writer = null;

        try {
            String readerClassName = dataModelInstance.getDMstrReader(); // Capturar el nombre de la clase del reader
            // Looked up by suffix "bmp", with the same reader-family selection and fallback as the
            // other formats.
            Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("bmp");
            if (!writers.hasNext()) {
                throw new IOException("Cannot get a BMP image writer");
            }

            // Filtrado de writers manteniendo la prioridad original
            writer = null;
            if (readerClassName != null) {
                while (writers.hasNext()) {
                    ImageWriter candidate = writers.next();
                    String writerClassName = candidate.getClass().getName();
                    if (readerClassName.contains("jaiimageio") && writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    } else if (!readerClassName.contains("jaiimageio") && !writerClassName.contains("jaiimageio")) {
                        writer = candidate; // Selección prioritaria
                        break;
                    }
                }
            }
            // Si no se selecciona ninguno prioritario, mantener el primero disponible
            if (writer == null) {
                writers = ImageIO.getImageWritersBySuffix("bmp");
                writer = writers.next();
            }

            // The JDK's BMP writer keeps its metadata read-only and so writes no resolution; a
            // writer whose metadata can be set is taken instead when there is one.
            for (Iterator<ImageWriter> it = ImageIO.getImageWritersBySuffix("bmp");
                    it.hasNext() && writer.getDefaultImageMetadata(new ImageTypeSpecifier(bImg), null).isReadOnly();) {
                // Runs while the writer currently held reports read-only default metadata. The
                // fresh iterator starts from the first writer listed, so the loop ends on the
                // first candidate with writable metadata, or on the last one listed if every
                // candidate is read-only.
                writer = it.next();
            }

            ios = ImageIO.createImageOutputStream(outputFile);
            writer.setOutput(ios);

            ImageWriteParam writeParam = writer.getDefaultWriteParam();

            // Crear metadatos predeterminados
            IIOMetadata metadata = writer
                    .getDefaultImageMetadata(new ImageTypeSpecifier(bImg), writeParam);
            // The native format name is taken from the metadata itself, since BMP writers from
            // different providers name their formats differently.
            String formatName = metadata.getNativeMetadataFormatName();
            IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(formatName);

            // Agregar perfil ICC
            byte[] iccData = dataModelInstance.getDMIccProfileData();
            if (iccData != null) {
                try {
                    // The profile is stored as the user object of an "unknown" node, the same name
                    // and shape that extractICCProfile searches for when reading a profile back.
                    IIOMetadataNode iccNode = new IIOMetadataNode("unknown");
                    iccNode.setUserObject(iccData);
                    tree.appendChild(iccNode);
                } catch (Exception e) {
                   // Ignorar errores en perfil ICC
                }
            }

            try {
                // A failed set, such as an IllegalStateException on read-only metadata, is
                // swallowed, so the image is still written with the writer's default metadata.
                metadata.setFromTree(formatName, tree);
            } catch (Exception e) {
               // Ignorar errores en actualizacion de metadatos
            }

            // Agregar DPI
            // It goes in through the standard format, after the tree that may reset the metadata.
            try {
                // 96 DPI gives a pixel size of about 0.2646 mm in each direction.
                metadata.mergeTree("javax_imageio_1.0", dpiTree(metadataRead.readDpiFromImage()));
            } catch (Exception e) {
               // Ignorar errores en metadatos DPI
            }

            // Escribir imagen con metadatos
            IIOImage imageWithMetadata = new IIOImage(bImg, null, metadata);
            writer.write(null, imageWithMetadata, writeParam);
            ios.flush();
            dataModelInstance.getDMcompletionCounts().set(1,
                    dataModelInstance.getDMcompletionCounts().get(1) + 1); // Increment output total count
        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2,
                    dataModelInstance.getDMcompletionCounts().get(2) + 1); // Increment total fail count
            throw e;
        } finally {
            try {
                // Only the image stream and the writer need releasing here; the stream owns the
                // file it was opened on.
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
                if (writer != null) {
                    writer.dispose();
                }
            } catch (IOException e) {
               // Ignorar errores de cierre
            }
        }

    }

    /**
     * Writes the resized Mat through OpenCV, which chooses the codec from the path's extension and
     * adds none of the metadata handled above. A failure is counted but not rethrown, so callers
     * learn of it only through the fail count.
     */
    public void writeNoMeta(String filePath) throws IOException {
        ResizeImage resizeImage = new ResizeImage();
        Mat matFinal = resizeImage.resizedMat();

        try {
            // Escribir la imagen sin metadatos
            if (!Imgcodecs.imwrite(filePath, matFinal)) {
                throw new IOException("Unable to write " + filePath);
            }
            dataModelInstance.getDMcompletionCounts().set(1,
                    dataModelInstance.getDMcompletionCounts().get(1) + 1); // increment output total count
        } catch (Exception e) {
            dataModelInstance.getDMcompletionCounts().set(2,
                    dataModelInstance.getDMcompletionCounts().get(2) + 1); // increment total fail count
        }
    }

    /**
     * A TYPE_3BYTE_BGR-like image in the colour space of the input's ICC profile when there is
     * one: the JPEG writer embeds the profile of the image's colour space, not the metadata's.
     */
    private BufferedImage bgrImage(int width, int height) {
        // Without profile bytes, the plain predefined BGR type is returned and the JPEG gets no
        // ICC colour space from the image.
        byte[] iccData = dataModelInstance.getDMIccProfileData();
        if (iccData == null) {
            return new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        }
        // Builds an opaque model of 8-bit components in the profile's colour space.
        // ICC_Profile.getInstance throws IllegalArgumentException for bytes that are not a
        // profile, which writeJPG counts as a failure.
        ColorModel colorModel = new ComponentColorModel(new ICC_ColorSpace(ICC_Profile.getInstance(iccData)), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        // An interleaved raster with 3 bytes per pixel, a row stride of width × 3 and band offsets
        // {2, 1, 0}, so band 0 reads the third byte of each pixel. The bytes therefore stay in B,
        // G, R order like TYPE_3BYTE_BGR, and the Mat copy in writeJPG needs no reordering; a row
        // 4 pixels wide takes 12 bytes.
        return new BufferedImage(colorModel, Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height,
                width * 3, 3, new int[] {2, 1, 0}, null), false, null);
    }

    /**
     * The resolution as a standard-format tree: an RGB image whose pixels measure 25.4 / DPI
     * millimetres.
     */
    private static IIOMetadataNode dpiTree(Integer[] intDPI) {
        // The tree declares an RGB colour space under Chroma alongside the Dimension node that
        // carries the resolution.
        IIOMetadataNode colorSpace = new IIOMetadataNode("ColorSpaceType");
        colorSpace.setAttribute("name", "RGB");
        IIOMetadataNode chroma = new IIOMetadataNode("Chroma");
        chroma.appendChild(colorSpace);
        IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
        // Index 0 gives the horizontal and index 1 the vertical size. 25.4 / DPI turns dots per
        // inch into millimetres per pixel: 300 gives about 0.0847 and 72 about 0.3528. A DPI of 0
        // gives the string "Infinity".
        for (int i = 0; i < 2; i++) {
            IIOMetadataNode pixelSize = new IIOMetadataNode(i == 0 ? "HorizontalPixelSize" : "VerticalPixelSize");
            pixelSize.setAttribute("value", Double.toString(25.4 / intDPI[i]));
            dimension.appendChild(pixelSize);
        }
        // The root is named after the standard format, which is the name both callers pass to
        // mergeTree.
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(chroma);
        root.appendChild(dimension);
        return root;
    }

    public static void displayMetadataStructure(File file) throws IOException, ImageProcessingException {
        Metadata metadata = ImageMetadataReader.readMetadata(file);
        for (Directory directory : metadata.getDirectories()) {
            for (Tag tag : directory.getTags()) {
            }
        }
    }

    /**
     * Looks for ICC profile bytes in turn: a TIFF ICC tag, "unknown" nodes of the native tree, a
     * JPEG app2ICC node or APP2 marker, a PNG iCCP chunk, and "unknown" nodes again. TIFF and
     * unknown-node candidates are parsed as an ICC_Profile and skipped if that throws. Any other
     * exception ends the search with null.
     */
    private byte[] extractICCProfile(IIOMetadata metadata) {
        try {
            String[] formats = metadata.getMetadataFormatNames();

            String nativeFormat = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(nativeFormat);

            walkNodeNames(root, 0);

            // Imagenes TIFF y BMP
            try {
                // Builds a TIFF directory from the given metadata and reads its ICC profile tag;
                // if either step throws, the inner catch moves on to the next source.
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
                TIFFField iccField = dir.getTIFFField(BaselineTIFFTagSet.TAG_ICC_PROFILE);
                if (iccField != null) {
                    byte[] iccData = (byte[]) iccField.getData();
                    if (iccData != null && iccData.length > 0) {
                        try {
                            ICC_Profile.getInstance(iccData); // Validar el perfil ICC
                            return iccData;
                        } catch (IllegalArgumentException e) {
                           // Ignorar errores de perfil ICC
                        }
                    }
                }
            } catch (Exception e) {
               // Ignorar errores de TIFFDirectory
            }

            if (Arrays.asList(formats).contains("javax_imageio_tiff_1.0")) {
                try {
                    TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
                    TIFFField iccField = dir.getTIFFField(BaselineTIFFTagSet.TAG_ICC_PROFILE);
                    if (iccField != null) {
                        byte[] iccData = (byte[]) iccField.getData();
                        if (iccData != null && iccData.length > 0) {
                            try {
                                ICC_Profile.getInstance(iccData); // Validar el perfil ICC
                                return iccData;
                            } catch (IllegalArgumentException e) {
                               // Ignorar errores de perfil ICC
                            }
                        }
                    }
                } catch (Exception e) {
                   // Ignorar errores de TIFFDirectory
                }
            }

            // Unknown nodes hold raw bytes as their user object, the form writeBMP uses; the first
            // one that parses as a profile is returned.
            NodeList nodes = root.getElementsByTagName("unknown");
            for (int i = 0; i < nodes.getLength(); i++) {
                IIOMetadataNode node = (IIOMetadataNode) nodes.item(i);
                byte[] iccData = (byte[]) node.getUserObject();
                if (iccData != null) {
                    try {
                        ICC_Profile.getInstance(iccData); // Validar el perfil ICC
                        return iccData;
                    } catch (IllegalArgumentException e) {
                       // Ignorar errores de perfil ICC
                    }
                }
            }

            // Imagenes JPEG
            if (Arrays.asList(formats).contains("javax_imageio_jpeg_image_1.0")) {
                // The JPEG tree is read under its own format name. The first app2ICC node's user
                // object is returned as profile bytes, whether it holds an ICC_Profile or a raw
                // byte array.
                root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
                NodeList nodesJPEG = root.getElementsByTagName("app2ICC");
                if (nodesJPEG.getLength() > 0) {
                    IIOMetadataNode iccNode = (IIOMetadataNode) nodesJPEG.item(0);
                    Object userObject = iccNode.getUserObject();
                    if (userObject instanceof ICC_Profile) {
                        return ((ICC_Profile) userObject).getData();
                    } else if (userObject instanceof byte[]) {
                        return (byte[]) userObject;
                    }
                }

                nodesJPEG = root.getElementsByTagName("unknown");
                for (int i = 0; i < nodesJPEG.getLength(); i++) {
                    IIOMetadataNode node = (IIOMetadataNode) nodesJPEG.item(i);
                    // Marker 226 is APP2. A payload starting with the 11 ASCII bytes ICC_PROFILE
                    // is followed by a zero byte, a sequence number and a chunk count, so profile
                    // data begins at offset 14; a 1000-byte payload yields 986 profile bytes.
                    if ("226".equals(node.getAttribute("MarkerTag"))) {
                        byte[] iccData = (byte[]) node.getUserObject();
                        if (iccData != null && iccData.length > 14) {
                            if (new String(iccData, 0, 11, StandardCharsets.US_ASCII).equals("ICC_PROFILE")) {
                                byte[] profileData = new byte[iccData.length - 14];
                                System.arraycopy(iccData, 14, profileData, 0, profileData.length);
                                return profileData;
                            }
                        }
                    }
                }
            }

            // Imagenes PNG
            if (Arrays.asList(formats).contains("javax_imageio_png_1.0")) {
                root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_png_1.0");
                NodeList nodesPNG = root.getElementsByTagName("iCCP");
                if (nodesPNG.getLength() > 0) {
                    IIOMetadataNode iccNode = (IIOMetadataNode) nodesPNG.item(0);
                    byte[] iccData = (byte[]) iccNode.getUserObject();
                    if (iccData != null) {
                        String profileName = iccNode.getAttribute("profileName");
                        byte[] expectedNameBytes = profileName.getBytes(StandardCharsets.US_ASCII);
                        // If the user object does not begin with the profile name, it is taken to
                        // be the profile itself and returned unchanged.
                        boolean startsWithName = iccData.length >= expectedNameBytes.length &&
                                Arrays.equals(Arrays.copyOf(iccData, expectedNameBytes.length), expectedNameBytes);
                        if (!startsWithName) {
                            return iccData;
                        } else {
                            // Otherwise the bytes are read as a full iCCP body: the name, a zero
                            // byte, a compression method at name length + 1 that must be 0
                            // (deflate), and compressed data from name length + 2. For the 11-byte
                            // name "ICC Profile", the method is at index 12 and the data starts at
                            // 13.
                            int nameLength = expectedNameBytes.length;
                            if (nameLength + 2 < iccData.length && iccData[nameLength + 1] == 0) {
                                byte[] compressedData = new byte[iccData.length - nameLength - 2];
                                System.arraycopy(iccData, nameLength + 2, compressedData, 0, compressedData.length);

                                Inflater inflater = new Inflater();
                                inflater.setInput(compressedData);
                                ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                try {
                                    // Inflates until the stream ends, or stops when a call yields
                                    // nothing and more input is needed, as with truncated data; a
                                    // DataFormatException returns null after the finally block
                                    // frees the inflater.
                                    while (!inflater.finished()) {
                                        int count = inflater.inflate(buffer);
                                        if (count == 0 && inflater.needsInput())
                                            break;
                                        decompressed.write(buffer, 0, count);
                                    }
                                } catch (DataFormatException e) {
                                    return null;
                                } finally {
                                    inflater.end();
                                }
                                return decompressed.toByteArray();
                            }
                        }
                    }
                }
            }

            // Imagenes BMP
            nodes = root.getElementsByTagName("unknown");
            // root now refers to the tree read last: the PNG or JPEG one when those formats are
            // listed, otherwise the native tree. This second pass searches that tree's unknown
            // nodes the same way as the first.
            for (int i = 0; i < nodes.getLength(); i++) {
                IIOMetadataNode node = (IIOMetadataNode) nodes.item(i);
                byte[] iccData = (byte[]) node.getUserObject();
                if (iccData != null) {
                    try {
                        ICC_Profile.getInstance(iccData); // Validate ICC profile
                        return iccData;
                    } catch (IllegalArgumentException e) {
                       // Ignorar errores de perfil ICC
                    }
                }
            }

            // Reached when no source produced usable bytes; callers get null rather than an empty
            // array.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void walkNodeNames(IIOMetadataNode node, int indent) {
        Object userObject = node.getUserObject();
        if (userObject != null) {
            if (userObject instanceof byte[]) {
                byte[] data = (byte[]) userObject;
            } else {
            }
        }
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            node.getAttributes().item(i);
        }
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            walkNodeNames((IIOMetadataNode) node.getChildNodes().item(i), indent + 1);
        }
    }

}
