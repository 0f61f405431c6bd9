/*
 * Keeps the saved colours in an observable list backed by a JSON file, and opens the colour table
 * window. The constructor loads the file, each add rewrites the whole list, and reload reads it
 * again. The window is held in a static field, so all ColorStorage instances share one open table.
 * Both show methods go through Platform.runLater, so the window is built and changed on the JavaFX
 * thread whichever thread calls them.
 */
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

public class ColorStorage {
    /**
     * A relative path, resolved against the process's working directory.
     */
    private static final String STORAGE_FILE = "data/colors.json";
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ObservableList<ColorEntry> colors = FXCollections.observableArrayList();
    private static ColorTableStage colorTableStage = null;

    public ColorStorage() {
        // Entries with extra fields in the file still load instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        loadColors();
    }

    public ObservableList<ColorEntry> getColors() {
        // Returns the live list, so changes made through it reach the table and are written on the
        // next save.
        return colors;
    }

    public void addColor(ColorEntry color) {
        System.out.println("Adding color: name=" + color.getName() + ", red=" + color.getRed() + ", green=" + color.getGreen() + ", blue=" + color.getBlue());
        colors.add(color);
        // The whole list is rewritten on each add. A failed write is logged and shown.
        saveColors();
    }

    public void saveColors() {
        try {
            File file = new File(STORAGE_FILE);
            File parentDir = file.getParentFile();
            // If the directory cannot be made, writeValue throws and the catch below reports it.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            objectMapper.writeValue(file, colors);
        } catch (IOException e) {
            System.err.println("Error saving colors: " + e.getMessage());
            // Shown as well, over the table that stays on top: a table update reloads the file,
            // which lacks the change.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error saving colors: " + e.getMessage());
                if (colorTableStage != null && colorTableStage.isShowing()) alert.initOwner(colorTableStage);
                alert.show();
            });
        }
    }

    public void reloadColors() {
        // loadColors replaces the list once the file is read; a file that cannot be read leaves
        // the list as it is, so that the next save does not write it over with less.
        if (!new File(STORAGE_FILE).exists()) colors.clear();
        loadColors();
    }

    private void loadColors() {
        File file = new File(STORAGE_FILE);
        // A missing file leaves the list as it is; a parse error is only logged and leaves it too.
        if (file.exists()) {
            try {
                List<ColorEntry> loadedColors = objectMapper.readValue(file,
                        new TypeReference<List<ColorEntry>>() {});
                // setAll swaps the contents in one change, so listeners see a single update.
                colors.setAll(loadedColors);
            } catch (IOException e) {
                System.err.println("Error loading colors: " + e.getMessage());
            }
        }
    }

    public void showColorTable() {
        Platform.runLater(() -> {
            if (colorTableStage != null && colorTableStage.isShowing()) {
                colorTableStage.requestFocus();
            } else {
                colorTableStage = new ColorTableStage(this);
                // Clearing the field when the user closes the window makes the next call build a
                // new one.
                colorTableStage.setOnCloseRequest(e -> colorTableStage = null);
                colorTableStage.show();
            }
        });
    }

    public void showColorTableWithRGB(int red, int green, int blue) {
        Platform.runLater(() -> {
            if (colorTableStage != null && colorTableStage.isShowing()) {
                // An open table is updated in place and brought forward instead of being replaced.
                colorTableStage.updateColor(red, green, blue);
                colorTableStage.requestFocus();
            } else {
                colorTableStage = new ColorTableStage(this, red, green, blue);
                colorTableStage.setOnCloseRequest(e -> colorTableStage = null);
                colorTableStage.show();
            }
        });
    }
}
