import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;

/**
 * The processing tab: threshold, rotation range and padding of the single-stamp rule.
 */
public class tabProcessingController {
    @FXML private Slider sliderPThreshold;
    @FXML private Label lblPThreshold;
    @FXML private Spinner<Integer> spRotI, spRotF, spPad;

    private dataModel dataModel;
    private boolean loading = false;

    public void setDataModel(dataModel dataModel) {
        this.dataModel = dataModel;
    }

    public void setupListeners() {
        listenSlider(sliderPThreshold, lblPThreshold, this::changed);
        for (Spinner<Integer> spinner : List.of(spRotI, spRotF, spPad)) {
            spinner.valueProperty().addListener((observable, oldValue, newValue) -> changed());
        }
    }

    /**
     * Shows the slider's value on the label, and runs the action when the value settles: at once
     * for a click or key, at the end for a drag.
     */
    public static void listenSlider(Slider slider, Label label, Runnable action) {
        label.textProperty().bind(slider.valueProperty().asString("%.0f"));
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!slider.isValueChanging()) {
                action.run();
            }
        });
        slider.valueChangingProperty().addListener((observable, oldValue, changing) -> {
            if (!changing) {
                action.run();
            }
        });
    }

    private void changed() {
        if (!loading) {
            setDataModelValues();
        }
    }

    /**
     * Sends the values to the dataModel: to the subimage's own values while one subimage is
     * chosen (Individual), else to the processing values. Then fires a DataUpdateEvent.
     */
    public void setDataModelValues() {
        String threshold = String.valueOf(Math.round(sliderPThreshold.getValue()));
        String rotI = String.valueOf(spRotI.getValue());
        String rotF = String.valueOf(spRotF.getValue());
        String pad = String.valueOf(spPad.getValue());
        if (dataModel.getDMtoSubimage()) {
            dataModel.setDMreprocessSubimageThreshold(threshold);
            dataModel.setDMreprocessSubimageRotI(rotI);
            dataModel.setDMreprocessSubimageRotF(rotF);
            dataModel.setDMreprocessSubimagePad(pad);
        } else {
            dataModel.setDMpThreshold(threshold);
            dataModel.setDMpRotI(rotI);
            dataModel.setDMpRotF(rotF);
            dataModel.setDMpPad(pad);
        }
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.of(threshold), Optional.of(rotI), Optional.of(rotF), Optional.of(pad),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty());
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
    }

    /**
     * Puts the saved values into the controls, then sends them once.
     */
    public void loadDefaults(PreferencesInit prefInit) {
        loading = true;
        sliderPThreshold.setValue(Double.parseDouble(prefInit.lookupPref("PTHRESH")));
        spRotI.getValueFactory().setValue(Integer.parseInt(prefInit.lookupPref("PROTI")));
        spRotF.getValueFactory().setValue(Integer.parseInt(prefInit.lookupPref("PROTF")));
        spPad.getValueFactory().setValue(Integer.parseInt(prefInit.lookupPref("PPAD")));
        loading = false;
        setDataModelValues();
    }
}
