/*
 * Opens an app chooser for sending mail, using a mailto URI built from the recipient, an optional
 * subject and an optional body.
 */
package com.ls.iris.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailUtils {

  public static void sendEmail(Context context, String title, String to, String subject, String body) {

    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

    final StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("mailto:");
    stringBuilder.append(to);
    // The first query parameter takes "?" and a second takes "&", so with only a body the URI ends
    // in "?body=" followed by the body.
    if (subject != null) {
      stringBuilder.append("?subject=");
      stringBuilder.append(subject);
    }

    if (body != null) {
      stringBuilder.append(subject != null ? "&body=" : "?body=");
      stringBuilder.append(body);
    }

    emailIntent.setData(Uri.parse(stringBuilder.toString()));

    Intent intent = Intent.createChooser(emailIntent, title);
    context.startActivity(intent);
  }
}
