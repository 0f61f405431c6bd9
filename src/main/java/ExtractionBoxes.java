/*
 * Lets the user drag yellow boxes over the main image and later turns each box into a blue box and
 * a cleaned stamp image. The mouse handlers keep one box under construction, anchored at the press
 * point, and on release move it into dataModel's list of extraction rectangles. Box coordinates
 * are pane coordinates: the image view's local position plus its offset in the pane.
 * extractExtractionBoxes subtracts that offset again, maps the corners to full-image pixels
 * through mc.truePoint, lets ProcessSingleStamp find and clean the stamp, then sets the
 * clean-extract flag and reloads the image.
 */
import javafx.geometry.Bounds;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Manual add: yellow boxes drawn on the image mark stamps that detection missed; Clean extract
 * turns the stamp in each into a blue box and a subimage.
 */
public class ExtractionBoxes {
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final mainController mc = mainControllerSingletonInstance.getMainControllerInstance();
    private final dataModel dataModelInstance = mc.getDataModel();
    private final ImageView ivMainViewRect = mc.ivMainViewRect;
    private final Pane paneCroppingPane = mc.paneCroppingPane;
    /**
     * The box being drawn; null after a release, so drags and releases with no primary press
     * before them do nothing.
     */
    private Rectangle extractionBox;
    /**
     * The press point in pane coordinates, the corner that stays fixed while dragging.
     */
    private double anchorX, anchorY;

    public void enableExtractionBoxes(boolean enable) {
        // Passing null removes the handler, so disabling leaves these three mouse events of the
        // image view with no handler at all.
        ivMainViewRect.setOnMousePressed(enable ? this::handleMousePressed : null);
        ivMainViewRect.setOnMouseDragged(enable ? this::handleMouseDragged : null);
        ivMainViewRect.setOnMouseReleased(enable ? this::handleMouseReleased : null);
    }

    /**
     * The flag is inverted because the controller's method takes "disable".
     */
    public void enableManualModeAdd(boolean b) {
        mc.disableManualAddButton(!b);
    }

    /**
     * Removes the yellow boxes from the pane and forgets them.
     */
    public void clearRectanglesFromPane() {
        // Runs before the list is cleared, since the list is what says which pane children to
        // remove.
        paneCroppingPane.getChildren().removeAll(dataModelInstance.getDMextractionRectangles());
        dataModelInstance.getDMextractionRectangles().clear();
    }

    private void handleMousePressed(MouseEvent event) {
        Bounds bounds = ivMainViewRect.getBoundsInParent();
        if (event.getButton() == MouseButton.PRIMARY) {
            // Event coordinates are local to the image view; adding its offset gives pane
            // coordinates, e.g. a click at x 40 on a view at minX 100 gives 140.
            anchorX = event.getX() + bounds.getMinX();
            anchorY = event.getY() + bounds.getMinY();
            extractionBox = new Rectangle(anchorX, anchorY, 0, 0);
            extractionBox.setFill(Color.TRANSPARENT);
            extractionBox.setStroke(Color.YELLOW);
            extractionBox.setStrokeWidth(2);
            // Clicks go through to the image view, where the right-click menu finds the box.
            extractionBox.setMouseTransparent(true);
            paneCroppingPane.getChildren().add(extractionBox);
        }
    }

    private void handleMouseDragged(MouseEvent event) {
        if (extractionBox != null) {
            Bounds bounds = ivMainViewRect.getBoundsInParent();
            double x = event.getX() + bounds.getMinX();
            double y = event.getY() + bounds.getMinY();
            // min and abs allow dragging in any direction: anchor 140 and pointer 90 give x 90 and
            // width 50.
            extractionBox.setX(Math.min(anchorX, x));
            extractionBox.setY(Math.min(anchorY, y));
            extractionBox.setWidth(Math.abs(x - anchorX));
            extractionBox.setHeight(Math.abs(y - anchorY));
        }
    }

    private void handleMouseReleased(MouseEvent event) {
        if (extractionBox != null) {
            // A box of 2 pixels or less in either direction, such as a plain click, is removed
            // from the pane and not kept.
            if (extractionBox.getWidth() > 2 && extractionBox.getHeight() > 2) {
                dataModelInstance.getDMextractionRectangles().add(extractionBox);
            } else {
                paneCroppingPane.getChildren().remove(extractionBox);
            }
            extractionBox = null;
        }
    }

    /**
     * Cleans the region of each yellow box (in full-image pixels) by the single-stamp rule. Each
     * stamp found becomes a blue box around it, and its image joins the subimages after the green
     * ones when the sheet is processed again.
     */
    public void extractExtractionBoxes() {
        Mat mat = dataModelInstance.getDMMatOriginalForOutput();
        if (mat == null || ivMainViewRect.getImage() == null) {
            return;
        }
        // The background is decided once for the whole sheet and used for every box.
        boolean white = ProcessSingleStamp.isWhiteBackground(mat, dataModelInstance.getDMbgTgl());
        // Cleared first, so each run rebuilds the blue boxes and stamp images from all current
        // yellow boxes instead of adding to the last run's.
        dataModelInstance.getDMblueRectangles().clear();
        dataModelInstance.getDMbboxImgYellow().clear();
        dataModelInstance.getDMomitPointBlue().clear();
        Bounds bounds = ivMainViewRect.getBoundsInParent();
        for (Rectangle r : dataModelInstance.getDMextractionRectangles()) {
            Point pt1 = mc.truePoint(r.getX() - bounds.getMinX(), r.getY() - bounds.getMinY());
            Point pt2 = mc.truePoint(r.getX() + r.getWidth() - bounds.getMinX(), r.getY() + r.getHeight() - bounds.getMinY());
            Rect region = ProcessSingleStamp.grow(new Rect(pt1, pt2), 0, mat);
            // A region with no width or height is skipped, so no submat is made from it.
            if (region.width <= 0 || region.height <= 0) {
                continue;
            }
            // This Mat shares the sheet's pixels within the region rather than copying them.
            Mat regionMat = new Mat(mat, region);
            MatOfPoint contour = ProcessSingleStamp.largestContour(regionMat, white, dataModelInstance.getDMpThreshold());
            Mat stamp = ProcessSingleStamp.cleanStamp(regionMat, white, dataModelInstance);
            if (stamp != null) {
                // The bounding rectangle is relative to the region, so the region's origin is
                // added: region x 300 and found x 12 give a blue box at x 312.
                Rect found = Imgproc.boundingRect(contour);
                dataModelInstance.getDMblueRectangles().add(new Rectangle(region.x + found.x, region.y + found.y, found.width, found.height));
                dataModelInstance.getDMbboxImgYellow().add(stamp);
            }
        }
        // Set before the reload, so the reload runs with these blue boxes and stamp images.
        dataModelInstance.setDMcleanExtract(true);
        new ImageLoad().loadImage();
    }
}
