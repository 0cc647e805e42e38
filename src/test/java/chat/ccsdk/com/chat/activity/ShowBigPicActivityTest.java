/*
 * Drives ShowBigPicActivity through Robolectric the way a caller starts it. open builds a plain
 * host activity and calls ShowBigPicActivity.start with three paths and a shared view. It then
 * builds the viewer from the intent that start recorded. One test checks the paging position, the
 * one-based index label, and that clicking the page with the transition name finishes the viewer.
 * The other sends vertical drags into the PhotoViewContainer: a short one leaves the viewer open,
 * a long one finishes it.
 */
package chat.ccsdk.com.chat.activity;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.view.PhotoViewContainer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pictures shown full screen, paged from the one tapped; a tap or a drag closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowBigPicActivityTest {

    private static ShowBigPicActivity open(int index) {
        // setup takes the host through create, start and resume, so it can hold a content view and
        // start another activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View shared = new View(host);
        // The view handed to start as the last argument is attached to the host's window first.
        host.setContentView(shared);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                host.getFilesDir() + "/a.jpg", "http://127.0.0.1:9/b.png", host.getFilesDir() + "/c.jpg"));
        ShowBigPicActivity.start(host, paths, index, shared);
        // Robolectric does not launch started activities; the host's shadow records the intent,
        // and the viewer is built from it with all its extras.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ShowBigPicActivity activity = Robolectric.buildActivity(ShowBigPicActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void pagesFromTheIndexGivenAndATapCloses() {
        ShowBigPicActivity activity = open(1);
        ViewPager pager = activity.findViewById(R.id.vp_pics);

        // Index 1 of three paths: the pager holds all three pages, and the label counts from one,
        // so item 1 reads 2/3.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", ((TextView) activity.findViewById(R.id.tv_pic_index)).getText().toString());
        // The pager can hold neighbouring pages as children. The loop keeps the child whose
        // transition name is transition_view and falls back to the first child.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("transition_view".equals(ViewCompat.getTransitionName(pager.getChildAt(i)))) {
                page = pager.getChildAt(i);
            }
        }
        assertEquals("transition_view", ViewCompat.getTransitionName(page));

        // Without smooth scrolling the label changes to 3/3 at once. The page clicked afterwards
        // is still the tagged one found above.
        pager.setCurrentItem(2, false);
        assertEquals("3/3", ((TextView) activity.findViewById(R.id.tv_pic_index)).getText().toString());
        assertFalse(activity.isFinishing());
        page.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLongDragClosesAndAShortOneSpringsBack() {
        ShowBigPicActivity activity = open(0);
        PhotoViewContainer container = activity.findViewById(R.id.drag_container);
        int height = container.getHeight();
        assertTrue(height > 0);

        // A drag of a tenth of the height must leave the viewer open; a drag of half the height
        // must finish it.
        drag(container, height / 10);
        assertFalse(activity.isFinishing());
        drag(container, height / 2);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a down, two moves and an up, 10 ms apart, straight down from a quarter of the height.
     * With a height of 800 and a distance of 400, y goes 200, 400, 600.
     */
    private static void drag(View view, int distance) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + distance / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + distance, 0));
        idle();
    }
}
