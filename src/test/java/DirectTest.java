/*
 * Tests the drag-and-drop output path from start to finish. Each test calls out() to get a fresh
 * controller with auto detection and PNG output to a temporary folder. It then loads or batches
 * synthetic scans and polls until the data model reports that the drop loop has finished. Finally
 * it checks the written file names, the completion counts and the error logging. restore hides any
 * "Error Report" stage a test left open, so the next test starts without one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectTest {
    @TempDir
    File dir;
    private dataModel dm;

    /**
     * Each array describes one synthetic stamp for AppFixture.scan. A sheet built with all three
     * is expected to give three numbered outputs.
     */
    private static final double[] RED = {250, 300, 300, 400, 0, 30, 60, 200};
    private static final double[] GREEN = {900, 320, 250, 300, 5, 40, 140, 40};
    private static final double[] BLUE = {600, 780, 400, 250, 0, 160, 80, 32};

    /**
     * The output folder is only named here, not created. The later names(out) checks rely on the
     * write step creating it, because File.list returns null for a missing folder and the sort
     * would then throw.
     */
    private File out() throws Exception {
        mainController mc = AppFixture.fresh();
        dm = mc.getDataModel();
        AppFixture.select(mc.getTglgDD(), "tglbDDAuto");
        File out = new File(dir, "out");
        dm.setDMoOutput(true);
        dm.setDMoOutputLoc(out.getPath());
        dm.setDMoFileFormat("PNG");
        return out;
    }

    private void waitForBatch() throws Exception {
        // Polls at most 300 times at 100 ms, about 30 seconds, and settles even if the flag never
        // turns true. A stalled batch then fails an assertion instead of hanging the run.
        for (int i = 0; i < 300 && !dm.getDMdropLoopFinished(); i++) {
            Thread.sleep(100);
        }
        AppFixture.settle();
    }

    private static List<String> names(File folder) {
        String[] names = folder.list();
        // Sorted because File.list gives no order guarantee, so the expected lists can be written
        // alphabetically.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @AfterEach
    void restore() throws Exception {
        AppFixture.fx(() -> Window.getWindows().stream().filter(window -> window instanceof javafx.stage.Stage
                && "Error Report".equals(((javafx.stage.Stage) window).getTitle())).findFirst().ifPresent(Window::hide));
    }

    @Test
    void bypassWritesTheStampsOfALoadedSheetStraightOut() throws Exception {
        File out = out();
        // Bypass is switched on before loading. The three-stamp sheet gives sheet_1 to sheet_3,
        // while the single-stamp file is written as one.png with no index.
        AppFixture.fire("tglBypass");
        AppFixture.load(AppFixture.scan(new File(dir, "sheet.png"), 1200, 1000, 255, RED, GREEN, BLUE));
        waitForBatch();
        AppFixture.load(AppFixture.scan(new File(dir, "one.png"), 600, 500, 255, RED));
        waitForBatch();
        assertEquals(List.of("one.png", "sheet_1.png", "sheet_2.png", "sheet_3.png"), names(out));
    }

    @Test
    void batchKeepsSubfoldersCountsAndLogsFailures() throws Exception {
        File out = out();
        File drop = new File(dir, "drop");
        File sub = new File(drop, "sub");
        sub.mkdirs();
        AppFixture.scan(new File(sub, "a.png"), 1200, 1000, 255, RED, GREEN, BLUE);
        AppFixture.scan(new File(sub, "b.jpg"), 1200, 700, 255, RED, GREEN);
        File broken = new File(drop, "broken.jpg");
        // Three bytes are not a decodable JPEG, so the batch must count and log this file as a
        // failure.
        Files.write(broken.toPath(), new byte[] {9, 9, 9});
        AppFixture.fx(() -> new DragDrop().runBatch(List.of(drop)));
        waitForBatch();
        // Only sub appears because the batch keeps each file's folder relative to the dropped one,
        // and the broken file writes nothing.
        assertEquals(List.of("sub"), names(out));
        assertEquals(List.of("a_1.png", "a_2.png", "a_3.png", "b_1.png", "b_2.png"), names(new File(out, "sub")));
        // In 3 counts a, b and broken. Written 5 is 3 stamps from a plus 2 from b. Failed 1 is the
        // broken JPEG, matching the label checked below.
        assertEquals(List.of(3, 5, 1), dm.getDMcompletionCounts());
        assertTrue(dm.getDMunprocessedFiles().stream().anyMatch(entry -> entry.endsWith(broken.getAbsolutePath())));
        assertTrue(AppFixture.fx(() -> mainControllerSingleton.getInstance().getMainControllerInstance().lblCompletionReport.getText())
                .equals("In: 3   Written: 5   Failed: 1"));
        assertTrue(AppFixture.fx(() -> Window.getWindows().stream().anyMatch(window -> window.isShowing() && window instanceof javafx.stage.Stage
                && "Error Report".equals(((javafx.stage.Stage) window).getTitle()))));
    }
}
