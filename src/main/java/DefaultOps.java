import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * The defaults and workspace actions: save, load and reset the default settings, and clear the
 * workspace.
 */
public class DefaultOps {
    private final mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    private final mainController mc = mainControllerSingletonInstance.getMainControllerInstance();
    private final dataModel dataModelInstance = mc.getDataModel();
    private final PreferencesInit prefInit = new PreferencesInit();

    /**
     * Puts the saved defaults into the bypass, the DD and BG toggles and the tabs.
     */
    public void loadMainDefaultValuesFromPreferencesInit() {
        if (mc.getTglBypass().isSelected() != Boolean.parseBoolean(prefInit.lookupPref("DDBYPASS"))) {
            // fire() also runs the bypass button's own action.
            mc.getTglBypass().fire();
        }
        selectToggle(mc.getTglgDD(), prefInit.lookupPref("DDTOGGLE"));
        selectToggle(mc.getTglgBG(), prefInit.lookupPref("BGTOGGLE"));
        mc.getTabProcessingController().loadDefaults(prefInit);
        mc.getTabDetectionController().loadDefaults(prefInit);
        mc.getTabOutputController().loadDefaults(prefInit);
        mc.setDataModelValues();
    }

    private void selectToggle(ToggleGroup group, String id) {
        for (Toggle toggle : group.getToggles()) {
            if (id.equals(((Node) toggle).getId())) {
                toggle.setSelected(true);
            }
        }
    }

    /**
     * Stores the current settings as the defaults.
     */
    public void btnDefaultsSave() {
        dataModel dm = dataModelInstance;
        List<String> values = Arrays.asList(String.valueOf(dm.getDMddBypass()), dm.getDMddTgl(), dm.getDMbgTgl(),
                dm.getDMpThreshold(), dm.getDMpRotI(), dm.getDMpRotF(), dm.getDMpPad(),
                dm.getDMdThreshold(), dm.getDMdTol(), dm.getDMdMin(), dm.getDMdMax(),
                String.valueOf(dm.getDMoCoreName()), String.valueOf(dm.getDMoIncPrefix()), String.valueOf(dm.getDMoIncCore()),
                String.valueOf(dm.getDMoIncSuffix()), dm.getDMoPrefix(), dm.getDMoCore(), dm.getDMoSuffix(),
                dm.getDMoSep1(), dm.getDMoSep2(), dm.getDMoFileFormat(), dm.getDMoResizeOpt(), dm.getDMoResizeSize(),
                String.valueOf(dm.getDMoOverwrite()), String.valueOf(dm.getDMoOutput()), dm.getDMoOutputLoc());
        // The values follow the order of the keys.
        Iterator<String> value = values.iterator();
        for (String key : PreferencesInit.FACTORY_DEFAULTS.keySet()) {
            prefInit.storePref(key, value.next());
        }
    }

    /**
     * Asks, then loads the saved defaults.
     */
    public void btnDefaultsLoadConfirm() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Load the saved default settings?");
        alert.setHeaderText(null);
        alert.initOwner(mc.mainStage);
        if (alert.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            loadMainDefaultValuesFromPreferencesInit();
        }
    }

    /**
     * Stores the factory defaults as the defaults and loads them.
     */
    public void btnDefaultsReset() {
        prefInit.resetPrefs();
        loadMainDefaultValuesFromPreferencesInit();
    }

    /**
     * Clears the image, its boxes, crop and omit points.
     */
    public void btnWorkspaceReset() {
        FileChooserClass.resetImageState(dataModelInstance);
        new ExtractionBoxes().clearRectanglesFromPane();
        new MainImageView().updateImageView(null, null, null);
        mc.disableSaveButton(true);
        mc.disableManualRemoveButton(true);
        mc.disableCleanExtract(true);
        mc.disableColorAnalysis(true);
        mc.disableColorPoint(true);
    }
}
