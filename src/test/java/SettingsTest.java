/*
 * Tests how settings flow from the tab controls into the data model and into DataUpdateEvent
 * values. It checks that values go only to a chosen subimage while toSubimage is set. It also
 * covers saving, loading and resetting defaults through preferences, and the interface dialog
 * resizing the main window and storing its size. Finally, it checks that a workspace reset clears
 * the image, the selected file, the detected boxes and the omit points.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @TempDir
    File dir;

    @SuppressWarnings("unchecked")
    private static Spinner<Integer> spinner(mainController mc, String id) {
        // The scene lookup returns a plain Node, so the cast to Spinner is unchecked.
        return (Spinner<Integer>) mc.mainStage.getScene().lookup("#" + id);
    }

    @Test
    void tabValuesReachTheDataModelAndTheEvent() throws Exception {
        mainController mc = AppFixture.fresh();
        dataModel dm = mc.getDataModel();
        List<DataUpdateEvent> events = new ArrayList<>();
        EventBus.addListener(DataUpdateEvent.DATA_UPDATE, events::add);
        AppFixture.fx(() -> {
            ((Slider) mc.mainStage.getScene().lookup("#sliderPThreshold")).setValue(77);
            spinner(mc, "spPad").getValueFactory().setValue(33);
        });
        assertEquals("77", dm.getDMpThreshold());
        assertEquals("33", dm.getDMpPad());
        DataUpdateEvent last = events.get(events.size() - 1);
        // Index 6 of the event's values carries the new padding and index 7 is empty.
        assertEquals(Optional.of("33"), last.getValues().get(6));
        assertEquals(Optional.empty(), last.getValues().get(7));
        // While one subimage is chosen, the processing tab's values go to that subimage alone.
        dm.setDMtoSubimage(true);
        AppFixture.fx(() -> spinner(mc, "spPad").getValueFactory().setValue(5));
        // Cleared straight after the change so the next steps go back to the main values. The main
        // padding stays 33 while the subimage padding becomes 5.
        dm.setDMtoSubimage(false);
        assertEquals("5", dm.getDMreprocessSubimagePad());
        assertEquals("33", dm.getDMpPad());
    }

    @Test
    void defaultsSaveLoadAndResetRoundTrip() throws Exception {
        mainController mc = AppFixture.fresh();
        dataModel dm = mc.getDataModel();
        AppFixture.select(mc.getTglgBG(), "tglbBGWhite");
        AppFixture.fx(() -> spinner(mc, "spTolerance").getValueFactory().setValue(42));
        AppFixture.fx(() -> new DefaultOps().btnDefaultsSave());
        AppFixture.select(mc.getTglgBG(), "tglbBGBlack");
        AppFixture.fx(() -> spinner(mc, "spTolerance").getValueFactory().setValue(7));
        // Loading after the changes must bring back the saved white background and tolerance 42,
        // not black and 7.
        AppFixture.fx(() -> new DefaultOps().loadMainDefaultValuesFromPreferencesInit());
        assertEquals("tglbBGWhite", dm.getDMbgTgl());
        assertEquals("42", dm.getDMdTol());
        AppFixture.fx(() -> new DefaultOps().btnDefaultsReset());
        assertEquals("tglbBGAuto", dm.getDMbgTgl());
        assertEquals(PreferencesInit.FACTORY_DEFAULTS.get("DTOL"), dm.getDMdTol());
        // After a reset the stored DTOL preference is "10" as well, not just the data model value.
        assertEquals("10", new PreferencesInit().lookupPref("DTOL"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void interfaceSettingsResizeTheWindowAndAreKept() throws Exception {
        mainController mc = AppFixture.fresh();
        for (int[] size : new int[][] {{1200, 700}, {1500, 800}}) {
            // Posted with runLater and not waited on, so the dialog is open when the next step
            // finds and confirms it.
            javafx.application.Platform.runLater(mc::btnInterfaceSettings);
            AppFixture.settle();
            AppFixture.fx(() -> {
                // The dialog is the first window other than the main stage whose root is a
                // DialogPane.
                javafx.scene.control.DialogPane pane = (javafx.scene.control.DialogPane) javafx.stage.Window.getWindows().stream()
                        .filter(window -> window != mc.mainStage && window.getScene().getRoot() instanceof javafx.scene.control.DialogPane)
                        .findFirst().get().getScene().getRoot();
                ((Spinner<Integer>) pane.lookup("#spWidth")).getValueFactory().setValue(size[0]);
                ((Spinner<Integer>) pane.lookup("#spHeight")).getValueFactory().setValue(size[1]);
                ((javafx.scene.control.Button) pane.lookupButton(javafx.scene.control.ButtonType.OK)).fire();
            });
            AppFixture.settle();
            assertEquals(size[0], AppFixture.fx(() -> mc.getMainStageWidth()), 1);
            // The height is stored as a string preference under HEIGHT.
            assertEquals(String.valueOf(size[1]), new PreferencesInit().lookupPrefString("HEIGHT", ""));
        }
    }

    @Test
    void workspaceResetClearsTheImageAndItsBoxes() throws Exception {
        mainController mc = AppFixture.fresh();
        dataModel dm = mc.getDataModel();
        AppFixture.select(mc.getTglgDD(), "tglbDDMulti");
        AppFixture.load(AppFixture.scan(new File(dir, "sheet.png"), 600, 400, 255,
                new double[] {150, 200, 150, 200, 0, 200, 60, 30}, new double[] {420, 200, 150, 200, 0, 30, 60, 200}));
        // An omit point is added by hand so the reset can be shown to clear that list too.
        dm.getDMomitPoint().add(new org.opencv.core.Point(1, 1));
        assertEquals(2, dm.getDMautodetectedRectangles().size());
        AppFixture.fx(() -> mc.btnWorkspaceReset());
        AppFixture.settle();
        assertNull(mc.ivMainView.getImage());
        assertNull(dm.getDMSelectedFile());
        assertTrue(dm.getDMautodetectedRectangles().isEmpty() && dm.getDMomitPoint().isEmpty());
    }
}
