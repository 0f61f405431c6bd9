import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.stage.Window;

/**
 * The Error Report window: the files and subimages that could not be processed.
 */
public class ErrorReportController {
    @FXML private ListView<String> lvErrors;

    private dataModel dataModel;
    private Parent root;
    private ObservableValue<Boolean> showing;

    public void setDataModel(dataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * The list is filled again each time the window shows.
     */
    public void setRoot(Parent root) {
        this.root = root;
        showing = root.sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty);
        showing.addListener((observable, wasShowing, isShowing) -> {
            if (Boolean.TRUE.equals(isShowing)) {
                lvErrors.getItems().setAll(dataModel.getDMunprocessedFiles());
            }
        });
    }

    public Parent getRoot() {
        return root;
    }
}
