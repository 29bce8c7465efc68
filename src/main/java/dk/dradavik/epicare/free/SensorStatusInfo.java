package dk.dradavik.epicare.free;

//Small class to store results of checking communication with sensor (bluetooth)
public class SensorStatusInfo
{
	/**
	 * Each Known flag says whether the value paired with it holds a real reading. Read a value
	 * only when its flag is true.
	 */
	public Boolean mIsConnected = false;	//set to true when a connection attempt is made and connected.
	
	//What is the charger state.
	public Boolean mChargerStateKnown = false;
	public Boolean mIsOnCharger = false;

	//What is the alarm level.
	public Boolean mAlarmLevelKnown = false;
	public Boolean mIsAlarm = false; //true if alarm is set.
	
	//What is the Battery supply voltage.
	public Boolean mBattVoltKnown = false; //true if known
	/**
	 * Both voltages stay 0 until mBattVoltKnown is set.
	 */
	public double mMinBattVolt = 0; //current battery minimum voltage;
	public double mMaxBattVolt = 0; //current battery nominal voltage;
	
	//what is the error code
	public int mErrorCodeNo = 0; //0 = unknown
	
	//what is the software version
	public Boolean mSwVerKnown = false;
	public int mSwVersionNo = 0;
}
