package com.draviria.android.whiteandroid.bean;

/**
 * One entry of the account status: the main (email) account or a bound SNS account.
 */
public class Account {
    /**
     * 0 Sina, 2 WeChat, 4 Facebook; 1 for the main account.
     */
    public int account_type;
    public String account_id;
    public String username;
    public boolean has_binded;
    /**
     * For the main account: whether its email has been activated.
     */
    public boolean active;
}
