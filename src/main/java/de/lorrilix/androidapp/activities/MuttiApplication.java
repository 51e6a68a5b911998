/*
 * Holds process-wide state for every activity: a Picasso image loader and a shake detector that
 * opens a random tip. A shake that is not blocked and is enabled in the default preferences blocks
 * further shakes, vibrates and fetches a tip asynchronously. processFinish then reads the tip id
 * and starts TipActivity. Activities start and stop the detector from onResume and onPause through
 * initShakerIfEnabled and destroyShaker.
 */
package de.lorrilix.androidapp.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.seismic.ShakeDetector;

import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.BasicAuthInterceptor;
import de.lorrilix.androidapp.net.NetTools;
import de.lorrilix.androidapp.net.NewHTTP;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MuttiApplication extends Application implements ShakeDetector.Listener, AsyncResponse {

	private SensorManager sensorManager;
	private SharedPreferences sharedPrefFromSettings;
	/**
	 * The receiver of the random-tip response, which is this application through processFinish.
	 */
	private AsyncResponse delegate = this;
	private Picasso picasso = null;
	private ShakeDetector shakeDetector = null;
	/**
	 * Set when a tip request starts and cleared by unblockShake, so further shakes are ignored
	 * while a request is running.
	 */
	private boolean shakeBlocked = false;
	
	@Override
    public void onCreate() {
        super.onCreate();

        this.sharedPrefFromSettings = PreferenceManager.getDefaultSharedPreferences(this);

		this.initShakerIfEnabled();
		this.picasso = this.buildPicasso();
	}

	/**
	 * pref_shake_tip defaults to false here, so the detector starts only after the user turns the
	 * setting on.
	 */
	public void initShakerIfEnabled(){
		if(this.sharedPrefFromSettings.getBoolean("pref_shake_tip", false) == true){
			this.initShaker();
		} 
	}

	public void initShaker(){
		Log.d("MUTTI", "Initialising Shaker.");
		this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// A single detector is reused, so repeated resume and pause cycles restart the same
		// instance.
		if(shakeDetector == null){
			this.shakeDetector = new ShakeDetector(this);
		}
		shakeDetector.start(this.sensorManager);
	}

	/**
	 * Only stops sensor listening and keeps the instance, so initShaker can start it again.
	 */
	public void destroyShaker(){
		if(this.shakeDetector != null) {
			Log.d("MUTTI", "Destroying Shaker.");
			this.shakeDetector.stop();
		} else {
			Log.d("MUTTI", "Shaker is already null. Not destroyed.");
		}
	}

	public Picasso getPicasso(){
		return this.picasso;
	}

	/**
	 * Builds an OkHttp client carrying a BasicAuthInterceptor as a network interceptor, then
	 * installs the resulting Picasso as the global singleton. Picasso accepts a singleton only
	 * once per process, which holds because Application.onCreate runs once.
	 */
	private Picasso buildPicasso(){
		OkHttpClient client = new OkHttpClient();
		client.networkInterceptors().add(new BasicAuthInterceptor("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD"));
		OkHttpDownloader downloader = new OkHttpDownloader(client);
		Picasso picasso1 = new Picasso.Builder(this).downloader(downloader).build();
		Picasso.setSingletonInstance(picasso1);
		return picasso1;
	}

	@Override
	public void hearShake(){

		if(!this.shakeBlocked){
			// This check defaults to true, while initShakerIfEnabled defaults to false. The
			// detector only runs when the setting was found true, so both agree in practice.
			if(this.sharedPrefFromSettings.getBoolean("pref_shake_tip", true) == true){
				Log.d("MUTTI", "Shake registered. Loading tip...");

				// Only vibrate if there is a new tip to load
				if (NetTools.isNetworkAvailable(this)) {
					// Blocked before the request goes out, so a run of shakes during one request
					// yields a single tip.
					this.blockShake();
					// Vibrate
					Vibrator v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
					if(v != null){
						v.vibrate(250);
					}
					NewHTTP httpHandler = new NewHTTP(this);
					// Call id 1 tags the random-tip request. The response comes back through
					// delegate to processFinish.
					httpHandler.setCallId(1).setDelegate(this.delegate).getAsync("https://tips.example/APIv2/0/RandomTip");
				} else {
					if(!NetTools.isNetworkAvailable(this)){
						// Message: No internet connection
						String connectionString = "Keine Zufallstipps ohne Internetverbindung möglich.";
						Context context = this;
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, connectionString, duration);
						toast.show();
					}
				}
			}
		}
	}
	
	public void blockShake(){
		Log.d("MUTTI", "Blocking shake.");
		this.shakeBlocked = true;
	}

	public void unblockShake(){
		Log.d("MUTTI", "Unblocking shake.");
		this.shakeBlocked = false;
	}

	/**
	 * Expects a JSON object with an integer id. Text that is not valid JSON, a value that is not
	 * an object, or a missing id unblocks shaking and opens nothing.
	 */
	@Override
	public void processFinish(String pResult, int pAction, int pPage) {
		// Read the id of the loaded tip and open it
		JSONTokener token = new JSONTokener(pResult);

		try {
			JSONObject j = (JSONObject)token.nextValue();
			int tipId = j.getInt("id");
			Log.d("MUTTI", "Tip after shake was loaded. Tip id: " + tipId);
			Intent i = new Intent(this, TipActivity.class);
			// Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK.
			// The extras tell TipActivity to load the tip by id and that it was opened by a shake.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i.putExtra("loadAsync", true);
			i.putExtra("tip_id", tipId);
			i.putExtra("fromShake", true);
			startActivity(i);
		} catch (JSONException | ClassCastException e) {
			// No tip to open: shaking works again.
			unblockShake();
		}
	}
}
