/*
 * Lets the user click an image shown in a pane and sends that pixel's colour to the colour table.
 * startPointSelection installs a click handler on the pane, and stopPointSelection removes it.
 * Each click is shifted into the ImageView's coordinates and scaled to image pixels. The pixel is
 * then read from the Mat as BGR, converted to HSV and back to RGB, and passed to ColorStorage. Mat
 * indices come from the view image's size and are checked against the Mat's bounds before reading.
 */
import javafx.geometry.Bounds;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class ColorPointAnalysis {
    private final Pane paneCroppingPane;
    private final ImageView imageView;
    private final Mat mat;
    private final ColorStorage colorStorage;
    /**
     * Checked by the handler, so a click after stopPointSelection does nothing.
     */
    private boolean isPointSelectionActive = false;
    private ColorTableStage colorTableStage = null;

    public ColorPointAnalysis(Pane paneCroppingPane, ImageView imageView, Mat mat, ColorStorage colorStorage) {
        this.paneCroppingPane = paneCroppingPane;
        this.imageView = imageView;
        this.mat = mat;
        this.colorStorage = colorStorage;
    }

    public void startPointSelection() {
        // With no pane, view or Mat, no handler is installed and the flag stays false.
        if(paneCroppingPane == null || imageView == null || mat == null) return;
        isPointSelectionActive = true;
        // This replaces any click handler already on the pane; stopPointSelection sets it to null
        // rather than restoring one.
        paneCroppingPane.setOnMouseClicked(this::handleMouseClick);
    }

    public void stopPointSelection() {
        isPointSelectionActive = false;
        paneCroppingPane.setOnMouseClicked(null);
        if (colorTableStage != null && colorTableStage.isShowing()) {
            colorTableStage.close();
            colorTableStage = null;
        }
    }

    private void handleMouseClick(MouseEvent event) {
        if (!isPointSelectionActive) return;

        double x = event.getX();
        double y = event.getY();

        double[] imageViewCoords = paneToImageViewCoords(x, y);

        double imageX = imageViewCoords[0];
        double imageY = imageViewCoords[1];

        // click was outside the image view
        if (imageX < 0 || imageY < 0) return;

        Point truePoint = truePoint(imageX, imageY);

        int matX = (int) truePoint.x;
        int matY = (int) truePoint.y;

        // truePoint clamps to the view image's size; this check also keeps the read inside the
        // Mat.
        if (matX >= 0 && matX < mat.width() && matY >= 0 && matY < mat.height()) {
                try {
                    // Use single point mat
                    Rect pointRect = new Rect(new Point(matX, matY), new Point(matX + 1, matY + 1));
                    Mat pointMat = mat.submat(pointRect);

                    double[] bgr = pointMat.get(0, 0);
                    if (bgr == null) return;

                    // convert single point mat to HSV (full hue range 0-255) for calculations
                    Mat pointHsv = new Mat();
                    // The FULL variant stores hue in 256 steps, 0-255, rather than 0-179. The next
                    // step rescales it to degrees below 360: 128 becomes 180.
                    Imgproc.cvtColor(pointMat, pointHsv, Imgproc.COLOR_BGR2HSV_FULL);
                    pointMat.release();

                    double[] hsv = pointHsv.get(0, 0);
                    pointHsv.release();
                    if (hsv == null) return;

                    // Saturation and value are scaled to 0-1 for hsvToRgb. Pure red, BGR (0, 0,
                    // 255), gives hue 0, s 1 and v 1, then rgb (1, 0, 0) and finally (255, 0, 0).
                    double h = hsv[0] * 360 / 256;
                    double s = hsv[1] / 255.0;
                    double v = hsv[2] / 255.0;

                    double[] rgb = hsvToRgb(h, s, v);

                    int red = (int) Math.round(rgb[0] * 255);
                    int green = (int) Math.round(rgb[1] * 255);
                    int blue = (int) Math.round(rgb[2] * 255);

                   colorStorage.showColorTableWithRGB(red, green, blue);

                } catch (Exception e) {
                    // Only logged, so a failed read leaves the table unchanged.
                    System.out.println("Error in color calculation: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }


    //Mouse Click to ImageView coords
    private double[] paneToImageViewCoords(double paneX, double paneY) {

        // The bounds include the view's position in the pane, the same space as the click, which
        // is relative to the pane that holds the handler.
        Bounds imageViewBounds = imageView.getBoundsInParent();

        double imageViewX = imageViewBounds.getMinX();

        double imageViewY = imageViewBounds.getMinY();

        double imageX = paneX - imageViewX;

        double imageY = paneY - imageViewY;

        // A click outside the view returns (-1, -1), which the caller rejects.
        if (!imageViewBounds.contains(paneX, paneY)) {
            return new double[]{-1, -1};
        }

        return new double[]{imageX, imageY};
    }


    /**
     * Maps view coordinates to image pixels with one factor for both axes. It uses the height
     * factor when the image's aspect ratio is below the fit box's, and the width factor otherwise.
     * Example: image 1000x500 and fit 400x400 give ratio 2 > 1, so the scale is 2.5 and (100, 80)
     * maps to (250, 200). Results are clamped to the image.
     */
    private Point truePoint(double x1, double y1) {

        double ptx = 0;
        double pty = 0;

        double ivImgW = imageView.getImage().getWidth();
        double ivImgH = imageView.getImage().getHeight();
        double ivFitW = imageView.getFitWidth();
        double ivFitH = imageView.getFitHeight();

        double aspectRatioImg = ivImgW / ivImgH;
        double aspectRatioFit = ivFitW / ivFitH;

        double scaleX = ivImgW / ivFitW;
        double scaleY = ivImgH / ivFitH;

        // Image matrix is stretched to the longer extensive side of the pane
        if (aspectRatioImg < aspectRatioFit) {

            pty = y1 * scaleY;
            ptx = x1 * scaleY;

        } else {

            pty = y1 * scaleX;
            ptx = x1 * scaleX;
        }


        if(ptx < 0) ptx = 0;
        if(pty < 0) pty = 0;
        if(ptx >= ivImgW) ptx = ivImgW - 1;
        if(pty >= ivImgH) pty = ivImgH - 1;

        return new Point(ptx, pty);

    }

    /**
     * c is the chroma, x the middle component and m the amount lifting all channels to the value;
     * the 60-degree sector decides which channel gets c and which gets x. Hue 30 with s 1 and v 1
     * gives (1, 0.5, 0). A hue outside 0-360 leaves all three at m.
     */
    private double[] hsvToRgb(double h, double s, double v) {

        double c = v * s;
        double x = c * (1 - Math.abs((h / 60) % 2 - 1));
        double m = v - c;

        double r = 0, g = 0, b = 0;

        if (h >= 0 && h < 60) {

            r = c;
            g = x;
        } else if (h >= 60 && h < 120) {

            r = x;
            g = c;

        } else if (h >= 120 && h < 180) {

            g = c;
            b = x;

        } else if (h >= 180 && h < 240) {

            g = x;
            b = c;

        } else if (h >= 240 && h < 300) {

            r = x;
            b = c;

        } else if (h >= 300 && h < 360) {

            r = c;
            b = x;
        }

        return new double[]{r + m, g + m, b + m};
    }

}
