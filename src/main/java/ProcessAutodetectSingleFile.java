import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.shape.Rectangle;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * The interactive path for a sheet: finds the stamps, shows them as numbered green boxes and
 * keeps each cleaned stamp as a subimage.
 */
public class ProcessAutodetectSingleFile {
    private static final Scalar GREEN = new Scalar(0, 255, 0, 255);
    private static final Scalar BLUE = new Scalar(255, 0, 0, 255);

    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final mainController mc = mainControllerSingletonInstance.getMainControllerInstance();
    private final dataModel dataModelInstance = mc.getDataModel();

    /**
     * While a subimage is chosen (Individual), only that subimage is processed again. Otherwise
     * the sheet is searched, each box cleaned into the subimages, the blue boxes of Clean
     * extract added after them, and the sheet shown with both overlays. In Auto mode a sheet with
     * one stamp is handled as a single stamp.
     */
    public void processImageAutoDetectSingleFile(Mat mat, String origFilename) {
        boolean white = ProcessSingleStamp.isWhiteBackground(mat, dataModelInstance.getDMbgTgl());
        if (dataModelInstance.getDMtoSubimage()) {
            reprocessSubimage(white);
            return;
        }
        if (dataModelInstance.getDMcomingFromCrop()) {
            // Points and blue boxes of the uncropped image do not apply to the crop.
            dataModelInstance.getDMomitPoint().clear();
            dataModelInstance.getDMomitPointBlue().clear();
            dataModelInstance.getDMblueRectangles().clear();
            dataModelInstance.setDMcleanExtract(false);
        }
        if (dataModelInstance.getDMboolInitialLoad()) {
            dataModelInstance.setDMboolInitialLoad(false);
            int longerSide = Math.max(mat.cols(), mat.rows());
            mc.setSliderMaxValue("sliderBoxSizeMin", longerSide);
            mc.setSliderMaxValue("sliderBoxSizeMax", longerSide);
            mc.setValueSliderBoxSizeMax(longerSide);
        }
        List<Rect> boxes = ProcessAutodetect.detectBoxes(mat, white, dataModelInstance);
        if (Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDAuto") && boxes.size() == 1) {
            setBoxes(List.of(), mat);
            new ProcessSingleStamp().processImageSingleStamp(ProcessAutodetect.boxImage(mat, boxes.get(0), dataModelInstance), origFilename);
            return;
        }
        setBoxes(boxes, mat);
        List<Mat> subimages = dataModelInstance.getDMfinalSubimagesMat();
        dataModelInstance.getDMsubimagesWithErrorsList().clear();
        for (int i = 0; i < boxes.size(); i++) {
            Mat stamp = ProcessSingleStamp.cleanStamp(dataModelInstance.getDMbboxImg().get(i), white, dataModelInstance);
            if (stamp == null) {
                dataModelInstance.getDMsubimagesWithErrorsList().add(i + 1);
                mc.addErrorToLog("(e03: No stamp found) – ", i + 1);
            }
            // A failed box keeps its place, so subimage N stays at index N - 1.
            subimages.add(stamp);
        }
        dataModelInstance.setDMMatRectanglesBlue(null);
        if (dataModelInstance.getDMcleanExtract()) {
            Mat matRectanglesBlue = new Mat(mat.size(), CvType.CV_8UC4, Scalar.all(0));
            for (int i = 0; i < dataModelInstance.getDMblueRectangles().size(); i++) {
                Rectangle r = dataModelInstance.getDMblueRectangles().get(i);
                if (dataModelInstance.getDMomitPointBlue().stream().noneMatch(p -> r.contains(p.x, p.y))) {
                    Imgproc.rectangle(matRectanglesBlue, new Point(r.getX(), r.getY()),
                            new Point(r.getX() + r.getWidth(), r.getY() + r.getHeight()), BLUE, lineWidth(mat));
                    subimages.add(dataModelInstance.getDMbboxImgYellow().get(i));
                }
            }
            dataModelInstance.setDMMatRectanglesBlue(matRectanglesBlue);
        }
        dataModelInstance.setDMMatFinal(null);
        showSheet(mat);
    }

    /**
     * Stores the boxes as the found boxes (rectangles, raw images, numbers, count and the green
     * overlay) and tells the detection tab their numbers. Clears the subimages.
     */
    private void setBoxes(List<Rect> boxes, Mat mat) {
        dataModelInstance.getDMautodetectedRectangles().clear();
        dataModelInstance.getDMbboxImg().clear();
        dataModelInstance.getDMbboxOrder().clear();
        dataModelInstance.getDMfinalSubimagesMat().clear();
        Mat matRectangles = new Mat(mat.size(), CvType.CV_8UC4, Scalar.all(0));
        int line = lineWidth(mat);
        for (int i = 0; i < boxes.size(); i++) {
            Rect box = boxes.get(i);
            dataModelInstance.getDMautodetectedRectangles().add(new Rectangle(box.x, box.y, box.width, box.height));
            dataModelInstance.getDMbboxImg().add(ProcessAutodetect.boxImage(mat, box, dataModelInstance));
            dataModelInstance.getDMbboxOrder().add(i + 1);
            Imgproc.rectangle(matRectangles, box.tl(), box.br(), GREEN, line);
            Imgproc.putText(matRectangles, String.valueOf(i + 1), new Point(box.x + 2 * line, box.y + 12 * line),
                    Imgproc.FONT_HERSHEY_SIMPLEX, line / 2.0, GREEN, line);
        }
        dataModelInstance.setDMbboxCount(boxes.size());
        dataModelInstance.setDMMatRectangles(matRectangles);
        EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES,
                new DataUpdateEventBBoxes(Optional.of(new ArrayList<>(dataModelInstance.getDMbboxOrder()))));
    }

    /**
     * Shows the sheet with its green and blue boxes; the tools follow what was found.
     */
    public void showSheet(Mat mat) {
        boolean noBoxes = dataModelInstance.getDMfinalSubimagesMat().isEmpty();
        ProcessSingleStamp.show(mat, dataModelInstance.getDMMatRectangles(), dataModelInstance.getDMMatRectanglesBlue());
        Platform.runLater(() -> {
            mc.disableSaveButton(true);
            mc.disableColorAnalysis(true);
            mc.disableColorPoint(false);
            mc.disableManualRemoveButton(noBoxes);
            mc.disableCleanExtract(false);
            mc.getTabDetectionController().disableButtonIndividual(dataModelInstance.getDMbboxOrder().isEmpty());
            mc.getTabDetectionController().disableButtonExtract(noBoxes);
        });
    }

    /**
     * Cleans the chosen subimage alone with the values of the processing tab; the result becomes
     * the final image and replaces that subimage.
     */
    private void reprocessSubimage(boolean white) {
        Mat raw = dataModelInstance.getDMreprocessSubimageMat();
        int index = dataModelInstance.getDMbboxImg().indexOf(raw);
        Mat stamp = ProcessSingleStamp.cleanStamp(raw, white, dataModelInstance.getDMreprocessSubimageThreshold(),
                dataModelInstance.getDMreprocessSubimageRotI(), dataModelInstance.getDMreprocessSubimageRotF(),
                dataModelInstance.getDMreprocessSubimagePad());
        if (stamp == null) {
            mc.addErrorToLog("(e03: No stamp found) – ", index + 1);
        } else {
            dataModelInstance.getDMfinalSubimagesMat().set(index, stamp);
        }
        dataModelInstance.setDMMatFinal(stamp);
        ProcessSingleStamp.showStamp(stamp != null ? stamp : raw);
    }

    private static int lineWidth(Mat mat) {
        return Math.max(2, Math.max(mat.cols(), mat.rows()) / 400);
    }
}
