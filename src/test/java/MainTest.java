/*
 * Starts the application and checks that the shown window is wired to the mainController
 * singleton, with its three tabs and their controllers present. It then checks that a settings
 * change made after repeated loads of the same sheet sets off one bounding-box update, not one per
 * earlier load.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    File dir;

    @Test
    void startShowsTheWindowWhoseControllerIsTheSingleton() throws Exception {
        mainController mc = AppFixture.fresh();
        assertSame(mainController.getInstance(), mc);
        // The window's nodes were injected into the singleton: it is the FXML's controller.
        assertSame(mc.mainStage.getScene().lookup("#btnLoad"), mc.btnLoad);
        assertTrue(AppFixture.fx(() -> mc.mainStage.isShowing()));
        TabPane tabs = (TabPane) mc.mainStage.getScene().lookup("#tabPaneLeft");
        assertEquals(3, tabs.getTabs().size());
        assertTrue(mc.getTabProcessingController() != null && mc.getTabDetectionController() != null
                && mc.getTabOutputController() != null);
    }

    @Test
    void aSettingsChangeAfterSeveralLoadsProcessesTheImageOnce() throws Exception {
        mainController mc = AppFixture.fresh();
        AppFixture.select(mc.getTglgDD(), "tglbDDMulti");
        File sheet = AppFixture.scan(new File(dir, "sheet.png"), 600, 400, 255, new double[] {150, 200, 150, 200, 0, 200, 60, 30});
        for (int i = 0; i < 3; i++) {
            AppFixture.load(sheet);
        }
        AtomicInteger runs = new AtomicInteger();
        // The listener is added only after the three loads, so runs only counts updates set off by
        // the settings change below.
        EventBus.addListener(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, event -> runs.incrementAndGet());
        AppFixture.fx(() -> mc.getTabDetectionController().setDataModelValues());
        AppFixture.settle();
        assertEquals(1, runs.get());
    }
}
