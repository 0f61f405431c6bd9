/*
 * Holds a named colour as four JavaFX properties, one text and three integer channels, so views
 * can bind to each part while the plain getters and setters serve JSON mapping. getColor builds a
 * JavaFX Color from the three channels on each call.
 */
import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

/**
 * A named colour of the colour table. Jackson reads and writes it as {"name", "red", "green",
 * "blue"}.
 */
public class ColorEntry {
    private final StringProperty name = new SimpleStringProperty();
    private final IntegerProperty red = new SimpleIntegerProperty();
    private final IntegerProperty green = new SimpleIntegerProperty();
    private final IntegerProperty blue = new SimpleIntegerProperty();

    /**
     * Needed to build an empty entry and then fill it through the setters; until then the name is
     * null and each channel is 0.
     */
    public ColorEntry() {
    }

    public ColorEntry(String name, int red, int green, int blue) {
        setName(name);
        setRed(red);
        setGreen(green);
        setBlue(blue);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public IntegerProperty redProperty() {
        return red;
    }

    public IntegerProperty greenProperty() {
        return green;
    }

    public IntegerProperty blueProperty() {
        return blue;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public int getRed() {
        return red.get();
    }

    public void setRed(int red) {
        this.red.set(red);
    }

    public int getGreen() {
        return green.get();
    }

    public void setGreen(int green) {
        this.green.set(green);
    }

    public int getBlue() {
        return blue.get();
    }

    public void setBlue(int blue) {
        this.blue.set(blue);
    }

    /**
     * Kept out of JSON, so only the four stored values are read and written.
     */
    @JsonIgnore
    public Color getColor() {
        // Color.rgb takes each channel in 0 to 255 and throws IllegalArgumentException outside it;
        // the setters do not check, so an out-of-range channel fails only here.
        return Color.rgb(getRed(), getGreen(), getBlue());
    }
}
