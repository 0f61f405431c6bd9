import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

/**
 * The interface settings: the main window's width and height, kept for the next start.
 */
public class settingsInterfaceController {
    @FXML private GridPane gpInterface;
    @FXML private Spinner<Integer> spWidth, spHeight;

    private final PreferencesInit prefInit = new PreferencesInit();

    /**
     * Asks for the window size, filled with the current one, and applies and keeps it on OK.
     */
    public void showInterfaceSettingsDialog(mainController mc) {
        spWidth.getValueFactory().setValue((int) mc.getMainStageWidth());
        spHeight.getValueFactory().setValue((int) mc.getMainStageHeight());
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Interface Settings");
        dialog.initOwner(mc.mainStage);
        dialog.getDialogPane().setContent(gpInterface);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            mc.mainStage.setWidth(spWidth.getValue());
            mc.mainStage.setHeight(spHeight.getValue());
            prefInit.storePref("WIDTH", String.valueOf(spWidth.getValue()));
            prefInit.storePref("HEIGHT", String.valueOf(spHeight.getValue()));
        }
    }
}
