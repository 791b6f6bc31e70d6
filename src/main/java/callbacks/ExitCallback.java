package callbacks;

/**
 * Result of loading the exit screen's native ad (ExitAdTimer).
 */
public interface ExitCallback {
    void onLoaded();

    void onFailed();
}
