/*
 * Builds an email from three string resources (recipient, subject and body), hands it to
 * EmailIntents.sendEmail, and only after that call returns records the send and the feature use
 * with Analytics, passing the address and subject as event details.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.content.res.Resources;

public class Email9768
{
    public void runIntent(Context activity)
    {
        Resources r = activity.getApplicationContext().getResources();

        String address = r.getString(R.string.Email9768_address);
        String subject = r.getString(R.string.Email9768_subject);
        String text = r.getString(R.string.Email9768_text);

        EmailIntents.sendEmail(activity, address, subject, text);

        Analytics.logEvent("Email", address, subject);
        Analytics.logFeatureUse("Email");
    }
}
