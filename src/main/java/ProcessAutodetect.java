import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Direct mode for a sheet: every stamp found is cleaned and written straight out.
 */
public class ProcessAutodetect {
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final dataModel dataModelInstance;

    public ProcessAutodetect() {
        dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
    }

    /**
     * Finds the stamps, cleans each and writes it, numbered; in Auto mode a sheet with one stamp
     * gives one unnumbered file. Failures are logged.
     */
    public void processImageAutoDetect(Mat mat, String origFilename) {
        boolean white = ProcessSingleStamp.isWhiteBackground(mat, dataModelInstance.getDMbgTgl());
        List<Rect> boxes = detectBoxes(mat, white, dataModelInstance);
        if (boxes.isEmpty()) {
            mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e03: No stamp found) – ", 0);
            return;
        }
        boolean numbered = !(Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDAuto") && boxes.size() == 1);
        for (int i = 0; i < boxes.size(); i++) {
            Mat stamp = ProcessSingleStamp.cleanStamp(boxImage(mat, boxes.get(i), dataModelInstance), white, dataModelInstance);
            if (stamp == null) {
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e03: No stamp found) – ", i + 1);
            } else {
                FileChooserClass.writeStamp(stamp, numbered ? i + 1 : 0);
            }
        }
    }

    /**
     * The box's region, grown by the padding so that the trim can keep it.
     */
    public static Mat boxImage(Mat mat, Rect box, dataModel dm) {
        return new Mat(mat, ProcessSingleStamp.grow(box, (int) Double.parseDouble(dm.getDMpPad()), mat)).clone();
    }

    /**
     * Detection rule: the bounding boxes of the outer contours of the mask at the detection
     * threshold; boxes within the tolerance of each other merged; boxes whose longer side is
     * outside [minimum, maximum] or that hold an omit point dropped; the rest in reading order,
     * top to bottom, then left to right within a row.
     */
    public static List<Rect> detectBoxes(Mat mat, boolean white, dataModel dm) {
        List<Rect> boxes = new ArrayList<>();
        for (MatOfPoint contour : ProcessSingleStamp.stampContours(mat, white, dm.getDMdThreshold())) {
            boxes.add(Imgproc.boundingRect(contour));
        }
        int tol = (int) Double.parseDouble(dm.getDMdTol());
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < boxes.size(); i++) {
                for (int j = i + 1; j < boxes.size(); j++) {
                    Rect a = boxes.get(i);
                    Rect b = boxes.get(j);
                    if (a.x - tol <= b.x + b.width && b.x - tol <= a.x + a.width
                            && a.y - tol <= b.y + b.height && b.y - tol <= a.y + a.height) {
                        int x = Math.min(a.x, b.x);
                        int y = Math.min(a.y, b.y);
                        boxes.set(i, new Rect(x, y, Math.max(a.x + a.width, b.x + b.width) - x, Math.max(a.y + a.height, b.y + b.height) - y));
                        boxes.remove(j);
                        merged = true;
                        j = i;
                    }
                }
            }
        }
        double min = Double.parseDouble(dm.getDMdMin());
        double max = Double.parseDouble(dm.getDMdMax());
        boxes.removeIf(box -> Math.max(box.width, box.height) < min || Math.max(box.width, box.height) > max);
        for (Point point : dm.getDMomitPoint()) {
            boxes.removeIf(box -> box.contains(point));
        }
        boxes.sort(Comparator.comparingInt(box -> box.y));
        List<Rect> ordered = new ArrayList<>();
        int rowStart = 0;
        for (int i = 1; i <= boxes.size(); i++) {
            // A box whose top is below the middle of the row's first box starts a new row.
            Rect first = boxes.get(rowStart);
            if (i == boxes.size() || boxes.get(i).y > first.y + first.height / 2) {
                List<Rect> row = new ArrayList<>(boxes.subList(rowStart, i));
                row.sort(Comparator.comparingInt(box -> box.x));
                ordered.addAll(row);
                rowStart = i;
            }
        }
        return ordered;
    }
}
