/*
 * Builds a mailto SENDTO intent carrying the address, subject and body, and starts it from the
 * given context.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the user's mail app on a message to one address.
 */
public class EmailIntents
{
    public static void sendEmail(Context context, String address, String subject, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Starting an activity from a context that is not an activity needs NEW_TASK; without it
        // startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // With no app that handles mailto, ActivityNotFoundException reaches the caller.
        context.startActivity(intent);
    }
}
