package com.norvotix.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import zendesk.support.Support;

/**
 * Opens the support pages: the help center, one of its articles, an answered request (which is
 * then marked read) or a new bug report by e-mail. The addresses are the strings
 * "support_help_center_url" (articles are below it by id) and "support_email".
 */
public class ZendeskSupportHelper
{
    private final Context context;

    public ZendeskSupportHelper(Context context)
    {
        this.context = context;
    }

    public void showHelpCenter(Context context)
    {
        open(context, string(context, "support_help_center_url"));
    }

    public void showArticle(Context context, long articleId)
    {
        String base = string(context, "support_help_center_url");
        open(context, base.isEmpty() ? "" : base + "/articles/" + articleId);
    }

    public void showRequestAndMarkRead(Context context, String requestId, int commentCount)
    {
        if (requestId != null) Support.INSTANCE.provider().requestProvider().markRequestAsRead(requestId, commentCount);
        String base = string(context, "support_help_center_url");
        open(context, base.isEmpty() || requestId == null ? base : base + "/requests/" + requestId);
    }

    public void sendBugReport(Context context)
    {
        String email = string(context, "support_email");
        if (email.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Bug report " + android.os.Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE);
        start(context, intent);
    }

    private static void open(Context context, String url)
    {
        if (url != null && !url.isEmpty()) start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent)
    {
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ignored)
        {
            // No browser or mail app on the device.
        }
    }

    private static String string(Context context, String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
