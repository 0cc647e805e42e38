package cameralibrary.a;

/**
 * Errors of the camera widget.
 */
public interface ErrorListener {
    /** The camera failed for good; the screen should close. */
    void onError();

    /** Recording needs the microphone permission. */
    void onAudioPermissionError();

    /** The camera or recording permission is missing. */
    void onRecordPermissionError();

    /** The camera could not be opened. */
    void onOpenCameraError();
}
