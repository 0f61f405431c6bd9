import javafx.scene.Parent;
import javafx.scene.input.DragEvent;

/**
 * The small Drag & Drop Target window: files dropped on it run as a batch in direct mode.
 */
public class DDTargetController {
    private dataModel dataModel;
    private Parent root;

    public void setDataModel(dataModel dataModel) {
        this.dataModel = dataModel;
    }

    public void setRoot(Parent root) {
        this.root = root;
        // The filter runs before the drop handler, which then takes even one file as a batch.
        root.addEventFilter(DragEvent.DRAG_DROPPED, event -> dataModel.setDMviaTarget(true));
        new DragDrop().DragDropMain(root);
    }

    public Parent getRoot() {
        return root;
    }
}
