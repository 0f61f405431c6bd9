import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.ImageView;

/**
 * Holds the image views of the main window under a name, so classes without a reference to the
 * controller can reach them.
 */
public class SharedContext {
    private static final SharedContext instance = new SharedContext();
    private final Map<String, ImageView> imageViews = new HashMap<>();

    private SharedContext() {
    }

    public static SharedContext getInstance() {
        return instance;
    }

    public void setImageView(String name, ImageView imageView) {
        imageViews.put(name, imageView);
    }

    public ImageView getImageView(String name) {
        return imageViews.get(name);
    }
}
