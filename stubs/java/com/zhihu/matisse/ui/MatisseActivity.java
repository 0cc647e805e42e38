// Stand-in for Matisse's picker screen: a grid of the device's media of the chosen types (from
// MediaStore); taps select up to the maximum, "Apply" returns the chosen file paths.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.filter.Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends Activity {
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private final List<String> paths = new ArrayList<>();
    private final List<String> mimes = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private SelectionCreator.Spec spec;
    private Button apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spec = SelectionCreator.current;
        if (spec.orientation != -1) {
            setRequestedOrientation(spec.orientation);
        }
        loadMedia();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(spec.gridExpectedSize > 0 ? spec.gridExpectedSize : 240);
        grid.setAdapter(new MediaAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(position, (BaseAdapter) parent.getAdapter());
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        apply = new Button(this);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.isEmpty()) {
                    return;
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, selected));
                finish();
            }
        });
        root.addView(apply);
        updateApply();
        setContentView(root);
    }

    private void loadMedia() {
        boolean video = false;
        List<String> wanted = new ArrayList<>();
        for (MimeType type : spec.mimeTypes) {
            wanted.add(type.getMimeTypeName());
            video |= type.getMimeTypeName().startsWith("video/");
        }
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = getContentResolver().query(uri, columns, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                String mime = cursor.getString(1);
                if (path != null && wanted.contains(mime)) {
                    paths.add(path);
                    mimes.add(mime);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void toggle(int position, BaseAdapter adapter) {
        String path = paths.get(position);
        if (selected.remove(path)) {
            adapter.notifyDataSetChanged();
            updateApply();
            return;
        }
        for (Filter filter : spec.filters) {
            String reason = filter.filter(this, path, mimes.get(position));
            if (reason != null) {
                Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (selected.size() >= spec.maxSelectable) {
            Toast.makeText(this, "最多选择 " + spec.maxSelectable + " 个", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(path);
        adapter.notifyDataSetChanged();
        updateApply();
    }

    private void updateApply() {
        apply.setText("Apply (" + selected.size() + "/" + spec.maxSelectable + ")");
        apply.setEnabled(!selected.isEmpty());
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(MatisseActivity.this);
            int size = spec.gridExpectedSize > 0 ? spec.gridExpectedSize : 240;
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String path = paths.get(position);
            view.setAlpha(selected.contains(path) ? 0.5f : 1f);
            if (spec.imageEngine != null) {
                Uri uri = Uri.fromFile(new File(path));
                ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
                int thumb = (int) (size * spec.thumbnailScale);
                if ("image/gif".equals(mimes.get(position))) {
                    spec.imageEngine.loadGifThumbnail(MatisseActivity.this, thumb, placeholder, view, uri);
                } else {
                    spec.imageEngine.loadThumbnail(MatisseActivity.this, thumb, placeholder, view, uri);
                }
            }
            return view;
        }
    }
}
