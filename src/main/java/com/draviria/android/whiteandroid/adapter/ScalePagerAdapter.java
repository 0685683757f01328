/*
 * Supplies pages of drawable resource images to ScaleViewPager, reusing convert views through a
 * view holder stored as the view's tag. Every newly inflated image view is also kept in
 * mImageViews, so releaseImageMemory can clear them all and loadImages can set each one again.
 * loadImages uses the position tag that getView sets on each image view before returning it. Taps
 * on an image are passed to an optional listener with the bound position.
 */
package com.draviria.android.whiteandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.widget.CastEventImageView;
import com.draviria.android.whiteandroid.widget.ScaleViewPager;

import java.util.ArrayList;

public class ScalePagerAdapter extends ScaleViewPager.RecyclingPagerAdapter {
    private Context mContext;
    private ArrayList<Integer> mData;
    /**
     * Scratch value that is only meaningful during one getView call, since each call overwrites
     * it.
     */
    private ViewHolder mViewHolder;
    private ArrayList<ImageView> mImageViews = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public ScalePagerAdapter(Context context, ArrayList<Integer> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        FrameLayout view = null;

        if (null == convertView) {
            mViewHolder = new ViewHolder();
            view = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_template, null);
            mViewHolder.ceiv_template = (CastEventImageView) view.findViewById(R.id.ceiv_template);
            // Added only on inflation, so the list grows with the number of distinct views
            // created, not with the page count.
            mImageViews.add(mViewHolder.ceiv_template);
            mViewHolder.cover = view.findViewById(R.id.cover);
            view.setTag(mViewHolder);
        } else {
            view = (FrameLayout) convertView;
            mViewHolder = (ViewHolder) view.getTag();
        }

        // The bound position is kept as the image view's tag for loadImages to use later.
        mViewHolder.ceiv_template.setTag(position);
        // A new listener replaces the old one on each bind, so a reused view reports its latest
        // position; if no listener is set, taps are ignored.
        mViewHolder.ceiv_template.setOnClickListener(new CastEventImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(position);
                }
            }
        });

        mViewHolder.ceiv_template.setImageResource(mData.get(position));

        return view;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void releaseImageMemory() {
        for (ImageView imageView : mImageViews) {
            // Resource id 0 clears the drawable without dropping the view from the list, so
            // loadImages can fill it again.
            imageView.setImageResource(0);
        }
    }

    /**
     * Reloads each view with the image of the position it was last bound to (its tag).
     */
    public void loadImages() {
        for (int i = 0; i < mImageViews.size(); i++) {
            // The tag is a position from the last bind; if mData has since shrunk below that
            // index, this throws IndexOutOfBoundsException.
            mImageViews.get(i).setImageResource(mData.get((Integer) mImageViews.get(i).getTag()));
        }
    }

    class ViewHolder {
        CastEventImageView ceiv_template;
        View cover;
    }
}
