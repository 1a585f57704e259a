/*
 * Base class for the app's intent services. It opens URL connections with a User-Agent built from
 * the app name, installed version name and Android release, and posts form bodies through them. It
 * also reads the favorite vendor identifiers from the content provider for subclasses to use.
 */
package com.jallerel.streetfood.shared.services;

import android.app.IntentService;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public abstract class StreetFoodIntentService extends IntentService {
    public StreetFoodIntentService(String name) {
        super(name);
    }

    /**********
     * Set the user agent when fetching data.
     */
    private static final String USER_AGENT = "User-Agent";
    /**
     * Returns null if the package lookup fails. Null then appears as "null" in the user agent.
     */
    private String getApplicationVersionName() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }
    /**
     * The connection is returned unconnected, so callers can still set more properties before
     * sending. The header has the form name/version Android/release.
     */
    protected URLConnection getURLConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        String userAgentString = getResources().getText(R.string.app_name).toString() + "/" + getApplicationVersionName() + " Android/" + Build.VERSION.RELEASE;
        connection.setRequestProperty(USER_AGENT, userAgentString);

        return connection;
    }

    /**
     * Posts a form-encoded body to the URL and waits for the server's answer.
     */
    protected void postForm(String urlString, String form) throws IOException {
        // A null form is sent as an empty body. getResponseCode blocks until the server answers;
        // the status is not checked, and the connection is then closed.
        HttpURLConnection connection = (HttpURLConnection) getURLConnection(urlString);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream body = connection.getOutputStream();
        body.write((form == null ? "" : form).getBytes("UTF-8"));
        body.close();
        connection.getResponseCode();
        connection.disconnect();
    }

    /**
     * Returns one identifier per favorites row, from the first projected column, or an empty array
     * when there are none. The cursor is closed before returning.
     */
    protected String[] getFavorites() {
        ArrayList<String> favoriteVendors_ArrayList = new ArrayList<String>();

        Cursor favoriteVendors = 
                getContentResolver().query(ScheduleContentProvider.FAVORITES_URI, new String[] {"vendor"}, null, null, null);
        if (favoriteVendors.moveToFirst()) {
            do {
                favoriteVendors_ArrayList.add(favoriteVendors.getString(0));
            } while (favoriteVendors.moveToNext());
        }
        favoriteVendors.close();

        String[] favoriteVendors_StringArray = new String[favoriteVendors_ArrayList.size()];
        favoriteVendors_StringArray = favoriteVendors_ArrayList.toArray(favoriteVendors_StringArray);
        return favoriteVendors_StringArray;
    }
}
