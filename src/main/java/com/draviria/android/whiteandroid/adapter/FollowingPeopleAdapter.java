/*
 * Lists followed users, each row with an avatar, a name and a follow switch. Tapping the avatar or
 * name opens WhiteListActivity with the row position and the user. Turning the switch off asks for
 * confirmation and then posts an unfollow request. Turning it on goes through
 * BindHintDialog.showOnFolow, and when that replies with code 1 the user is marked as followed and
 * posted on EventBus. In both cases the switch is put back at once and only moved to the new state
 * when the server reports code 1, and UserInfo.following is updated to match.
 */
package com.draviria.android.whiteandroid.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.BaseActivity;
import com.draviria.android.whiteandroid.activity.WhiteListActivity;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.widget.BindHintDialog;
import com.draviria.android.whiteandroid.widget.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class FollowingPeopleAdapter extends BaseAutoLoadMoreAdapter<UserInfo> {
    public FollowingPeopleAdapter(BaseActivity activity, WrapRecyclerView wrapRecyclerView, ArrayList<UserInfo> data) {
        super(activity, wrapRecyclerView, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mActivity).inflate(R.layout.list_item_following, parent, false);
        return new MyHolder(v);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        final UserInfo info = mData.get(position);
        // Only MyHolder rows are bound here; any other holder type gets nothing.
        if (holder instanceof MyHolder) {
            final MyHolder myHolder = (MyHolder) holder;
            myHolder.ll_avatar_username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, WhiteListActivity.class);
                    // position is the one captured when this row was bound, and the user is read
                    // from mData at click time.
                    intent.putExtra("position", position);
                    intent.putExtra("user_info", mData.get(position));
                    mActivity.startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(info.icon, myHolder.civ_avatar,
                    DisplayImageOptionsFactory.getDisplayImageOptions(R.drawable.ic_default_avatar));
            myHolder.tv_username.setText(info.username);
            myHolder.sb_follow.setSelected(info.following);
            // The tag lets the unfollow callback tell whether this switch still shows the same
            // user after recycling.
            myHolder.sb_follow.setTag(info);
            // A new confirmation dialog is built on every bind and bound to this row's user.
            final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.notice))
                    .setMessage(R.string.un_follow_dialog_msg)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unfollow(myHolder.sb_follow, info);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            myHolder.sb_follow.setOnStateChangeListener(new SwitchButton.OnStateChangeListener() {
                @Override
                public void onStateChange(boolean isSelected) {
                    // isSelected is the state the user just asked for; the switch is reverted here
                    // and only set to that state once the server answers with code 1.
                    if (!isSelected) {
                        myHolder.sb_follow.setSelected(true);
                        dialog.show();
                    } else {
                        myHolder.sb_follow.setSelected(false);
                        new BindHintDialog(mActivity).showOnFolow(info.take_id, new BindHintDialog.OnFollowListener() {
                            @Override
                            public void onSuccess(HttpUtil.ResponseMsg responseMsg, JSONObject ret) {
                                // Only code 1 counts as success; other codes and failures leave
                                // the switch off and info unchanged.
                                if (1 == responseMsg.code) {
                                    myHolder.sb_follow.setSelected(true);
                                    info.following = true;
                                    // The updated UserInfo is broadcast so other EventBus
                                    // subscribers can reflect the new follow state.
                                    EventBus.getDefault().post(info);
                                }
                            }

                            @Override
                            public void onFailure(Request request, IOException e) {

                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public int getItemHeight(RecyclerView.ViewHolder holder) {
        return mActivity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
    }

    /**
     * Needs a logged-in user: WhiteApplication.mUserInfo and its auth must be non-null, since both
     * are dereferenced to build the request.
     */
    private final void unfollow(final SwitchButton sb, final UserInfo userInfo) {
        HttpUtil.Parameters parameters = new HttpUtil.Parameters();
        parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
        parameters.put("to_take_id", userInfo.take_id);
        parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
        HttpUtil http = new HttpUtil(mActivity);
        http.post("https://app.example/api/friendships/destroy", parameters, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg responseMsg, JSONObject ret) {
                // As with following, only code 1 is taken as success; failures leave the switch
                // on.
                if (1 == responseMsg.code) {
                    // A recycled switch that shows another user now is left alone.
                    if (sb.getTag() == userInfo) sb.setSelected(false);
                    // following is cleared even when the switch was recycled, so the next bind of
                    // this user shows it off.
                    userInfo.following = false;
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {

            }
        });
    }

    class MyHolder extends BaseViewHolder {
        View itemView;
        LinearLayout ll_avatar_username;
        CircleImageView civ_avatar;
        TextView tv_username;
        SwitchButton sb_follow;

        public MyHolder(View itemView) {
            super(itemView);
            // Same object as the ViewHolder's own itemView, which this field hides.
            this.itemView = itemView;
            ll_avatar_username = (LinearLayout) itemView.findViewById(R.id.ll_avatar_username);
            civ_avatar = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
            sb_follow = (SwitchButton) itemView.findViewById(R.id.sb_follow);
        }
    }
}
