/*
 * Drives the colour features of the running program through AppFixture on the FX thread. One test
 * builds a ColorTableStage over a ColorStorage, presses its Add and Delete buttons and checks the
 * JSON in data/colors.json. It then swaps that file for a folder to check that a failed save keeps
 * the added entry in memory and raises one alert. The other tests load synthetic scans in
 * single-stamp mode and check the ink colour from ColorAnalysis and the colour-point tool, whose
 * table's digit-only labels are read back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

class ColorTest {
    /**
     * A fresh folder per test for the generated scans.
     */
    @TempDir
    File dir;

    /** On the FX thread: the open colour table. */
    private static ColorTableStage table() {
        // The first ColorTableStage among all open windows; get() throws NoSuchElementException
        // when none is open, so it is only called after an action has opened one.
        return (ColorTableStage) Window.getWindows().stream().filter(ColorTableStage.class::isInstance).findFirst().get();
    }

    /** On the FX thread: the table's buttons with this text. */
    private static List<Button> buttons(ColorTableStage stage, String text) {
        // CSS and layout are applied first so that nodes built during layout already exist when
        // lookupAll searches by the button style class.
        stage.getScene().getRoot().applyCss();
        stage.getScene().getRoot().layout();
        return stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(button -> button.getText().equals(text)).collect(Collectors.toList());
    }

    @Test
    void colourTableAddsAndDeletesEntriesKeptAsJson() throws Exception {
        AppFixture.fresh();
        // The file is data/colors.json under the working directory, not the temp folder, so it is
        // emptied and saved first to give the JSON check below a known start.
        ColorStorage storage = new ColorStorage();
        storage.getColors().clear();
        storage.saveColors();
        ColorTableStage stage = AppFixture.fx(() -> {
            // The table is built over the same storage the assertions read, with the colour 10,
            // 20, 30, which the JSON shows as red, green and blue.
            ColorTableStage added = new ColorTableStage(storage, 10, 20, 30);
            added.show();
            return added;
        });
        // Add writes the file at once, since it is read straight after with no settle.
        AppFixture.fx(() -> buttons(stage, "Add").get(0).fire());
        String json = Files.readString(new File("data/colors.json").toPath());
        assertEquals("[{\"name\":\"Color_0\",\"red\":10,\"green\":20,\"blue\":30}]", json);
        // A new ColorStorage reads the file back, proving the entry survives a reload and not just
        // in memory.
        ColorEntry loaded = new ColorStorage().getColors().get(0);
        assertEquals(List.of("Color_0", 10, 20, 30), List.of(loaded.getName(), loaded.getRed(), loaded.getGreen(), loaded.getBlue()));
        AppFixture.fx(() -> buttons(stage, "Delete").get(0).fire());
        assertTrue(new ColorStorage().getColors().isEmpty());
        // A file that can be neither written nor read leaves the table as it is, and says so.
        Path file = Path.of("data", "colors.json");
        // A folder named colors.json makes both saving and loading fail, which drives the error
        // path of Add.
        Files.delete(file);
        Files.createDirectory(file);
        AppFixture.fx(() -> buttons(stage, "Add").get(0).fire());
        AppFixture.settle();
        // The folder is removed before any assertion so a failed check cannot leave it there to
        // break later runs.
        Files.delete(file);
        // The in-memory list still holds the entry Add made, although the save failed.
        assertEquals(1, storage.getColors().size());
        // Alerts are told apart from other windows by a DialogPane at the root of their scene.
        List<Window> alerts = AppFixture.fx(() -> Window.getWindows().stream()
                .filter(window -> window.getScene().getRoot() instanceof DialogPane).collect(Collectors.toList()));
        assertEquals(1, alerts.size());
        AppFixture.fx(() -> alerts.forEach(Window::hide));
        AppFixture.fx(stage::close);
    }

    @Test
    void inkColourAndPointColourOfAMadeStamp() throws Exception {
        mainController mc = AppFixture.fresh();
        AppFixture.select(mc.getTglgDD(), "tglbDDSingle");
        // Cream paper with dark red ink bars, on black.
        Mat scan = new Mat(700, 900, org.opencv.core.CvType.CV_8UC3, Scalar.all(0));
        // Thickness -1 fills the rectangle. OpenCV takes colours as blue, green, red, so the paper
        // is red 240, green 230, blue 200.
        Imgproc.rectangle(scan, new Point(200, 150), new Point(700, 550), new Scalar(200, 230, 240), -1);
        // Nine bars, at y = 180, 220, …, 500, each 15 pixels high, with blue, green and red of 30,
        // 30 and 150.
        for (int y = 180; y < 520; y += 40) {
            Imgproc.rectangle(scan, new Point(240, y), new Point(660, y + 15), new Scalar(30, 30, 150), -1);
        }
        File file = new File(dir, "ink.png");
        Imgcodecs.imwrite(file.getPath(), scan);
        AppFixture.load(file);
        // The result reads 150, 30, 30, the bar colour in red, green, blue order, each within one
        // unit.
        org.opencv.core.Scalar ink = new ColorAnalysis().analyzeStampColor();
        assertEquals(150, ink.val[0], 1);
        assertEquals(30, ink.val[1], 1);
        assertEquals(30, ink.val[2], 1);
        AppFixture.settle();
        // Analysing the colour opens a colour table; it is closed so the colour-point lookups find
        // only their own table.
        AppFixture.fx(() -> table().close());
        // Colour point: a click on paper inside the stamp opens its colour.
        AppFixture.fire("tglColorPoint");
        // The final stamp starts at (190, 140) of the scan, so scan pixel (220, 170) is paper.
        assertEquals(List.of("240", "230", "200"), pointColour(mc, 30, 30));
        AppFixture.fire("tglColorPoint");
    }

    /** Clicks the shown image at this pixel; returns the colour table's numbers and closes it. */
    private static List<String> pointColour(mainController mc, double x, double y) throws Exception {
        // Shown width over the image's own width: with a 900-pixel image shown 450 wide, the scale
        // is 0.5 and pixel (30, 30) lands 15, 15 from the image's corner.
        double scale = AppFixture.fx(() -> mc.ivMainView.getBoundsInLocal().getWidth() / mc.ivMainView.getImage().getWidth());
        // The view's bounds in its parent give where the image sits inside the cropping pane,
        // which receives the click.
        javafx.geometry.Bounds bounds = AppFixture.fx(() -> mc.ivMainView.getBoundsInParent());
        AppFixture.mouse(mc.paneCroppingPane, MouseEvent.MOUSE_CLICKED, bounds.getMinX() + x * scale, bounds.getMinY() + y * scale, MouseButton.PRIMARY);
        AppFixture.settle();
        return AppFixture.fx(() -> {
            // Only labels of digits alone are the colour numbers; they come back in scene-graph
            // order, which the tests expect as red, green, blue.
            List<String> numbers = table().getScene().getRoot().lookupAll(".label").stream()
                    .map(node -> ((Label) node).getText()).filter(text -> text.matches("\\d+")).collect(Collectors.toList());
            table().close();
            return numbers;
        });
    }

    @Test
    void loadingANewImageEndsColourPoint() throws Exception {
        mainController mc = AppFixture.fresh();
        AppFixture.select(mc.getTglgDD(), "tglbDDSingle");
        ToggleButton point = AppFixture.fx(() -> (ToggleButton) mc.mainStage.getScene().lookup("#tglColorPoint"));
        // Written as blue 20, green 20, red 90, so the point reads 90, 20, 20.
        AppFixture.load(AppFixture.scan(new File(dir, "red.png"), 900, 700, 0, new double[] {450, 350, 500, 400, 0, 20, 20, 90}));
        AppFixture.fire("tglColorPoint");
        assertEquals(List.of("90", "20", "20"), pointColour(mc, 100, 100));
        AppFixture.load(AppFixture.scan(new File(dir, "bright.png"), 900, 700, 0, new double[] {450, 350, 500, 400, 0, 40, 40, 160}));
        // Loading the second image has switched the colour-point toggle off, so it must be fired
        // again before the next click.
        assertFalse(AppFixture.fx(point::isSelected));
        AppFixture.fire("tglColorPoint");
        assertEquals(List.of("160", "40", "40"), pointColour(mc, 100, 100));
        AppFixture.fire("tglColorPoint");
        // The last of the 256 hue steps is a red too.
        AppFixture.load(AppFixture.scan(new File(dir, "hue255.png"), 900, 700, 0, new double[] {450, 350, 500, 400, 0, 4, 0, 255}));
        AppFixture.fire("tglColorPoint");
        // The blue expected here is 6, although the pixel was written with 4.
        assertEquals(List.of("255", "0", "6"), pointColour(mc, 100, 100));
        AppFixture.fire("tglColorPoint");
    }
}
