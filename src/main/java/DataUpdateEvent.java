import java.util.List;
import java.util.Optional;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Tells that settings changed. The slots follow the order of dataModel's settings; a sender fills
 * only the slots of the values it owns and leaves the others empty.
 */
public class DataUpdateEvent extends Event {
    public static final EventType<DataUpdateEvent> DATA_UPDATE = new EventType<>(Event.ANY, "DATA_UPDATE");

    private final List<Optional<?>> values;

    public DataUpdateEvent(Optional<Boolean> ddBypass, Optional<String> ddTgl, Optional<String> bgTgl,
            Optional<String> pThresh, Optional<String> pRotI, Optional<String> pRotF, Optional<String> pPad,
            Optional<String> dThresh, Optional<String> dTol, Optional<String> dMin, Optional<String> dMax,
            Optional<Boolean> oCoreName, Optional<Boolean> oIncPrefix, Optional<Boolean> oIncCore,
            Optional<Boolean> oIncSuffix, Optional<String> oPrefix, Optional<String> oCore,
            Optional<String> oSuffix, Optional<String> oSep1, Optional<String> oSep2,
            Optional<String> oFileFormat, Optional<String> oResizeOpt, Optional<String> oResizeSize,
            Optional<Boolean> oOverwrite, Optional<Boolean> oOutput, Optional<String> oOutputLoc) {
        super(DATA_UPDATE);
        values = List.of(ddBypass, ddTgl, bgTgl, pThresh, pRotI, pRotF, pPad, dThresh, dTol, dMin, dMax,
                oCoreName, oIncPrefix, oIncCore, oIncSuffix, oPrefix, oCore, oSuffix, oSep1, oSep2,
                oFileFormat, oResizeOpt, oResizeSize, oOverwrite, oOutput, oOutputLoc);
    }

    /**
     * The 26 slots, in the order of the constructor.
     */
    public List<Optional<?>> getValues() {
        return values;
    }
}
