/*
 * Application subclass that starts the app's shared services and keeps the signed-in user's
 * session in a static singleton. onCreate loads saved settings from the default SharedPreferences,
 * opens the database, then initializes MMSDK, the sound helper and ACRA crash reporting. Other
 * code reads and writes the public fields through getAppState(), saves them with
 * synchronizeSettingsToPhone and wipes them with logoutUser. The remaining members are static
 * helpers for dates, MD5 hashes, phone numbers, the clipboard, pixel units and AsyncTask
 * launching.
 */
package com.ixtafen.ixtafen.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore.MediaColumns;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.millennialmedia.android.MMSDK;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.db.DatabaseAdapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.json.JSONArray;

@ReportsCrashes(formKey = "",
formUri = "https://crashreports.example/acra-app/_design/acra-storage/_update/report",
formUriBasicAuthLogin = "YOUR_CRASH_REPORT_LOGIN",
formUriBasicAuthPassword = "YOUR_CRASH_REPORT_PASSWORD",
httpMethod = HttpSender.Method.PUT,
mode = ReportingInteractionMode.TOAST,
reportType = HttpSender.Type.JSON,
resToastText = R.string.crash_toast_text)
public class AppState extends Application
{
	/**
	 * Created lazily by getAppState and separate from the Application instance the system
	 * constructs; logoutUser resets it to null.
	 */
	public static AppState state;
	public static final String AES256_KEY = "YOUR_AES_KEY_16B";
	
	public static String xmppDomain = "app.example";
	public static String API_BASE = "https://app.example/api/";
	public static String attachmentImageURL = "https://app.example/assets/images/";
	public static final int REAUTH_ACTIVITY_CODE = 100;
	// Block/report reason list.
	public static String[] BLOCK_TYPES = new String[]{"","Not Revealing Identity", "Not Interested", "Weird", "Awkward", "Abusive", "Sexual Harassment"};
	
	public static String inviteMsg = "Hello my dear stalkers,\n" +
			"\n" +
			"Saw the invitation to send me anonymous messages? Good. Now get IxtaFen on your phone. It’s Free and connects straight to your Facebook without signup, so you can immediately start sending anonymous messages to me or anyone on your list. Time to be BRUTALLY HONEST. If you love or hate me, ixtafen me! I won’t know who you are. But don’t be too mean! :p\n" +
			"\n" +
			"http://app.example";
	
	/**
	 * Session fields; all except online_contacts, error_packets and send_blocking_packet are saved
	 * by synchronizeSettingsToPhone.
	 */
	public String device_id;
	public String user_jid;
	public String user_id;
	public String user_name;
	public String user_pic;
	public String countryCode;
	
	public JSONArray user_networks;
	public int sms_credits;
	public int total_contacts_on_app;
	public boolean contacts_created;
	/**
	 * online_contacts and error_packets live in memory only; synchronizeSettingsFromPhone turns
	 * them into empty lists when they are null.
	 */
	public ArrayList<String> online_contacts;
	public boolean message_sound;
	public boolean notification_sound;
	public ArrayList<String> error_packets;
	public boolean send_blocking_packet = false;
	public boolean intro_shown;
	public boolean isInitiation_bubble_shown;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Settings load into the singleton returned by getAppState, not into this object, so other
		// code must read them through getAppState().
		getAppState().synchronizeSettingsFromPhone(this);
		
		new DatabaseAdapter().OpenDatabase(this);
		
		MMSDK.initialize(this);
		
		IxtaFenSoundHelper.init();
		
		ACRA.init(this);
	}
	
	public void logoutUser(Context cxt)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
		// commit() writes at once and removes every key in the default preferences, not only the
		// ones this class stores. Nulling state makes the next getAppState() build a fresh
		// instance with default Java field values.
		pref.edit().clear().commit();
		state = null;
	}
	
	public static AppState getAppState()
	{
		// The new instance has no settings until synchronizeSettingsFromPhone runs on it.
		if(state == null)
			state = new AppState();
		return state;
	}
	
	public void synchronizeSettingsToPhone(Context cxt)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("device_id", device_id);
		edit.putString("user_jid", user_jid);
		edit.putString("user_id", user_id);
		edit.putString("user_name", user_name);
		edit.putString("user_pic", user_pic);
		edit.putString("countryCode", countryCode);
		// user_networks must not be null here; synchronizeSettingsFromPhone ensures that by
		// falling back to an empty array. It is stored as JSON text and parsed back on load.
		edit.putString("user_networks", user_networks.toString());
		edit.putInt("sms_credits", sms_credits);
		edit.putInt("total_contacts_on_app", total_contacts_on_app);
		edit.putBoolean("contacts_created", contacts_created);
		edit.putBoolean("message_sound", message_sound);
		edit.putBoolean("notification_sound", notification_sound);
		edit.putBoolean("intro_shown", intro_shown);
		edit.putBoolean("isInitiation_bubble_shown", isInitiation_bubble_shown);
		// commit() returns only after the write finishes.
		edit.commit();
	}
	
	public void synchronizeSettingsFromPhone(Context cxt)
	{
		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
			
			device_id=pref.getString("device_id", "");
			user_jid=pref.getString("user_jid", "");
			user_id=pref.getString("user_id", "");
			user_name=pref.getString("user_name", "");
			user_pic=pref.getString("user_pic", "");
			countryCode=pref.getString("countryCode", "");
			// With no saved values, a user starts with 1 SMS credit and both sounds on.
			sms_credits=pref.getInt("sms_credits", 1);
			total_contacts_on_app=pref.getInt("total_contacts_on_app", 0);
			contacts_created=pref.getBoolean("contacts_created", false);
			message_sound=pref.getBoolean("message_sound", true);
			notification_sound=pref.getBoolean("notification_sound", true);
			intro_shown=pref.getBoolean("intro_shown", false);
			isInitiation_bubble_shown=pref.getBoolean("isInitiation_bubble_shown", false);
			// Parsed last, so a parse failure leaves every other field already assigned; the empty
			// catch swallows the error and user_networks keeps its previous value.
			user_networks = new JSONArray(pref.getString("user_networks", ""));
		}
		catch(Exception e)
		{
			
		}
		
		// These fallbacks run even after an exception, so the three lists are never null
		// afterwards, which synchronizeSettingsToPhone relies on.
		if(user_networks == null)
		{
			user_networks = new JSONArray();
		}
		if(online_contacts == null)
		{
			online_contacts = new ArrayList<String>();
		}
		if(error_packets == null)
		{
			error_packets = new ArrayList<String>();
		}
	}
	
	public static String getRealPathFromURI(Uri contentUri, Context cxt)
	{
	    // Asks the content resolver for the file-path column of the URI and returns the value from
	    // the first row; the URI must resolve to at least one row.
	    String[] proj = { MediaColumns.DATA };
	    Cursor cursor = cxt.getContentResolver().query(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
	    cursor.moveToFirst();
	    String path = cursor.getString(column_index);
	    cursor.close();
	    return path;
	}
	
	public static String formatDate(long timestamp, Context cxt)
	{
		String timeformat = "hh:mm aa";
		String format;
		
		SimpleDateFormat dayFormatter = new SimpleDateFormat("MM/dd/yyyy");
		// Days are compared as MM/dd/yyyy strings in the default time zone, so "today" means the
		// same calendar day, not the last 24 hours.
		String today = dayFormatter.format(new Date(System.currentTimeMillis()));
		String senton = dayFormatter.format(new Date(timestamp));
		
		// "hh:mm aa" gives for example 09:05 PM; with the device's 24-hour setting it becomes
		// 21:05.
		if(DateFormat.is24HourFormat(cxt))
			timeformat = "HH:mm";
		
		long difference = System.currentTimeMillis() - timestamp;
		
		// A message from three days ago has a difference of 3 × 86400000 ms, under 604800000, so
		// the full weekday name is shown, while one from ten days ago gets dd MMM yyyy. A future
		// timestamp on another day has a negative difference and also takes the weekday format.
		if(senton.equalsIgnoreCase(today)) // Same day. Show the time only
			format = timeformat;
		else if(difference < 86400000 * 7) // 86400000 milliseconds = 1 day. Within a week, show day of week
			format = "EEEEEE"; 
		else
			format = "dd MMM yyyy";
		// SimpleDateFormat uses the default locale, so day and month names follow the device
		// language.
		return new SimpleDateFormat(format).format(new Date(timestamp));
	}
	
	public static String md5(String s) 
	{
	    try 
	    {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so non-ASCII input is hashed in that
	        // encoding.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) 
	        {
	            // Masking with 0xFF turns a signed byte into 0–255, so -1 becomes ff. The loop
	            // pads single digits, turning 0x0A into 0a, so each of the 16 digest bytes gives
	            // two characters and the result has 32 hex characters.
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable.
	    return "";
	}
	
	@SuppressLint("NewApi")
	public static void copyToClipboard(Context context, String text) 
	{
		try
		{
			// Before API 11 only the text ClipboardManager exists; later versions store a ClipData
			// labeled "label". Any exception is swallowed, so a failure goes unnoticed by the
			// caller.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			{
			    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			    clipboard.setText(text);
			} 
			else 
			{
			    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			    android.content.ClipData clip = android.content.ClipData.newPlainText("label", text);
			    clipboard.setPrimaryClip(clip);
			}
		}
		catch(Exception e){}
	}
	
	public static boolean isNumeric(String str)
	{
		  try
		  {
			  // Anything Double.parseDouble accepts counts as numeric, including "1e3", "NaN" and
			  // text with surrounding spaces; a null string throws NullPointerException, which is
			  // not caught here.
			  Double.parseDouble(str);
		  }
		  catch(NumberFormatException nfe)
		  {
			  return false;
		  }
		  return true;
	}
	
	public static String formatNumber(String phoneNumber, Context cxt)
	{
		// Uses the country code saved for the current user.
		return formatNumber(AppState.getAppState().countryCode, phoneNumber, cxt);
	}

	public static String formatNumber(String countryCode, String phoneNumber, Context cxt)
	{
		try
		{
			//Replace all characters except digits and +
			phoneNumber = phoneNumber.replaceAll("[^\\d\\+]+", "");
			
			// After everything except digits and + is stripped, a leading + is kept, a leading 00
			// becomes +, a single leading 0 is replaced by countryCode, and any other number
			// becomes empty. For example "(0049) 123-45" becomes "+4912345", "0123 456" with
			// countryCode "+44" becomes "+44123456", and "12345" becomes empty.
			if(phoneNumber.charAt(0) != '+') //Number doesn't start with +
			{
				if(phoneNumber.charAt(0) == '0' && phoneNumber.charAt(1) == '0') //Number starts with 00
				{
					phoneNumber = (phoneNumber.substring(2));
					phoneNumber = "+"+phoneNumber;
				}
				else if(phoneNumber.charAt(0) == '0') //Number starts with single 0
				{
					phoneNumber = (phoneNumber.substring(1));
					phoneNumber = countryCode + phoneNumber;
				}
				else //Number has neither a leading 0 nor a leading +
				{
					phoneNumber = "";
				}
			}
		}
		catch(Exception e)
		{
			// A stripped value that is empty or a lone "0" makes charAt throw; the exception is
			// caught and that value is returned, so "0" stays "0". A null input returns null.
			e.printStackTrace();
		}
		
		return phoneNumber;
	}
	
	/**
	 * This method converts density independent pixels to device specific pixels.
	 * 
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need to convert into px
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp value
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // densityDpi / 160 is the scale against the 160 dpi baseline: at 480 dpi, 10 dp gives 30
	    // px.
	    return dp * (metrics.densityDpi / 160f);
	}
	
	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px
	 *            A value in px (pixels) unit. Which we need to convert into dp
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // The inverse of convertDpToPixel: at 240 dpi, 30 px gives 20 dp.
	    return px / (metrics.densityDpi / 160f);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, P... params) 
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // API 11, AsyncTask changes to executing tasks in sequence
		{
			// THREAD_POOL_EXECUTOR lets tasks started here run in parallel instead of one after
			// another.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} 
		else 
		{
		     task.execute(params);
		}
	}
}
