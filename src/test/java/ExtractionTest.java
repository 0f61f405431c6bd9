/*
 * Tests manual extraction in multi mode. A sheet with two touching stamps is first detected as
 * one. Two yellow extraction boxes are dragged over it in add mode, and clean extract turns them
 * into blue boxes with their own subimages. One blue box is then removed through its context menu,
 * and leaving add mode takes the yellow boxes away.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractionTest {
    @TempDir
    File dir;

    @Test
    void cleanExtractTurnsYellowBoxesIntoBlueBoxesAndSubimages() throws Exception {
        mainController mc = AppFixture.fresh();
        dataModel dm = mc.getDataModel();
        AppFixture.select(mc.getTglgDD(), "tglbDDMulti");
        // Two stamps that touch: detection sees one.
        AppFixture.load(AppFixture.scan(new File(dir, "touching.png"), 1200, 800, 255,
                new double[] {250, 350, 300, 300, 0, 30, 60, 200}, new double[] {550, 350, 300, 300, 0, 160, 80, 32}));
        assertEquals(1, dm.getDMfinalSubimagesMat().size());
        AppFixture.fire("tglbManualModeAdd");
        // Ratio of the view's local width to the scan's 1200 pixels. Multiplying by it lets the
        // drags below be given in image pixels.
        double scale = AppFixture.fx(() -> mc.ivMainView.getBoundsInLocal().getWidth() / 1200);
        AppFixture.drag(mc.ivMainViewRect, 80 * scale, 180 * scale, 398 * scale, 520 * scale);
        // The first box ends at 398 and the second starts at 402, so the two yellow boxes never
        // overlap.
        AppFixture.drag(mc.ivMainViewRect, 402 * scale, 180 * scale, 720 * scale, 520 * scale);
        assertEquals(2, dm.getDMextractionRectangles().size());
        assertTrue(AppFixture.fx(() -> mc.paneCroppingPane.getChildren().containsAll(dm.getDMextractionRectangles())));
        AppFixture.fire("btnCleanExtract");
        assertEquals(2, dm.getDMblueRectangles().size());
        // The first stamp is centred at 250 and is 300 wide, so its box starts near x = 100.
        assertEquals(100, dm.getDMblueRectangles().get(0).getX(), 1);
        assertEquals(300, dm.getDMblueRectangles().get(1).getWidth(), 2);
        // Three subimages: the one detected before, plus one per extracted box.
        assertEquals(3, dm.getDMfinalSubimagesMat().size());
        // The extracted stamp is 300 rows high; the result is that height plus the padding added
        // on both sides.
        assertEquals(321, dm.getDMfinalSubimagesMat().get(2).rows(), 2);
        // Right-click the second blue box in remove mode, and remove it.
        AppFixture.fx(() -> mc.tglbManualModeRemove.setSelected(true));
        AppFixture.rightClickMenu(mc.ivMainViewRect, 600 * scale, 350 * scale, "Remove Blue Box");
        assertEquals(2, dm.getDMfinalSubimagesMat().size());
        // Leaving add mode takes the yellow boxes off the pane.
        AppFixture.fire("tglbManualModeAdd");
        AppFixture.fx(() -> mc.tglbManualModeRemove.setSelected(false));
        assertTrue(dm.getDMextractionRectangles().isEmpty());
        // With the yellow boxes gone, one child is left on the cropping pane.
        assertEquals(1, AppFixture.fx(() -> mc.paneCroppingPane.getChildren().size()));
    }
}
