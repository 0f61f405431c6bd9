import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Cleans one stamp: finds it, straightens it and trims it. The rules here are used by every
 * processing path.
 */
public class ProcessSingleStamp {
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final dataModel dataModelInstance;

    public ProcessSingleStamp() {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
    }

    /**
     * Cleans the image as one stamp into the final Mat. In direct mode (bypass on, or one file of
     * several) the stamp is written out; otherwise it is shown, or the image itself when no stamp
     * is found.
     */
    public void processImageSingleStamp(Mat mat, String origFilename) {
        boolean white = isWhiteBackground(mat, dataModelInstance.getDMbgTgl());
        Mat stamp = cleanStamp(mat, white, dataModelInstance);
        dataModelInstance.setDMMatFinal(stamp);
        if (stamp == null) {
            mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e03: No stamp found) – ", dataModelInstance.getDMsubimageNumber());
        }
        if (dataModelInstance.getDMddBypass() || !dataModelInstance.getDMsingleFile()) {
            if (stamp != null) {
                FileChooserClass.writeStamp(stamp, 0);
            }
            return;
        }
        showStamp(stamp != null ? stamp : mat);
    }

    /**
     * Shows one image with an empty overlay; Save and colour analysis follow the final Mat.
     */
    public static void showStamp(Mat shown) {
        mainController mc = mainControllerSingleton.getInstance().getMainControllerInstance();
        boolean noFinal = mc.getDataModel().getDMMatFinal() == null;
        show(shown, new Mat(shown.size(), CvType.CV_8UC4, Scalar.all(0)), null);
        Platform.runLater(() -> {
            mc.disableSaveButton(noFinal);
            mc.disableColorAnalysis(noFinal);
            mc.disableColorPoint(false);
            mc.disableManualRemoveButton(true);
            mc.disableCleanExtract(true);
            mc.getTabDetectionController().disableButtonExtract(true);
            // Individual stays on while its subimage is shown, so that the sheet can come back.
            mc.getTabDetectionController().disableButtonIndividual(!mc.getDataModel().getDMtoSubimage());
        });
    }

    /**
     * Shows an image and its overlays. The shown Mat is also the one that crop boxes and clicks
     * refer to. After a crop, the crop mode ends and the boxes and omit points of the uncropped
     * image are dropped.
     */
    public static void show(Mat shown, Mat matRectangles, Mat matRectanglesBlue) {
        mainController mc = mainControllerSingleton.getInstance().getMainControllerInstance();
        dataModel dm = mc.getDataModel();
        dm.setDMMatOriginalForOutput(shown);
        if (dm.getDMcomingFromCrop()) {
            dm.setDMcomingFromCrop(false);
            Platform.runLater(() -> {
                mc.setToggleCropTo(false);
                new CroppingBoxes().enableCroppingBoxes(false);
            });
        }
        new MainImageView().updateImageView(shown, matRectangles, matRectanglesBlue);
    }

    /**
     * Background rule: black or white as chosen, or, for tglbBGAuto, white when the mean grey of
     * the image's outer border is above the middle.
     */
    public static boolean isWhiteBackground(Mat mat, String bgTgl) {
        if ("tglbBGWhite".equals(bgTgl) || "tglbBGBlack".equals(bgTgl)) {
            return "tglbBGWhite".equals(bgTgl);
        }
        Mat grey = new Mat();
        Imgproc.cvtColor(mat, grey, Imgproc.COLOR_BGR2GRAY);
        double sum = Core.sumElems(grey.row(0)).val[0] + Core.sumElems(grey.row(grey.rows() - 1)).val[0]
                + Core.sumElems(grey.col(0)).val[0] + Core.sumElems(grey.col(grey.cols() - 1)).val[0];
        return sum / (2.0 * (grey.rows() + grey.cols())) > 127;
    }

    /**
     * Stamp mask: the grey image, inverted on a white background, thresholded at the threshold,
     * so the stamp is white wherever it differs enough from the background.
     */
    public static Mat stampMask(Mat mat, boolean white, String threshold) {
        Mat grey = new Mat();
        Imgproc.cvtColor(mat, grey, Imgproc.COLOR_BGR2GRAY);
        if (white) {
            Core.bitwise_not(grey, grey);
        }
        Mat mask = new Mat();
        Imgproc.threshold(grey, mask, Double.parseDouble(threshold), 255, Imgproc.THRESH_BINARY);
        return mask;
    }

    /**
     * The outer contours of the stamp mask.
     */
    public static List<MatOfPoint> stampContours(Mat mat, boolean white, String threshold) {
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(stampMask(mat, white, threshold), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        return contours;
    }

    /**
     * The largest outer contour of the stamp mask, or null when the mask is empty.
     */
    public static MatOfPoint largestContour(Mat mat, boolean white, String threshold) {
        MatOfPoint largest = null;
        for (MatOfPoint contour : stampContours(mat, white, threshold)) {
            if (largest == null || Imgproc.contourArea(contour) > Imgproc.contourArea(largest)) {
                largest = contour;
            }
        }
        return largest;
    }

    /**
     * The single-stamp rule with the values of the processing tab.
     */
    public static Mat cleanStamp(Mat mat, boolean white, dataModel dm) {
        return cleanStamp(mat, white, dm.getDMpThreshold(), dm.getDMpRotI(), dm.getDMpRotF(), dm.getDMpPad());
    }

    /**
     * Single-stamp rule: the largest outer contour is the stamp. Its skew, from the minimum-area
     * rectangle, is corrected when it lies within [rotI, rotF] degrees, the new corners filled
     * with the background colour. The stamp's upright box, grown by the padding on each side and
     * clipped to the image, is cut out. Returns null when no stamp is found.
     */
    public static Mat cleanStamp(Mat mat, boolean white, String threshold, String rotI, String rotF, String pad) {
        MatOfPoint contour = largestContour(mat, white, threshold);
        if (contour == null) {
            return null;
        }
        RotatedRect rotatedRect = Imgproc.minAreaRect(new MatOfPoint2f(contour.toArray()));
        // OpenCV gives the angle in (0, 90]; the skew is the nearest turn to upright.
        double skew = rotatedRect.angle > 45 ? rotatedRect.angle - 90 : rotatedRect.angle;
        Mat upright = mat;
        if (skew != 0 && skew >= Double.parseDouble(rotI) && skew <= Double.parseDouble(rotF)) {
            upright = new Mat();
            Mat rotation = Imgproc.getRotationMatrix2D(rotatedRect.center, skew, 1.0);
            Imgproc.warpAffine(mat, upright, rotation, mat.size(), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT,
                    Scalar.all(white ? 255 : 0));
            contour = largestContour(upright, white, threshold);
            if (contour == null) {
                return null;
            }
        }
        Rect box = grow(Imgproc.boundingRect(contour), (int) Double.parseDouble(pad), upright);
        return new Mat(upright, box).clone();
    }

    /**
     * The box grown by the margin on each side and clipped to the image.
     */
    public static Rect grow(Rect box, int margin, Mat mat) {
        int x = Math.max(box.x - margin, 0);
        int y = Math.max(box.y - margin, 0);
        int x2 = Math.min(box.x + box.width + margin, mat.cols());
        int y2 = Math.min(box.y + box.height + margin, mat.rows());
        return new Rect(x, y, x2 - x, y2 - y);
    }
}
