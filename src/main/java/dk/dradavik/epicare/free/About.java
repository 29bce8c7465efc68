/*
 * Shows the about screen: a logo picked from the app name, the app's version, the sensor's version
 * and a legal notice with an optional license dialog. onCreate fills in all the text and wires
 * three tappable areas. onResume rebuilds only the sensor line, which can change while the screen
 * is hidden. Back simply finishes, while close also sets PreferencesSingleton.CLOSE_APP_SIGNALED
 * as the result so the calling activity can react. The license dialog is built on mCont, so it
 * depends on onCreate having set that field.
 */
package dk.dradavik.epicare.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

public class About extends Activity { 
	/**
	 * Set to this activity in onCreate and used as the context for the dialog builder and the
	 * preference lookups.
	 */
	Context mCont;
	
    /**
     * Reports CLOSE_APP_SIGNALED to the starting activity before finishing; the back listener
     * finishes without setting any result.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Set result and finish this Activity
            setResult(PreferencesSingleton.CLOSE_APP_SIGNALED);
            finish();
        }
    };
    
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Fetches the Play services open-source license text on every tap and shows it in a plain OK
     * dialog; onCreate hides the field when that text is null.
     */
    private View.OnClickListener licClickListener = new View.OnClickListener() {
        public void onClick(View v) {
    		String LicenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getApplicationContext());
    		AlertDialog.Builder LicenseDialog = new AlertDialog.Builder(mCont);
    		LicenseDialog.setTitle(getString(R.string.google_android_legal_notice));
    		LicenseDialog.setMessage(LicenseInfo);
    		LicenseDialog.setPositiveButton("OK", null);
    		LicenseDialog.show();
        }
    };
	
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState); 
        
    	setContentView(R.layout.aboutlayout); 

    	
    	mCont=this;
    	
    	ImageView logo=(ImageView) findViewById(R.id.main_logo);
    	
    	// The name is lower-cased with the default locale, so any casing such as "EpiMobile"
    	// selects epimlogo; every other name gets ecflogo2.
    	if (getString(R.string.app_name).toLowerCase(Locale.getDefault()).equals("epimobile"))
    	{
    		logo.setImageResource(R.drawable.epimlogo);
    	}
    	else
    	{
    		logo.setImageResource(R.drawable.ecflogo2);
    	}
    	

        // The corner layout, its text and its button share one listener, so a tap anywhere in the
        // left corner goes back; the right corner does the same for close.
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.upperLeftLayout);
        TextView backText = (TextView) findViewById(R.id.upperLeftFilling);
        ImageButton backButton = (ImageButton) findViewById(R.id.upperLeftButton);

        backLayout.setOnClickListener(backClickListener);
        backText.setOnClickListener(backClickListener);
        backButton.setOnClickListener(backClickListener);
        

        RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.upperRightLayout);
        TextView closeText = (TextView) findViewById(R.id.upperRightFilling);
        Button closeButton = (Button) findViewById(R.id.upperRightButton);

        closeLayout.setOnClickListener(closeClickListener);
        closeText.setOnClickListener(closeClickListener);
        closeButton.setOnClickListener(closeClickListener);
        
        // Starts empty so that if the package lookup throws, the first line still shows the about
        // text, now followed by a trailing space.
        String versionName = "";
        try
        {
        	versionName = mCont.getPackageManager( ).getPackageInfo( mCont.getPackageName( ), 0 ).versionName;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        TextView aboutLine1 = (TextView) findViewById(R.id.about_line_1);
        aboutLine1.setText(getString(R.string.main_menu_about_text) + " " + versionName);
        
        TextView aboutLine = (TextView) findViewById(R.id.about_line_2);
        // A stored sensor version of zero shows the label alone; any other value is appended, so 3
        // gives the label, a space, then "3".
        if (PreferencesSingleton.retrieve_sensor_version(mCont) != 0)
        {
        	aboutLine.setText(getString(R.string.about_sensor_ver) + " " + Integer.toString(PreferencesSingleton.retrieve_sensor_version(mCont)) + "\r\n");

        }
        else
        {
        	aboutLine.setText(getString(R.string.about_sensor_ver)  + "\r\n");
        }
        // The same variable is reused for the third line.
        aboutLine = (TextView) findViewById(R.id.about_line_3);
        RelativeLayout licField = (RelativeLayout) findViewById(R.id.about_license);
        licField.setOnClickListener(licClickListener);
        // With no license text from Play services, the license field is hidden and the extra
        // notice left out; otherwise the notice follows a blank line.
        if (GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(mCont) == null)
        {
            aboutLine.setText(getString(R.string.main_menu_about_text_2));
            licField.setVisibility(View.GONE);
        }
        else
        {
            aboutLine.setText(getString(R.string.main_menu_about_text_2) + "\n\n" + getString(R.string.call_location_pos_notice_wall));
        }
    } 
    
    /**
     * Runs after onCreate and on every return to this screen, so the sensor line is rebuilt here
     * with the same rule to pick up a version stored in the meantime.
     */
    @Override 
    public void onResume()
    {
    	super.onResume();

        TextView aboutLine2 = (TextView) findViewById(R.id.about_line_2);
        Log.d("ABOUT", "Retrieved Sensor Version: "+Integer.toString(PreferencesSingleton.retrieve_sensor_version(mCont)));
        if (PreferencesSingleton.retrieve_sensor_version(mCont) != 0)
        {
        	aboutLine2.setText(getString(R.string.about_sensor_ver) + " " + Integer.toString(PreferencesSingleton.retrieve_sensor_version(mCont)) + "\r\n");

        }
        else
        {
        	aboutLine2.setText(getString(R.string.about_sensor_ver)  + "\r\n");
        }
    	
    	
    }
    
}
