/*
 * Shows the colors held by ColorStorage in a table inside its own always-on-top window, optionally
 * beside a candidate RGB color that can be named and added. When all three candidate components
 * are zero or more, rows are sorted nearest-first by Euclidean RGB distance to the candidate, and
 * the Δ column shows that distance. Otherwise rows keep storage order and Δ reads 0. The add
 * button, each row's delete button and updateColor all change storage or the candidate, then call
 * updateTableItems, which reloads storage and rebuilds the rows. A GridPane header repeats the
 * table's fixed column widths so its controls sit directly above the matching columns.
 */
import java.util.Comparator;

import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class ColorTableStage extends Stage {
    private final ColorStorage colorStorage; // The color storage instance managing the colors
    private final TableView<ColorEntry> tableView;
    /**
     * Candidate color components; a negative value in any of them means no candidate is set, and
     * the single-argument constructor passes -1 for all three.
     */
    private int newRed;
    private int newGreen;
    private int newBlue;
    /**
     * Row of candidate controls, kept as a field so updateColor can insert it when the window was
     * opened without a candidate.
     */
    private final GridPane header;

    private final TextField nameField;
    private final Label redLabel;
    private final Label greenLabel;
    private final Label blueLabel;
    private final Rectangle swatch;

    public ColorTableStage(ColorStorage colorStorage, int newRed, int newGreen, int newBlue) {
        this.colorStorage = colorStorage;
        this.newRed = newRed;
        this.newGreen = newGreen;
        this.newBlue = newBlue;

        setTitle("Stored Colors");

        tableView = new TableView<>();
        // Runs before any column exists, so it relies only on colorStorage and the candidate
        // fields, which must already be assigned above.
        updateTableItems();
        // A fixed row height of 30 leaves room for the 26-pixel sample rectangles drawn in the
        // color column.
        tableView.setFixedCellSize(30);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

      // Name Column
      TableColumn<ColorEntry, String> nameColumn = new TableColumn<>("Name");
      nameColumn.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
      // Min, pref and max are equal so the column cannot resize; the header's ColumnConstraints
      // repeat these exact widths, and the two must be changed together.
      nameColumn.setPrefWidth(250);
      nameColumn.setMinWidth(250);
      nameColumn.setMaxWidth(250);

      // Red Column
      TableColumn<ColorEntry, Number> redColumn = new TableColumn<>("Red");
      redColumn.setCellValueFactory(cellData -> cellData.getValue().redProperty());
      redColumn.setPrefWidth(50);
      redColumn.setMinWidth(50);
      redColumn.setMaxWidth(50);
      redColumn.setStyle("-fx-alignment: CENTER;");

      // Green Column
      TableColumn<ColorEntry, Number> greenColumn = new TableColumn<>("Green");
      greenColumn.setCellValueFactory(cellData -> cellData.getValue().greenProperty());
      greenColumn.setPrefWidth(50);
      greenColumn.setMinWidth(50);
      greenColumn.setMaxWidth(50);
      greenColumn.setStyle("-fx-alignment: CENTER;");

      // Blue Column
      TableColumn<ColorEntry, Number> blueColumn = new TableColumn<>("Blue");
      blueColumn.setCellValueFactory(cellData -> cellData.getValue().blueProperty());
      blueColumn.setPrefWidth(50);
      blueColumn.setMinWidth(50);
      blueColumn.setMaxWidth(50);
      blueColumn.setStyle("-fx-alignment: CENTER;");

      // Delta (Difference) Column
      TableColumn<ColorEntry, Number> deltaColumn = new TableColumn<>("Δ");
      // Reads the candidate fields at the time a cell is evaluated, so values set by updateColor
      // apply after the refresh. Example: stored (10,20,30) against candidate (13,24,30) gives
      // sqrt(9+16+0) = 5.0; a distance of 5.4772 becomes 547.72, rounds to 548 and shows as 5.48.
      deltaColumn.setCellValueFactory(cellData -> {
          if (this.newRed >= 0 && this.newGreen >= 0 && this.newBlue >= 0) {
              ColorEntry color = cellData.getValue();
              double delta = Math.sqrt(
                      Math.pow(color.getRed() - this.newRed, 2) +
                              Math.pow(color.getGreen() - this.newGreen, 2) +
                              Math.pow(color.getBlue() - this.newBlue, 2)
              );
              return new ReadOnlyDoubleWrapper(Math.round(delta * 100.0) / 100.0);
          }
          return new ReadOnlyDoubleWrapper(0.0);
      });
      deltaColumn.setPrefWidth(50);
      deltaColumn.setMinWidth(50);
      deltaColumn.setMaxWidth(50);
      deltaColumn.setStyle("-fx-alignment: CENTER;");

      // Color Column
      TableColumn<ColorEntry, Void> colorColumn = new TableColumn<>("Color Sample");
      // The column's value type is Void, so each cell draws the color of its row's item instead of
      // a cell value.
      colorColumn.setCellFactory(column -> new TableCell<>() {
          private final Rectangle rectangle = new Rectangle();

          @Override
          protected void updateItem(Void item, boolean empty) {
              super.updateItem(item, empty);
              // Cells are reused for rows beyond the data; clearing the graphic keeps a stale
              // rectangle from showing on an empty row.
              if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                  setGraphic(null);
              } else {
                  ColorEntry colorEntry = getTableRow().getItem();
                  rectangle.setFill(colorEntry.getColor());
                  // Width follows the column width less 2 pixels; calling bind again on a reused
                  // cell replaces its earlier binding.
                  rectangle.widthProperty().bind(getTableColumn().widthProperty().subtract(2));
                  rectangle.setHeight(26);
                  setGraphic(rectangle);
                  setAlignment(Pos.CENTER);
              }
          }
      });
      colorColumn.setPrefWidth(90);
      colorColumn.setMinWidth(90);
      colorColumn.setMaxWidth(90);

      // Delete Column
      TableColumn<ColorEntry, Void> deleteColumn = new TableColumn<>("Delete");
      deleteColumn.setCellFactory(column -> new TableCell<>() {
          private final Button deleteButton = new Button("Delete");

          @Override
          protected void updateItem(Void item, boolean empty) {
              super.updateItem(item, empty);
              if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                  setGraphic(null);
              } else {
                  ColorEntry colorEntry = getTableRow().getItem();
                  // The handler is set on every update so it captures the entry this reused cell
                  // currently shows. The removal is saved before updateTableItems reloads, so the
                  // table reflects the deletion.
                  deleteButton.setOnAction(e -> {
                      colorStorage.getColors().remove(colorEntry);  // Remove the color entry
                      colorStorage.saveColors();  // Persist the changes
                      updateTableItems();  // Update table view
                  });
                  setGraphic(deleteButton);
                  setAlignment(Pos.CENTER);
              }
          }
      });
      deleteColumn.setPrefWidth(80);
      deleteColumn.setMinWidth(80);
      deleteColumn.setMaxWidth(80);

      // Add columns to the TableView
      tableView.getColumns().addAll(nameColumn, redColumn, greenColumn, blueColumn, deltaColumn, colorColumn, deleteColumn);

        // Create a new GridPane to replicate the column structure
        header = new GridPane();
        header.setHgap(0);

      // Set column constraints to match the TableView column widths
      ColumnConstraints nameCol = new ColumnConstraints(250, 250, 250, Priority.NEVER, HPos.CENTER, false);
      ColumnConstraints redCol = new ColumnConstraints(50, 50, 50, Priority.NEVER, HPos.CENTER, false);
      ColumnConstraints greenCol = new ColumnConstraints(50, 50, 50, Priority.NEVER, HPos.CENTER, false);
      ColumnConstraints blueCol = new ColumnConstraints(50, 50, 50, Priority.NEVER, HPos.CENTER, false);
      ColumnConstraints deltaCol = new ColumnConstraints(50, 50, 50, Priority.NEVER, HPos.CENTER, false);
      ColumnConstraints colorCol = new ColumnConstraints(90, 90, 90, Priority.NEVER, HPos.CENTER, false);
      ColumnConstraints deleteCol = new ColumnConstraints(80, 80, 80, Priority.NEVER, HPos.CENTER, false);

      header.getColumnConstraints().addAll(nameCol, redCol, greenCol, blueCol, deltaCol, colorCol, deleteCol);

      // Initialize labels and swatch
      nameField = new TextField(((newRed >= 0)?("Color_" + colorStorage.getColors().size()):("")));
      // Header controls are set slightly narrower than their columns (246 against 250, 46 against
      // 50).
      nameField.setPrefWidth(246);
      GridPane.setHalignment(nameField, HPos.CENTER);
      GridPane.setMargin(nameField, new Insets(0,5,0,5));

      redLabel = new Label((newRed >= 0)?(String.valueOf(newRed)):(""));
      redLabel.setPrefWidth(46);
      redLabel.setAlignment(Pos.CENTER);
      GridPane.setHalignment(redLabel, HPos.CENTER);

      greenLabel = new Label((newGreen >= 0)?(String.valueOf(newGreen)):(""));
      greenLabel.setPrefWidth(46);
      greenLabel.setAlignment(Pos.CENTER);
      GridPane.setHalignment(greenLabel, HPos.CENTER);


      blueLabel = new Label((newBlue >= 0)?(String.valueOf(newBlue)):(""));
      blueLabel.setPrefWidth(46);
      blueLabel.setAlignment(Pos.CENTER);
      GridPane.setHalignment(blueLabel, HPos.CENTER);


      // Empty filler for the Δ column, so the swatch and add button land in grid columns 5 and 6.
      Label deltaPlaceholder = new Label("");
      deltaPlaceholder.setPrefWidth(46);
      GridPane.setHalignment(deltaPlaceholder, HPos.CENTER);

      // 86 by 20 pixels; it is filled only when every candidate component is zero or more.
      swatch = new Rectangle(90 - 4, 20);
      if (newRed >= 0 && newGreen >= 0 && newBlue >= 0)
          swatch.setFill(Color.rgb(newRed, newGreen, newBlue));
      GridPane.setHalignment(swatch, HPos.CENTER);

      // "Add" Button
      Button addButton = new Button("Add");
      addButton.setPrefWidth(76);
      addButton.setMinWidth(76);
      addButton.setMaxWidth(76);
      GridPane.setHalignment(addButton, HPos.CENTER);
      addButton.setOnAction(e -> {
          String name = nameField.getText();

          // Ignores blank or whitespace-only names and does nothing without a candidate. It reads
          // the fields rather than the constructor arguments, so a color set through updateColor
          // is the one added.
          if (name.trim().isEmpty() || this.newRed < 0 || this.newGreen < 0 || this.newBlue < 0) {
              return;
          }

          // Create new ColorEntry and add to storage
          colorStorage.addColor(new ColorEntry(name, this.newRed, this.newGreen, this.newBlue));
          // Reloads and re-sorts so the new entry appears in its distance order; the suggested
          // name then uses the new count.
          updateTableItems();  // Refresh table

          // Update the label dynamically
          nameField.setText("Color_" + colorStorage.getColors().size());
      });


      // Add components to the header GridPane
      header.add(nameField, 0, 0);
      header.add(redLabel, 1, 0);
      header.add(greenLabel, 2, 0);
      header.add(blueLabel, 3, 0);
      header.add(deltaPlaceholder, 4, 0); // Placeholder for delta column
      header.add(swatch, 5, 0);
      header.add(addButton, 6, 0);

      // Add the header and TableView to the layout
      VBox root = new VBox(10);
      root.setPadding(new Insets(10,0,10,0));
      // The header appears only if a candidate was given; updateColor inserts it at the top
      // otherwise.
      if(newRed >= 0 && newGreen >= 0 && newBlue >= 0) root.getChildren().add(header);
      root.getChildren().add(tableView);

      Scene scene = new Scene(root, 623 + 16, 400);
        setScene(scene);
        setAlwaysOnTop(true);
    }

    public ColorTableStage(ColorStorage colorStorage) {
      // The -1 values mean no candidate, so the window opens with no header and rows in storage
      // order.
      this(colorStorage, -1, -1, -1);
    }

    /**
     * Each component must be within 0 to 255, since Color.rgb throws otherwise. The three labels
     * are updated before that call.
     */
    public void updateColor(int red, int green, int blue) {
        newRed = red;
        newGreen = green;
        newBlue = blue;
        redLabel.setText(String.valueOf(red));
        greenLabel.setText(String.valueOf(green));
        blueLabel.setText(String.valueOf(blue));
        swatch.setFill(Color.rgb(red, green, blue));
        nameField.setText("Color_" + colorStorage.getColors().size());

        // Show the header row if the stage was opened without a color
        if(!getScene().getRoot().getChildrenUnmodifiable().contains(header)) {
            ((VBox)(getScene().getRoot())).getChildren().add(0, header);
        }


        // Re-sort the table by distance to the new color
        updateTableItems();
    }


    private void updateTableItems() {
      // Reload colors from storage each time table is updated
      colorStorage.reloadColors();

      ObservableList<ColorEntry> sortedColors;

      if (newRed >= 0 && newGreen >= 0 && newBlue >= 0) {
          // A separate list, so sorting does not reorder the storage's own list; the else branch
          // shows the storage list as it is.
          sortedColors = FXCollections.observableArrayList(colorStorage.getColors());

          // Ascending distance puts the nearest color first; List.sort is stable, so equal
          // distances keep storage order. With candidate (0,0,0), (3,4,0) at 5 comes before
          // (0,0,10) at 10.
          sortedColors.sort(Comparator.comparingDouble(color -> {
              return Math.sqrt(
                      Math.pow(color.getRed() - newRed, 2) +
                              Math.pow(color.getGreen() - newGreen, 2) +
                              Math.pow(color.getBlue() - newBlue, 2)
              );
          }));
      } else {
          // If no RGB is set, show table in default order
          sortedColors = colorStorage.getColors();
      }

      tableView.setItems(sortedColors);
      // Forces the cells to recompute, so Δ values update even when the same list is set again
      // after only the candidate changed.
      tableView.refresh();
  }

}
