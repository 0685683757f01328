/*
 * Shows saved draft cards in an auto-loading list, each row with a local image, its text or a
 * placeholder, and a short time label; mActivity, mData and the holder base come from
 * BaseAutoLoadMoreAdapter.
 */
package com.draviria.android.whiteandroid.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.BaseActivity;
import com.draviria.android.whiteandroid.dao.Card;
import com.draviria.android.whiteandroid.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class DraftAdapter extends BaseAutoLoadMoreAdapter<Card> {
   public DraftAdapter(BaseActivity activity, WrapRecyclerView wrapRecyclerView, ArrayList<Card> datas) {
        super(activity, wrapRecyclerView, datas);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mActivity).inflate(R.layout.list_item_draft, parent, false);
        return new CardHolder(v);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        Card card = mData.get(position);
        CardHolder cardHolder = (CardHolder) holder;
        String imgUrl = null;
        if (!TextUtils.isEmpty(card.getThumbnailUrl())) {
            imgUrl = "file://" + card.getThumbnailUrl();
        } else if (!TextUtils.isEmpty(card.getImgUrl())) {
            imgUrl = "file://" + card.getImgUrl();
        }
        // With neither path set, the image loader clears the view, which may still show another
        // draft's image.
        ImageLoader.getInstance().displayImage(imgUrl, cardHolder.iv_image);
        // A draft with no text shows the draft_edit_unfinish string instead of an empty line.
        if (TextUtils.isEmpty(card.getContent())) {
            cardHolder.tv_content.setText(R.string.draft_edit_unfinish);
        } else {
            cardHolder.tv_content.setText(card.getContent());
        }
        // getShortTime formats card.getTime() with the activity as context.
        cardHolder.tv_time.setText(TimeUtil.getShortTime(mActivity, card.getTime()));
    }

    @Override
    public int getItemHeight(RecyclerView.ViewHolder holder) {
        // Every row reports the same height, read in pixels from the list_item_height dimension.
        return mActivity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
    }

    /**
     * The three views are looked up once per inflated row and reused on every bind.
     */
    class CardHolder extends BaseViewHolder {
        ImageView iv_image;
        TextView tv_content;
        TextView tv_time;
        public CardHolder(View itemView) {
            super(itemView);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
