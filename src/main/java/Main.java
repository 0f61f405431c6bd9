import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the program: loads OpenCV, then shows the main window, whose controller is the one
 * mainController that every class reaches through mainControllerSingleton.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        nu.pattern.OpenCV.loadLocally();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("Main.fxml"));
        // The included tabs get their own new controllers.
        loader.setControllerFactory(type -> {
            try {
                return type == mainController.class ? mainController.getInstance() : type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        Parent root = loader.load();
        mainController controller = loader.getController();
        controller.setRoot(root);
        controller.setMainStage(stage);
        PreferencesInit prefInit = new PreferencesInit();
        stage.setTitle("Stamp Extractor");
        stage.setScene(new Scene(root));
        stage.setWidth(Double.parseDouble(prefInit.lookupPrefString("WIDTH", "1500")));
        stage.setHeight(Double.parseDouble(prefInit.lookupPrefString("HEIGHT", "800")));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
