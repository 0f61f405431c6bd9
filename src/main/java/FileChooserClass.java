import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.opencv.core.Mat;

/**
 * Opens an image file and saves the final image; holds the naming rule and the write step that
 * every output uses.
 */
public class FileChooserClass {
    public static final List<String> IMAGE_EXTENSIONS = List.of("jpg", "jpeg", "png", "bmp", "tif", "tiff");

    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final dataModel dataModelInstance;

    public FileChooserClass() {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
    }

    public void loadFileChooser(Stage stage) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Image");
        List<String> patterns = new ArrayList<>();
        for (String ext : IMAGE_EXTENSIONS) {
            patterns.add("*." + ext);
            patterns.add("*." + ext.toUpperCase());
        }
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", patterns));
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            loadFile(file);
        }
    }

    /**
     * Opens one file as a new image, dropping the last image's crop, boxes, omit points and final
     * image, and ending a running colour point selection. With bypass on, the file is written
     * straight out instead.
     */
    public void loadFile(File file) {
        if (dataModelInstance.getDMddBypass()) {
            new DragDrop().runBatch(List.of(file));
            return;
        }
        mainControllerSingletonInstance.getMainControllerInstance().disableColorPoint(true);
        resetImageState(dataModelInstance);
        new ExtractionBoxes().clearRectanglesFromPane();
        // An empty view keeps the slider updates of the new image from reloading the old one.
        SharedContext.getInstance().getImageView("mainView").setImage(null);
        dataModelInstance.setDMSelectedFile(file);
        dataModelInstance.setDMrelativeFilepaths(null);
        dataModelInstance.setDMsingleFile(true);
        dataModelInstance.setDMboolInitialLoad(true);
        new ImageLoad().loadImage();
    }

    /**
     * Forgets everything that belongs to the last image: crop, boxes, omit points, subimages and
     * the final image.
     */
    public static void resetImageState(dataModel dm) {
        dm.setDMMatCropped(null);
        dm.setDMMatFinal(null);
        dm.setDMtoSubimage(false);
        dm.setDMcleanExtract(false);
        dm.setDMMatRectangles(null);
        dm.setDMMatRectanglesBlue(null);
        dm.getDMomitPoint().clear();
        dm.getDMomitPointBlue().clear();
        dm.getDMautodetectedRectangles().clear();
        dm.getDMblueRectangles().clear();
        dm.getDMbboxImg().clear();
        dm.getDMbboxOrder().clear();
        dm.getDMfinalSubimagesMat().clear();
    }

    /**
     * Offers the output name in the output folder and writes the final image there.
     */
    public void saveFileChooser(Stage stage) throws IOException {
        if (dataModelInstance.getDMMatFinal() == null) {
            return;
        }
        File proposed = outputFile(dataModelInstance, 0);
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Image");
        if (proposed.getParentFile().isDirectory()) {
            fileChooser.setInitialDirectory(proposed.getParentFile());
        }
        fileChooser.setInitialFileName(proposed.getName());
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            dataModelInstance.setDMcompletionCounts(new ArrayList<>(List.of(1, 0, 0)));
            dataModelInstance.setDMfinalSubimageMatForResize(null);
            writeImage(file.getPath());
            reportCompletion();
        }
    }

    /**
     * String[] {folder path, file name, extension, file name without extension}.
     */
    public static String[] FilePathComponents(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1);
        String base = dot < 0 ? name : name.substring(0, dot);
        String parent = file.getAbsoluteFile().getParent();
        return new String[] {parent, name, extension, base};
    }

    /**
     * Naming rule: the included parts prefix, core (the input's name or the custom core) and
     * suffix, joined by the two separators; the subimage number added when above 0; the output
     * format's extension. The folder is the custom output folder, under the file's relative path
     * in a batch, or the input file's folder. With overwrite off, a number is added until the name
     * is free.
     */
    public static File outputFile(dataModel dm, int number) {
        String[] components = FilePathComponents(dm.getDMSelectedFile());
        String core = dm.getDMoCoreName() ? components[3] : dm.getDMoCore();
        String name = dm.getDMoIncPrefix() ? dm.getDMoPrefix() : "";
        if (dm.getDMoIncCore()) {
            name += (name.isEmpty() ? "" : dm.getDMoSep1()) + core;
        }
        if (dm.getDMoIncSuffix()) {
            name += (name.isEmpty() ? "" : dm.getDMoSep2()) + dm.getDMoSuffix();
        }
        if (name.isEmpty()) {
            name = components[3];
        }
        if (number > 0) {
            name += "_" + number;
        }
        String extension = switch (dm.getDMoFileFormat()) {
            case "TIFF" -> ".tif";
            case "PNG" -> ".png";
            case "BMP" -> ".bmp";
            default -> ".jpg";
        };
        File folder = new File(components[0]);
        if (dm.getDMoOutput()) {
            folder = new File(dm.getDMoOutputLoc());
            if (dm.getDMrelativeFilepaths() != null && dm.getDMfileCounter() != null) {
                folder = folder.toPath().resolve(dm.getDMrelativeFilepaths().get(dm.getDMfileCounter())).toFile();
            }
        }
        File file = new File(folder, name + extension);
        for (int i = 2; !dm.getDMoOverwrite() && file.exists(); i++) {
            file = new File(folder, name + " (" + i + ")" + extension);
        }
        return file;
    }

    /**
     * The write step: the resized image goes to metadataWrite by the path's extension; any other
     * extension is written without metadata.
     */
    public static void writeImage(String path) throws IOException {
        metadataWrite writer = new metadataWrite();
        switch (path.substring(path.lastIndexOf('.') + 1).toLowerCase()) {
            case "jpg", "jpeg" -> writer.writeJPG(path);
            case "tif", "tiff" -> writer.writeTIFF(path);
            case "png" -> writer.writePNG(path);
            case "bmp" -> writer.writeBMP(path);
            default -> writer.writeNoMeta(path);
        }
    }

    /**
     * Writes one stamp of the selected file under the naming rule (number 0: unnumbered). A
     * failure is logged. Returns the path written, or null.
     */
    public static String writeStamp(Mat stamp, int number) {
        mainController mc = mainControllerSingleton.getInstance().getMainControllerInstance();
        dataModel dm = mc.getDataModel();
        dm.setDMfinalSubimageMatForResize(stamp);
        try {
            File file = outputFile(dm, number);
            file.getParentFile().mkdirs();
            writeImage(file.getPath());
            return file.getPath();
        } catch (Exception e) {
            mc.addErrorToLog("(e04: Unable to write image) – ", number);
            return null;
        } finally {
            dm.setDMfinalSubimageMatForResize(null);
        }
    }

    /**
     * Shows the completion counts: files in, images written, failures.
     */
    public static void reportCompletion() {
        mainController mc = mainControllerSingleton.getInstance().getMainControllerInstance();
        List<Integer> counts = mc.getDataModel().getDMcompletionCounts();
        String text = "In: " + counts.get(0) + "   Written: " + counts.get(1) + "   Failed: " + counts.get(2);
        Platform.runLater(() -> mc.lblCompletionReport.setText(text));
    }
}
