package cameralibrary.a;

/**
 * Errors of the camera widget.
 */
public interface c {
    /** The camera failed for good; the screen should close. */
    void a();

    /** Recording needs the microphone permission. */
    void b();

    /** The camera or recording permission is missing. */
    void c();

    /** The camera could not be opened. */
    void d();
}
