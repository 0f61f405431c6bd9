import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Starts the program once per test run through Main, as a user would, and works its window on
 * the FX thread.
 */
class AppFixture {
    private static mainController mc;

    static synchronized mainController start() throws Exception {
        if (mc == null) {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);
            fx(() -> {
                new Main().start(new Stage());
                return null;
            });
            settle();
            mc = mainControllerSingleton.getInstance().getMainControllerInstance();
        }
        return mc;
    }

    /**
     * The started program with the factory settings and an empty workspace.
     */
    static mainController fresh() throws Exception {
        start();
        fx(() -> {
            new DefaultOps().btnDefaultsReset();
            mc.btnWorkspaceReset();
        });
        settle();
        return mc;
    }

    static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    static void fx(Runnable runnable) throws Exception {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits until what the FX thread has queued, and what that queues in turn, has run.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            fx(() -> null);
        }
    }

    static void select(ToggleGroup group, String id) throws Exception {
        fx(() -> {
            for (Toggle toggle : group.getToggles()) {
                if (id.equals(((Node) toggle).getId())) {
                    toggle.setSelected(true);
                }
            }
        });
        settle();
    }

    /**
     * Clicks the button of the main window with this id.
     */
    static void fire(String id) throws Exception {
        fx(() -> ((ButtonBase) mc.mainStage.getScene().lookup("#" + id)).fire());
        settle();
    }

    /**
     * Opens a file as a new image, as the Load button does after the file chooser.
     */
    static void load(File file) throws Exception {
        fx(() -> new FileChooserClass().loadFile(file));
        settle();
    }

    /**
     * Sends a mouse event to the node at a point in its own coordinates.
     */
    static void mouse(Node node, EventType<MouseEvent> type, double x, double y, MouseButton button) throws Exception {
        fx(() -> {
            Point2D scene = node.localToScene(x, y);
            node.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, button, 1,
                    false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                    false, false, true, null));
        });
    }

    /**
     * Drags on the node from one point to another in its own coordinates; waits after the press
     * for tools that start a box on a timer.
     */
    static void drag(Node node, double x1, double y1, double x2, double y2) throws Exception {
        mouse(node, MouseEvent.MOUSE_PRESSED, x1, y1, MouseButton.PRIMARY);
        Thread.sleep(400);
        settle();
        mouse(node, MouseEvent.MOUSE_DRAGGED, x2, y2, MouseButton.PRIMARY);
        mouse(node, MouseEvent.MOUSE_RELEASED, x2, y2, MouseButton.PRIMARY);
        settle();
    }

    /**
     * Right-clicks the node at a point in its own coordinates and picks the item of the menu that
     * opens.
     */
    static void rightClickMenu(Node node, double x, double y, String item) throws Exception {
        mouse(node, MouseEvent.MOUSE_CLICKED, x, y, MouseButton.SECONDARY);
        settle();
        fx(() -> {
            ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(ContextMenu.class::isInstance).findFirst().get();
            menu.getItems().stream().filter(menuItem -> menuItem.getText().equals(item)).findFirst().ifPresent(MenuItem::fire);
            menu.hide();
        });
        settle();
    }

    /**
     * Writes a scan of the given size and background grey with filled rectangles, each given as
     * {centre x, centre y, width, height, angle in degrees, blue, green, red}.
     */
    static File scan(File file, int width, int height, int background, double[]... stamps) {
        Mat mat = new Mat(height, width, CvType.CV_8UC3, Scalar.all(background));
        for (double[] s : stamps) {
            Point[] corners = new Point[4];
            new RotatedRect(new Point(s[0], s[1]), new Size(s[2], s[3]), s[4]).points(corners);
            Imgproc.fillConvexPoly(mat, new MatOfPoint(corners), new Scalar(s[5], s[6], s[7]));
        }
        Imgcodecs.imwrite(file.getPath(), mat);
        return file;
    }
}
