/*
 * Shows pictures in a load-more RecyclerView, either as full-width list cards or as two-column
 * grid tiles depending on the scan mode. The mode is read when holders are created, and binding
 * branches on the holder's class, so holders made under one mode still bind after the mode
 * changes. List cards show a screen-width image, the owner's avatar and name, a time and the
 * title. On the signed-in user's own cards a public or private icon is added and the avatar does
 * not respond to taps; on other users' cards a tap on the avatar opens WhiteListActivity. Grid
 * tiles are square, and their size and margins come from the screen width.
 */
package com.draviria.android.whiteandroid.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.BaseActivity;
import com.draviria.android.whiteandroid.activity.WhiteListActivity;
import com.draviria.android.whiteandroid.bean.Picture;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.utils.ScreenUtil;
import com.draviria.android.whiteandroid.utils.TemplateUtil;
import com.draviria.android.whiteandroid.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class WhiteAdapter extends BaseAutoLoadMoreAdapter<Picture> {
    public static final int TYPE_TIMELINE = 1;
    public static final int TYPE_EXPLORE = 2;
    /**
     * Chooses which time field list cards show and whether grid tiles show the owner's name or a
     * time; set once in the constructor.
     */
    private int mType = TYPE_TIMELINE;

    public static final int SCAN_MODE_LIST = 1;
    public static final int SCAN_MODE_GRID = 2;
    private int mScanMode = SCAN_MODE_LIST;

    /**
     * Screen width read once at construction; it sets the list image height and is the base for
     * the grid tile size.
     */
    private int mScreenWidth;
    private Drawable ic_public;
    private Drawable ic_private;

    public WhiteAdapter(BaseActivity activity, WrapRecyclerView recyclerView, ArrayList<Picture> data, int type) {
        super(activity, recyclerView, data);
        mType = type;
        mScreenWidth = ScreenUtil.getWidth(activity);

        // Bounds are set here because setCompoundDrawables draws with the drawable's own bounds,
        // and without them the icon would have zero size.
        ic_public = mActivity.getResources().getDrawable(R.drawable.ic_public);
        ic_public.setBounds(0, 0, ic_public.getIntrinsicWidth(), ic_public.getIntrinsicHeight());
        ic_private = mActivity.getResources().getDrawable(R.drawable.ic_private);
        ic_private.setBounds(0, 0, ic_private.getIntrinsicWidth(), ic_private.getIntrinsicHeight());
    }

    @Override
    public BaseAutoLoadMoreAdapter.BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        BaseAutoLoadMoreAdapter.BaseViewHolder holder;

        // The choice comes from mScanMode at creation time; the viewType argument is not used.
        if (SCAN_MODE_LIST == mScanMode) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_timeline, parent, false);
            holder = new ListViewHolder(view);
        } else {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.grid_item_timeline, parent, false);
            holder = new GridViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        final Picture picture = mData.get(position);

        if (holder instanceof ListViewHolder) {
            ListViewHolder listViewHolder = (ListViewHolder) holder;
            // The cast needs iv_card's parent in list_item_timeline to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listViewHolder.iv_card.getLayoutParams();
            // The image height equals the screen width, for example 1080 px on a 1080 px wide
            // screen.
            params.height = mScreenWidth;
            final StringBuilder sb = new StringBuilder();
            // The URL is src with the query "?imageView/2/w/" and the screen width appended, for
            // example src + "?imageView/2/w/1080".
            sb.append(picture.src).append("?imageView/2/w/").append(ScreenUtil.getWidth(mActivity));
            ImageLoader.getInstance().displayImage(sb.toString(), listViewHolder.iv_card, DisplayImageOptionsFactory.getDisplayImageOptions(0));

            ImageLoader.getInstance().displayImage(picture.owner.icon,
                    listViewHolder.civ_avatar, DisplayImageOptionsFactory.getDisplayImageOptions(R.drawable.ic_default_avatar));
            listViewHolder.tv_username.setText(picture.owner.username);

            // Explore shows edit_time here, and the other types show create_time.
            if (TYPE_EXPLORE == mType) {
                listViewHolder.tv_time.setText(TimeUtil.getShortTime(mActivity, picture.edit_time));
            } else {
                listViewHolder.tv_time.setText(TimeUtil.getShortTime(mActivity, picture.create_time));
            }

            // For themes that TemplateUtil reports as vertical text, line breaks in the title
            // become spaces in the description line.
            if (TemplateUtil.isVirticalText(picture.theme_name)) {
                listViewHolder.tv_desc.setText(picture.title.replace("\n", " "));
            } else {
                listViewHolder.tv_desc.setText(picture.title);
            }

            // Needs WhiteApplication.mUserInfo to be set and its take_id to be non-null, or this
            // comparison throws.
            if (WhiteApplication.mUserInfo.take_id.equals(picture.owner.take_id)) {
                // A holder bound to another user's card before drops that owner's avatar click.
                listViewHolder.civ_avatar.setOnClickListener(null);
                listViewHolder.civ_avatar.setClickable(false);
                // A true status shows the public icon and false shows the private one.
                if (picture.status) {
                    listViewHolder.tv_time.setCompoundDrawables(null, null, ic_public, null);
                } else {
                    listViewHolder.tv_time.setCompoundDrawables(null, null, ic_private, null);
                }
            } else {
                // Clears any icon a reused holder kept from showing the user's own card.
                listViewHolder.tv_time.setCompoundDrawables(null, null, null, null);
                listViewHolder.civ_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, WhiteListActivity.class);
                        // Sends the position and owner captured at bind time.
                        intent.putExtra("position", position);
                        intent.putExtra("user_info", picture.owner);
                        mActivity.startActivity(intent);
                    }
                });
            }
        } else {
            GridViewHolder gridViewHolder = (GridViewHolder) holder;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gridViewHolder.iv_card.getLayoutParams();
            // getDimension gives a float in pixels, which is truncated to an int here.
            int margin = (int) mActivity.getResources().getDimension(R.dimen.grid_item_margin);
            // Two tiles and three margins fill each row; with a 1080 px screen and a 10 px margin,
            // (1080 - 30) / 2 = 525 px per tile.
            int itemSize = (mScreenWidth - 3 * margin) / 2;
            params.height = itemSize;
            params.width = itemSize;
            params.bottomMargin = margin;
            params.leftMargin = margin;

            // The time label matches the tile's width and left and bottom margins, so it lines up
            // under the image.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gridViewHolder.tv_time.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.bottomMargin = margin;
            layoutParams.leftMargin = margin;

            // Odd positions are the right-hand column. Only they add a right margin, which gives
            // the third margin of each row; a reused holder in the left column drops it.
            if (0 == (position + 1) % 2) {
                params.rightMargin = margin;
                layoutParams.rightMargin = margin;
            } else {
                params.rightMargin = 0;
                layoutParams.rightMargin = 0;
            }

            // Grid tiles load the plain src, without the width query used for list cards.
            ImageLoader.getInstance().displayImage(picture.src, gridViewHolder.iv_card, DisplayImageOptionsFactory.getDisplayImageOptions(0));
            // Explore tiles show the owner's name in the time label; other types show the creation
            // time.
            if (TYPE_EXPLORE == mType) {
                gridViewHolder.tv_time.setText(picture.owner.username);
            } else {
                gridViewHolder.tv_time.setText(TimeUtil.getShortTime(mActivity, picture.create_time));
            }
        }
    }

    /**
     * Applies only to holders created after this call; holders that already exist keep their
     * layout.
     */
    public void setScanMode(int mode) {
        mScanMode = mode;
    }

    public int getScanMode() {
        return mScanMode;
    }

    class ListViewHolder extends BaseAutoLoadMoreAdapter.BaseViewHolder {
        ImageView iv_card;
        CircleImageView civ_avatar;
        TextView tv_username;
        RelativeLayout rl_bottom;
        TextView tv_desc;
        TextView tv_time;

        public ListViewHolder(View view) {
            super(view);
            iv_card = (ImageView) view.findViewById(R.id.iv_card);
            civ_avatar = (CircleImageView) view.findViewById(R.id.civ_avatar);
            tv_username = (TextView) view.findViewById(R.id.tv_username);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            rl_bottom = (RelativeLayout) view.findViewById(R.id.rl_bottom);
            tv_desc = (TextView) view.findViewById(R.id.tv_desc);
        }
    }

    class GridViewHolder extends BaseAutoLoadMoreAdapter.BaseViewHolder {
        ImageView iv_card;
        TextView tv_time;

        public GridViewHolder(View v) {
            super(v);
            iv_card = (ImageView) v.findViewById(R.id.iv_card);
            tv_time = (TextView) v.findViewById(R.id.tv_time);
        }
    }
}
