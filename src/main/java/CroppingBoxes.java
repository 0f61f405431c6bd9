import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class CroppingBoxes {
    private final dataModel dataModelInstance;
    private ImageView ivMainView;
    private ImageView ivMainViewRect;
    public Mat extractedMat;
    private ToggleButton tglbCrop;

    @FXML
    private Pane paneCroppingPane;

    @FXML
    private StackPane spMainView;

    private boolean enableCropping = false;
    public boolean isDrawing = false;
    private double startX, startY, anchorX, anchorY;
    private Rectangle croppingBox;
    private List<Rectangle> rectangles = new ArrayList<>();
    private Timer timer;
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    /**
     * The main controller must already exist, since the view, toggle and data model are taken from
     * it here.
     */
    public CroppingBoxes () {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        ivMainView = mainControllerSingletonInstance.getMainControllerInstance().ivMainView;
        ivMainViewRect = mainControllerSingletonInstance.getMainControllerInstance().ivMainViewRect;
        tglbCrop = mainControllerSingletonInstance.getMainControllerInstance().tglbCrop;
    }

    private void handleMousePressed(MouseEvent event) {
        // only enable cropping if the cropping toggle button is on
        if(enableCropping) {
            if (event.getButton() == MouseButton.PRIMARY) {
                // A second click cancels the pending single-click timer, so a double click never
                // starts a box.
                if (event.getClickCount() == 2) {
                    // Double click detected, reset timer
                    if (timer != null) {
                        timer.cancel(); // Cancel the existing timer
                        timer = null; // Reset timer
                    }
                } else {
                    // Single click, use a timer to delay the execution
                    if (timer != null) {
                        // If another single click is received before the previous one is processed,
                        // cancel the previous timer
                        timer.cancel();
                        timer = null;
                    }
                    // Set a timer to execute the action after 250 milliseconds
                    timer = new Timer();
                    // The TimerTask runs on a background thread, so drawing is handed back to the
                    // JavaFX thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> {
                                // A release in the meantime has cancelled the click.
                                if (timer == null) return;
                                // Single click action
                                startDrawingRectangle(event);
                                // Reset timer
                                timer.cancel();
                                timer = null;
                            });
                        }
                    }, 250); // 250 milliseconds delay
                }
            }
        }
    }

    private void startDrawingRectangle(MouseEvent event) {
        if(!isDrawing) {
            // find the bounds of the imageView
            Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

            double adjBoundsX = imageViewBounds.getMinX();
            double adjBoundsY = imageViewBounds.getMinY();

            // convert the click position into the parent's coordinates
            double startX = event.getX() + adjBoundsX;
            double startY = event.getY() + adjBoundsY;

            // only start drawing if the click is inside the imageView
            if (imageViewBounds.contains(startX, startY)) {
                croppingBox = new Rectangle(startX, startY, 0, 0);
                croppingBox.setFill(Color.TRANSPARENT);
                croppingBox.setStroke(Color.FUCHSIA);
                croppingBox.setStrokeWidth(3);
                ((Pane) ivMainViewRect.getParent().getParent()).getChildren().add(croppingBox);
                isDrawing = true;
                anchorX = startX;
                anchorY = startY;
            }
        }
    }

    private void handleMouseDragged(MouseEvent event) {
        // only enable cropping if the cropping toggle button is on
        if(enableCropping) {
            if (event.getButton() == MouseButton.PRIMARY) {
                // only resize while a box is being drawn
                if (isDrawing && croppingBox != null) {
                    Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

                    double currentX = event.getX() + imageViewBounds.getMinX();
                    double currentY = event.getY() + imageViewBounds.getMinY();

                    // Min and abs keep the width and height non-negative when dragging left or up,
                    // e.g. anchor (140,50) and pointer (120,80) give x=120, y=50, w=20, h=30.
                    double x = Math.min(anchorX, currentX);
                    double y = Math.min(anchorY, currentY);
                    double width = Math.abs(currentX - anchorX);
                    double height = Math.abs(currentY - anchorY);

                    croppingBox.setX(x);
                    croppingBox.setY(y);
                    croppingBox.setWidth(width);
                    croppingBox.setHeight(height);
                }
            }
        }
    }

    private void handleMouseReleased(MouseEvent event) {
        if (enableCropping) {
            if (event.getButton() == MouseButton.PRIMARY) {
                // A release within the 250 milliseconds ends the click before its box is started.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // only do something if a box is being drawn
                if (isDrawing) {
                    // find the bounds of the imageView
                    Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

                    double releaseX = event.getX();
                    double releaseY = event.getY();

                    // adjust the position of where the mouse is released to account for white space of the image view
                    double adjustedReleaseX = releaseX + imageViewBounds.getMinX();
                    double adjustedReleaseY = releaseY + imageViewBounds.getMinY();

                    // check if the mouse is released inside the bounds of the image view, with a
                    // box of some size drawn
                    if (imageViewBounds.contains(adjustedReleaseX, adjustedReleaseY) && croppingBox.getWidth() > 0 && croppingBox.getHeight() > 0) {
                        rectangles.add(croppingBox);

                        double x1, y1, x2, y2;

                        // transform the start/end positions of the x and y of the selection box
                        // relative to the imageView and the original mat
                        x1 = croppingBox.getX() - imageViewBounds.getMinX();
                        y1 = croppingBox.getY() - imageViewBounds.getMinY();
                        x2 = x1 + croppingBox.getWidth();
                        y2 = y1 + croppingBox.getHeight();

                        Point pt1 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x1, y1);
                        Point pt2 = mainControllerSingletonInstance.getMainControllerInstance().truePoint(x2, y2);

                        Rect roi = new Rect((int)pt1.x, (int)pt1.y, (int)(pt2.x - pt1.x), (int)(pt2.y - pt1.y));

                        Mat croppedMat;

                        // A crop is taken from the previous crop when there is one, so repeated
                        // crops keep narrowing the image.
                        if (dataModelInstance.getDMMatCropped() == null) {
                            croppedMat = new Mat(dataModelInstance.getDMMatOriginalForOutput(), roi);
                        }
                        else {
                            croppedMat = new Mat(dataModelInstance.getDMMatCropped(), roi);
                        }

                        // A Mat built from a roi shares pixel data with its source; copying it
                        // first lets the view be released without touching the stored crop.
                        Mat croppedOrigMat = new Mat(croppedMat.size(), croppedMat.type());
                        croppedMat.copyTo(croppedOrigMat);

                        croppedMat.release();

                        dataModelInstance.setDMMatCropped(croppedOrigMat);

                        dataModelInstance.setDMinitiallyMulti(false);
                        clearRectanglesFromPane();

                        // These flags are in place before loadImage runs.
                        dataModelInstance.setDMboolInitialLoad(true);
                        dataModelInstance.setDMcomingFromCrop(true);

                        ImageLoad imageLoad = new ImageLoad();
                        imageLoad.loadImage();

                        // clear extraction boxes when cropping
                        ExtractionBoxes extractionBoxes = new ExtractionBoxes();
                        extractionBoxes.clearRectanglesFromPane();
                    } else {
                        ((Pane) ivMainViewRect.getParent().getParent()).getChildren().remove(croppingBox);
                    }
                    // Reset in both branches so the next press can start a new box.
                    isDrawing = false;
                    croppingBox = null;
                }
            }
        }
    }

    public void enableCroppingBoxes(boolean enable) {
        enableCropping = enable;
        if(enable) {
            // These calls replace any mouse handlers already set on the view; passing null removes
            // them.
            ivMainViewRect.setOnMousePressed(this::handleMousePressed);
            ivMainViewRect.setOnMouseDragged(this::handleMouseDragged);
            ivMainViewRect.setOnMouseReleased(this::handleMouseReleased);
        } else {
            ivMainViewRect.setOnMousePressed(null);
            ivMainViewRect.setOnMouseDragged(null);
            ivMainViewRect.setOnMouseReleased(null);
        }
    }

    public void enableCroppingButton(boolean b) {
        if(b) tglbCrop.setDisable(false);
        else {
            // Deselecting before disabling keeps the toggle from staying on while it cannot be
            // used.
            tglbCrop.setSelected(false);
            tglbCrop.setDisable(true);
        }
    }

    /**
     * Boxes live in the image view's grandparent pane, so they are removed from that pane.
     */
    public void clearRectanglesFromPane() {
        for (Rectangle rectangle : rectangles) {
            ((Pane) ivMainViewRect.getParent().getParent()).getChildren().remove(rectangle);
        }
        rectangles.clear();
    }
}
