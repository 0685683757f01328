/*
 * Shows the images of one album directory in a four-column grid, titled with the directory's last
 * path segment. The directory arrives as a serializable intent extra. onCreate reads it before
 * initView, because initView dereferences it for both the title and the adapter's image list.
 */
package com.draviria.android.whiteandroid.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.adapter.ImageGridAdapter;
import com.draviria.android.whiteandroid.bean.AlbumDirectory;

import java.io.File;

public class ImageGridViewActivity extends BaseActivity {
    /**
     * Intent extra key that callers must fill with an AlbumDirectory. Without it, mDir is null and
     * initView fails.
     */
    public static final String ALBUM_DIRECTORY = "album_directory";
    RecyclerView recycle_view;
    TextView tv_title;

    ImageGridAdapter mAdapter;

    AlbumDirectory mDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid_view);

        mDir = (AlbumDirectory) getIntent().getSerializableExtra(ALBUM_DIRECTORY);

        initView();
    }

    @Override
    public void setStatusColor() {
        mStatusBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bg_toolbar_black));
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        // File.getName keeps only the last path segment, so "/sdcard/DCIM/Camera" is shown as
        // "Camera".
        tv_title.setText(new File(mDir.directoryPath).getName());

        recycle_view = (RecyclerView) findViewById(R.id.recycle_view);
        mAdapter = new ImageGridAdapter(this, mDir.images);

        // Sets four images per row.
        recycle_view.setLayoutManager(new GridLayoutManager(this, 4));
        recycle_view.setAdapter(mAdapter);

    }
}
