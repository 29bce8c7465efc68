/*
 * Lets the user pick a location and a radius on a Google map and hands them back to the calling
 * activity as intent extras. Without extras it shows a welcome dialog and asks the network and GPS
 * providers for updates; on OK it either centres the map on the fix or waits for one in a
 * background task first. With extras it centres on the passed position and draws the passed radius
 * at once. Map taps place a single marker unless the point lies near another stored location, and
 * the seek bar sets the radius. here and current_radius hold the saved choice, newPosition and
 * new_radius the pending one, and settingChanged compares the two pairs when the user leaves.
 */
package dk.dradavik.epicare.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileProvider;

/*
 * Interface to select GPS locations on the map
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class OurMapActivity extends FragmentActivity{
	private final String TAG = "mapActivity";
	private final boolean D = true;
	
	/**
	 * Extras keys shared with the caller; MAP_STORE_ENTRY carries the index of the stored entry
	 * being edited, which the collision check in onMapClick skips.
	 */
	public final static String MAP_LAT_KEY = "mapLatitude",MAP_LONG_KEY = "mapLongtitude",MAP_RAD_SIZE = "mapRadius",MAP_STORE_ENTRY="storeEntry";
	/**
	 * Seek bar maximum; radius is progress plus 200, so the selectable radius runs from 200 to 900
	 * (metres, since addCircle receives it divided by 1000).
	 */
	private final int MAX_RADIUS = 700;

	private GoogleMap map;   
	TileProvider tileProvider;

	/**
	 * current_radius is the saved radius and new_radius the pending one; they differ only between
	 * a seek bar change and a save.
	 */
	private int current_radius = 200, new_radius = current_radius;
	/**
	 * Index of the stored location being edited, overwritten from extras; the collision loop
	 * ignores this index so an entry can be moved near its own old spot.
	 */
	int storageNumber=6;
	
	Context mCont;

	/**
	 * Stays null until a position exists; every exit path and the seek bar use it as the flag for
	 * whether a choice has been made.
	 */
	private MarkerOptions positionMarker = null;
	/**
	 * volatile because the location listener writes here on the main thread while waitForLoc polls
	 * it from its background thread.
	 */
	volatile LatLng here=null,newPosition=null;

	LocationManager locationManager=null;
	Bundle extras=null;
	Intent returnIntent=null;
	
	/**
	 * Each fix simply overwrites here; startMap unregisters this listener once here is non-null.
	 */
	LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            here = new LatLng((location.getLatitude()),(location.getLongitude()));
        }
		@Override
		public void onProviderDisabled(String provider) {			
			if (D) Log.d(TAG,"network provider disabled");			
		}

		@Override
		public void onProviderEnabled(String provider) {	
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (D) Log.d(TAG,"Provider status changed");
		}
     };
     
     
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		
		setContentView(R.layout.freemap);	
		mCont = this;
		
		extras=getIntent().getExtras();		

		
		RelativeLayout backLayout = (RelativeLayout)findViewById(R.id.upperLeftLayout);
		TextView backText = (TextView)findViewById(R.id.upperLeftFilling);
		ImageButton backButton = (ImageButton)findViewById(R.id.upperLeftButton);
		backLayout.setOnClickListener(backClickListener);
		backText.setOnClickListener(backClickListener);
		backButton.setOnClickListener(backClickListener);
		
		RelativeLayout closeLayout = (RelativeLayout)findViewById(R.id.upperRightLayout);
		TextView closeText = (TextView)findViewById(R.id.upperRightFilling);
		Button closeButton = (Button)findViewById(R.id.upperRightButton);
		closeLayout.setOnClickListener(closeClickListener);
		closeText.setOnClickListener(closeClickListener);
		closeButton.setOnClickListener(closeClickListener);		
		
		returnIntent = new Intent();
		setupMap();
	}
		
	/**
	 * Runs when the welcome dialog's OK is pressed: with a fix already in, the map starts at once,
	 * otherwise the wait task runs first.
	 */
	DialogInterface.OnClickListener checkLocRecieved = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {	
			if (here==null){				
				new waitForLoc().execute();
			}else{
				startMap();
			}			
		}
	};
	
	/**
	 * Polls here once a second behind a progress dialog, then starts the map whether or not a fix
	 * arrived.
	 */
	private class waitForLoc extends AsyncTask<Void, Void, Boolean> {
		Dialog mDialog = null; 
		int repeat_counter=0;
		@Override 
		protected void onPreExecute(){
			if (mDialog==null){
				mDialog = ProgressDialog.show(mCont, getString(R.string.please_wait), getString(R.string.call_location_pos_searching), true);
			}			
			Log.d(TAG,"Location not ready yet, waiting 1 second");
		};

		@SuppressLint("DefaultLocale")
		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				// Leaves early as soon as a fix lands, so the wait is at most about 30 seconds (30
				// sleeps of 1000 ms).
				while(here == null && repeat_counter < 30 ) {
					Thread.sleep(1000);
					repeat_counter++;
				}
			} catch(Exception e) {}

			// The result is not read by onPostExecute, which checks here directly.
			return false;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected void onPostExecute(Boolean result) {
			try{
			// With no live fix after the wait, falls back to the last known network location;
			// without one the map still starts, uncentred, so a position can be tapped.
			if (here == null ){
				Location temploc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (temploc != null) here = new LatLng(temploc.getLatitude(),temploc.getLongitude());
			}
			if (here != null) Log.d(TAG,Double.toString(here.latitude) + " " + Double.toString(here.longitude));
			mDialog.dismiss();
			startMap();
			} catch ( Exception e ){}
		}
	}
	
	
	/**
	 * Back control: offers to save only when a marker exists and settingChanged reports a
	 * difference; otherwise it finishes with RESULT_OK and no extras.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener(){   
		public void onClick(View v){	
			if (positionMarker != null){
				if (settingChanged()){
					AlertDialog.Builder saveDialog = new AlertDialog.Builder(mCont);
					saveDialog.setTitle(OurMapActivity.this.getString(R.string.pref_not_saved));
					saveDialog.setMessage(OurMapActivity.this.getString(R.string.pref_save_settings_offer));	
					saveDialog.setNegativeButton(OurMapActivity.this.getString(R.string.no),saveDialogClickListener);
					saveDialog.setPositiveButton(OurMapActivity.this.getString(R.string.yes),saveDialogClickListener);
					saveDialog.show();
				}else{
					setResult(RESULT_OK);
					finish();
				}
			}else{
				setResult(RESULT_OK);
				finish();
			}
		}
	}; 
	
	/**
	 * Yes copies the pending position and radius into returnIntent and commits them; No shows a
	 * toast and finishes with whatever result was set last, for example RESULT_CANCELED from
	 * setupMap.
	 */
	DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        if (DialogInterface.BUTTON_POSITIVE == which){
	        	updateReturnIntent();
	        	setResult(RESULT_OK,returnIntent);
				finish();        	
	        }else{
	        	Toast.makeText(mCont, OurMapActivity.this.getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
	        	finish();
	        }
	    }
	};		

	/**
	 * Same decision as the back control, but every exit returns
	 * PreferencesSingleton.CLOSE_APP_SIGNALED as the result code, with extras only when the user
	 * saves.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener(){   
		public void onClick(View v){		
			if (positionMarker != null){
				if (settingChanged()){
					AlertDialog.Builder saveDialog = new AlertDialog.Builder(mCont);
					saveDialog.setTitle(OurMapActivity.this.getString(R.string.pref_not_saved));
					saveDialog.setMessage(OurMapActivity.this.getString(R.string.pref_save_settings_offer));	
					saveDialog.setNegativeButton(OurMapActivity.this.getString(R.string.no),saveCloseDialogClickListener);
					saveDialog.setPositiveButton(OurMapActivity.this.getString(R.string.yes),saveCloseDialogClickListener);
					saveDialog.show();				
				}else{
					setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
					finish();
				}	
			}else{
				setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
				finish();
			}
		}
	};	
	
	DialogInterface.OnClickListener saveCloseDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        if (DialogInterface.BUTTON_POSITIVE == which) { 
	        	updateReturnIntent();
	        	setResult(PreferencesSingleton.CLOSE_APP_SIGNALED,returnIntent);	
	        }else{
	        	Toast.makeText(mCont, OurMapActivity.this.getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
	        	setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
	        }
            finish();
	    }
	};
    
    /**
     * True when the radius differs or the marker position differs from here; a null here counts as
     * changed. Example: current 200, new 350 gives true without checking coordinates. newPosition
     * is non-null whenever a marker exists, because both are set together.
     */
    private boolean settingChanged(){
    	boolean change=false;
    	if (current_radius!=new_radius){
    		change=true;
    	}else{
    		if (positionMarker!=null){
		    	if (here == null || here.latitude != newPosition.latitude){
		    		change=true;
		    	}else{
		    		if (here.longitude != newPosition.longitude){
		    			change=true;
		    		}
		    	}
    		}
    	}
    	return change;
    }  
	
	private void setupMap(){		
			
		if (extras==null){
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mCont);
			dlgAlert.setMessage(getString(R.string.call_location_map_wel_wall));
			dlgAlert.setTitle(getString(R.string.call_location_map_wel_title));
			dlgAlert.setPositiveButton("OK", checkLocRecieved);
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();

			// Location updates are requested after the dialog is shown and stop in startMap once a
			// fix exists, or in onStop.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			
		}else{
			// Bundle getters return 0.0 or 0 for absent keys, so all four extras are expected to
			// be present together.
			here = new LatLng(this.extras.getDouble(MAP_LAT_KEY),this.extras.getDouble(MAP_LONG_KEY));
			newPosition = here;
			current_radius = this.extras.getInt(MAP_RAD_SIZE);
			new_radius = current_radius;
			storageNumber = this.extras.getInt(MAP_STORE_ENTRY);
			// startMap must run first because it assigns map, which the clear and addMarker calls
			// below use.
			startMap();
			if (positionMarker==null){				
				positionMarker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.maparrow));			
			}
			positionMarker.position(here);
			map.clear();
			map.addMarker(positionMarker);
			// Converts metres to kilometres for addCircle, e.g. 200 becomes 0.2.
			addCircle(here, (double)current_radius/1000);	
			Log.d(TAG,Integer.toString(current_radius));	
			// Stays RESULT_CANCELED until a save or confirm path replaces it.
			setResult(RESULT_CANCELED);			
		}	

		final RelativeLayout selectArea = (RelativeLayout)findViewById(R.id.loc_select_area);
		selectArea.setOnTouchListener(confirmLocationListener);


		SeekBar seekBar1 = (SeekBar)findViewById(R.id.mapBar1);		
		seekBar1.setMax(MAX_RADIUS);
		// Inverse of the radius mapping: a radius of 350 puts the thumb at 150.
		seekBar1.setProgress(current_radius-200);
		seekBar1.setOnSeekBarChangeListener(mySeekbarListener);

	}

	/**
	 * Dragging redraws the marker and circle live; when tracking stops without a marker, a toast
	 * appears and the thumb snaps back to new_radius-200, so the radius cannot change before a
	 * position is chosen.
	 */
	private SeekBar.OnSeekBarChangeListener mySeekbarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	
        	if (positionMarker != null){
				new_radius = seekBar.getProgress()+200;
				map.clear();
				map.addMarker(positionMarker);
				addCircle(newPosition, (double)new_radius/1000);		
				Log.d(TAG,Integer.toString(current_radius));
        	}
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	if (positionMarker != null){
				new_radius = seekBar.getProgress()+200;
				map.clear();
				map.addMarker(positionMarker);
				addCircle(newPosition, (double)new_radius/1000);		
				Log.d(TAG,Integer.toString(new_radius));
        	}else{
				Toast.makeText(mCont, getString(R.string.call_location_map_marker_missing), Toast.LENGTH_LONG).show();
				seekBar.setProgress(new_radius-200);	
			}
        }

    };        

	/**
	 * Any touch on the select area confirms and returns the pending choice at once; without a
	 * marker it only shows a toast. Returning false leaves the event unconsumed.
	 */
	private View.OnTouchListener confirmLocationListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (positionMarker != null){
	        	updateReturnIntent();
	        	setResult(RESULT_OK,returnIntent);
				finish(); 
			}else{
				Toast.makeText(mCont, getString(R.string.call_location_map_marker_missing), Toast.LENGTH_LONG).show();
			}
			return false;
		}
	}; 	
	
	/**
	 * Fetches the map from the layout fragment, and only when a position is known stops location
	 * updates and moves the camera there at zoom 13; the click listener is installed in both cases
	 * so a position can still be tapped.
	 */
	private void startMap(){
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (here!=null){
			if (locationManager!=null){
				locationManager.removeUpdates(locationListener);
				locationManager=null;
			}
			CameraPosition cameraPosition = new CameraPosition.Builder().target(here).zoom(13).build();
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			map.moveCamera(cameraUpdate);
		}
		map.setOnMapClickListener(onMapClick);
	}

	
	/**
	 * Compares the tapped point with every stored location; the first one closer than
	 * EpiLocation.mMinDistBetweenEntrys metres, other than storageNumber, blocks the tap and is
	 * named in a dialog. Otherwise the marker moves and the circle is redrawn.
	 */
	public GoogleMap.OnMapClickListener onMapClick = new GoogleMap.OnMapClickListener(){
		@Override
		public void onMapClick(LatLng point) {	
			boolean collision=false;
			Location storedLocation;
			// A bare Location with an empty provider exists only so distanceTo can measure metres
			// to each stored location.
			Location loc = new Location("");
			int locNumber=0;
			loc.setLatitude(point.latitude);
			loc.setLongitude(point.longitude);
			for (int i=0;i<PreferencesSingleton.MAX_LOCATIONS;i++){ 
				storedLocation = PreferencesSingleton.retrieve_location_location(i, mCont);
				if ((storedLocation.distanceTo(loc) < EpiLocation.mMinDistBetweenEntrys)&&(i!=storageNumber)){
					collision=true;
					locNumber=i;
					break;
				}
			}
			
			if (!collision){
				if (positionMarker == null){				
					positionMarker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.maparrow));			
				}
				positionMarker.position(point);
				map.clear();
				map.addMarker(positionMarker);
				newPosition = point;		
				// Draws with new_radius so a radius chosen earlier is kept when the marker moves.
				addCircle(point, (double)new_radius/1000);			
			}else{
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mCont);
				dlgAlert.setMessage(getString(R.string.call_location_map_coll_wall_1)
									+"\n"
						    		+PreferencesSingleton.retrieve_location_text(locNumber, mCont)
						    		+"\n"
						    		+getString(R.string.call_location_map_coll_wall_2));
				dlgAlert.setTitle(getString(R.string.call_location_map_coll_title));
				dlgAlert.setPositiveButton("OK", null);
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}
		}
	};

	/**
	 * Writes the pending position and radius into the result extras and commits them as saved, so
	 * settingChanged returns false afterwards.
	 */
	private void updateReturnIntent(){
		this.returnIntent.putExtra(MAP_LAT_KEY, this.newPosition.latitude);
		this.returnIntent.putExtra(MAP_LONG_KEY, this.newPosition.longitude);
		this.returnIntent.putExtra(MAP_RAD_SIZE, this.new_radius);
		here=newPosition;
		current_radius = new_radius;
	}

	// Draws a filled circle of the given radius (km) around loc as a polygon
	private void addCircle(LatLng loc, double radius){ 
		// Angular distance in radians on a sphere: a radius of 0.2 km gives about 0.2/6371 =
		// 3.14e-5.
		double earthsRadiusKm = 6371.0;
		double d = radius / earthsRadiusKm;

		double lat1 = Math.toRadians(loc.latitude);
		double long1 = Math.toRadians(loc.longitude);

		// the algorithm used requires radians so convert back and forth
		PolygonOptions ovalOptions = new PolygonOptions();
		
		// Builds 361 vertices from bearing 360 down to 0; the first and last coincide, which
		// closes the ring.
		for(int x = 360; x>=0; x--)
		{
			double brng = Math.toRadians(x);

			// Spherical destination-point formula: latitude reached from lat1 after travelling
			// angular distance d on bearing brng.
			double radianLat = Math.asin(Math.sin(lat1)*Math.cos(d) + Math.cos(lat1)*Math.sin(d)*Math.cos(brng));

			// Longitude uses the new latitude, so the latitude must be computed first.
			double radianLong =  long1 + Math.atan2(Math.sin(brng)*Math.sin(d)*Math.cos(lat1), Math.cos(d)-Math.sin(lat1)*Math.sin(radianLat));

			ovalOptions.add(new LatLng(Math.toDegrees(radianLat),Math.toDegrees(radianLong))); 
		}

		// add to the map
		ovalOptions.fillColor(0x66818181);
		ovalOptions.strokeWidth(0F);
		map.addPolygon(ovalOptions);
	} 

	/**
	 * Stops updates while hidden but keeps locationManager, so startMap can still remove them
	 * later.
	 */
	public void onStop(){
		super.onStop();
		if (locationManager!=null){
			locationManager.removeUpdates(locationListener);
		}
	}	

	public void onRestart(){
		super.onRestart();
		// Until a marker is placed setupMap runs again, reopening the welcome dialog and location
		// updates; once one is placed, its unsaved position and radius are kept.
		if (positionMarker==null) setupMap();
	}
	
	/**
	 * Hardware back: an unchanged marker gives RESULT_OK; changed settings are dropped with a
	 * toast and the last set result stands; without a marker nothing is set.
	 */
	public void onBackPressed() {
		if (positionMarker != null){
			if (!settingChanged()){
   	        	setResult(RESULT_OK);				
			}else{
				Toast.makeText(mCont, OurMapActivity.this.getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
			}
		}
        super.onBackPressed();
     }
	
}
