import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * Takes files dropped on a node: one image file opens as a new image; several files, a folder,
 * or anything dropped on the target window run as a batch in direct mode.
 */
public class DragDrop {
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final mainController mc = mainControllerSingletonInstance.getMainControllerInstance();
    private final dataModel dataModelInstance = mc.getDataModel();

    public void DragDropMain(Node node) {
        node.setOnDragOver(event -> {
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        node.setOnDragDropped(this::dropped);
    }

    private void dropped(DragEvent event) {
        List<File> files = event.getDragboard().getFiles();
        event.setDropCompleted(!files.isEmpty());
        event.consume();
        if (files.size() == 1 && files.get(0).isFile() && !dataModelInstance.getDMviaTarget()) {
            new FileChooserClass().loadFile(files.get(0));
        } else if (!files.isEmpty()) {
            runBatch(files);
        }
    }

    /**
     * Processes the image files among the given files and folders, one by one off the FX thread,
     * each written straight out. A file in a folder keeps its path relative to that folder under
     * the output folder. The progress bar and the completion report follow; the error report
     * opens at the end when anything failed.
     */
    public void runBatch(List<File> dropped) {
        List<File> files = new ArrayList<>();
        List<Path> relativePaths = new ArrayList<>();
        for (File file : dropped) {
            if (file.isDirectory()) {
                try (Stream<Path> walk = Files.walk(file.toPath())) {
                    walk.filter(path -> isImage(path.toFile())).sorted().forEach(path -> {
                        files.add(path.toFile());
                        relativePaths.add(file.toPath().relativize(path.getParent()));
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (isImage(file)) {
                files.add(file);
                relativePaths.add(Path.of(""));
            }
        }
        List<Integer> counts = new ArrayList<>(List.of(0, 0, 0));
        dataModelInstance.setDMcompletionCounts(counts);
        dataModelInstance.setDMrelativeFilepaths(relativePaths);
        dataModelInstance.setDMsingleFile(false);
        dataModelInstance.setDMdropLoopFinished(false);
        // The workspace is emptied first, so that no settings change reloads a batch file afterwards.
        new DefaultOps().btnWorkspaceReset();
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                for (int i = 0; i < files.size(); i++) {
                    int errors = dataModelInstance.getDMunprocessedFiles().size();
                    int failed = counts.get(2);
                    FileChooserClass.resetImageState(dataModelInstance);
                    dataModelInstance.setDMfileCounter(i);
                    dataModelInstance.setDMSelectedFile(files.get(i));
                    counts.set(0, counts.get(0) + 1);
                    new ImageLoad().loadImage();
                    // A file whose errors were logged counts as failed, unless a write already
                    // counted it.
                    if (dataModelInstance.getDMunprocessedFiles().size() > errors && counts.get(2) == failed) {
                        counts.set(2, failed + 1);
                    }
                    updateProgress(i + 1, files.size());
                    FileChooserClass.reportCompletion();
                }
                return null;
            }
        };
        mc.progressBarMain.progressProperty().bind(task.progressProperty());
        task.setOnSucceeded(e -> {
            dataModelInstance.setDMdropLoopFinished(true);
            dataModelInstance.setDMviaTarget(false);
            dataModelInstance.setDMfileCounter(null);
            FileChooserClass.reportCompletion();
            if (counts.get(2) > 0) {
                mc.errorReportTriggered(null);
            }
        });
        // Queued behind the view update of the reset, which also forgets the selected file.
        Platform.runLater(() -> new Thread(task).start());
    }

    public static boolean isImage(File file) {
        String name = file.getName();
        return file.isFile() && FileChooserClass.IMAGE_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }
}
