/*
 * Keeps the Context given at construction; it has no other members.
 */
package com.quasatec.notice.utils;

import android.content.Context;

public class NoticeListHandler {

    private Context context;

    public NoticeListHandler(Context context) {
        this.context = context;
    }

}
