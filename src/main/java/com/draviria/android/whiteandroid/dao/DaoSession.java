/*
 * Gives one session its own CardDao, configured from DaoMaster's shared config map with the
 * identity scope the caller chose, and registers it for the session's generic entity calls.
 */
package com.draviria.android.whiteandroid.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds the DAOs of one session (greenDAO 2.1 form).
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cardDaoConfig;

    private final CardDao cardDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives each session its own identity scope, and leaves the shared config in
        // DaoMaster's map unchanged for other sessions.
        cardDaoConfig = daoConfigMap.get(CardDao.class).clone();
        cardDaoConfig.initIdentityScope(type);

        cardDao = new CardDao(cardDaoConfig, this);

        // After this, session-level entity calls on a Card are routed to cardDao.
        registerDao(Card.class, cardDao);
    }

    public CardDao getCardDao() {
        return cardDao;
    }
}
