/*
 * Lets the user mark the current GPS position and later get a route back to it. A GPS listener
 * keeps the current latitude and longitude in Globals. Pressing the unselected image copies them
 * into the marked spot, saves it to the activity's private preferences and swaps the two image
 * buttons. The selected image opens a maps route from the current position to the mark, and Clear
 * zeroes the mark, saves it and swaps the buttons back. On create the mark is read from
 * preferences before the buttons' visibility is chosen and location updates are requested, and
 * onDestroy removes them.
 */
package com.RenraTec.android.XMarksTheSpot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class XMarksTheSpotActivity extends Activity {
	protected LocationManager locationManager;
	/**
	 * A single instance, so the object passed to requestLocationUpdates is the same one
	 * removeUpdates unregisters in onDestroy.
	 */
	private final MyLocationListener locationListener = new MyLocationListener();
	
	/**
	 * Updates arrive at most once a second, and only after a move of at least one metre.
	 */
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000; // in milliseconds
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1; // in meters
   
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.main);
        
        // The two image buttons act as a toggle: each change in the code shows one and hides the
        // other, and the unselected one means no spot is marked.
        final ImageButton btnimageNotSelected = findViewById(R.id.imageNotSelected);
        final ImageButton btnimageSelected = findViewById(R.id.imageSelected);
        final ImageButton btnClear = findViewById(R.id.Clear);
        final ImageButton btnHelp = findViewById(R.id.Help);
        
        btnimageNotSelected.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Copies whatever fix was last received; before any fix both values are still 0,
				// so the mark becomes 0,0.
				Globals.X_LONG = Globals.CURRENT_LONG;
				Globals.X_LAT = Globals.CURRENT_LAT;
				
				
				// Saving right away lets the mark survive the activity being destroyed, not only
				// an explicit Quit.
				SaveSettings();
    			
				btnimageNotSelected.setVisibility(View.GONE);
				btnimageSelected.setVisibility(View.VISIBLE);
			}
		});
        
        btnimageSelected.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The route runs from the current position (saddr) back to the marked spot (daddr).
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+ Globals.CURRENT_LAT +"," + Globals.CURRENT_LONG + "&daddr=" + Globals.X_LAT + "," + Globals.X_LONG));
				startActivity(mapIntent);
			}
		});
        
        
        btnClear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ClearSettings();
			}
        });
       
        btnHelp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-help.example/help"));
	    		startActivity(browserIntent);
	    			
			}
        });
               
        
        
        
        // Must run before the visibility check below, or the check would see the default 0 instead
        // of the stored mark.
        ReadSettings();
        
        // Only longitude is tested, so a stored longitude of exactly 0 counts as no mark whatever
        // the latitude.
        if (Globals.X_LONG != 0) {
        	btnimageNotSelected.setVisibility(View.GONE);
        	btnimageSelected.setVisibility(View.VISIBLE);
        }
    
        // If location is off this opens a settings screen, but the code below still requests
        // updates without waiting for the user.
        CheckEnableGPS();
         
        // Get the location manager
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        // Fixes come only from the GPS provider; until the first arrives the current position
        // keeps its previous value, 0 in a fresh process.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES,
                MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        
        
        
 }
    
    @Override
    protected void onDestroy() {
        // Stops GPS updates so the listener does not outlive the activity.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // True marks the item as handled; unknown ids return false so the platform can handle
         // them.
         switch (item.getItemId()) {
            case R.id.Help:
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-help.example/help"));
        		startActivity(browserIntent);
        		return true;
            case R.id.Clear:
				ClearSettings();
				return true;
            case R.id.Show:
                Toast.makeText(XMarksTheSpotActivity.this, "Lat:" + Globals.X_LAT + " Long:" + Globals.X_LONG, Toast.LENGTH_LONG).show();
                return true;
            case R.id.Settings:
                // Opens the system location-source settings; no result is read back in this
                // activity.
                startActivityForResult(new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                return true;
            case R.id.Quit:
            	// The mark is already saved on every change, so this writes the same values again
            	// before finishing.
            	SaveSettings();
                finish();
                return true;
            
          default:
                return false;
        }
        }
    
    private void SaveSettings() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Coordinates are narrowed to float: near 51 degrees the float step is about 0.0000038
        // degrees, so the last decimals of a fix can change on reload.
        editor.putFloat("Long", (float)Globals.X_LONG);
        editor.putFloat("Lat", (float)Globals.X_LAT);
        editor.commit();
        
    }
    
    /**
     * Used by the Clear button and the menu's Clear. Saved too, so the cleared spot stays cleared on
     * the next start.
     */
    private void ClearSettings() {
        Globals.X_LONG = 0;
        Globals.X_LAT = 0;
        SaveSettings();
        // Looked up again because the button variables are locals of onCreate.
        findViewById(R.id.imageNotSelected).setVisibility(View.VISIBLE);
        findViewById(R.id.imageSelected).setVisibility(View.GONE);
        Toast.makeText(XMarksTheSpotActivity.this, "Settings Cleared", Toast.LENGTH_LONG).show();
    }
    
    private void ReadSettings(){

    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	// Keys match those in SaveSettings; with nothing saved both default to 0, which the
    	// start-up check reads as no mark.
    	Globals.X_LONG=pref.getFloat("Long", 0);
    	Globals.X_LAT=pref.getFloat("Lat", 0);
    }
    
    
    private void CheckEnableGPS() {
        // Reads the list of location providers the user has allowed from the secure settings.
        String provider = Settings.Secure.getString(getContentResolver(),
            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A missing or empty allowed-provider list means location is switched off.
            if(provider != null && !provider.equals("")){
              //GPS Enabled
        	  Toast.makeText(XMarksTheSpotActivity.this, "GPS Enabled: " + provider,
                      Toast.LENGTH_LONG).show();
            }else{
              // Sends the user to the security settings screen; the method returns at once without
              // checking again.
              Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
              startActivity(intent);
            }
         }
    
    
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {

        	// Only the latest fix is kept; the mark and route buttons read these values later.
        	Globals.CURRENT_LONG = location.getLongitude();
        	Globals.CURRENT_LAT = location.getLatitude();
               
        } 
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status, disable and enable events only show a toast and leave the stored positions
            // unchanged.
            Toast.makeText(XMarksTheSpotActivity.this, "Provider status changed",
                    Toast.LENGTH_LONG).show();
        }
        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(XMarksTheSpotActivity.this,
                    "Provider disabled by the user. GPS turned off", Toast.LENGTH_LONG).show();
        }
        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(XMarksTheSpotActivity.this,
                    "Provider enabled by the user. GPS turned on", Toast.LENGTH_LONG).show();
        }

           
    }

      
   
}
