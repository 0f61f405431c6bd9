/**
 * Hands the one mainController that the main window uses to every other class.
 */
public class mainControllerSingleton {
    private static final mainControllerSingleton instance = new mainControllerSingleton();
    private mainController mainControllerInstance;

    private mainControllerSingleton() {
    }

    public static mainControllerSingleton getInstance() {
        return instance;
    }

    public void setMainControllerInstance(mainController mainControllerInstance) {
        this.mainControllerInstance = mainControllerInstance;
    }

    public mainController getMainControllerInstance() {
        return mainControllerInstance;
    }
}
