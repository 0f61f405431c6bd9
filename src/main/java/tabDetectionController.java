/*
 * Keeps the detection settings in the dataModel and acts on the boxes that
 * ProcessAutodetectSingleFile finds. Each change to a slider or to the tolerance spinner writes
 * all four detection values and fires one DataUpdateEvent. The box-number list is refilled
 * whenever new boxes are announced. Individual hands one raw box to the reprocessing path and
 * brings the sheet back when turned off, and Extract writes the subimages. setDataModel must run
 * before any control fires a listener.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;

import org.opencv.core.Mat;

/**
 * The detection tab: threshold, tolerance and box size range of the detection rule, the numbers
 * of the found boxes, Individual and Extract.
 */
public class tabDetectionController {
    @FXML private Slider sliderDThreshold, sliderBoxSizeMin, sliderBoxSizeMax;
    @FXML private Label lblDThreshold, lblBoxSizeMin, lblBoxSizeMax;
    @FXML private Spinner<Integer> spTolerance;
    @FXML private ComboBox<Integer> cbBoxNumber;
    @FXML private ToggleButton tglbIndividual;
    @FXML private Button btnExtract;

    private dataModel dataModel;
    /**
     * While true, control changes are not passed on, so loadDefaults sends a single update instead
     * of one for each control it sets.
     */
    private boolean loading = false;

    public void setDataModel(dataModel dataModel) {
        this.dataModel = dataModel;
    }

    public void setupListeners() {
        tabProcessingController.listenSlider(sliderDThreshold, lblDThreshold, this::changed);
        tabProcessingController.listenSlider(sliderBoxSizeMin, lblBoxSizeMin, this::changed);
        tabProcessingController.listenSlider(sliderBoxSizeMax, lblBoxSizeMax, this::changed);
        spTolerance.valueProperty().addListener((observable, oldValue, newValue) -> changed());
        EventBus.addListener(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, event -> {
            // The list holds the box numbers 1..N from setBoxes, or nothing when no boxes were
            // sent. Individual is turned off because a new search renumbers the boxes.
            cbBoxNumber.getItems().setAll(event.getBboxOrder().orElse(List.of()));
            cbBoxNumber.getSelectionModel().selectFirst();
            tglbIndividual.setSelected(false);
        });
    }

    private void changed() {
        if (!loading) {
            setDataModelValues();
        }
    }

    /**
     * Sends the values to the dataModel, then fires a DataUpdateEvent.
     */
    public void setDataModelValues() {
        // Sliders are rounded to whole numbers. ProcessAutodetect parses these strings as doubles
        // and compares min and max with each box's longer side.
        String threshold = String.valueOf(Math.round(sliderDThreshold.getValue()));
        String tol = String.valueOf(spTolerance.getValue());
        String min = String.valueOf(Math.round(sliderBoxSizeMin.getValue()));
        String max = String.valueOf(Math.round(sliderBoxSizeMax.getValue()));
        dataModel.setDMdThreshold(threshold);
        dataModel.setDMdTol(tol);
        dataModel.setDMdMin(min);
        dataModel.setDMdMax(max);
        // Only the four detection slots carry values; every other slot is empty.
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.of(threshold), Optional.of(tol), Optional.of(min), Optional.of(max),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty());
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
    }

    /**
     * Puts the saved values into the controls, then sends them once. The size sliders' range
     * grows to hold the saved values.
     */
    public void loadDefaults(PreferencesInit prefInit) {
        loading = true;
        sliderDThreshold.setValue(Double.parseDouble(prefInit.lookupPref("DTHRESH")));
        spTolerance.getValueFactory().setValue(Integer.parseInt(prefInit.lookupPref("DTOL")));
        for (Slider slider : List.of(sliderBoxSizeMin, sliderBoxSizeMax)) {
            // The range is widened before setting the value because a Slider clamps its value to
            // its range. A saved DMAX of 3000 on a slider whose max is 1000 would otherwise become
            // 1000.
            double value = Double.parseDouble(prefInit.lookupPref(slider == sliderBoxSizeMin ? "DMIN" : "DMAX"));
            slider.setMax(Math.max(slider.getMax(), value));
            slider.setValue(value);
        }
        loading = false;
        setDataModelValues();
    }

    public void disableButtonIndividual(boolean b) {
        tglbIndividual.setDisable(b);
    }

    public void disableButtonExtract(boolean b) {
        btnExtract.setDisable(b);
    }

    /**
     * On: the chosen subimage alone becomes the final image, and the processing tab comes up to
     * process it again with its own values. Off: back to the whole sheet, subimages kept.
     */
    @FXML
    private void tglbIndividual() {
        mainController mc = mainControllerSingleton.getInstance().getMainControllerInstance();
        Integer number = cbBoxNumber.getValue();
        // With no box number chosen, the toggle falls through to the last branch, which simply
        // switches the button back off.
        if (tglbIndividual.isSelected() && number != null) {
            dataModel.setDMtoSubimage(true);
            dataModel.setDMsubimageNumber(number);
            // Box numbers are 1-based, so box N is at index N - 1. reprocessSubimage finds the
            // subimage slot with indexOf on this same list, so the Mat stored here must be the
            // list's own entry.
            dataModel.setDMreprocessSubimageMat(dataModel.getDMbboxImg().get(number - 1));
            // The current processing values are copied as the starting values for reprocessing, so
            // that only this subimage uses them.
            dataModel.setDMreprocessSubimageThreshold(dataModel.getDMpThreshold());
            dataModel.setDMreprocessSubimageRotI(dataModel.getDMpRotI());
            dataModel.setDMreprocessSubimageRotF(dataModel.getDMpRotF());
            dataModel.setDMreprocessSubimagePad(dataModel.getDMpPad());
            mc.tabSwitcher("tabProcessingTab");
            new ImageLoad().loadImage();
        } else if (dataModel.getDMtoSubimage()) {
            dataModel.setDMtoSubimage(false);
            dataModel.setDMMatFinal(null);
            // A cropped sheet takes the place of the original when one exists.
            Mat sheet = dataModel.getDMMatCropped() != null ? dataModel.getDMMatCropped() : dataModel.getDMMatOriginal();
            new ProcessAutodetectSingleFile().showSheet(sheet);
        } else {
            tglbIndividual.setSelected(false);
        }
    }

    /**
     * Writes every subimage, numbered, through the write step; the paths written are kept.
     */
    @FXML
    private void btnExtract() {
        List<Mat> subimages = dataModel.getDMfinalSubimagesMat();
        dataModel.setDMcompletionCounts(new ArrayList<>(List.of(1, 0, 0)));
        dataModel.getDMfinalSubimagesPath().clear();
        for (int i = 0; i < subimages.size(); i++) {
            // Failed boxes (null) are skipped but keep their number, so file numbers match box
            // numbers. For example, if box 2 failed, files 1 and 3 are written. Blue Clean-extract
            // subimages follow after the green ones and are numbered from N + 1.
            String path = subimages.get(i) == null ? null : FileChooserClass.writeStamp(subimages.get(i), i + 1);
            if (path != null) {
                dataModel.getDMfinalSubimagesPath().add(path);
            }
        }
        FileChooserClass.reportCompletion();
    }
}
