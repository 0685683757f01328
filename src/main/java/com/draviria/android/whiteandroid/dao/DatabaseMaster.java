/*
 * Saves and reads draft cards in the local SQLite database named by DATABASE_NAME, through the
 * card DAO. Every method starts from getCardDao, which opens the database, wraps it in a master
 * and a new session, and returns that session's card DAO. saveDraft turns a call parameter into a
 * Card, and the two query methods select cards by takeId.
 */
package com.draviria.android.whiteandroid.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.utils.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DatabaseMaster
{
    public static final String DATABASE_NAME = "white_db";

    public static CardDao getCardDao(Context context)
    {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DATABASE_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        return daoSession.getCardDao();
    }

    public static long saveDraft(Context context, String takeId,CallHandlerParameter parameter, String thumbnailPath)
    {
        // Each field has a fixed width and is zero-padded, so these strings sort as text in time
        // order, which lets getDrafts order by Time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(Calendar.getInstance().getTime());
        // The first argument is null. Only textareas[0] is stored, so textareas must hold at least
        // one element or this line throws.
        Card card = new Card(null, takeId, parameter.username, parameter.themeName, parameter.imgUrl, thumbnailPath, parameter.videoUrl, parameter.assignTo, parameter.date, parameter.textareas[0].content, parameter.assignToTakeId, time);
        // The new-draft flag is set before the insert runs, so it is already set if the insert
        // throws.
        SharedPreferencesUtil.setHaveNewDraft(context,takeId,true);
        return DatabaseMaster.getCardDao(context).insert(card);
    }

    public static ArrayList<Card> getDrafts(Context context,String takeId)
    {
        CardDao cardDao = DatabaseMaster.getCardDao(context);
        ArrayList<Card> cards = null;
        try{
            // Newest first. If the query throws, the exception is swallowed and null is returned,
            // not an empty list.
            cards = (ArrayList<Card>)cardDao.queryBuilder().where(CardDao.Properties.TakeId.eq(takeId)).orderDesc(CardDao.Properties.Time).list();
        }catch(Exception e){
        }
        return cards;
    }

    public static long getDraftCount(Context context, String takeId)
    {
        CardDao cardDao = DatabaseMaster.getCardDao(context);
        // Counts the rows in the query itself without loading the cards.
        return cardDao.queryBuilder().where(CardDao.Properties.TakeId.eq(takeId)).count();
    }
}
