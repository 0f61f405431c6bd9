import java.util.List;
import java.util.Optional;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Tells that the numbered boxes found on the shown image changed; an empty list means none.
 */
public class DataUpdateEventBBoxes extends Event {
    public static final EventType<DataUpdateEventBBoxes> DATA_UPDATE_BBOXES = new EventType<>(Event.ANY, "DATA_UPDATE_BBOXES");

    private final Optional<List<Integer>> bboxOrder;

    public DataUpdateEventBBoxes(Optional<List<Integer>> bboxOrder) {
        super(DATA_UPDATE_BBOXES);
        this.bboxOrder = bboxOrder;
    }

    public Optional<List<Integer>> getBboxOrder() {
        return bboxOrder;
    }
}
