/*
 * Shows one stored call location, chosen by an intent extra, on a map as a marker plus a shaded
 * circle of its stored radius. The edit control opens EditCallLocationActivity for the same
 * location number; on return, onActivityResult reloads the location from PreferencesSingleton and
 * redraws. Delete asks for confirmation and then blanks every stored field of that location. Close
 * sets CLOSE_APP_SIGNALED as the result, and a child that returns that code makes this activity
 * pass it on and finish too.
 */
package dk.dradavik.epicare.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileProvider;

public class LocationOverview extends FragmentActivity {

	/**
	 * Note that this may be null if the Google Play services APK is not
	 * available.
	 */
	private GoogleMap map;
	private final String TAG = "locationOverview";
	private final boolean D = true;
	Context mCont;
	/**
	 * Request code for the edit activity; onActivityResult does not check it.
	 */
	private final int EDIT_REQ_CODE = 244;
	/**
	 * Index of the stored location, read from the intent extra and passed to every
	 * PreferencesSingleton read and write and to the edit activity.
	 */
	private int selected_location = 0;
	/**
	 * Metres; divided by 1000 before being handed to addCircle, which takes kilometres.
	 */
	private int current_radius = 200; //In metres - frontend value!.
	int storageNumber = 6;
	LatLng here = null;
	LocationManager locationManager = null;
	TileProvider tileProvider;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locationoverview);
		mCont=this;
		
		/* Get parameter from intent. parameters are:
		 * loclocloc: the location to show on the map */
		Bundle extras = getIntent().getExtras();

		
		//Configure the "separate click" on buttons
		RelativeLayout editText = (RelativeLayout) findViewById(R.id.edit_text);
		// The listener fields are initialised when the instance is constructed, so they are
		// already set when onCreate runs.
		editText.setOnClickListener(editClickListener);
		
		RelativeLayout deleteText = (RelativeLayout) findViewById(R.id.delete_text);
		deleteText.setOnClickListener(clearClickListener);
		
		
		// RESULT_OK is set first, so leaving by back, by delete or for missing extras returns OK
		// unless the close listener replaces it.
		setResult(RESULT_OK);
		if (extras == null) {
			finish();
		}else{
			selected_location = extras.getInt(CallLocationActivity.LOCATION_INTENT_EXTRA_LOCATION_NUMBER);
			here = new LatLng(PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLatitude(), PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLongitude());
			current_radius = PreferencesSingleton.retrieve_location_radius(selected_location, mCont) ;
			
			//Show the current location on the map. 
			startMap();
			// map is null when the map fragment supplied none; drawing is skipped because
			// addCircle uses map without a check.
			if (map != null) {
				map.clear();
				Marker marker = map.addMarker(new MarkerOptions().position(here)
						.title(PreferencesSingleton.retrieve_location_text(selected_location, mCont))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.maparrow)).visible(true));
				marker.showInfoWindow();
				// Converts metres to kilometres, e.g. 200 m becomes 0.2 km.
				addCircle(here, ((double)current_radius/1000));
			}

			Log.d("locationOverview", Integer.toString(current_radius));
		
			//Setup top border
			RelativeLayout upperLeftLayout = (RelativeLayout) findViewById(R.id.upperLeftLayout);
			TextView upperLeftText = (TextView) findViewById(R.id.upperLeftFilling);
			ImageButton backButton = (ImageButton) findViewById(R.id.upperLeftButton);

			upperLeftLayout.setOnClickListener(backClickListener);
			upperLeftText.setOnClickListener(backClickListener);
			backButton.setOnClickListener(backClickListener);

			RelativeLayout upperRightLayout = (RelativeLayout) findViewById(R.id.upperRightLayout);
			TextView upperRightText = (TextView) findViewById(R.id.upperRightFilling);
			Button closeButton = (Button) findViewById(R.id.upperRightButton);

			upperRightLayout.setOnClickListener(closeClickListener);
			upperRightText.setOnClickListener(closeClickListener);
			closeButton.setOnClickListener(closeClickListener);
		}
	}

	/**
	 * An OnClickListener to capture edit button press.
	 */
	private View.OnClickListener editClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent myIntent = new Intent(v.getContext(), EditCallLocationActivity.class);
			myIntent.putExtra(CallLocationActivity.LOCATION_INTENT_EXTRA_LOCATION_NUMBER,selected_location); //The same location as #this
			startActivityForResult(myIntent,EDIT_REQ_CODE);
		}
	};
	
	/**
	 * Runs on the dialog's Yes button: overwrites this location's coordinates, accuracy and radius
	 * with 0 and its text and both numbers with empty strings, then calls
	 * update_number_of_locations before finishing.
	 */
	DialogInterface.OnClickListener clearLocation = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Location location;
			location = new Location("");
			location.setLatitude(0);
			location.setLongitude(0);
			location.setAccuracy(0);
			PreferencesSingleton.store_location_location(location, selected_location, mCont);
			PreferencesSingleton.store_location_radius(0, selected_location, mCont);
			PreferencesSingleton.store_location_text(selected_location, "", mCont);
			PreferencesSingleton.store_location_phone_no(selected_location, "", mCont);
			PreferencesSingleton.store_location_backup_no(selected_location, "", mCont);
			PreferencesSingleton.update_number_of_locations(mCont);
			finish();
		}
	};
	
	/**
	 * Asks for confirmation before deleting; the No button has a null listener, so it only
	 * dismisses the dialog.
	 */
	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mCont);
			dlgAlert.setMessage(R.string.call_location_delete_location);
			dlgAlert.setTitle(R.string.call_location_delete_location_title);
			dlgAlert.setPositiveButton(getString(R.string.yes), clearLocation);
			dlgAlert.setNegativeButton(getString(R.string.no), null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}
	};
	
	/**
	 * An OnClickListener to capture close button press.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// onActivityResult passes this same code on, so a close pressed in a child activity
			// closes the whole chain.
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED); // Tells the caller to close as well
			finish();
		}
	};
	
	/**
	 * An OnClickListener to capture the back button press, trashes activity.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Traces the circle with the spherical destination-point formula: d is the angular distance,
	 * e.g. 0.2 km / 6371 ≈ 3.14e-5 rad, and each bearing gives one vertex at that distance from
	 * the centre. Requires a non-null map; both callers check it first.
	 */
	private void addCircle(LatLng centreLoc, double radiusKM) {
		// This is the approximate radius of the earth, in Km
		final double EarthRadius = 6371;
		double cLat = centreLoc.latitude;
		double cLong = centreLoc.longitude;
		double d = radiusKM / EarthRadius;
		double lat1 = Math.toRadians(cLat);
		double lon1 = Math.toRadians(cLong);

		// Iterate through bearings starting North, moving counter-clockwise
		PolygonOptions circleDraw = new PolygonOptions();
		// Counting from 360 down to 0 inclusive gives 361 vertices, with the first and last both
		// due north, which closes the ring.
		for (int x = 360; x >= 0; x--) {
			double brng = Math.toRadians(x);
			// Note: Math functions in Java use radians

			double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1)
					* Math.sin(d) * Math.cos(brng));
			double lon2 = lon1
					+ Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
							Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
			// Back to degrees
			lat2 = Math.toDegrees(lat2);
			lon2 = Math.toDegrees(lon2);

			LatLng nextPoint = new LatLng(lat2, lon2);
			circleDraw.add(nextPoint);
		}
		circleDraw.fillColor(0x66818181);
		// A stroke width of 0 draws the fill with no outline.
		circleDraw.strokeWidth(0);

		// Add the circle to the map
		map.addPolygon(circleDraw);
	}

	/**
	 * Fetches the map and, when there is one, centres the camera on the current location.
	 */
	private void startMap() {
		// Sets the map field, which may stay null, and centres the camera on here at zoom 13, so
		// here must already be set.
		SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		map = mapFrag.getMap();

		if (map != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(here,
				13));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Reload the location from settings and redraw the map
		if (resultCode == PreferencesSingleton.CLOSE_APP_SIGNALED){
			setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
			finish();
		}else{
			here = new LatLng(PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLatitude(), PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLongitude());
			current_radius = PreferencesSingleton.retrieve_location_radius(selected_location, mCont) ;
			startMap();
			if (map != null) {
				// Clearing first removes the old marker and circle, so only the reloaded ones
				// remain.
				map.clear();
				Marker marker = map.addMarker(new MarkerOptions().position(here)
						.title(PreferencesSingleton.retrieve_location_text(selected_location, mCont))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.maparrow)).visible(true));
				marker.showInfoWindow();
				addCircle(here, ((double)current_radius/1000));
			}
		}
		Log.d("locationOverview", Integer.toString(current_radius));
	}

}
