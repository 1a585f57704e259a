/*
 * Builds a send intent from the stored text, subject and recipient arrays when clicked, then opens
 * a chooser titled with the given title so the user picks the app that shares it. Each null field
 * is simply left out of the intent.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.content.Intent;
import android.view.View;

public class ShareClickListener implements View.OnClickListener {
    private String title;
    private String text;
    private String subject;
    private String[] to;
    private String[] cc;

    public ShareClickListener(String title, String text, String subject, String[] to, String[] cc) {
        this.title = title;
        this.text = text;
        this.subject = subject;
        this.to = to;
        this.cc = cc;
    }

    @Override
    public void onClick(final View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        if (text != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (subject != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (to != null) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        }

        if (cc != null) {
            sendIntent.putExtra(Intent.EXTRA_CC, cc);
        }

        // The email type is set only when a to array is given; cc alone still yields text/plain.
        if (to != null) {
            sendIntent.setType("message/rfc822");
        }
        else {
            sendIntent.setType("text/plain");
        }

        view.getContext().startActivity(Intent.createChooser(sendIntent, title));
    }
}
