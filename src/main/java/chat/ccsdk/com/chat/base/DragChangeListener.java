package chat.ccsdk.com.chat.base;

/**
 * Drag-to-dismiss events of a container view.
 */
public interface DragChangeListener {
    /**
     * The drag was released past the dismiss threshold.
     */
    void onDragDismiss();

    /**
     * @param dy       vertical distance dragged, in pixels
     * @param scale    scale the content is drawn at
     * @param fraction how far the drag is towards the threshold, 0 to 1
     */
    void onDragChange(int dy, float scale, float fraction);
}
