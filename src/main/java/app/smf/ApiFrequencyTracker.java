package app.smf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config4.ConfigManager;
import app.logging.DebugLog;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Abstracts the functionality that needs to be provided for tracking
 * how often a particular SMF API has taken place.
 * The last exercised time, the API frequency and the failure flag
 * are persisted in the default shared preferences.
 */
public class ApiFrequencyTracker {

    /**
     * Cached instances, one per API name
     */
    private static HashMap<String, ApiFrequencyTracker> instances = new HashMap<String, ApiFrequencyTracker>();

    private String frequencyKey;
    private String lastExercisedKey;
    private String apiName;
    private boolean executing = false;
    private Context context;
    private String failedKey;
    /**
     * Holds an interval in milliseconds, as set by the constructor and saveFrequency; the
     * last-exercised timestamp itself is only read from prefs.
     */
    private long lastExercisedTime;
    /**
     * Read once when the class loads, so a later change to config 20996 only takes effect in a new
     * process. A value of 1 takes intervals from config; any other value takes them from stored
     * prefs.
     */
    private static boolean useConfig = (ConfigManager.getInstance().getInt(20996, 0, 0) == 1) ? true : false;
    
    /**
     * Private constructor
     * @param c Context
     * @param apiName the api name
     */
    private ApiFrequencyTracker(Context c, String apiName) {
        this.context = c;
        this.apiName = apiName;
        // All three keys include the API name, so each tracker's persisted state is kept apart
        // from the others.
        this.lastExercisedKey = "PREFERENCE_LAST_EXERCISED_TIME_" + apiName;
        this.frequencyKey = "PREFERENCE_SMF_API_FREQUENCY_" + apiName;
        this.failedKey = "PREFERENCE_SMF_API_FAILED_" + apiName;
        this.lastExercisedTime = (useConfig) ? getConfigIntervalMillis(this.apiName) : getStoredFrequency();
    }

    /**
     * Returns false whenever the interval is 0 or negative, so an API with no interval is never
     * granted on time alone. Example: interval 86,400,000 and diff 90,000,000 gives true; diff
     * 80,000,000 gives false.
     */
    private boolean hasIntervalElapsed(long currentTimeDiff) {
        boolean timeIsUp = true;
        long intervalMillis;

        if (useConfig) {
            intervalMillis = getConfigIntervalMillis(this.apiName);
            if (intervalMillis > 0) {
                timeIsUp = currentTimeDiff >= intervalMillis ? true : false;
                DebugLog.logDebug(6, "SMF: " + apiName + " Config based lookup - Time " +
                        (timeIsUp ? "has" : "has not") + " elapsed since last Functionality access = " +  currentTimeDiff +
                        " Refresh interval = " + intervalMillis);

                return timeIsUp;
            }
        }
        else {
            intervalMillis = getStoredFrequency();
            if (intervalMillis > 0) {
                timeIsUp = currentTimeDiff >= intervalMillis ? true : false;
                DebugLog.logDebug(6, "SMF: " + apiName + " Production based lookup - Time " +
                        (timeIsUp ? "has" : "has not") + " elapsed last Functionality access = " +  currentTimeDiff +
                        " Refresh interval = " + intervalMillis);

                return timeIsUp;
            }
        }

        return false;
    }
    /**
     * Reads the configured refresh interval for the given API.
     * @param apiName the api name
     * @return the configured interval in milliseconds, or 0 if the API has none
     */
    private static long getConfigIntervalMillis(String apiName) {
        // Any API name other than the two listed gets 0, which hasIntervalElapsed treats as "never
        // elapsed".
        int configIntervalInMillis = 0;
        if("GET_TELECOM_IDENTIFIERS_API".equals(apiName)) {
            configIntervalInMillis = ConfigManager.getInstance().getInt(16385, 0, 0);
        }
        else if("CHECK_DOP_STATUS_API".equals(apiName)) {
            configIntervalInMillis = ConfigManager.getInstance().getInt(16393, 0, 0);
        }
        else {
            DebugLog.logDebug(3, "SMF: No configBasedIntervalInMillis for: "+apiName);
        }
        DebugLog.logValue(3, "SMF: Reading configBasedIntervalInMillis form configuration.xml for: "+apiName, configIntervalInMillis );
        return configIntervalInMillis;
    }  

    /**
     * Trackers are cached per API name for the life of the process. The context of the first
     * caller is kept and later contexts are ignored. The cache map is not synchronized.
     */
    public static ApiFrequencyTracker getInstance(Context context, String apiName) {
        ApiFrequencyTracker apiFrequencyTracker = instances.get(apiName);

        if (apiFrequencyTracker == null) {
            apiFrequencyTracker = new ApiFrequencyTracker(context, apiName);
            instances.put(apiName, apiFrequencyTracker);
        }

        return apiFrequencyTracker;
    }
    /**
     * The default frequency interval in milliseconds for the given API
     * @return the default interval, or 0 if the API has none
     */
    public static long getDefaultIntervalMillis(String apiName) {

        if("GET_TELECOM_IDENTIFIERS_API".equals(apiName)) {
            // each 24 hours
            return (long)(24*60*60*1000);
        }
        else if("CHECK_DOP_STATUS_API".equals(apiName)) {
            // With a 0 default and no stored frequency, stored-prefs mode grants access only on
            // the first run, when lastExercised is 0.
            return 0;
        }
        DebugLog.logInfo(3, "SMF: Missing default frequencyIntervalInMillis for: "+apiName);
        return 0;
    }    
    
    
    private long getStoredFrequency() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default applies only while the key is absent. Any stored value, including 0, wins.
        return prefs.getLong(frequencyKey, getDefaultIntervalMillis(apiName));
    }

    
    /**
     * Checks whether it is time to execute the API for which
     * this tracker saves data.
     * Access is granted if the API is not executing and either the
     * last exercised time has not been saved or the interval since
     * the last exercised time has elapsed.
     * This calculation is done using time in milliseconds.
     * @return true if it is time to run the API control again; otherwise false.
     */
    public boolean canAccess() {
        if (!isExecuting()) {
            long currentTime;
            long lastExercised = getLastExercisedTime();
            boolean hasAPIFrequencyTimePassed = true;

            // Wall-clock time. If the clock moves back before the stored time, the difference is
            // negative and access is denied until the interval passes again.
            Calendar c = Calendar.getInstance();
            currentTime = c.getTimeInMillis();
            long difference = currentTime - lastExercised;
            hasAPIFrequencyTimePassed = hasIntervalElapsed(difference);

            // A stored time of 0 means the API was never exercised, so access is granted whatever
            // the interval. Both log lines can fire on the same call.
            if (lastExercised == 0 || hasAPIFrequencyTimePassed) {
                if (lastExercised == 0) {
                    DebugLog.logDebug(6, "SMF: " + apiName + " Access to underlying functionality is GRANTED.  Seems like 1st run...");
                }
                
                if (hasAPIFrequencyTimePassed) {
                    DebugLog.logDebug(6, "SMF: " + apiName + " Access to underlying functionality is GRANTED.  Time expired since last access...");
                }

                return true;
            }
            else {
                DebugLog.logDebug(6, "SMF: " + apiName + " It's not YET time to access underlying functionality");  
                return false;
            }
        }
        else {
            DebugLog.logDebug(6, "SMF: API " + apiName+ " Execution is already in Progress...");  
        }
        
        return false;
    }
    
    /**
     * Returns the time interval for execution of the API used
     * by SMF that this tracker saves data for.
     * @return the current time interval for execution
     * of the API used by SMF that this tracker saves data for.
     */
    public long getFrequency() {
        return this.lastExercisedTime;
    }
    
    /**
     * Returns the last time the API was exercised.
     * @return if the previous execution has been found,
     * returns the time in milliseconds the execution of the API
     * was last made; otherwise 0.
     */
    public long getLastExercisedTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return prefs.getLong(this.lastExercisedKey, 0);
    }
    
    /**
     * A positive result is the ms left until the API is due; zero or negative means it is overdue.
     * Example: frequency 86,400,000, last run 36,000,000 ms ago, remainder 50,400,000. controlId
     * is used only in the log.
     */
    public long getScheduleRemainder(String controlId) {
    
        long current_time = Calendar.getInstance().getTimeInMillis();
        long lastExercissed = getLastExercisedTime(); 
        long apiFrequency = getFrequency();
        long scheduleRemainder = apiFrequency-(current_time-lastExercissed);
        
        DebugLog.logDebug(3, "SMF: SM_FrequencyReceiver" + 
                ", scheduled remainder" +
                " key=" + controlId +
                " currentTime=" + current_time +
                " lastExercised=" + lastExercissed +
                " apiFrequency=" + apiFrequency +
                " remainder=" + scheduleRemainder);
        
        return scheduleRemainder;
    }

    public boolean hasFailed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(this.failedKey, false);
    }

    public boolean hasLastExercised() {
        // Tests the in-memory interval, not whether a last-exercised time was ever saved.
        return (this.lastExercisedTime != 0) ? true : false;
    }
      
    /**
     * Returns whether the SMF API governed
     * by this tracker is executing
     * @return true if it is running; otherwise false.
     */
    public synchronized boolean isExecuting() {
        return executing;
    }
    
   public boolean setFrequency(long millisecondTimeFrequency) {
       // Uses the class-wide useConfig flag, so the caller cannot choose the mode here.
       return saveFrequency(millisecondTimeFrequency, this.useConfig);
   }
    
    public void setFailed(boolean failed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor =  prefs.edit();
        editor.putBoolean(this.failedKey, failed);
        // commit writes synchronously, so the flag is on disk before this returns.
        editor.commit();
    }
    
    /**
     * Saves the time interval for execution of the API used
     * by SMF that this tracker saves data for.
     * <p>Once saved, the time interval can be retrieved
     * using {@link ApiFrequencyTracker#getFrequency }</p>.
     * @param millisecondTimeFrequency the time frequency in milliseconds
     * to save.
     * @param useConfig whether the in-memory frequency is taken from the configuration
     * @return true if the stored frequency has been changed otherwise false
     */
    public boolean saveFrequency(long millisecondTimeFrequency, boolean useConfig) {
        // In config mode the in-memory value comes from config, but the passed value is still
        // compared and stored. The comparison falls back to the default when nothing is stored, so
        // saving the default on a fresh install writes nothing and returns false.
        this.lastExercisedTime = (useConfig) ? getConfigIntervalMillis(this.apiName) : millisecondTimeFrequency;
        if(getStoredFrequency() != millisecondTimeFrequency){
            DebugLog.logValue(3, "SMF: saving SMF API frequency in prefs with key: "+ this.apiName, millisecondTimeFrequency);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(this.frequencyKey, millisecondTimeFrequency);
            editor.commit();
            return true;
        }
        return false;
    }
    
    /**
     * Sets the API execution status for the SMF call
     * this tracker is storing.
     * @param status true if the control is executing; otherwise false.
     */
    public synchronized void setExecuting(boolean status) {
        DebugLog.logDebug(3, "SMF: setting APIExecutionInProgress" 
                + " " + status + " for " + apiName);
        // The flag lives in memory only, so it starts as false after every process restart.
        executing = status;
    }
 
    /**
     * Saves the execution time of the control
     * to which the control time will be compared
     * @param time the time in milliseconds to save
     */
    public void setLastExercisedTime(long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(lastExercisedKey, time);
        // Storing 0 makes canAccess treat the next call as a first run.
        editor.commit();
    }        
}
