package dk.dradavik.epicare.free;

//Class that estimates battery percentage level based on battery voltage
public class BatteryStatus 
{

	//Create arrays
	private double[] mVoltageLimits={154,152,150,147,145,144,143,142,141,140,135,0};
	/**
	 * Raw readings in the same units as mVoltageLimits, slightly higher because a charging battery
	 * reads higher at the same level.
	 */
	private double[] mChargeVoltageLimits={157,156,155,154,153,152,149,146,144,142,137,0};
	/**
	 * Entry k is the percentage for state k+1. State 0 means the state has not yet been set.
	 */
	private final int[] mPercentageIndex={100,90,80,70,60,50,40,30,20,10,5,0};
	private int act_state = 0;
	private Boolean mCharging = false;
	
	//Constructor - convert vector values
	public BatteryStatus()
	{
		// Turns raw readings into volts, 6.6 V full scale over 255 steps; for example 154 becomes
		// about 3.99 V and 140 about 3.62 V.
		for (int index = 0; index < mVoltageLimits.length; index++) 
		{
			mVoltageLimits[index] = mVoltageLimits[index]*6.6/255;
			mChargeVoltageLimits[index] = mChargeVoltageLimits[index]*6.6/255;
		}
	}

	public void reset_battery_info()
	{
		mCharging = false;
		act_state = 0;
	}

	public void isCharging(Boolean aIsCharging)
	{
		mCharging = aIsCharging;
	}

	/**
	 * The first reading sets the state directly. After that, a discharging battery may only move
	 * to a higher state, a lower percentage, and a charging one only to a lower state, a higher
	 * percentage, so the shown level does not jump back and forth.
	 */
	public void update_state(double new_voltage)
	{
		if (act_state == 0)
		//Initialize state
		{
			act_state = find_best_index(new_voltage);
		}
		else
		{
			int tmp_state = find_best_index(new_voltage);
			if (mCharging)
			//While charging the level may only rise
			{
				if (tmp_state < act_state) act_state = tmp_state;
			}
			else
			{
				if (tmp_state > act_state) act_state = tmp_state;
			}
		}
	}
	
	/**
	 * Returns one more than the index of the first limit at or below the voltage, so the result
	 * runs from 1 to 12. The last limit is 0, so any voltage of 0 or above matches it; only a
	 * negative voltage falls through to 12.
	 */
	private int find_best_index(double new_voltage)
	{
		int best_index = 0;
		for (int index = 0; index < mVoltageLimits.length; index++) 
		{
			if (!mCharging)
			{
				if (new_voltage >= mVoltageLimits[index])
				{
					best_index = index+1;
					break;
				}
			}
			else
			{
				if (new_voltage >= mChargeVoltageLimits[index])
				{
					best_index = index+1;
					break;
				}
			}
		}
		if (best_index == 0) best_index = mVoltageLimits.length;
		return best_index;
	}
	
	public int get_battery_capacity_state()
	{
		if (act_state == 0)
		//Battery state have not yet been initialized
		{
			return mPercentageIndex[mPercentageIndex.length-1];
		}
		else
		//Battery state based on last known values
		{
			// Keeps act_state within the table so that act_state - 1 stays a valid index.
			if (mPercentageIndex.length < act_state) act_state = mPercentageIndex.length;
		
			return mPercentageIndex[act_state - 1];
		}
	}
}
