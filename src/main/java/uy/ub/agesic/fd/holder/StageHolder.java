package uy.ub.agesic.fd.holder;

import javafx.event.Event;
import javafx.stage.Stage;

/**
 * The window that signing closes and the event that started signing, both set by
 * ClientService.firmar. One instance, like ProcesoHolder.
 */
public class StageHolder {

    private Stage stage;
    private Event event;

    private StageHolder() {
    }

    public static StageHolder getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        public static final StageHolder instance = new StageHolder();
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
