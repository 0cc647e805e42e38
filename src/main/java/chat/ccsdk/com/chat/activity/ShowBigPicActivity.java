/*
 * A full-screen pager over a list of picture paths passed in the intent, starting at a given
 * index. A page counter shows "n of count" and is hidden when there is only one picture. Tap, back
 * and drag-to-dismiss all lead to close(). close() plays the shared-element return only when the
 * pager is back on the start page, because only that page has the transition name.
 */
package chat.ccsdk.com.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.DragChangeListener;
import chat.ccsdk.com.chat.utils.ImageCache;
import chat.ccsdk.com.chat.view.PhotoViewContainer;

import java.util.ArrayList;

/**
 * Full-screen pictures (local paths or URLs), paged from the index given. The picture first shown
 * is the shared element "transition_view" of the view it was opened from; a tap or a drag away
 * closes the screen, back into that view while the same picture is shown.
 */
public class ShowBigPicActivity extends AppCompatActivity {
    private static final String KEY_PIC_LIST = "key_pic_list";
    private static final String KEY_PIC_INDEX = "key_pic_index";

    private ViewPager pager;
    /**
     * The index the screen was opened at. It marks the one page that has the transition name, and
     * close() compares against it.
     */
    private int startIndex;

    public static void start(Activity activity, ArrayList<String> paths, int index, View sharedView) {
        Intent intent = new Intent(activity, ShowBigPicActivity.class);
        intent.putStringArrayListExtra(KEY_PIC_LIST, paths);
        intent.putExtra(KEY_PIC_INDEX, index);
        // A null view starts the activity without a scene transition.
        Bundle options = sharedView == null ? null : ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, sharedView, "transition_view").toBundle();
        ActivityCompat.startActivity(activity, intent, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_pic);
        final ArrayList<String> paths = getIntent().getStringArrayListExtra(KEY_PIC_LIST);
        // A missing list counts as zero pictures, so the pager has no pages and instantiateItem,
        // which reads paths, is never called.
        final int count = paths == null ? 0 : paths.size();
        // The index defaults to 0 when none is given. It is not checked against count.
        startIndex = getIntent().getIntExtra(KEY_PIC_INDEX, 0);
        final TextView indexText = findViewById(R.id.tv_pic_index);
        pager = findViewById(R.id.vp_pics);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is fixed when the screen is created, so the list is not expected to
                // change afterwards.
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own ImageView, so the page view is also the key object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (position == startIndex) {
                    // Only this page carries the name, so the enter transition lands on the
                    // picture the user tapped.
                    ViewCompat.setTransitionName(imageView, "transition_view");
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
                ImageCache.loadImage(ShowBigPicActivity.this, paths.get(position), imageView);
                // The view is added to the container and also returned as the key, which matches
                // isViewFromObject and destroyItem.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages that are off screen are removed, and the pager recreates them later.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions start at 0, so the counter adds 1, e.g. the third of five pictures
                // shows 3 and 5.
                indexText.setText(getString(R.string.pic_index, position + 1, count));
            }
        });
        // Jumping without animation avoids scrolling past the pages before the start index.
        pager.setCurrentItem(startIndex, false);
        // The listener above does not fire for this first selection, so the counter is set by hand
        // once.
        indexText.setText(getString(R.string.pic_index, pager.getCurrentItem() + 1, count));
        indexText.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        ((PhotoViewContainer) findViewById(R.id.drag_container)).setOnDragChangeListener(new DragChangeListener() {
            @Override
            public void onDragDismiss() {
                close();
            }

            @Override
            public void onDragChange(int dy, float scale, float fraction) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Returns through the shared element only from the picture it came from; from another one the
     * element would fly back into the wrong row.
     */
    private void close() {
        if (pager.getCurrentItem() == startIndex) {
            supportFinishAfterTransition();
        } else {
            finish();
        }
    }
}
