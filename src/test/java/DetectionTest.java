/*
 * Checks detection of several stamps, manual removal, cropping, one-subimage reprocessing and
 * extraction on a synthetic white 1500x1000 sheet with three coloured rectangles. Before each test
 * the program is reset to factory settings and switched to multi-stamp mode with automatic
 * background. The minimum box size is set to 50 and the sheet loaded, so detection has already run
 * when each test starts. Assertions read the shared dataModel: green boxes, their numbering, the
 * final subimages and the paths written.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

class DetectionTest {
    @TempDir
    File dir;
    private mainController mc;
    private dataModel dm;
    /**
     * Kept so the individual test can compare the loaded name shown in the window with this file's
     * name.
     */
    private File sheet;

    /** Three stamps: 300x400 top left, 250x300 top right (smallest), 400x250 below. */
    @BeforeEach
    void loadSheet() throws Exception {
        mc = AppFixture.fresh();
        dm = mc.getDataModel();
        AppFixture.select(mc.getTglgDD(), "tglbDDMulti");
        AppFixture.select(mc.getTglgBG(), "tglbBGAuto");
        AppFixture.fx(() -> ((Slider) mc.mainStage.getScene().lookup("#sliderBoxSizeMin")).setValue(50));
        sheet = AppFixture.scan(new File(dir, "sheet.png"), 1500, 1000, 255, new double[] {250, 300, 300, 400, 0, 30, 60, 200},
                new double[] {1100, 320, 250, 300, 0, 40, 140, 40}, new double[] {600, 780, 400, 250, 0, 160, 80, 32});
        AppFixture.load(sheet);
    }

    /**
     * The left edges of the green boxes, in the order the dataModel lists them.
     */
    private List<Double> xs() {
        return dm.getDMautodetectedRectangles().stream().map(Rectangle::getX).toList();
    }

    @Test
    void detectionNumbersTheStampsInReadingOrderAndFiltersBySize() throws Exception {
        // Left edge is centre minus half width: 250 − 150 = 100, 1100 − 125 = 975, 600 − 200 =
        // 400. The order is the top row from left to right, then the stamp below.
        assertEquals(List.of(100.0, 975.0, 400.0), xs());
        assertEquals(List.of(1, 2, 3), dm.getDMbboxOrder());
        assertEquals(3, dm.getDMfinalSubimagesMat().size());
        // The maximum box size slider is stretched to the sheet width of 1500.
        assertEquals(1500, AppFixture.fx(() -> ((Slider) mc.mainStage.getScene().lookup("#sliderBoxSizeMax")).getMax()));
        assertEquals(List.of(1, 2, 3), AppFixture.fx(() -> ((ComboBox<?>) mc.mainStage.getScene().lookup("#cbBoxNumber")).getItems()));
        AppFixture.fx(() -> ((Slider) mc.mainStage.getScene().lookup("#sliderBoxSizeMin")).setValue(350));
        AppFixture.settle();
        // At 350, stamp 2 (250x300) is the only one with both sides under the limit, and it is the
        // only one dropped.
        assertEquals(List.of(100.0, 400.0), xs());
    }

    @Test
    void toleranceMergesNearBoxesAndOmitPointsDropThem() throws Exception {
        // Resets settings again, so the tolerance and omit points set below start from defaults on
        // the shared dataModel.
        AppFixture.fresh();
        // Two black 200x200 squares, filled from x 100 to 300 and from 306 to 506, leaving a
        // 5-pixel gap of columns 301 to 305.
        Mat pair = Imgcodecs.imread(AppFixture.scan(new File(dir, "pair.png"), 800, 400, 255,
                new double[] {200, 200, 200, 200, 0, 0, 0, 0}, new double[] {406, 200, 200, 200, 0, 0, 0, 0}).getPath());
        // A tolerance of 2 is below the 5-pixel gap, so two boxes stay apart.
        dm.setDMdTol("2");
        assertEquals(2, ProcessAutodetect.detectBoxes(pair, true, dm).size());
        dm.setDMdTol("10");
        List<Rect> merged = ProcessAutodetect.detectBoxes(pair, true, dm);
        assertEquals(1, merged.size());
        // The merged box spans columns 100 to 506: 506 − 100 + 1 = 407.
        assertEquals(407, merged.get(0).width);
        // A point inside the merged box makes detection drop it, leaving no boxes.
        dm.getDMomitPoint().add(new Point(200, 200));
        assertTrue(ProcessAutodetect.detectBoxes(pair, true, dm).isEmpty());
        // Cleared so the shared list does not drop boxes in later tests.
        dm.getDMomitPoint().clear();
    }

    @Test
    void rightClickRemovesAGreenBox() throws Exception {
        AppFixture.fx(() -> mc.tglbManualModeRemove.setSelected(true));
        // The middle of box 2, in view coordinates.
        javafx.geometry.Point2D view = AppFixture.fx(() -> {
            // Sheet pixels map to view coordinates by the shown width over 1500; (1100, 320) is
            // the centre of stamp 2.
            double scale = mc.ivMainView.getBoundsInLocal().getWidth() / 1500;
            return new javafx.geometry.Point2D(1100 * scale, 320 * scale);
        });
        AppFixture.rightClickMenu(mc.ivMainViewRect, view.getX(), view.getY(), "Remove Green Box");
        AppFixture.fx(() -> mc.tglbManualModeRemove.setSelected(false));
        // Box 2 at x 975 is gone; boxes 1 and 3 remain.
        assertEquals(List.of(100.0, 400.0), xs());
    }

    @Test
    void cropCutsWhereTheBoxIsDrawnAndThenEnds() throws Exception {
        double scale = AppFixture.fx(() -> mc.ivMainView.getBoundsInLocal().getWidth() / 1500);
        // Crop mode switched off again draws nothing.
        AppFixture.fire("tglbCrop");
        // Fired twice, so crop mode is on and then off again, and the drag below must crop
        // nothing.
        AppFixture.fire("tglbCrop");
        AppFixture.drag(mc.ivMainViewRect, 350 * scale, 600 * scale, 850 * scale, 950 * scale);
        assertNull(dm.getDMMatCropped());
        AppFixture.fire("tglbCrop");
        // A click let go within the delay starts no box, and a press held without a drag crops
        // nothing.
        AppFixture.mouse(mc.ivMainViewRect, MouseEvent.MOUSE_PRESSED, 100, 100, MouseButton.PRIMARY);
        AppFixture.mouse(mc.ivMainViewRect, MouseEvent.MOUSE_RELEASED, 100, 100, MouseButton.PRIMARY);
        Thread.sleep(400);
        AppFixture.settle();
        assertFalse(AppFixture.fx(() -> mc.paneCroppingPane.getChildren().stream().anyMatch(Rectangle.class::isInstance)));
        // A press and release at one point, after the delay, yields a zero-sized box and no crop.
        AppFixture.drag(mc.ivMainViewRect, 100, 100, 100, 100);
        assertNull(dm.getDMMatCropped());
        // Around stamp 3 only: sheet pixels (350, 600) to (850, 950).
        AppFixture.drag(mc.ivMainViewRect, 350 * scale, 600 * scale, 850 * scale, 950 * scale);
        // A finished crop switches crop mode off by itself.
        assertFalse(mc.tglbCrop.isSelected());
        Mat crop = dm.getDMMatCropped();
        // 850 − 350 = 500 wide and 950 − 600 = 350 high, allowing 3 pixels for scaling to the view
        // and back.
        assertEquals(500, crop.cols(), 3);
        assertEquals(350, crop.rows(), 3);
        // Auto mode takes the one stamp of the crop as a single stamp.
        AppFixture.select(mc.getTglgDD(), "tglbDDAuto");
        // The two sizes fit width + 1 + 2 × pad with a pad of 10: 400 + 1 + 20 = 421 and 250 + 1 +
        // 20 = 271. The individual test confirms the pad, since lowering it by 10 gives 401.
        assertEquals(421, dm.getDMMatFinal().cols(), 2);
        assertEquals(271, dm.getDMMatFinal().rows(), 2);
    }

    @Test
    void individualShowsOneSubimageAndReprocessesIt() throws Exception {
        // Index 2 is box 3, the 400x250 stamp.
        AppFixture.fx(() -> ((ComboBox<?>) mc.mainStage.getScene().lookup("#cbBoxNumber")).getSelectionModel().select(2));
        AppFixture.fire("tglbIndividual");
        TabPane tabs = (TabPane) mc.mainStage.getScene().lookup("#tabPaneLeft");
        // Switching to individual view shows the first tab of the left pane.
        assertEquals(0, tabs.getSelectionModel().getSelectedIndex());
        assertNotNull(dm.getDMMatFinal());
        assertEquals(421, dm.getDMMatFinal().cols(), 2);
        // In individual view the processing tab writes the pad to the chosen subimage's own
        // values, which reprocesses it.
        AppFixture.fx(() -> ((javafx.scene.control.Spinner<?>) mc.mainStage.getScene().lookup("#spPad")).getValueFactory().increment(-10));
        AppFixture.settle();
        assertEquals(401, dm.getDMMatFinal().cols(), 2);
        assertEquals(401, dm.getDMfinalSubimagesMat().get(2).cols(), 2);
        // Subimage 0 (stamp 1, 300 wide) keeps 300 + 1 + 20 = 321, so only the chosen subimage was
        // redone.
        assertEquals(321, dm.getDMfinalSubimagesMat().get(0).cols(), 2);
        AppFixture.fire("tglbIndividual");
        assertEquals(null, dm.getDMMatFinal());
        // Leaving individual view shows the whole sheet again; the label text from its tenth
        // character on is the sheet's file name.
        assertEquals(sheet.getName(), AppFixture.fx(() -> mc.lblLoaded.getText()).substring(9));
        // Puts the pad back up by the 10 taken off above.
        AppFixture.fx(() -> ((javafx.scene.control.Spinner<?>) mc.mainStage.getScene().lookup("#spPad")).getValueFactory().increment(10));
    }

    @Test
    void extractWritesEveryStampNumbered() throws Exception {
        dm.setDMoFileFormat("PNG");
        AppFixture.fire("btnExtract");
        // Each subimage is named after the sheet with its box number and the chosen format's
        // extension.
        assertEquals(List.of("sheet_1.png", "sheet_2.png", "sheet_3.png"),
                dm.getDMfinalSubimagesPath().stream().map(path -> new File(path).getName()).toList());
        // The first file is stamp 1 with the default padding: 300 + 1 + 20 = 321 columns.
        assertEquals(321, Imgcodecs.imread(dm.getDMfinalSubimagesPath().get(0)).cols());
        assertEquals(List.of(1, 3, 0), dm.getDMcompletionCounts());
        dm.setDMoFileFormat("JPG");
    }
}
