/*
 * Runs the main window of a JavaFX image tool. It hands one shared dataModel to the three tab
 * controllers and to the drag-and-drop target and error report popups. It keeps three stacked
 * image views sized to the main pane and switches between crop, manual add, manual remove and
 * colour-point modes. In remove mode, a right-click on the overlay view opens a context menu that
 * offers only the box kinds under the cursor; each choice changes dataModel. Toggle changes go
 * through setDataModelValues, which writes the selected toggle ids into dataModel and fires a
 * DataUpdateEvent. initialize must run after FXML injection, because nearly every handler reads
 * the injected controls.
 */
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

/**
 * getInstance builds its own object with new, so that object gets no FXML injection; the
 * FXML-loaded controller registers itself through mainControllerSingleton in initialize instead.
 */
public class mainController implements Initializable{

    /**
     * These controls are public so other classes can read toggle state directly, alongside the
     * getters below.
     */
    @FXML public ToggleButton tglBypass;
    @FXML public ToggleGroup tglgDD, tglgBG;
    @FXML public ToggleButton tglbBGBlack, tglbBGWhite, tglbBGAuto, 
    tglbManualModeRemove, tglbManualModeAdd;

    @FXML private TabPane tabPaneLeft;
    @FXML private Tab tabImageDetection;
    @FXML private TextField txtThreshold; 
    @FXML private tabProcessingController tabProcessingController;
    @FXML private tabDetectionController tabDetectionController;
    @FXML private tabOutputController tabOutputController;
    @FXML private settingsInterfaceController settingsInterfaceController;
    @FXML public Button btnLoad;
    @FXML private Button btnSave, btnTarget, btnCleanExtract,
    btnColorAnalysis;
    @FXML private ToggleButton tglColorPoint;
    @FXML public ToggleButton tglbCrop;
    @FXML public ImageView ivMainView, ivMainViewRect, ivMainViewRectBlue;
    @FXML public Label lblLoaded;
    @FXML public VBox vbMainView;
    @FXML public ProgressBar progressBarMain;
    @FXML public Label lblCompletionReport, lblRecalculating;
    @FXML private VBox vbVertSeparator;
    @FXML private HBox hbLeftSidebar;
    @FXML private BorderPane masterBorderPane;
    @FXML private VBox masterVBox;
    @FXML private StackPane spMainView;
    @FXML public Pane paneCroppingPane;

    /**
     * Holds a ColorPointAnalysis only while point selection runs. Each path that turns selection
     * off calls stopPointSelection and then sets this back to null, so a non-null value means
     * selection is active.
     */
    private ColorPointAnalysis colorPointAnalysis = null;
    private boolean wasMainViewRectMouseTransparent = false;

   private SharedContext sharedContext = SharedContext.getInstance(); // Access the shared context
   
   /**
    * One model object is passed by reference to the tab controllers, DDTargetController and
    * ErrorReportController, so a change made through any of them is seen by all.
    */
   public dataModel dataModel = new dataModel();
   public dataModel getDataModel() {
    return dataModel;
   }

   /**
    * Supplies the stored default toggle ids that setDataModelValues falls back on when no toggle
    * in a group is selected.
    */
   PreferencesInit prefInit = new PreferencesInit();

   private DDTargetController ddTargetController;
   private ErrorReportController errorReportController;
   private DefaultOps defaultOps;
   private MainImageView mainImageView;

   /**
    * Created on the first click of the target button and reused afterwards, so its centering
    * listener is attached only once.
    */
   private Stage ddTargetStage;
   private ColorStorage colorStorage;

    private static mainController instance;
    /**
     * Read by stageWidth, which asks the registered controller for the stage width rather than
     * using this object's own mainStage.
     */
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();

    public static mainController getInstance() {
        if (instance == null) {
            instance = new mainController();
        }
        return instance;
    }

    /**
     * Publishes this FXML-loaded controller so other classes can reach the injected instance
     * through mainControllerSingleton.
     */
    public void injectMainController() {
        mainControllerSingleton.getInstance().setMainControllerInstance(this);
    }

    // Getters
    public ToggleButton getTglBypass() {
        return tglBypass;
    }

    public ToggleGroup getTglgDD() {
        return tglgDD;
    }

    public ToggleGroup getTglgBG() {
        return tglgBG;
    }

    public tabProcessingController getTabProcessingController() {
        return tabProcessingController;
    }

    public tabDetectionController getTabDetectionController() {
        return tabDetectionController;
    }

    public tabOutputController getTabOutputController() {
        return tabOutputController;
    }

    private Parent root;

    public void setRoot(Parent root) {
        this.root = root;
    }

    /**
     * Must be set before getMainStageHeight, getMainStageWidth or the popup centering listeners
     * run, because each of them dereferences it without a null check.
     */
    public Stage mainStage;

    public void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }

    public double getMainStageHeight() {
        return mainStage.getHeight();
    }

    public double getMainStageWidth() {
        return mainStage.getWidth();
    }

    private Task<Void> task;

    /**
     * Registers the controller, gives each tab controller the shared dataModel before its
     * setupListeners and setDataModelValues calls so listeners and initial values act on the same
     * model, then loads the popup controllers, builds the size bindings and mouse handlers, and
     * finally pushes the toggle state once.
     */
    @Override
    public void initialize(URL arg0, ResourceBundle arg1) {
        injectMainController();
        tabProcessingController.setDataModel(dataModel);
        tabDetectionController.setDataModel(dataModel);
        tabOutputController.setDataModel(dataModel);
        tabProcessingController.setupListeners();
        tabProcessingController.setDataModelValues();
        tabDetectionController.setupListeners();
        tabDetectionController.setDataModelValues();
        tabOutputController.setupListeners();
        tabOutputController.setDataModelValues();

        // Each popup's FXML is loaded once here, and its root is kept by its controller so later
        // windows reuse it instead of reloading.
        initDDTargetController();
        initErrorReportController();


        colorStorage = new ColorStorage();

        // The bindings form a chain: the outer VBox height drives the border pane, which drives
        // the sidebar and separator and the main view box. The main view box drives the cropping
        // pane, which drives the stack pane holding the images.
        masterBorderPane.prefHeightProperty().bind(masterVBox.heightProperty());
        hbLeftSidebar.prefHeightProperty().bind(masterBorderPane.heightProperty());
        vbVertSeparator.prefHeightProperty().bind(hbLeftSidebar.heightProperty());
        vbMainView.prefHeightProperty().bind(masterBorderPane.heightProperty());
        vbMainView.prefWidthProperty().bind(masterBorderPane.widthProperty());

        paneCroppingPane.prefHeightProperty().bind(vbMainView.heightProperty());
        paneCroppingPane.prefWidthProperty().bind(vbMainView.widthProperty());

        spMainView.prefHeightProperty().bind(paneCroppingPane.heightProperty());
        spMainView.prefWidthProperty().bind(paneCroppingPane.widthProperty());

        // The three image views always get the same fit width and height, so overlay pixels line
        // up with the main image; truePoint relies on ivMainView's fit size matching what the user
        // clicks on.
        spMainView.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
            ivMainView.setFitWidth(newValue.doubleValue());
            ivMainViewRect.setFitWidth(newValue.doubleValue());
            ivMainViewRectBlue.setFitWidth(newValue.doubleValue());
        });
        
        spMainView.prefHeightProperty().addListener((observable, oldValue, newValue) -> {
            ivMainView.setFitHeight(newValue.doubleValue());
            ivMainViewRect.setFitHeight(newValue.doubleValue());
            ivMainViewRectBlue.setFitHeight(newValue.doubleValue());
        });

        // Register the ImageViews with the shared context
        sharedContext.setImageView("mainView", ivMainView);
        sharedContext.setImageView("mainViewRect", ivMainViewRect);
        sharedContext.setImageView("mainViewRectBlue", ivMainViewRectBlue);

        // A single menu is reused for every right-click, and its three items are added or removed
        // per click so it lists only the boxes under the cursor.
        ContextMenu rightClickMenu = new ContextMenu();
        MenuItem rcMenuItemGreen = new MenuItem("Remove Green Box");
        MenuItem rcMenuItemYellow = new MenuItem("Remove Yellow Box");
        MenuItem rcMenuItemBlue = new MenuItem("Remove Blue Box");

        // Initial preferences are written before DefaultOps is created; the default values are
        // read from them later in the runLater block.
        prefInit.setInitialPrefs();
        defaultOps = new DefaultOps();
        // Drag-and-drop is attached once the main view is in a scene. A new DragDrop is created
        // each time the scene property changes to a non-null value.
        vbMainView.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
                if (newValue != null && mainControllerSingleton.getInstance() != null) {
                    DragDrop dragDrop = new DragDrop();
                    dragDrop.DragDropMain(vbMainView);
                }
            }
        });

        vbMainView.setOnMouseClicked(event -> {
            // A primary double-click opens the load dialog as btnLoad does, except while manual
            // add mode is selected; consuming the event stops it from reaching parent handlers.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && tglbManualModeAdd.isSelected() == false) {
                Stage mainStage = (Stage) btnLoad.getScene().getWindow();
                FileChooserClass fileChooser = new FileChooserClass();
                fileChooser.loadFileChooser(mainStage);
                event.consume();
            }
        });

        // The menu-item handlers run after the click handler returns, so they read the coordinates
        // of the right-click that opened the menu from this one-element array; a plain local could
        // not be reassigned inside the lambda.
        MouseEvent[] mouseEvent = new MouseEvent[1];
        ivMainViewRect.setOnMouseClicked(event -> {

            mouseEvent[0] = event;

            // When right-click menu is triggered
            if (event.getButton() == MouseButton.SECONDARY && tglbManualModeRemove.isSelected()) {

                // Two coordinate systems are needed. pointRaw adds the view's offset in its
                // parent, giving cropping-pane coordinates for the extraction rectangles, which
                // live on paneCroppingPane. pointTrue scales to full-image pixels for the green
                // and blue lists. For example, a click at (100, 50) on a view whose parent bounds
                // start at (20, 10) gives pointRaw (120, 60).
                Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();
                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();
                // Adjust mouse coordinates relative to the ImageView and its image content
                double adjustedReleaseX = x1 + imageViewBounds.getMinX();
                double adjustedReleaseY = y1 + imageViewBounds.getMinY();

                // Point for selection and comparison with rectangle types
                Point pointRaw = new Point(adjustedReleaseX, adjustedReleaseY);

                // Point for interaction with full image dimensions
                Point pointTrue = truePoint(x1, y1);

                // The contains checks stop an item from being added twice when several
                // right-clicks in a row land in the same kind of box.
                if (isPointInsideGreenRectangle(pointTrue)) {
                    if (!rightClickMenu.getItems().contains(rcMenuItemGreen)) {
                        rightClickMenu.getItems().add(rcMenuItemGreen);
                    }
                } else {
                    if (rightClickMenu.getItems().contains(rcMenuItemGreen)) {
                        rightClickMenu.getItems().remove(rcMenuItemGreen);
                    }
                }

                if (isPointInsideYellowRectangle(pointRaw)) {
                    if (!rightClickMenu.getItems().contains(rcMenuItemYellow)) {
                        rightClickMenu.getItems().add(rcMenuItemYellow);
                    }
                } else {
                    if (rightClickMenu.getItems().contains(rcMenuItemYellow)) {
                        rightClickMenu.getItems().remove(rcMenuItemYellow);
                    }
                }

                if (isPointInsideBlueRectangle(pointTrue)) {
                    if (!rightClickMenu.getItems().contains(rcMenuItemBlue)) {
                        rightClickMenu.getItems().add(rcMenuItemBlue);
                    }
                } else {
                    if (rightClickMenu.getItems().contains(rcMenuItemBlue)) {
                        rightClickMenu.getItems().remove(rcMenuItemBlue);
                    }
                }

                // If the click lies in none of the three lists, no menu appears, so a stale menu
                // is never shown.
                if (isPointInsideGreenRectangle(pointTrue) || isPointInsideYellowRectangle(pointRaw) || isPointInsideBlueRectangle(pointTrue)) {
                    rightClickMenu.show(ivMainViewRect, event.getScreenX(), event.getScreenY());
                }
            }

        });

        // Removing a green box does not delete a rectangle here. It records the click in image
        // pixels in the omit-point list, and the update event lets the listeners recompute without
        // that result.
        rcMenuItemGreen.setOnAction(e -> {
            if (ivMainViewRect.getImage() != null) {
                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();
                // Point for omitting auto-detected error results
                Point point = truePoint(x1, y1);
                dataModel.getDMomitPoint().add(point);
                setDataModelValues();
            }
        });

        rcMenuItemYellow.setOnAction(e -> {
            if (ivMainViewRect.getImage() != null) {
                Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();
                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();
                // Adjust mouse coordinates relative to the ImageView and its image content
                double adjustedReleaseX = x1 + imageViewBounds.getMinX();
                double adjustedReleaseY = y1 + imageViewBounds.getMinY();
                // The loop walks from the last rectangle to the first, so where boxes overlap, the
                // most recently added one that contains the point is removed. The break limits
                // each action to one rectangle, which leaves both the list and the pane.
                for (int i = dataModel.getDMextractionRectangles().size() - 1; i > -1; i--) {
                    if (dataModel.getDMextractionRectangles().get(i).contains(adjustedReleaseX, adjustedReleaseY)) {
                        Rectangle rectangle = dataModel.getDMextractionRectangles().get(i);
                        dataModel.getDMextractionRectangles().remove(rectangle);
                        paneCroppingPane.getChildren().remove(rectangle);
                        break;
                    }
                }
                setDataModelValues();
            }
        });

        // Like the green item, this records an image-pixel omit point, but in the blue list.
        rcMenuItemBlue.setOnAction(e -> {
            if (ivMainViewRect.getImage() != null) {
                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();
                // Point for omitting blue box results
                Point point = truePoint(x1, y1);
                dataModel.getDMomitPointBlue().add(point);
                setDataModelValues();
            }
        });

        tglgDD.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // A null new toggle occurs when the group is cleared; it is skipped so no update fires
            // for an empty selection.
            if (newToggle != null) {
                // Cast the new toggle to a ToggleButton to access getId()
                ToggleButton selectedButton = (ToggleButton) newToggle;
                String buttonId = selectedButton.getId();
                // Multi mode enables the individual and extract buttons and single mode disables
                // them; any other id leaves both buttons unchanged but still pushes the new state.
                if("tglbDDMulti".equals(buttonId)) {
                    tabDetectionController.disableButtonIndividual(false);
                    tabDetectionController.disableButtonExtract(false);
                } else if ("tglbDDSingle".equals(buttonId)) {
                    tabDetectionController.disableButtonIndividual(true);
                    tabDetectionController.disableButtonExtract(true);
                }
                setDataModelValues();
            }
        });

        tglgBG.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle != null) {
                setDataModelValues();
            }
        });

        // Loading defaults is deferred until after initialize returns, so the controls and
        // listeners set up above already exist when the stored values are applied.
        Platform.runLater(() -> {
    
            defaultOps.loadMainDefaultValuesFromPreferencesInit();

        });
    
        // Pushes the initial toggle state so the model and event listeners start out matching the
        // controls.
        setDataModelValues();
    }

    /**
     * If loading fails, the stack trace is printed and ddTargetController stays null;
     * btnTargetClicked would then fail inside its own try block.
     */
    private void initDDTargetController() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("DDTarget.fxml"));
            Parent root = loader.load();
            ddTargetController = loader.getController();
            ddTargetController.setDataModel(dataModel); // Pass the dataModel
            ddTargetController.setRoot(root);   // Set up the DDTargetController initially
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public DDTargetController getDDTargetController() {
        return ddTargetController;
    }

    private void initErrorReportController() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ErrorReport.fxml"));
            Parent root = loader.load();
            errorReportController = loader.getController();
            errorReportController.setDataModel(dataModel); // Pass the dataModel
            errorReportController.setRoot(root);   // Set up the ErrorReportController initially
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ErrorReportController getErrorReportController() {
        return errorReportController;
    }

    /**
     * Each of these defaults buttons builds a fresh DefaultOps rather than using the defaultOps
     * field.
     */
    public void btnDefaultsLoadConfirm() {
        DefaultOps defaultOps = new DefaultOps();
        defaultOps.btnDefaultsLoadConfirm();
    }
    public void btnDefaultsSave() {
        DefaultOps defaultOps = new DefaultOps();
        defaultOps.btnDefaultsSave();
    }
    public void btnDefaultsReset() {
        DefaultOps defaultOps = new DefaultOps();
        defaultOps.btnDefaultsReset();
    }
    public void btnWorkspaceReset() {
        DefaultOps defaultOps = new DefaultOps();
        defaultOps.btnWorkspaceReset();
    }

    public void btnInterfaceSettings() {
        settingsInterfaceController.showInterfaceSettingsDialog(this);
    }

    @FXML
    private void btnLoadClicked(ActionEvent event) {
        Stage mainStage = (Stage) btnLoad.getScene().getWindow();
        FileChooserClass fileChooser = new FileChooserClass();
        fileChooser.loadFileChooser(mainStage);
    }

    @FXML
    private void btnSaveClicked(ActionEvent event) throws IOException {
        Stage mainStage = (Stage) btnSave.getScene().getWindow();
        FileChooserClass fileChooser = new FileChooserClass();
        fileChooser.saveFileChooser(mainStage);
    }

    /**
     * The popup is built once, as an application-modal window that is centered on the main stage
     * whenever it is shown. For example, a main stage at x 100 with width 800 and a popup of width
     * 400 gives x = 100 + (800 − 400) / 2 = 300.
     */
    @FXML
    private void btnTargetClicked(ActionEvent event) {
        try {
            if (ddTargetStage == null) { // Check if the stage needs to be created
                ddTargetStage = new Stage();    // This will popup the Drag and Drop window
                ddTargetStage.setTitle("Drag & Drop Target");
                Parent root = ddTargetController.getRoot();
                ddTargetStage.setScene(new Scene(root));
                ddTargetStage.initModality(Modality.APPLICATION_MODAL); // Window opens as application modal
                // Center the stage over the main stage whenever it is shown
                ddTargetStage.showingProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue) { // If the stage is showing
                        double newX = mainStage.getX() + (mainStage.getWidth() - ddTargetStage.getWidth()) / 2;
                        double newY = mainStage.getY() + (mainStage.getHeight() - ddTargetStage.getHeight()) / 2;
                        ddTargetStage.setX(newX);
                        ddTargetStage.setY(newY);
                    }
                });
            }
            // Toggle the stage's visibility
            if (ddTargetStage.isShowing()) {
                // If the stage is already showing, hide it
                ddTargetStage.hide();
            } else {
                // If the stage is not showing, show it
                ddTargetStage.show();
            }
    
            // The bypass value before the click is captured in b and bypass is forced on while the
            // target window is open. The close-request handler, replaced on every click, restores
            // b and un-iconifies the main window.
            boolean b = dataModel.getDMddBypass();
            if (b == false) {
                dataModel.setDMddBypass(true);
            }
            Stage mainWindow = (Stage) btnTarget.getScene().getWindow();
            ddTargetStage.setOnCloseRequest(new EventHandler<WindowEvent>() { 
                public void handle(WindowEvent event) {
                    dataModel.setDMddBypass(b);
                    mainWindow.setIconified(false);
                }
            });
            mainWindow.setIconified(true);
            ddTargetStage.show();            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning bypass on clears the final image and bounding-box lists, removes extraction
     * rectangles, disables the manual and colour tools, and redraws the view with a null image.
     * Turning it off only updates the flag.
     */
    @FXML
    private void btnDDBypass(ActionEvent event) {
        dataModel.setDMddBypass(tglBypass.isSelected());
        if(tglBypass.isSelected()) {
            dataModel.setDMMatFinal(null);
            ExtractionBoxes extractionBoxes = new ExtractionBoxes();
            extractionBoxes.clearRectanglesFromPane();
            disableManualAddButton(true);
            disableManualRemoveButton(true);
            disableCleanExtract(true);
            disableColorAnalysis(true);
            disableColorPoint(true);
            dataModel.getDMbboxImg().clear();
            dataModel.getDMbboxOrder().clear();
            MainImageView mainImageView = new MainImageView();
            mainImageView.updateImageView(dataModel.getDMMatFinal(), null, null);
        }
    }

    @FXML
    private void tglbCrop(ActionEvent event) {
        // Crop mode excludes the manual modes and colour-point selection. The cropping pane is
        // made to receive mouse events, including in its empty areas.
        if(tglbCrop.isSelected()) {
            CroppingBoxes croppingBoxes = new CroppingBoxes();
            croppingBoxes.enableCroppingBoxes(true);
            tglbManualModeRemove.setSelected(false);
            tglbManualModeAdd.setSelected(false);
            paneCroppingPane.setMouseTransparent(false);
            paneCroppingPane.setPickOnBounds(true);
            tglColorPoint.setSelected(false);
            if(colorPointAnalysis != null) {
                colorPointAnalysis.stopPointSelection();
                colorPointAnalysis = null;
            }
        } else {
            new CroppingBoxes().enableCroppingBoxes(false);
        }
    }

    /**
     * Entering remove mode only clears crop; leaving it makes the cropping pane receive mouse
     * events again.
     */
    @FXML
    private void setTglbManualModeRemove(ActionEvent event) {
        if(tglbManualModeRemove.isSelected()) {
            tglbCrop.setSelected(false);
        } else {
            paneCroppingPane.setMouseTransparent(false);
            paneCroppingPane.setPickOnBounds(true);
        }
    }

    @FXML
    private void tglbManualModeAdd(ActionEvent event) {
        // Entering add mode discards existing extraction rectangles, blue rectangles, blue omit
        // points and the blue rectangle image, so manual boxes start from an empty set. The mode
        // also turns off crop and colour-point selection.
        if(tglbManualModeAdd.isSelected()) {
            if(!dataModel.getDMextractionRectangles().isEmpty()) {
                dataModel.getDMextractionRectangles().clear();
            }
            if(!dataModel.getDMblueRectangles().isEmpty()) {
                dataModel.getDMblueRectangles().clear();
            }
            if(!dataModel.getDMomitPointBlue().isEmpty()) {
                dataModel.getDMomitPointBlue().clear();
            }
            if(dataModel.getDMMatRectanglesBlue() != null) {
                dataModel.setDMMatRectanglesBlue(null);
            }
            tglbCrop.setSelected(false);
            paneCroppingPane.setMouseTransparent(false);
            paneCroppingPane.setPickOnBounds(true);
            ExtractionBoxes extractionBoxes = new ExtractionBoxes();
            extractionBoxes.enableExtractionBoxes(true);
            tglColorPoint.setSelected(false);
            if(colorPointAnalysis != null) {
                colorPointAnalysis.stopPointSelection();
                colorPointAnalysis = null;
            }
        } else {
            // Leaving add mode disables box drawing and removes the drawn rectangles from the
            // pane.
            ExtractionBoxes extractionBoxes = new ExtractionBoxes();
            extractionBoxes.enableExtractionBoxes(false);
            extractionBoxes.clearRectanglesFromPane();
        }
    }

    /**
     * Colour-point selection is stopped before extraction runs.
     */
    @FXML
    private void btnCleanExtract(ActionEvent event) {
        tglColorPoint.setSelected(false);
        if(colorPointAnalysis != null) {
            colorPointAnalysis.stopPointSelection();
            colorPointAnalysis = null;
        }
        ExtractionBoxes extractionBoxes = new ExtractionBoxes();
        extractionBoxes.extractExtractionBoxes();
    }

    /**
     * analyzeStampColor runs on a new background thread so the UI stays responsive. Task's success
     * and failure handlers run on the FX thread, so the failure dialog can be shown directly.
     */
    @FXML
    private void btnColorAnalysis(ActionEvent event) {
        Task<Scalar> task = new Task<Scalar>() {
            @Override
            protected Scalar call() throws Exception {
                ColorAnalysis colorAnalysis = new ColorAnalysis();
                return colorAnalysis.analyzeStampColor();
            }
        };
    
        task.setOnSucceeded(e -> {

            Scalar averageInkColor = task.getValue(); // Average ink color of the selected image

        });
    
        task.setOnFailed(e -> {
            debugDialog("Color analysis failed: " + task.getException());
        });
    
        new Thread(task).start();
    }

    /**
     * Uses the final image when there is one and otherwise falls back to the multi-image mat, with
     * bca recording the fallback. When both are null, nothing happens and the toggle keeps its new
     * state.
     */
    @FXML
    private void tglColorPointAnalysis() {
        Mat mat = dataModel.getDMMatFinal();
        boolean bca;
        if(dataModel.getDMMatFinal() != null) {
            mat = dataModel.getDMMatFinal();
            bca = false;
        } else {
            mat = dataModel.getDMMatMultiImage();
            bca = true;
        }
        if (mat != null && paneCroppingPane != null) {
            if (tglColorPoint instanceof ToggleButton && tglColorPoint.isSelected() == false) {
                if (colorPointAnalysis != null) {
                    colorPointAnalysis.stopPointSelection();
                    colorPointAnalysis = null;
                }
                // When selection is turned off, the analysis button is re-enabled only if a final
                // image exists.
                if(bca) {                   
                    btnColorAnalysis.setDisable(true);
                } else {
                    btnColorAnalysis.setDisable(false);
                }
            } else {
                // When selection is turned on, the analysis button is disabled, and a new
                // ColorPointAnalysis is started only if none is running.
                btnColorAnalysis.setDisable(true);
                if (colorPointAnalysis == null) {
                    colorPointAnalysis = new ColorPointAnalysis(paneCroppingPane, ivMainView, mat, colorStorage);
                    colorPointAnalysis.startPointSelection();
                }
            }
        }
    }

    @FXML
    private void btnColorTable(ActionEvent event) {
        colorStorage.showColorTable();
    }

    //sends the current values of the toggles in mainController to dataModel
    public void setDataModelValues() {
        Boolean bDDBypass = tglBypass.isSelected();
        Toggle selectedToggleDD = tglgDD.getSelectedToggle();
        String tglDDid = prefInit.lookupPrefString("DDTOGGLE", "tglbDDAuto"); // Default to tglbDDAuto
        if (selectedToggleDD != null && selectedToggleDD instanceof ToggleButton) {
            tglDDid = ((ToggleButton) selectedToggleDD).getId();
        }

        Toggle selectedToggleBG = tglgBG.getSelectedToggle();
        String tglBGid = prefInit.lookupPrefString("BGTOGGLE", "tglbBGAuto"); // Default to tglbBGAuto
        if (selectedToggleBG != null && selectedToggleBG instanceof ToggleButton) {
            tglBGid = ((ToggleButton) selectedToggleBG).getId();
        }

        dataModel.setDMddBypass(bDDBypass);
        dataModel.setDMddTgl(tglDDid);
        dataModel.setDMbgTgl(tglBGid);

        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(Optional.empty(), Optional.of(tglDDid), Optional.of(tglBGid), 
        Optional.empty(),Optional.empty(),Optional.empty(),Optional.empty(),
        Optional.empty(),Optional.empty(),Optional.empty(),Optional.empty(),
        Optional.empty(),Optional.empty(),Optional.empty(),Optional.empty(),
        Optional.empty(),Optional.empty(),Optional.empty(),Optional.empty(),
        Optional.empty(),Optional.empty(),Optional.empty(),Optional.empty(),
        Optional.empty(),Optional.empty(),Optional.empty());
        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);

    }

    /**
     * Tab indexes are fixed: processing is 0 and detection is 1. Any other id is ignored.
     */
    public void tabSwitcher(String tabID) {
        if("tabProcessingTab".equals(tabID)) {
            tabPaneLeft.getSelectionModel().select(0);
        } else if("tabDetectionTab".equals(tabID)) {
            tabPaneLeft.getSelectionModel().select(1);
        }
    }

    // Returns the maximum value of the slider with the given id on the second tab
    public double getSliderMaxValue(String sliderID) {
        Tab tabWithSlider = tabPaneLeft.getTabs().get(1);
        Slider slider = (Slider) tabWithSlider.getContent().lookup("#" + sliderID);
        return slider.getMax();
    }

    // Sets the maximum value of the slider with the given id on the second tab
    public void setSliderMaxValue(String sliderID, int value) {
        Tab tabWithSlider = tabPaneLeft.getTabs().get(1);
        Slider slider = (Slider) tabWithSlider.getContent().lookup("#" + sliderID);
        slider.setMax(value);
    }

    // Sets the current value of the sliderBoxSizeMax
    public void setValueSliderBoxSizeMax(double d) {
        // Looks up the fixed id sliderBoxSizeMax in the same tab content; if no such node exists,
        // setValue throws.
        Tab tabWithSlider = tabPaneLeft.getTabs().get(1);
        Slider slider = (Slider) tabWithSlider.getContent().lookup("#sliderBoxSizeMax");
        slider.setValue(d);
    }

    public void disableSaveButton(boolean b) {
        btnSave.setDisable(b);
    }

    /**
     * Disabling also deselects the toggle, so a disabled mode is never left active.
     */
    public void disableManualRemoveButton(boolean b) {
        if(b) {
            tglbManualModeRemove.setSelected(false);
        }
        tglbManualModeRemove.setDisable(b);
    }

    public void disableManualAddButton (boolean b) {
        if(b) {
            tglbManualModeAdd.setSelected(false);
        }
        tglbManualModeAdd.setDisable(b);
    }

    public void disableCleanExtract(boolean b) {
        btnCleanExtract.setDisable(b);
    }

    public void disableColorAnalysis(boolean b) {
        btnColorAnalysis.setDisable(b);
    }

    /**
     * Disabling also stops a running point selection, keeping colorPointAnalysis null whenever the
     * toggle is off.
     */
    public void disableColorPoint(boolean b) {
        if(b) {
            tglColorPoint.setSelected(false);
            if(colorPointAnalysis != null) {
                colorPointAnalysis.stopPointSelection();
                colorPointAnalysis = null;
            }
        }
        tglColorPoint.setDisable(b);
    }

    public void setVisibilityRecalculating(boolean b) {
        lblRecalculating.setVisible(b);
    }

    public void setToggleCropTo(boolean b) {
        tglbCrop.setSelected(b);
    }

    private Stage errorReportStage;
    /**
     * All window work is posted to the FX thread, so the try block only catches failures in
     * posting it. The stage is built once and its scene is set only on first use.
     */
    @FXML
    public void errorReportTriggered(ActionEvent event) {
        try {
            Platform.runLater(() -> {
                Parent root = errorReportController.getRoot();
                if (errorReportStage == null) {
                        errorReportStage = new Stage();
                        errorReportStage.setTitle("Error Report");
                        errorReportStage.initModality(Modality.APPLICATION_MODAL);
                        // Center the stage over the main stage whenever it is shown
                        errorReportStage.showingProperty().addListener((observable, oldValue, newValue) -> {
                            if (newValue) { // If the stage is showing
                                double newX = mainStage.getX() + (mainStage.getWidth() - errorReportStage.getWidth()) / 2;
                                double newY = mainStage.getY() + (mainStage.getHeight() - errorReportStage.getHeight()) / 2;
                                errorReportStage.setX(newX);
                                errorReportStage.setY(newY);
                            }
                        });
                }
                if (errorReportStage.getScene() == null) {
                    errorReportStage.setScene(new Scene(root));
                }
                // Use setOnHidden for logic to be executed after the window is hidden
                errorReportStage.setOnHidden(e -> {
                    // Clear the error lists when the window closes
                    dataModel.getDMunprocessedFiles().clear();
                    dataModel.getDMsubimagesWithErrorsList().clear();
                });
                // Show the stage
                errorReportStage.show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the entry key from the selected file's absolute path and appends a subimage suffix
     * when subimage is above 0. The message is added only if no existing entry contains the key as
     * a substring. For example, with an entry for "/x.png (subimage 2)", a later whole-file error
     * for /x.png matches and is skipped.
     */
    public void addErrorToLog(String s, int subimage) {
        boolean matchFound = false;
        String t = "";
        if(subimage > 0) {
            t = dataModel.getDMSelectedFile().getAbsolutePath() + " (subimage " + String.valueOf(subimage) + ")";
        } else {
            t = dataModel.getDMSelectedFile().getAbsolutePath();
        }
        for(int a = 0; a < dataModel.getDMunprocessedFiles().size(); a++ ) {
            if((dataModel.getDMunprocessedFiles().get(a)).contains(t) ){
                matchFound = true;
                break;
            }
        }
        if(matchFound == false) {
            dataModel.getDMunprocessedFiles().add(s + t);
        }
    }

    public double stageWidth() {
        return mainControllerSingletonInstance.getMainControllerInstance().getMainStageWidth();
    }

    /**
     * Converts a click in the fitted view to full-image pixels using one scale for both axes. If
     * the image aspect ratio is below the fit box's ratio, height limits the fit and scaleY is
     * used; otherwise scaleX is used. For a 2000×1000 image in an 800×600 fit, the ratios are 2
     * and 1.33, so scale = 2000 / 800 = 2.5 and the click (100, 40) maps to (250, 100). ivMainView
     * must hold an image.
     */
    public Point truePoint(double x1, double y1) {
        // Correct for ImageView scaling
        double ivImgW = ivMainView.getImage().getWidth();
        double ivImgH = ivMainView.getImage().getHeight();
        double ivFitW = ivMainView.getFitWidth();
        double ivFitH = ivMainView.getFitHeight();
        // Calculate the aspect ratios of the image and ImageView
        double aspectRatioImg = ivImgW / ivImgH;
        double aspectRatioFit = ivFitW / ivFitH;
        // Calculate the scale factors for both dimensions
        double scaleX = ivImgW / ivFitW;
        double scaleY = ivImgH / ivFitH;
        // Check if the image is constrained by width or height by comparing aspect ratios
        double ptY,ptX;
        if (aspectRatioImg < aspectRatioFit) {
            ptY = scaleY * y1;
            ptX = scaleY * x1;
        } else {
            ptY = scaleX * y1;
            ptX = scaleX * x1;
        }
        return new Point(ptX, ptY);
    }

    /**
     * Tests against the auto-detected rectangles and is given image-pixel points. It returns true
     * on the first rectangle that contains the point and false for an empty list; the yellow and
     * blue checks below follow the same pattern.
     */
    private boolean isPointInsideGreenRectangle(Point rcPoint) {
        boolean isWithinBounds = false;
        // Loop through each rectangle added by auto-detection
        for (int i = 0; i < dataModel.getDMautodetectedRectangles().size(); i++) {
            Rectangle rectangle = dataModel.getDMautodetectedRectangles().get(i);
            // Check if the point is inside the current rectangle
            if (rectangle.contains(rcPoint.x, rcPoint.y)) {
                isWithinBounds = true;
                break; // Exit loop if point is within any rectangle
            }
        }
        return isWithinBounds;
    }

    /**
     * Called with pane coordinates, because the extraction rectangles are children of
     * paneCroppingPane.
     */
    private boolean isPointInsideYellowRectangle(Point rcPoint) {
        boolean isWithinBounds = false;
        // Loop through each extraction rectangle
        for (int i = 0; i < dataModel.getDMextractionRectangles().size(); i++) {
            Rectangle rectangle = dataModel.getDMextractionRectangles().get(i);
            // Check if the point is inside the current rectangle
            if (rectangle.contains(rcPoint.x, rcPoint.y)) {
                isWithinBounds = true;
                break; // Exit loop if point is within any rectangle
            }
        }
        return isWithinBounds;
    }

    /**
     * Called with image-pixel points, like the green check.
     */
    private boolean isPointInsideBlueRectangle(Point rcPoint) {
        boolean isWithinBounds = false;
        // Loop through each blue rectangle
        for (int i = 0; i < dataModel.getDMblueRectangles().size(); i++) {
            Rectangle rectangle = dataModel.getDMblueRectangles().get(i);
            // Check if the point is inside the current rectangle
            if (rectangle.contains(rcPoint.x, rcPoint.y)) {
                isWithinBounds = true;
                break; // Exit loop if point is within any rectangle
            }
        }
        return isWithinBounds;
    }

    /**
     * showAndWait blocks until the user closes the dialog, so this must be called on the FX
     * thread, as the task failure handler does.
     */
    public void debugDialog(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information Dialog");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
