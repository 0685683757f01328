/*
 * Lists users in a load-more RecyclerView through BaseAutoLoadMoreAdapter, with two row layouts.
 * getItemViewType picks the layout from whether the user's icon is null, onCreateBaseViewHolder
 * inflates the matching holder, and onBindBaseViewHolder checks the type again before casting.
 * Rows with an icon show an avatar and the name; rows without one show only the name.
 */
package com.draviria.android.whiteandroid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.BaseActivity;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ToSomebodyAdapter extends BaseAutoLoadMoreAdapter<UserInfo> {
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_CUSTOM = 0;

    public ToSomebodyAdapter(BaseActivity activity, WrapRecyclerView recyclerView, ArrayList<UserInfo> data) {
        super(activity, recyclerView, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        BaseHolder holder;

        // Any view type other than TYPE_NORMAL gets the custom, name-only layout.
        if (TYPE_NORMAL == viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_to_somebody, parent, false);
            holder = new NormalHolder(view);
        } else {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_to_somebody_custom, parent, false);
            holder = new CustomlHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // mData and mActivity come from BaseAutoLoadMoreAdapter.
        UserInfo userInfo = mData.get(position);

        // The type is worked out again from the same data, so the cast matches the holder created
        // for that type; an empty icon string is not null and still counts as TYPE_NORMAL.
        if (TYPE_NORMAL == getItemViewType(position)) {
            NormalHolder normalHolder = (NormalHolder) holder;
            ImageLoader.getInstance().displayImage(userInfo.icon,
                    normalHolder.civ_avatar, DisplayImageOptionsFactory.getDisplayImageOptions(R.drawable.ic_default_avatar));
            normalHolder.tv_username.setText(userInfo.username);
        } else {
            CustomlHolder customlHolder = (CustomlHolder) holder;
            customlHolder.tv_username.setText(userInfo.username);
        }
    }

    @Override
    public int getItemHeight(RecyclerView.ViewHolder holder) {
        // Every row reports the same height from the dimension resource, whatever its type.
        return mActivity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
    }

    @Override
    public int getItemViewType(int position) {
        // Only a null icon selects TYPE_CUSTOM (0); any other value gives TYPE_NORMAL (1).
        return (null == mData.get(position).icon) ? TYPE_CUSTOM : TYPE_NORMAL;
    }

    /**
     * Common base of both row holders; it looks up iv_selected, which both row layouts are
     * expected to contain.
     */
    class BaseHolder extends BaseViewHolder {
        View itemView;
        ImageView iv_selected;

        public BaseHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iv_selected = (ImageView) itemView.findViewById(R.id.iv_selected);
        }
    }

    class NormalHolder extends BaseHolder {
        CircleImageView civ_avatar;
        TextView tv_username;

        public NormalHolder(View itemView) {
            super(itemView);
            civ_avatar = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
        }
    }

    class CustomlHolder extends BaseHolder {
        TextView tv_username;

        public CustomlHolder(View itemView) {
            super(itemView);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
        }
    }
}
