/*
 * Shows album images as square cells in a four-column grid, loaded from local file paths, and
 * opens CropActivity with the tapped image's path. The constructor copies the caller's entries
 * into the adapter's own list, so later changes to the caller's list are not seen. Each bind
 * resizes the cell, starts the image load and attaches a click handler bound to that position.
 */
package com.draviria.android.whiteandroid.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.CropActivity;
import com.draviria.android.whiteandroid.bean.AlbumImage;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageHolder> {
    /**
     * Owned by the adapter and filled once in the constructor; getItemCount and every bind read
     * it.
     */
    private ArrayList<AlbumImage> mData = new ArrayList<>();
    private Context mContext;

    public ImageGridAdapter(Context context, ArrayList<AlbumImage> data) {
        mContext = context;
        mData.addAll(data);
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.grid_item_image, parent, false);
        return new ImageHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, final int position) {
        // Cell side is the screen width less 9, split four ways with integer division; for a 1080
        // px screen that is 1071 / 4 = 267 px.
        int imageSize = (ScreenUtil.getWidth(mContext) - 9) / 4;
        // The cast needs the image's parent in grid_item_image to be a FrameLayout, or binding
        // throws ClassCastException; the params object is changed in place rather than set again.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.iv_image.getLayoutParams();
        params.width = imageSize;
        params.height = imageSize;

        String uri = "file://" + mData.get(position).path;
        ImageLoader.getInstance().displayImage(uri, holder.iv_image, DisplayImageOptionsFactory.getDisplayImageOptions(0));

        holder.iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position was captured when the row was bound, so the path sent is the one
                // this cell showed at that time.
                Intent intent = new Intent(mContext, CropActivity.class);
                intent.putExtra("image", mData.get(position).path);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ImageHolder extends RecyclerView.ViewHolder {
        ImageView iv_image;
        View itemView;

        public ImageHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
        }
    }
}
