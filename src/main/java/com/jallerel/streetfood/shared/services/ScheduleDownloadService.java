/*
 * Keeps the vendor and opening tables of the schedule content provider current. Each intent either
 * downloads a JSON schedule and replaces both tables in one batch, or recomputes the open/closed,
 * favorite and distance columns from the stored rows. It takes the first path only when the device
 * is online and the last successful download, stored in preferences, is older than the maximum
 * age. After each run it sets the next alarm through start only while preferences say the app is
 * in the foreground and the user interacted recently. The static location set through setLocation
 * feeds every distance computation.
 */
package com.jallerel.streetfood.shared.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.Constants;
import com.jallerel.streetfood.shared.misc.OpeningTimeRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDownloadService extends StreetFoodIntentService {

	/**********
	 * Member variables and constructor
	 * 
	 **********/
	protected static String TAG = "ScheduleDownloadService";

	/**
	 * Created in onCreate, which runs on the main thread, so runnables posted to it run there
	 * rather than on the worker thread that handles intents.
	 */
	protected Handler handler;

	protected AlarmManager alarmManager;

	protected SharedPreferences prefs;
	/**
	 * Used only by downloadSchedule to record when the last successful download finished.
	 */
	protected SharedPreferences.Editor prefsEditor;

	protected ConnectivityManager cm;
	
	protected ContentResolver contentResolver;
	
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public ScheduleDownloadService() {
		super(TAG);
	}

	/**
	 * Every field used by onHandleIntent is set here, before any intent is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		contentResolver = getContentResolver();
		
		prefs = getSharedPreferences(Constants.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		handler = new Handler();
	}
	
	/**
	 * Request code 0 with FLAG_CANCEL_CURRENT, followed by cancel, means a new call replaces any
	 * earlier pending alarm instead of adding another. ELAPSED_REALTIME does not wake the device,
	 * so a run due while it sleeps happens at the next wake.
	 */
	public static void start(Context context) {
		// Schedule the next run after the refresh interval
		long nextIntentStartTime = SystemClock.elapsedRealtime() + Constants.SCHEDULE_REFRESH_STATUS_INTERVAL;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent next = new Intent(context, ScheduleDownloadService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, next, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, nextIntentStartTime, pendingIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e(TAG, "Refreshing schedule");

		boolean isInternetConnected;
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		isInternetConnected = activeNetwork != null && 
                activeNetwork.isConnectedOrConnecting();

		// Long.MIN_VALUE as the default makes a schedule that was never downloaded count as too
		// old, so the first connected run always downloads.
		long lastDownloadFromInternetTime = prefs.getLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, Long.MIN_VALUE);
		boolean lastDownloadFromInternetTooOld = lastDownloadFromInternetTime < System.currentTimeMillis() - Constants.SCHEDULE_MAXIMUM_AGE;

		// When offline or still fresh, no network call is made and only the derived columns of the
		// stored rows are recomputed.
		if (isInternetConnected && lastDownloadFromInternetTooOld) {
			try {
				downloadSchedule();
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
			}
			catch (MalformedURLException e) {
				// On any download or database failure, the stored rows are kept and their derived
				// columns are recomputed, so open status keeps advancing with the clock.
				refreshExistingData();
				Log.e(TAG, e.getMessage());
			}
			catch (IOException e) {
				// The toast must be shown from the main thread, so it is posted through the
				// handler created in onCreate.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ScheduleDownloadService.this, R.string.connection_error, Toast.LENGTH_LONG).show();
					}
				});
				refreshExistingData();
				Log.e(TAG, e.getMessage());
			} catch (JSONException e) {
				refreshExistingData();
				Log.e(TAG, e.getMessage());
			} catch (RemoteException e) {
				refreshExistingData();
				Log.e(TAG, e.getMessage());
			} catch (OperationApplicationException e) {
				refreshExistingData();
				Log.e(TAG, e.getMessage());
			}
		}
		else {
			refreshExistingData();
		}
		
		// Decide if we need to keep refreshing the schedule
		boolean appInForeground = prefs.getBoolean(Constants.SHARED_PREFERENCES_APP_IN_FOREGROUND, false);
		// The interaction time is compared against elapsedRealtime. With the default of 0, the
		// time since boot is measured instead, so it counts as recent only shortly after boot.
		boolean lastUserInterfaceInteractionIsRecent = SystemClock.elapsedRealtime() - prefs.getLong(Constants.SHARED_PREFERENCES_LAST_USER_INTERFACE_INTERACTION, 0) < Constants.USER_IS_ACTIVE_IF_ELAPSED_SINCE_LAST_USER_INTERFACE_INTERACTION_LESS_THAN;
		// When false, no alarm is set and the refresh loop stops here.
		boolean runAgain = appInForeground && lastUserInterfaceInteractionIsRecent;
		
		if (runAgain) {
			// We need to run again
			start(this);
		}
		else {
			Log.e(TAG, "Pausing schedule refreshes");
		}
	}
	
	/**
	 * Only the first entry of the array decides the result; an empty array means closed. Its start
	 * and end are read in seconds and judged in the timezone given by a string resource.
	 */
	private boolean isOpenNow(JSONArray jsonOpenings) throws JSONException {
		boolean isOpenNow = false;
		if (jsonOpenings.length() != 0) {
			JSONObject nextOpening = jsonOpenings.getJSONObject(0);

			long startTimeSeconds = nextOpening.getLong("start");
			long endTimeSeconds = nextOpening.getLong("end");
			
			final OpeningTimeRange opening = new OpeningTimeRange(getResources().getString(R.string.timezone), startTimeSeconds, endTimeSeconds);
			isOpenNow = opening.isOpen();
		}
		return isOpenNow;
	}
	
	/**
	 * All three updates run before the test, because each result is stored in a variable first, so
	 * short-circuiting cannot skip one. Listeners are notified at most once per refresh. A
	 * NullPointerException from any step is logged and skips the notification.
	 */
	private void refreshExistingData() {
		Log.e(TAG, "Refreshing existing data");
		try {
			boolean openStatusHasChangedForAnyVendor = updateIsVendorOpenOrClosed();
			boolean favoriteStatusHasChangedforAnyVendor = updateIsVendorFavorite();
			
			boolean distanceHasChangedForAnyVendor = updateVendorDistance();

			if (openStatusHasChangedForAnyVendor || favoriteStatusHasChangedforAnyVendor || distanceHasChangedForAnyVendor)
			{
				getContentResolver().notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);
			}
		}
		catch (NullPointerException e) {
			Log.e(TAG, "Exception while refreshing existing data: " + e.getMessage());
		}
	}

	/**
	 * Returns true when at least one row was reported updated.
	 */
	private boolean updateVendorDistance() {
		int numberOfVendorsWhoChangedDistance = 0;

		// Without a location, every vendor's distance is cleared in one update, whatever its old
		// value.
		if (getLocation() == null) {
			ContentValues distanceContentValues = new ContentValues();
			distanceContentValues.put("distance", (Double)null);
			numberOfVendorsWhoChangedDistance = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, 
					distanceContentValues, 
					null, 
					null);
		}
		else {
			// Try to update each entry individually
			Cursor allVendorInfo = 
					contentResolver.query(ScheduleContentProvider.VENDORS_CONTENT_URI, new String[] {"_id", "latitude", "longitude", "distance"}, null, null, null);

			if (allVendorInfo.moveToFirst()) {
				do {
					String vendorID = allVendorInfo.getString(allVendorInfo.getColumnIndex("_id"));
					int latitudeColumn = allVendorInfo.getColumnIndex("latitude");
					int longitudeColumn = allVendorInfo.getColumnIndex("longitude");
					int distanceColumn = allVendorInfo.getColumnIndex("distance");
					
					Double oldDistance = null;
					if (!allVendorInfo.isNull(distanceColumn)) {
						oldDistance = allVendorInfo.getDouble(distanceColumn);
					}
					Double newDistance = null;
					// Vendors without coordinates get a null distance rather than the sentinel -1
					// from distanceTo.
					if (!allVendorInfo.isNull(latitudeColumn) && !allVendorInfo.isNull(longitudeColumn)) {
						double vendorCurrentLatitude = allVendorInfo.getDouble(latitudeColumn);
						double vendorCurrentLongitude = allVendorInfo.getDouble(longitudeColumn);
						newDistance = distanceTo(vendorCurrentLatitude, vendorCurrentLongitude);
					}
					
					// Four cases: both values null means no change; a change to null, a change
					// from null, or two different numbers means an update. The Doubles are
					// compared exactly, so any movement of the location rewrites the row.
					boolean newDistanceHasChangedToNull = newDistance == null && oldDistance != null;
					boolean newDistanceHasChangedFromNull = newDistance != null && oldDistance == null;
					boolean distanceValueChanged = newDistance != null && oldDistance != null && oldDistance.compareTo(newDistance) != 0;
					
					if (newDistanceHasChangedFromNull || newDistanceHasChangedToNull || distanceValueChanged) {
						ContentValues distanceContentValues = new ContentValues();
						distanceContentValues.put("distance", newDistance);
						
						numberOfVendorsWhoChangedDistance += contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, 
								distanceContentValues, 
								"_id=?", 
								new String[] {vendorID});
					}
					
				} while (allVendorInfo.moveToNext());
			}
			allVendorInfo.close();


		}
				
		return numberOfVendorsWhoChangedDistance > 0;
	}
	
	/**
	 * The favorites table is the source of truth; this copies it into the vendor rows' favorite
	 * flag. Returns true when either update touched a row.
	 */
	private boolean updateIsVendorFavorite() {
		boolean favoriteStatusHasChangedforAnyVendor = false;
		
		String[] favoriteVendors = getFavorites();
		
		// One bound parameter per favorite vendor
		StringBuilder favoritePlaceholders = new StringBuilder();
		// Builds one bound placeholder per identifier, for example three favorites give "?,?,?",
		// so the identifiers are passed as selection arguments and not spliced into the SQL.
		for (int s=0; s<favoriteVendors.length; s++) {
			favoritePlaceholders.append('?');
			if (s < favoriteVendors.length - 1) {
				favoritePlaceholders.append(",");
			}
		}
		
		// Update all to non-favorite
		ContentValues favoriteStatusContentValues = new ContentValues();
		favoriteStatusContentValues.put("favorite", false);
		// The favorite=1 and favorite=0 conditions limit each update to rows that really change,
		// so the counts show real transitions, not rows rewritten with the same value.
		int numberOfVendorsWhoChangedFromFavoriteToNotFavorite = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, 
				favoriteStatusContentValues, 
				"identifier not in(" + favoritePlaceholders.toString() + ") and favorite=1", 
				favoriteVendors);

		// Update favorites
		favoriteStatusContentValues = new ContentValues();
		favoriteStatusContentValues.put("favorite", true);
		int numberOfVendorsWhoChangedFromNotFavoriteToFavorite = 
				contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, 
						favoriteStatusContentValues, 
						"identifier in(" + favoritePlaceholders.toString() + ") and favorite=0", 
						favoriteVendors);

		
		favoriteStatusHasChangedforAnyVendor = numberOfVendorsWhoChangedFromFavoriteToNotFavorite > 0 || numberOfVendorsWhoChangedFromNotFavoriteToFavorite > 0;
		
		return favoriteStatusHasChangedforAnyVendor;
	}

	/**
	 * The provider's open-vendors query supplies the IDs of vendors open now. Each vendor row
	 * keeps open and closed as opposite flags, and only rows whose state flips are updated.
	 */
	private boolean updateIsVendorOpenOrClosed() {
		boolean openVendorStatusHasChangedforAnyVendor = false;
		
		Cursor openVendorsToNotify = 
				contentResolver.query(ScheduleContentProvider.OPEN_VENDORS_CONTENT_URI, new String[] {"vendor"}, null, null, null);
		
		ArrayList<Integer> openVendorIDs = new ArrayList<Integer>(); 
		if (openVendorsToNotify.moveToFirst()) {
			do {
				openVendorIDs.add(openVendorsToNotify.getInt(0));
			} while (openVendorsToNotify.moveToNext());
		}
		openVendorsToNotify.close();
		
		// Update closed vendors which have changed to open
		ContentValues openVendorStatusContentValues = new ContentValues();
		openVendorStatusContentValues.put("open", true);
		openVendorStatusContentValues.put("closed", false);
		// The IDs are integers read with getInt, so they are joined straight into the SQL; for
		// example [4, 9] gives "_id in(4,9)".
		String commaSeparatedOpenVendorIDs = TextUtils.join(",", openVendorIDs);
		int numberOfVendorsWhoChangedFromClosedToOpen = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, 
				openVendorStatusContentValues, 
				"_id in(" + commaSeparatedOpenVendorIDs + ") and open=0 and closed=1", 
				null);

		// Update open vendors which have changed to closed
		openVendorStatusContentValues = new ContentValues();
		openVendorStatusContentValues.put("open", false);
		openVendorStatusContentValues.put("closed", true);
		int numberOfVendorsWhoChangedFromOpenToClosed = contentResolver.update(ScheduleContentProvider.VENDORS_CONTENT_URI, 
				openVendorStatusContentValues, 
				"_id not in(" + commaSeparatedOpenVendorIDs + ") and open=1 and closed=0", 
				null);
		
		openVendorStatusHasChangedforAnyVendor = numberOfVendorsWhoChangedFromClosedToOpen > 0 || numberOfVendorsWhoChangedFromOpenToClosed > 0;
		
		return openVendorStatusHasChangedforAnyVendor;
	}
	
	/**
	 * If the server does not answer 200 OK, nothing is changed and the timestamp is not stored, so
	 * the next connected run tries again. A JSONException while building the batch is thrown
	 * before applyBatch, so no half-parsed schedule is written.
	 */
	private void downloadSchedule() throws MalformedURLException, IOException, JSONException, RemoteException, OperationApplicationException {
		long entireTaskStartTime = SystemClock.elapsedRealtime();

		JSONObject jsonSchedule = downloadScheduleDataFromInternet();
		
		Log.e(TAG, "Time downloading from Internet: " + (SystemClock.elapsedRealtime() - entireTaskStartTime) + "ms");

		if (jsonSchedule != null) {
			long dbUpdateStartTime = SystemClock.elapsedRealtime();

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// The two deletes come first in the batch, so the inserts that follow rebuild both
			// tables from nothing.
			operations.add(ContentProviderOperation.newDelete(ScheduleContentProvider.ALL_OPENINGS_CONTENT_URI).build());
			operations.add(ContentProviderOperation.newDelete(ScheduleContentProvider.VENDORS_CONTENT_URI).build());
			
			// Read once per download and used to set each new vendor row's favorite flag as it is
			// inserted.
			String[] favorites = getFavorites();

			JSONObject jsonVendors = jsonSchedule.getJSONObject("vendors");
			for (@SuppressWarnings("unchecked") Iterator<String> it = jsonVendors.keys(); it.hasNext(); /* nothing */) {
				String thisVendorKey = it.next();

				JSONObject thisVendor = jsonVendors.getJSONObject(thisVendorKey);

				ContentValues vendorContentValues = vendorContentValuesFromJSONObject(
						thisVendor, favorites);

				operations.add(ContentProviderOperation.newInsert(ScheduleContentProvider.VENDORS_CONTENT_URI)
						.withValues(vendorContentValues)
						.build());

				JSONArray vendorOpenArray = thisVendor.getJSONArray("open");
				
				// The position of the vendor insert just added. For example, after the two deletes
				// the first vendor is at 2, so its openings refer back to 2 and take the row ID
				// produced by that insert as their vendor column.
				int operationIndex = operations.size() - 1;
				
				for (int o = 0; o < vendorOpenArray.length(); o++) {
					JSONObject thisOpening = vendorOpenArray.getJSONObject(o);

					ContentValues openingsContentValues = openingContentValuesFromJSONObject(thisOpening);

					operations.add(ContentProviderOperation.newInsert(ScheduleContentProvider.ALL_OPENINGS_CONTENT_URI)
							.withValues(openingsContentValues)
							.withValueBackReference("vendor", operationIndex)
							.build());
				}
			}
			
			getContentResolver().applyBatch(ScheduleContentProvider.CONTENT_AUTHORITY, operations);
			getContentResolver().notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);

			Log.e(TAG, "Time updating database: " + (SystemClock.elapsedRealtime() - dbUpdateStartTime) + "ms");

			// Store the last-updated time
			prefsEditor.putLong(Constants.KEY_SCHEDULE_LAST_UPDATE_TIME, System.currentTimeMillis());
			prefsEditor.commit();
		}
	}
	
	/**
	 * Every key except special is required; a missing one throws JSONException and aborts the
	 * whole download.
	 */
	private ContentValues openingContentValuesFromJSONObject(JSONObject jsonObject) throws JSONException {
		ContentValues openingsContentValues = new ContentValues();
		
		openingsContentValues.put("start", jsonObject.getLong("start"));
		openingsContentValues.put("end", jsonObject.getLong("end"));
		openingsContentValues.put("latitude", jsonObject.getDouble("latitude"));
		openingsContentValues.put("longitude", jsonObject.getDouble("longitude"));
		
		openingsContentValues.put("display", jsonObject.getString("display"));

		if (jsonObject.has("special")) {
			openingsContentValues.put("special", jsonObject.getString("special"));
		}

		return openingsContentValues;
	}

	/**
	 * A vendor is a favorite when its identifier matches a stored favorite ignoring case. The
	 * first opening's start, end and position are copied into the vendor row, so it can be listed
	 * and sorted without reading its openings.
	 */
	private ContentValues vendorContentValuesFromJSONObject(JSONObject jsonObject, String[] favorites) throws JSONException {
		String vendorIdentifier = jsonObject.getString("identifier");
		
		boolean thisIsFavorite = false;
		for (int v=0; v<favorites.length; v++) {
			if (favorites[v].equalsIgnoreCase(vendorIdentifier)) {
				thisIsFavorite = true;
				break;
			}
		}
		
		ContentValues vendorContentValues = new ContentValues();
		vendorContentValues.put("identifier", vendorIdentifier);
		vendorContentValues.put("name", jsonObject.getString("name"));
		vendorContentValues.put("description", jsonObject.getString("description"));
		vendorContentValues.put("rating", jsonObject.getInt("rating"));
		vendorContentValues.put("url", jsonObject.getString("url"));
		vendorContentValues.put("phone", jsonObject.getString("phone"));
		vendorContentValues.put("email", jsonObject.getString("email"));
		vendorContentValues.put("twitter", jsonObject.getString("twitter"));
		vendorContentValues.put("favorite", thisIsFavorite);

		JSONArray vendorOpenArray = jsonObject.getJSONArray("open");
		if (vendorOpenArray.length() > 0) {
			final JSONObject nextOpening = vendorOpenArray.getJSONObject(0);
			
			double openingLatitude = nextOpening.getDouble("latitude");
			double openingLongitude = nextOpening.getDouble("longitude");
			
			// Initial distance value; negative when no location is known
			double distanceFromCurrentLocation = distanceTo(openingLatitude, openingLongitude);

			vendorContentValues.put("start", nextOpening.getLong("start"));
			vendorContentValues.put("end", nextOpening.getLong("end"));
			vendorContentValues.put("latitude", openingLatitude);
			vendorContentValues.put("longitude", openingLongitude);
			// When no location is known, distanceTo returns -1, and the distance column is left
			// out of the insert.
			if (distanceFromCurrentLocation >= 0) {
				vendorContentValues.put("distance", distanceFromCurrentLocation);
			}
		}

		boolean open = isOpenNow(vendorOpenArray);
		vendorContentValues.put("open", open);
		vendorContentValues.put("closed", !open);

		return vendorContentValues;
	}

	/**
	 * Returns null for any status other than 200 OK, which callers treat as no new data. Lines are
	 * joined without their line breaks, which does not change how the JSON text parses.
	 */
	private JSONObject downloadScheduleDataFromInternet() throws IOException, JSONException {

		final String URL = getResources().getText(R.string.schedule_download_url).toString();

		// Open the URL
		URLConnection connection;
		connection = getURLConnection(URL);

		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		int responseCode = httpConnection.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {
			// An HTTP 200 OK response
			InputStream inputStream = httpConnection.getInputStream();
			StringBuilder allData = new StringBuilder();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = reader.readLine();
			while (line != null) {
				allData.append(line);
				line = reader.readLine();
			}

			return new JSONObject(allData.toString());
		}
		else {
			// Not a "200 OK" response; report the error and return null
			Log.e(TAG, responseCode + ": " + httpConnection.getResponseMessage());
			return null;
		}
	}

	/**
	 * Static, so it is shared by all service instances and kept between runs. It is read on the
	 * worker thread and written through setLocation.
	 */
	private static Location location;
	public static void setLocation(Location location) {
		ScheduleDownloadService.location = location;
	}
	public static Location getLocation() {
		return location;
	}
	
	/**
	 * Returns the distance in meters from the current location to the point, widened from
	 * Location.distanceTo's float, or -1 when no location is set.
	 */
	private static double distanceTo(double latitude, double longitude) {
		double distance;
		if (getLocation() == null) {
			distance = -1;
		}
		else {
			Location coordinateLocation = new Location("toLocation");
			coordinateLocation.setLatitude(latitude);
			coordinateLocation.setLongitude(longitude);
			
			distance = getLocation().distanceTo(coordinateLocation);
		}

		return distance;
	}



}
