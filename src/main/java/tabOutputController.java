/*
 * Keeps the output settings in the tab's controls and the shared dataModel in step. After
 * setDataModel and setupListeners, a change to any checkbox, combo box or spinner goes through
 * changed(), and so does Enter or loss of focus in a text field; changed() copies all fifteen
 * values into the dataModel and fires one DataUpdateEvent on the EventBus that carries them.
 * loadDefaults fills the controls from saved preferences while the loading flag stops those
 * listeners, then sends the full set once. The folder button fills the location field and ticks
 * the output box before sending.
 */
import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

/**
 * The output tab: the parts of the output name, file format, resize, overwrite and output folder.
 */
public class tabOutputController {
    @FXML private CheckBox chkCoreName, chkIncPrefix, chkIncCore, chkIncSuffix, chkOverwrite, chkOutput;
    @FXML private TextField txtPrefix, txtCore, txtSuffix, txtSep1, txtSep2, txtOutputLoc;
    @FXML private ComboBox<String> cbFileFormat, cbResizeOpt;
    @FXML private Spinner<Integer> spResizeSize;

    /**
     * Set through setDataModel; it must be in place before setupListeners lets any control fire,
     * and before loadDefaults runs, because setDataModelValues calls it without a check.
     */
    private dataModel dataModel;
    /**
     * True only while loadDefaults writes the controls, so each setter's listener does not send a
     * half-loaded state; changed() tests it.
     */
    private boolean loading = false;

    public void setDataModel(dataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Text fields send their value on Enter or when they lose the focus, the other controls on
     * every change.
     */
    public void setupListeners() {
        for (CheckBox checkBox : List.of(chkCoreName, chkIncPrefix, chkIncCore, chkIncSuffix, chkOverwrite, chkOutput)) {
            checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> changed());
        }
        for (TextField textField : List.of(txtPrefix, txtCore, txtSuffix, txtSep1, txtSep2, txtOutputLoc)) {
            // Text fields commit on Enter or on losing focus, not on each keystroke, so typing a
            // prefix sends one update rather than one per character.
            textField.setOnAction(event -> changed());
            textField.focusedProperty().addListener((observable, oldValue, focused) -> {
                if (!focused) {
                    // Any loss of focus sends, even with no edit, so an unchanged field may resend
                    // the same values.
                    changed();
                }
            });
        }
        cbFileFormat.valueProperty().addListener((observable, oldValue, newValue) -> changed());
        cbResizeOpt.valueProperty().addListener((observable, oldValue, newValue) -> changed());
        spResizeSize.valueProperty().addListener((observable, oldValue, newValue) -> changed());
        // While the core-name box is ticked the core field is greyed out, but its text is still
        // read and sent by setDataModelValues.
        txtCore.disableProperty().bind(chkCoreName.selectedProperty());
    }

    /**
     * The single entry point for every listener and for the folder button; it sends nothing while
     * loading is true.
     */
    private void changed() {
        if (!loading) {
            setDataModelValues();
        }
    }

    /**
     * Sends the values to the dataModel, then fires a DataUpdateEvent.
     */
    public void setDataModelValues() {
        dataModel.setDMoCoreName(chkCoreName.isSelected());
        dataModel.setDMoIncPrefix(chkIncPrefix.isSelected());
        dataModel.setDMoIncCore(chkIncCore.isSelected());
        dataModel.setDMoIncSuffix(chkIncSuffix.isSelected());
        dataModel.setDMoPrefix(txtPrefix.getText());
        dataModel.setDMoCore(txtCore.getText());
        dataModel.setDMoSuffix(txtSuffix.getText());
        dataModel.setDMoSep1(txtSep1.getText());
        dataModel.setDMoSep2(txtSep2.getText());
        dataModel.setDMoFileFormat(cbFileFormat.getValue());
        dataModel.setDMoResizeOpt(cbResizeOpt.getValue());
        // The spinner's Integer travels as text, so a size of 800 is stored as "800".
        dataModel.setDMoResizeSize(String.valueOf(spResizeSize.getValue()));
        dataModel.setDMoOverwrite(chkOverwrite.isSelected());
        dataModel.setDMoOutput(chkOutput.isSelected());
        dataModel.setDMoOutputLoc(txtOutputLoc.getText());
        // The first eleven slots stay empty and the last fifteen are filled in the order the
        // setters ran. They are read back from the dataModel, so receivers see the values the
        // model holds after the setters ran.
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.of(dataModel.getDMoCoreName()), Optional.of(dataModel.getDMoIncPrefix()), Optional.of(dataModel.getDMoIncCore()), Optional.of(dataModel.getDMoIncSuffix()),
        Optional.of(dataModel.getDMoPrefix()), Optional.of(dataModel.getDMoCore()), Optional.of(dataModel.getDMoSuffix()), Optional.of(dataModel.getDMoSep1()),
        Optional.of(dataModel.getDMoSep2()), Optional.of(dataModel.getDMoFileFormat()), Optional.of(dataModel.getDMoResizeOpt()), Optional.of(dataModel.getDMoResizeSize()),
        Optional.of(dataModel.getDMoOverwrite()), Optional.of(dataModel.getDMoOutput()), Optional.of(dataModel.getDMoOutputLoc()));
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
    }

    /**
     * Puts the saved values into the controls, then sends them once.
     */
    public void loadDefaults(PreferencesInit prefInit) {
        // Raised before the first setter so that the listeners each setter triggers return at
        // once.
        loading = true;
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing or misspelt
        // preference unticks the box.
        chkCoreName.setSelected(Boolean.parseBoolean(prefInit.lookupPref("OCORENAME")));
        chkIncPrefix.setSelected(Boolean.parseBoolean(prefInit.lookupPref("OINCPREFIX")));
        chkIncCore.setSelected(Boolean.parseBoolean(prefInit.lookupPref("OINCCORE")));
        chkIncSuffix.setSelected(Boolean.parseBoolean(prefInit.lookupPref("OINCSUFFIX")));
        txtPrefix.setText(prefInit.lookupPref("OPREFIX"));
        txtCore.setText(prefInit.lookupPref("OCORE"));
        txtSuffix.setText(prefInit.lookupPref("OSUFFIX"));
        txtSep1.setText(prefInit.lookupPref("OSEP1"));
        txtSep2.setText(prefInit.lookupPref("OSEP2"));
        cbFileFormat.setValue(prefInit.lookupPref("OFILEFORMAT"));
        cbResizeOpt.setValue(prefInit.lookupPref("ORESIZEOPT"));
        // Integer.parseInt throws NumberFormatException when the stored size is missing or not a
        // whole number; the exception leaves this method before the flag is lowered and before
        // anything is sent.
        spResizeSize.getValueFactory().setValue(Integer.parseInt(prefInit.lookupPref("ORESIZESIZE")));
        chkOverwrite.setSelected(Boolean.parseBoolean(prefInit.lookupPref("OOVERWRITE")));
        chkOutput.setSelected(Boolean.parseBoolean(prefInit.lookupPref("OOUTPUT")));
        txtOutputLoc.setText(prefInit.lookupPref("OOUTPUTLOC"));
        // Lowered before the single send, so the dataModel and listeners get the complete loaded
        // set in one event.
        loading = false;
        setDataModelValues();
    }

    @FXML
    private void btnOutputLoc() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Output Folder");
        // showDialog blocks until the user chooses and returns null on cancel, so nothing changes
        // then.
        File folder = directoryChooser.showDialog(txtOutputLoc.getScene().getWindow());
        if (folder != null) {
            txtOutputLoc.setText(folder.getPath());
            // Setting text does not trigger the text-field listeners. Ticking an unticked box
            // sends once through its own listener, and the call below sends again so the new path
            // goes out even when the box was already ticked.
            chkOutput.setSelected(true);
            changed();
        }
    }
}
