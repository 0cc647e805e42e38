package cameralibrary.a;

/**
 * Click on one of the camera screen's side buttons.
 */
public interface ClickListener {
    void onClick();
}
