package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.jingchen.pulltorefresh.PullToRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Step 2: the card's "to" can be the typed name itself (a found user: EditCardActivityTest). */
public class EditToActivityTest extends ServerTest {

    @Test
    public void typedNameIsOfferedAsTheRecipient() throws Exception {
        signIn("1001", "alice-token");
        EditToActivity to = Robolectric.buildActivity(EditToActivity.class,
                new Intent().putExtra(EditToActivity.TO, "")).setup().get();
        ((EditText) to.findViewById(R.id.et_to)).setText("Grandma");
        to.findViewById(R.id.tv_search).performClick();
        RecyclerView list = (RecyclerView) ((PullToRefreshLayout) to.findViewById(R.id.ptrl)).getPullableView();
        waitFor(() -> list.getChildCount() > 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Grandma", shadowOf(to).getResultIntent().getStringExtra(EditToActivity.TO));
        assertNull(shadowOf(to).getResultIntent().getStringExtra(EditToActivity.TO_TAKE_ID));
    }
}
