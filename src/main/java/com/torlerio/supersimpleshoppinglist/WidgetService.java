/*
 * Hands each collection-widget request to a ListProvider built from the application context and
 * the request intent, which then supplies the rows.
 */
package com.torlerio.supersimpleshoppinglist;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return (new ListProvider(this.getApplicationContext(), intent));
    }
}
