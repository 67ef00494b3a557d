package joy;

/**
 * Receives the JSON answer of a Joy SDK call.
 */
public interface JoyCallback {
    public void onCallback(String jsonStr);
}
