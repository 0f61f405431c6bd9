/*
 * Shows up to three OpenCV images in the three image views held by the shared context: the picture
 * itself, encoded as BMP, and two box overlays, encoded as PNG. All view changes run later on the
 * JavaFX thread. When the main image is null, the views are emptied instead, the selected file and
 * bounding-box lists in the data model are reset, and listeners are told that the boxes changed.
 * The data model and controls are taken from the main controller when the object is built, so that
 * controller must already exist at that point.
 */
import java.io.ByteArrayInputStream;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Updates the image view for three different images
 */
public class MainImageView {

    private final dataModel dataModelInstance;
    private final SharedContext sharedContext = SharedContext.getInstance();
    private final SharedContext sharedContextRect = SharedContext.getInstance();

    private final Label lblLoaded;
    private final tabDetectionController tabDetectionController;

    private VBox vbMainView;
    private Button btnLoad;

    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    /**
     * The controller's data model, label and buttons are read once here, so any later replacement
     * of them on the controller is not seen by this object.
     */
    public MainImageView() {
        this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        this.lblLoaded = mainControllerSingletonInstance.getMainControllerInstance().lblLoaded;
        this.tabDetectionController = mainControllerSingletonInstance.getMainControllerInstance().getTabDetectionController();
        this.vbMainView = mainControllerSingletonInstance.getMainControllerInstance().vbMainView;
        this.btnLoad = mainControllerSingletonInstance.getMainControllerInstance().btnLoad;
    }

    /**
     * Updates the image view with the given images.
     * <p>
     * This method does the following:
     * <ul>
     * <li>Executes on the JavaFX UI thread</li>
     * <li>Retrieves the image views from the shared context</li>
     * <li>Clears all image views when no image is provided</li>
     * <li>Sets the original image into the main view and updates the data model.</li>
     * </ul>
     * </p>
     *
     * @param matImageViewImage the original image to display
     * @param matImageViewImageRect the image with bounding boxes overlaid
     * @param matImageViewImageRectBlue the image with bounding boxes overlaid
     */
    public void updateImageView(Mat matImageViewImage, Mat matImageViewImageRect, Mat matImageViewImageRectBlue) {
        // The Mats are only read when this task runs on the JavaFX thread, so the caller must not
        // release or change them before then.
        Platform.runLater(() -> {
            ImageView imageView = sharedContext.getImageView("mainView");
            ImageView imageViewRect = sharedContext.getImageView("mainViewRect");
            ImageView imageViewRectBlue = sharedContext.getImageView("mainViewRectBlue");
            // Any exception is printed and the remaining steps are skipped, which can leave the
            // views partly updated.
            try {
                CroppingBoxes croppingBoxes = new CroppingBoxes();
                ExtractionBoxes extractionBoxes = new ExtractionBoxes();

                // Set the original image
                if (matImageViewImage != null) {
                    // String[] FilePathComponents(File file): path, filename, extension, filenameWithoutExtension
                    String[] FilePathComponents = new String[0];
                    // Without a selected file the array stays empty; its second entry is read
                    // further down only under the same check.
                    if (dataModelInstance.getDMSelectedFile() != null) {
                        FilePathComponents = FileChooserClass.FilePathComponents(dataModelInstance.getDMSelectedFile());
                    }
                    // Set original image
                    MatOfByte byteMat = new MatOfByte();
                    // imencode takes three-channel data as BGR, so the Mat's channel order decides
                    // the colours shown.
                    Imgcodecs.imencode(".bmp", matImageViewImage, byteMat);
                    Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(false);
                    imageView.setOpacity(1.0);
                    imageView.setBlendMode(BlendMode.SRC_OVER);
                    imageView.setImage(fixedImage);
                    // Set multi image mat
                    dataModelInstance.setDMMatMultiImage(matImageViewImage);
                    if (matImageViewImageRect != null) {
                    // Set image with multiple boxes
                        MatOfByte byteMatRect = new MatOfByte();
                        // PNG keeps a fourth (alpha) channel if the Mat has one, so transparent
                        // parts of the overlay let the main image show through.
                        Imgcodecs.imencode(".png", matImageViewImageRect, byteMatRect);
                        Image fixedImageRect = new Image(new ByteArrayInputStream(byteMatRect.toArray()));
                        imageViewRect.setPreserveRatio(true);
                        imageViewRect.setSmooth(false);
                        imageViewRect.setOpacity(1.0);
                        imageViewRect.setBlendMode(BlendMode.SRC_OVER);
                        imageViewRect.setImage(fixedImageRect);
                    }
                    else {
                        // A missing overlay empties its view, so boxes drawn for an earlier image
                        // do not stay on screen.
                        imageViewRect.setImage(null);
                    }
                    if (matImageViewImageRectBlue != null) {
                        // Set image with multiple boxes
                        MatOfByte byteMatRectBlue = new MatOfByte();
                        Imgcodecs.imencode(".png", matImageViewImageRectBlue, byteMatRectBlue);
                        Image fixedImageRectBlue = new Image(new ByteArrayInputStream(byteMatRectBlue.toArray()));
                        imageViewRectBlue.setPreserveRatio(true);
                        imageViewRectBlue.setSmooth(false);
                        imageViewRectBlue.setOpacity(1.0);
                        imageViewRectBlue.setBlendMode(BlendMode.SRC_OVER);
                        imageViewRectBlue.setImage(fixedImageRectBlue);
                    }
                    else {
                        imageViewRectBlue.setImage(null);
                    }
                    // String[] FilePathComponents = {path, filename, extension, filenameWithoutExtension}
                    if (dataModelInstance.getDMSelectedFile() != null) {
                        lblLoaded.setText("Loaded:  " + FilePathComponents[1]);
                    }
                    else {
                        lblLoaded.setText("Loaded:  ");
                    }
                    croppingBoxes.enableCroppingButton(true);
                    extractionBoxes.enableManualModeAdd(true);
                    // Crop rectangles drawn on the pane for the earlier image are removed once the
                    // new one is shown.
                    croppingBoxes.clearRectanglesFromPane();
                }
                else {
                    // No image given: clear all views and reset the state
                    imageView.setImage(null);
                    imageViewRect.setImage(null);
                    imageViewRectBlue.setImage(null);
                    lblLoaded.setText("Loaded:  ");
                    // The lists are emptied before the event below is built, so listeners receive
                    // an empty order list. The event carries the data model's own list object, not
                    // a copy.
                    dataModelInstance.getDMbboxImg().clear();
                    dataModelInstance.getDMbboxOrder().clear();
                    dataModelInstance.setDMSelectedFile(null);
                    dataModelInstance.setDMboolInitialLoad(false);
                    // Notify listeners that the bounding boxes changed
                    DataUpdateEventBBoxes dataUpdateEventBB = new DataUpdateEventBBoxes(Optional.of(dataModelInstance.getDMbboxOrder()));
                    EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, dataUpdateEventBB);
                    // With no image loaded, the detection tab's extract buttons, the crop button
                    // and manual box adding are all switched off.
                    tabDetectionController.disableButtonIndividual(true);
                    tabDetectionController.disableButtonExtract(true);
                    croppingBoxes.enableCroppingButton(false);
                    extractionBoxes.enableManualModeAdd(false);
                    croppingBoxes.enableCroppingBoxes(false);
                    croppingBoxes.clearRectanglesFromPane();

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
