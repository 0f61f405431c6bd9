/*
 * Loads synthetic tilted scans in single mode and checks the straightened, trimmed stamp. This
 * covers every supported input format, white and black backgrounds, and grey and alpha inputs. It
 * also calls the static background test and cleanStamp directly to check the auto and fixed
 * background rules and the rotation range. Finally, it checks that unreadable, vanished and blank
 * files land in the unprocessed list and the error report. One step counts open file descriptors
 * across repeated loads to show that loading does not keep files open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

class LoadTest {
    @TempDir
    File dir;

    /** A 400x300 stamp tilted by 10 degrees, blue on the given background. */
    private File tilted(String name, int background) {
        // The stamp is centred on a 1000x800 sheet at (500, 400), so its centre is a known point
        // in the input.
        return AppFixture.scan(new File(dir, name), 1000, 800, background, new double[] {500, 400, 400, 300, 10, 160, 80, 32});
    }

    @Test
    void singleModeStraightensAndTrimsOnWhiteAndBlackInEveryFormat() throws Exception {
        mainController mc = AppFixture.fresh();
        dataModel dm = mc.getDataModel();
        AppFixture.select(mc.getTglgDD(), "tglbDDSingle");
        AppFixture.select(mc.getTglgBG(), "tglbBGAuto");
        // Four white-background formats and one black sheet, so both the auto background choice
        // and each decoder are covered.
        for (String name : new String[] {"w.jpg", "w.png", "w.bmp", "w.tif", "b.png"}) {
            AppFixture.load(tilted(name, name.startsWith("w") ? 255 : 0));
            Mat stamp = dm.getDMMatFinal();
            // Upright, the stamp's box is its own size plus the padding of 10 on each side.
            assertEquals(421, stamp.cols(), 3, name);
            assertEquals(321, stamp.rows(), 3, name);
            // Row 160, column 210 is about the centre of the 421x321 result. Channel 0 should hold
            // the stamp's blue value of 160.
            double[] centre = stamp.get(160, 210);
            assertEquals(160, centre[0], 12, name);
            assertTrue(mc.ivMainView.getImage() != null && AppFixture.fx(() -> mc.lblLoaded.getText()).endsWith(name));
        }
        // Grey and alpha scans are read as colour ones.
        Mat scan = Imgcodecs.imread(tilted("c.png", 255).getPath());
        for (int code : new int[] {Imgproc.COLOR_BGR2GRAY, Imgproc.COLOR_BGR2BGRA}) {
            Mat converted = new Mat();
            Imgproc.cvtColor(scan, converted, code);
            // Grey conversion gives one channel and BGRA gives four, so the files are c1.png and
            // c4.png.
            File file = new File(dir, "c" + converted.channels() + ".png");
            Imgcodecs.imwrite(file.getPath(), converted);
            AppFixture.load(file);
            assertEquals(421, dm.getDMMatFinal().cols(), 3, file.getName());
            // The expected value is read at (400, 500) of the converted sheet, the stamp's centre,
            // so grey inputs are compared against their own grey level.
            assertEquals(converted.get(400, 500)[0], dm.getDMMatFinal().get(160, 210)[0], 12, file.getName());
        }
        // Every load closes the files it opens.
        File small = AppFixture.scan(new File(dir, "small.png"), 60, 40, 255, new double[] {30, 20, 30, 20, 0, 160, 80, 32});
        // Counts this process's open descriptors through /proc/self/fd, which exists only on
        // Linux. If each of the ten loads kept a file open, the count would reach open + 10.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            AppFixture.load(small);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    void backgroundRuleFollowsTheBorderOrTheChoice() throws Exception {
        AppFixture.fresh();
        Mat white = Imgcodecs.imread(tilted("w.png", 255).getPath());
        Mat black = Imgcodecs.imread(tilted("b.png", 0).getPath());
        assertTrue(ProcessSingleStamp.isWhiteBackground(white, "tglbBGAuto"));
        assertFalse(ProcessSingleStamp.isWhiteBackground(black, "tglbBGAuto"));
        assertTrue(ProcessSingleStamp.isWhiteBackground(black, "tglbBGWhite"));
        // The wrong polarity takes the whole sheet for the stamp.
        assertEquals(1000, ProcessSingleStamp.cleanStamp(black, true, "30", "-45", "45", "10").cols());
        // A skew outside the rotation range is left alone.
        assertTrue(ProcessSingleStamp.cleanStamp(white, true, "30", "-5", "5", "10").cols() > 440);
    }

    @Test
    void unreadableFilesAndBlankScansAreLogged() throws Exception {
        mainController mc = AppFixture.fresh();
        dataModel dm = mc.getDataModel();
        AppFixture.select(mc.getTglgDD(), "tglbDDSingle");
        File broken = new File(dir, "broken.jpg");
        Files.write(broken.toPath(), new byte[] {1, 2, 3, 4});
        AppFixture.load(broken);
        File moved = tilted("moved.png", 255);
        AppFixture.load(moved);
        // A file gone after loading fails the next reload instead of stalling it.
        moved.delete();
        // Re-applying the processing values reloads the selected file, which has just been
        // deleted.
        AppFixture.fx(() -> mc.getTabProcessingController().setDataModelValues());
        AppFixture.load(AppFixture.scan(new File(dir, "blank.png"), 300, 200, 255));
        assertNull(dm.getDMMatFinal());
        // Entries take the form "(code: message) – absolute path".
        assertTrue(dm.getDMunprocessedFiles().contains("(e02: Unable to load image) – " + broken.getAbsolutePath()));
        assertTrue(dm.getDMunprocessedFiles().contains("(e02: Unable to load image) – " + moved.getAbsolutePath()));
        assertTrue(dm.getDMunprocessedFiles().stream().anyMatch(entry -> entry.startsWith("(e03") && entry.endsWith("blank.png")));
        // The error report must list every logged entry, and hiding its window empties the list.
        AppFixture.fx(() -> mc.errorReportTriggered(null));
        AppFixture.settle();
        javafx.scene.control.ListView<?> list = (javafx.scene.control.ListView<?>) mc.getErrorReportController().getRoot().lookup("#lvErrors");
        assertEquals(dm.getDMunprocessedFiles().size(), list.getItems().size());
        AppFixture.fx(() -> list.getScene().getWindow().hide());
        assertTrue(dm.getDMunprocessedFiles().isEmpty());
    }
}
