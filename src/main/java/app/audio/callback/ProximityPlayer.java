/*
 * Drives one AudioPlayer for a prepared URI and darkens the activity window while the phone is
 * held to the ear during earpiece playback. Playback moves through PlayerState values:
 * preparePlayer makes it READY, startPlayback and resumePlayback request audio focus before going
 * to PLAYING, pausePlayback and stopPlayback step back, and disable parks it in DISABLED during a
 * call. Each state change goes through setState, which holds the shared proximity wake lock and
 * sensor only while PLAYING on the route named "Earpiece"; log() re-applies the same rule when the
 * route changes. Sensor readings, the delayed re-check after a call and media completion all pass
 * through one Handler. Player callbacks are forwarded to the PlaybackControl, which also supplies
 * the position playback starts from.
 */
package app.audio.callback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import app.audio.AudioFocusManager;
import app.audio.AudioPlayer;
import app.audio.AudioRouter;
import app.audio.MessageSink;
import app.audio.PlayerControl;
import app.log2.VvmLog;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PhoneNumberNormalizer;

public class ProximityPlayer implements PlayerListener, AudioManager.OnAudioFocusChangeListener, MessageSink {
    /**
     * Player state.
     * NOT_READY: player has no data
     * READY: player has data, but is stopped
     * PLAYING: player has data and is currently playing
     * PAUSED: player has data and is currently paused
     * DISABLED: player is temporarily disabled while call is in progress (see {@link #disable()})
     */
    private enum PlayerState { NOT_READY, READY, PLAYING, PAUSED, DISABLED };
    /**
     * Message codes for the single handler below; clearPendingMessages and unregisterSensor remove
     * queued messages by these codes.
     */
    private final static int STATE_CHANGE_EVENT = 1;
    private final static int ENABLE_PLAYER_EVENT = 2;
    private final static int SENSOR_PROXIMITY_EVENT = 3;
    /**
     * Values of statusFlags in onStatusChanged; they are compared only with statusFlags, never
     * with handler message codes.
     */
    private final static int MEDIA_DURATION_UPDATED = 0;
    private final static int MEDIA_COMPLETED = 1;
    private AudioPlayer mediaPlayer;
    /**
     * Guards resumeAfterFocus, which startPlayback, resumePlayback, stopPlayback and
     * onAudioFocusChange all read or write.
     */
    private final Object focusLock = new Object();
    private final Activity activity;
    private final PlaybackControl control;
    private Uri uri;
    private PlayerState state;
    /**
     * State saved by disable on its first entry and restored by refreshPlayback once no call is
     * active.
     */
    private PlayerState lastState;
    private PlayerControl routeSource;
    /**
     * Static, so every instance shares one wake lock; the constructor creates it only while none
     * exists.
     */
    private static PowerManager.WakeLock proximityWakeLock;
    /**
     * Stays -1 until preparePlayer stores the caller's stream type; every AudioPlayer created
     * later receives it.
     */
    private int streamType = -1;
    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    private SensorEventListener sensorListener = null;
    /**
     * True while the window alpha is 0; setScreenVisible uses it to ignore repeated requests, and
     * the sensor listener uses it to decide whether to post a message.
     */
    private boolean screenHidden = false;
    private int mAccuracy;


    /**
     * Runs the action tied to each command number: 2 disables playback, 3 re-checks the call
     * state, 5 drops pending messages and stops, and 4 re-applies the current state so the
     * proximity lock follows the present route; any other number is ignored.
     */
    public void onCommand(int cmd) {
        switch(cmd) {
            case 2:
                disable();
                break;
            case 3:
            	refreshPlayback();
            break;
            case 5:
                clearPendingMessages();
                stopPlayback();
            	break;
            case 4:
                setState( state );
                break;
        }
    }


    /**
     * Base constructor
     * @param activity the activity whose window is hidden while the proximity sensor is covered
     * @param player which responds to player state change events
     * @param routeSource source of the current audio route
     */
    public ProximityPlayer( Activity activity, PlaybackControl player, PlayerControl routeSource ) {
        VvmLog.debug( "Player(" + activity + ")" );
        this.activity = activity;
        control = player;
        state = PlayerState.NOT_READY;
        this.routeSource = routeSource;
        // Registers this object for route callbacks; destroy removes the registration.
        routeSource.addListener( this );

        // Only an instance that finds no shared lock creates one; when the device lacks
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK the lock stays null, and lock calls then only update the
        // sensor.
        if(proximityWakeLock == null) {
            PowerManager pm = (PowerManager) activity.getSystemService( Context.POWER_SERVICE );
            if(pm != null) {
                if(pm.isWakeLockLevelSupported( PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK )) {
                    VvmLog.debug( "Proximity: creating PROXIMITY_SCREEN_OFF_WAKE_LOCK" );
                    proximityWakeLock = pm.newWakeLock( PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
                            , "vvm:Player" );

                    // Not reference counted, so a single release undoes the lock no matter how
                    // often it was acquired.
                    proximityWakeLock.setReferenceCounted( false );
                } else {
                    VvmLog.debug( "Proximity: PROXIMITY_SCREEN_OFF_WAKE_LOCK not supported" );
                }
            }
        }

        // Both singletons keep this instance as listener; disable drops the router listener and
        // refreshPlayback sets it again.
        AudioRouter.getInstance().setListener( this );
        AudioFocusManager.getInstance().setFocusChangeListener(this);
    }

    /**
     * Only PLAYING on the route named "Earpiece" acquires the lock and the sensor; any other state
     * or route, DISABLED included, releases them, which also shows the screen again.
     */
    private void setState( PlayerState state) {
        this.state = state;
        if( ( state == PlayerState.PLAYING) && "Earpiece".equals( routeSource.getName() ) ) {
            acquireProximityLock();
        } else {
            releaseProximityLock();
        }
    }

    /**
     * Hiding sets the window alpha to 0 and showing restores it to 1; screenHidden turns repeated
     * requests into no-ops, so control hears each transition only once.
     */
    private void setScreenVisible(boolean visible){
    		if(visible){
    			if( screenHidden ){
    				screenHidden = false;
    				Window wm = activity.getWindow();
    				WindowManager.LayoutParams params = wm.getAttributes();
    				params.alpha = 1;
    				wm.setAttributes( params);
                    control.setScreenOn( true );
    				VvmLog.debug("turnScreenOn" );
    			} else {
    				VvmLog.debug("turnScreenOn ignored" );
    			}
    		} else {
    			if( !screenHidden ){
    				screenHidden = true;
    				Window wm = activity.getWindow();
    				WindowManager.LayoutParams params = wm.getAttributes();
    				params.alpha = 0.0f;
    				wm.setAttributes( params);
                    control.setScreenOn( false );
    				VvmLog.debug("turnScreenOff" );
    			}else
                    VvmLog.debug("turnScreenOff ignored" );
    		}
    }

    /**
     * The 600000 ms timeout lets the lock lapse by itself; updateProximityState then decides
     * whether the sensor is needed, even when no lock exists.
     */
    private void acquireProximityLock() {
    		if(proximityWakeLock != null) {
    			if( !proximityWakeLock.isHeld() ) {
    				VvmLog.debug( "Proximity: acquiring PROXIMITY_SCREEN_OFF_WAKE_LOCK" );
    				proximityWakeLock.acquire( 600*1000L /*10 minutes*/);
    			}
    		}
        updateProximityState();
    }

    /**
     * Replaces mediaPlayer with a new player for the current uri and streamType and sets this as
     * its listener; callers release the previous player first or call this only when there is
     * none.
     */
    private void createPlayer() {
        VvmLog.debug("createPlayer()" );
        // buffer threshold passed to the player
        int bufferTime = 200;
        mediaPlayer = new AudioPlayer(activity, uri, streamType, this, bufferTime);
    }

    /**
     * Temporally disables the player in response to an incoming or out-going call.
     * Pauses playback if currently playing.
     */
    private void disable() {
        // Drops a queued re-check or completion stop so neither runs against the disabled player.
        clearPendingMessages();
        // Only the first entry saves state, after pausePlayback has destroyed the player; that
        // call turns PLAYING into PAUSED when a uri is set, so a call that arrives during playback
        // saves PAUSED, not PLAYING.
        if( state != PlayerState.DISABLED) {
            pausePlayback( true, true );
            lastState = state;
        }

        // Entering DISABLED makes setState release the proximity lock and show the screen.
        setState( PlayerState.DISABLED );

        AudioFocusManager.getInstance().releaseFocus();
        AudioRouter.getInstance().removeListener( this );
    }

    /**
     * Update the proximity sensor state. This checks for the orientation
     * and wired headset. In landscape mode or with a headset the sensor
     * is not used.
     */
    private void updateProximityState() {
        // Any orientation other than landscape, without a wired headset, registers the sensor;
        // landscape or a headset unregisters it, which also makes the screen visible.
        if( ( AppApplication.getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                && !AudioRouter.getInstance().isWiredHeadsetConnected() ) {
            registerSensor();
        } else {
            unregisterSensor();
        }
    }

    /**
     * Updates the player state after an external event such as a call
     */
    private void refreshPlayback() {
        // While a call is active this disables playback and posts ENABLE_PLAYER_EVENT, whose
        // handler calls back here, so the call state is checked again every 800 ms until the call
        // ends.
        if(PhoneNumberNormalizer.isInCall()) {
            disable();
            handler.sendEmptyMessageDelayed( ENABLE_PLAYER_EVENT, 800 );
        } else {
            handler.removeMessages( ENABLE_PLAYER_EVENT );
            AudioRouter.getInstance().setListener( this );
            AudioRouter.getInstance().updateSpeakerButton();
            // Restores the state saved by disable; a player disabled while PLAYING comes back
            // PAUSED, so playback does not restart by itself.
            if( state == PlayerState.DISABLED ) {
                setState( lastState );
            } else {
                setState( state );
            }
        }
    }

    /**
     * Releases the proximity wake lock and stops listening to the proximity sensor.
     */
    private void releaseProximityLock() {
    	// Release the PROXIMITY_SCREEN_OFF lock to let Android turn the device screen on
    		if(proximityWakeLock != null ) {
    			if( proximityWakeLock.isHeld() ) {
    				VvmLog.debug( "Proximity: releasing PROXIMITY_SCREEN_OFF_WAKE_LOCK" );
    				proximityWakeLock.release( 1 );
    			}
    		}
        // The sensor is unregistered even when no lock exists, and this also restores the screen.
        unregisterSensor();
    }

    //--------------------------------------------------------------------------
    // MessageSink
    //--------------------------------------------------------------------------

    @Override
    public void log( String message ) {
            // reacquire the proximity lock if the user intentionally re-routes the audio
            if( "Earpiece".equals( routeSource.getName() ) ) {
                // The message text is not used; each call only re-checks the route, taking the
                // lock on the earpiece while PLAYING and releasing lock and sensor on any other
                // route.
                if( isPlaying()) {
                    acquireProximityLock();
                }
            } else {
                releaseProximityLock();
            }
    }

    /**
     * Removes queued re-check and completion messages; sensor messages are left to
     * unregisterSensor.
     */
    private void clearPendingMessages() {
        if( handler.hasMessages( ENABLE_PLAYER_EVENT)) {
            handler.removeMessages( ENABLE_PLAYER_EVENT);
        }
        if( handler.hasMessages( STATE_CHANGE_EVENT )) {
            handler.removeMessages( STATE_CHANGE_EVENT);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this object, and every posted message is handled there.
     */
    @SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {

                case SENSOR_PROXIMITY_EVENT:
                    // The sensor listener sets arg1 to 1 for far, which shows the window, and to 0
                    // for near, which hides it.
                    if(msg.arg1 == 1) {
                        setScreenVisible( true );
                    } else {
                        setScreenVisible( false );
                    }
                    break;

                case STATE_CHANGE_EVENT:
                    // Posted when the media completes, so the player is released here after the
                    // player callback has returned.
                    stopPlayback();
                    break;

                case ENABLE_PLAYER_EVENT:
                    // Re-checks the call state; while the call lasts refreshPlayback posts this
                    // message again.
                    refreshPlayback();
                    break;
            }
        }
    };

    public void startPlayback() {
        VvmLog.debug( "startPlayback()" );

        // Returns at once while PLAYING, DISABLED, NOT_READY or during a call, and PAUSED is
        // handed to resumePlayback, so only READY reaches the focus request below.
        try {
            // do nothing if there's no data and in DISABLED state
            if( ( state == PlayerState.PLAYING ) || ( state == PlayerState.DISABLED ) || ( state == PlayerState.NOT_READY ) || PhoneNumberNormalizer.isInCall())
            	return;

            if(state == PlayerState.PAUSED) {
                // a paused player is resumed instead of restarted
                resumePlayback();
                return;
            }

            // this will create a new player
            if(mediaPlayer == null) {
                createPlayer();
			}

            // GRANTED starts at control's playback position and sets PLAYING only when start
            // returns true; DELAYED arms resumeAfterFocus so a later AUDIOFOCUS_GAIN calls
            // resumePlayback; FAILED leaves the state at READY.
            int res = AudioFocusManager.getInstance().requestFocus();
            String s = res == AudioManager.AUDIOFOCUS_REQUEST_FAILED
                    ? "FAILED"
                    : res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                            ? "GRANTED"
                            : "DELAYED";

            VvmLog.debug( "startPlayback requestFocus response = " + s );

            synchronized (focusLock) {
                switch(res) {
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        resumeAfterFocus = false;
                        if((mediaPlayer == null) || mediaPlayer.start( control.getPlaybackPos() )) {
                        	setState( PlayerState.PLAYING );
						}
                        break;

                    case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                        resumeAfterFocus = true;
                        break;

                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        resumeAfterFocus = false;
                        break;
                }
            }
        } catch (Exception e) {
		    //Exception Safety - make sure app doesn't crash inside audio player
		    VvmLog.debug( "Error in startPlayer()" + e.getMessage() );
        }
    }

    /**
     * Stops playback and performs post playback cleanup
     */
    public void stopPlayback() {
        VvmLog.debug( "stopPlayback()" );
        try {
            if(mediaPlayer != null) {
                mediaPlayer.release();
                 mediaPlayer = null;
            }
        } catch (Exception e) {
            VvmLog.debug( "Exception thrown in stopPlayer(): " + e.getMessage());
        }

        // Clearing the flag keeps a later AUDIOFOCUS_GAIN from restarting a stopped player.
        synchronized (focusLock) {
        	resumeAfterFocus = false;
		}

		// Focus is released here only when leaving PLAYING, so stopping from READY or PAUSED does
		// not call AudioFocusManager.
		if (state == PlayerState.PLAYING) {
			VvmLog.debug( "releaseFocus()" );
			AudioFocusManager.getInstance().releaseFocus();
        }
        // update the state based on whether a uri has been prepared
        setState( ( uri == null ) ? PlayerState.NOT_READY : PlayerState.READY);
    }

	/**
	 * The listener field is nulled after unregistering, so a repeated call only drops sensor
	 * messages and shows the screen again.
	 */
	public void unregisterSensor() {
		if( sensorManager != null && proximitySensor != null ){
        	if( sensorListener != null ){
        		sensorManager.unregisterListener( sensorListener );
        		sensorListener = null;
        	}
        }
        // Dropping queued sensor messages keeps a hide posted earlier from darkening the window
        // after the sensor is off.
        handler.removeMessages( SENSOR_PROXIMITY_EVENT );
        setScreenVisible( true );
	}

	//--------------------------------------------------------------------------
    // PlayerListener
    //--------------------------------------------------------------------------

    //called when the player pauses or resumes
    @Override
    public void onPlaybackStateChanged( boolean pause ) {
        // Acts only while PLAYING with a player: a pause moves to PAUSED and releases focus, and a
        // resume re-checks the sensor; in every other case only the speaker button is refreshed.
        // control is told of the change in every case.
        if( ( mediaPlayer != null ) && ( state == PlayerState.PLAYING ) ) {
            if(pause) {
                pausePlayback( false, true );
            } else {
                updateProximityState();
            }
        } else {
            AudioRouter.getInstance().updateSpeakerButton();
        }

        control.onPausedChanged( pause );
    }

    @Override
    public void onError( int extra ) {
        VvmLog.error("OnAudioPlayerError - ErrorType ="+ extra);

        // Stops first so the state falls back to READY or NOT_READY before control hears of the
        // error; extra value 6 is not passed on.
        stopPlayback();
        if(6 != extra) {
            control.onPlayerError(extra);
        }
    }

    @Override
    public void onStatusChanged( int statusFlags, int duration, int currentPosition, int totalDuration ) {
        // Flag MEDIA_DURATION_UPDATED forwards the new duration, MEDIA_COMPLETED handles the end
        // of playback, and any other flag is ignored.
        switch( statusFlags ) {
            case MEDIA_DURATION_UPDATED:
                control.onDurationChanged( duration );
                break;
            case MEDIA_COMPLETED:
                // media completed - clear the error view and release audio focus
                control.onPlayerError( 0 );

                VvmLog.debug( "releaseFocus()" );
                AudioFocusManager.getInstance().releaseFocus();

                // trigger state change handling to the proper app context in the UI thread
                Message msg = Message.obtain();
                // Even with a delay of 0 the message is queued, so stopPlayback runs on the
                // handler's thread after this callback returns.
                msg.what = STATE_CHANGE_EVENT;
                handler.sendMessageDelayed( msg, 0 );
                break;
        }
    }

    @Override
    public void onPositionChanged( int currentPosition ) {
        if(control != null) {
            control.onSeekPosition( currentPosition );
        }
    }

    /**
     * Has no effect while there is no player; startPlayback and resumePlayback instead begin at
     * control.getPlaybackPos().
     */
    public void seekTo( int position ) {
        if(mediaPlayer != null) {
            mediaPlayer.seek( 0, position );
        }
    }

    /**
     * Destroys any active playback and all listener and reference objects.
     * The player object should not be used after it has been destroyed.
     */
    public void destroy() {
        VvmLog.debug( "destroy()" );
        	// A held shared lock is released and cleared, so the next instance's constructor
        	// creates a new one; a lock that is not held is kept.
        	if( (proximityWakeLock != null) && proximityWakeLock.isHeld()) {
                VvmLog.debug( "Proximity: releasing PROXIMITY_SCREEN_OFF_WAKE_LOCK" );
                proximityWakeLock.release(1);
                proximityWakeLock = null;
            }
        unregisterSensor();
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Focus is given up only when destroyed while PLAYING.
        if (state == PlayerState.PLAYING) {
            AudioFocusManager.getInstance().releaseFocus();
        }
        AudioRouter.getInstance().removeListener( this );

        // Removes the listener registered in the constructor; clearing the sensor fields makes a
        // later registerSensor look them up again.
        routeSource.removeListener( this );
        sensorManager = null;
        proximitySensor = null;
        sensorListener = null;
    }

    //--------------------------------------------------------------------------
    // AudioManager.OnAudioFocusChangeListener
    //--------------------------------------------------------------------------

    private boolean resumeAfterFocus = false;

    @Override
    public void onAudioFocusChange( int focusChange ) {
        VvmLog.debug( "onAudioFocusChange(" + focusChange + ")" );
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                VvmLog.debug( "AUDIOFOCUS_GAIN" );
                synchronized (focusLock) {
                    // The flag is set only by a DELAYED focus request or by a transient loss while
                    // PLAYING; resumePlayback locks focusLock again, which works because Java
                    // monitors are reentrant.
                    if( resumeAfterFocus) {
                        resumeAfterFocus = false;
                        resumePlayback();
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                VvmLog.debug( "AUDIOFOCUS_LOSS" );
                synchronized (focusLock) {
                    resumeAfterFocus = false;
                }
                // A permanent loss releases the player and returns the state to READY or
                // NOT_READY.
                stopPlayback();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                VvmLog.debug( "AUDIOFOCUS_LOSS_TRANSIENT" + ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                        ? "_CAN_DUCK" : ""));
                synchronized (focusLock) {
                    // Decided before pausing, because pausePlayback turns PLAYING into PAUSED; a
                    // loss that allows ducking is handled like a full transient loss.
                    resumeAfterFocus = state == PlayerState.PLAYING;
                }
                pausePlayback( false, true );
                break;

            default:
                VvmLog.error("Unexpected focusChange: " + focusChange);
                break;
        }
    }


	/**
	 * destroy true releases the AudioPlayer, as disable needs, instead of pausing it; exceptions
	 * from the player are logged and the state update still runs. Leaving PLAYING gives up focus,
	 * and the state becomes PAUSED, or NOT_READY when no uri is set, while DISABLED and NOT_READY
	 * stay unchanged.
	 */
	public void pausePlayback(boolean destroy, boolean userRequest) {
        VvmLog.debug("pausePlayback()");

        try {
            if( mediaPlayer != null ) {
				if( destroy ) {
	                mediaPlayer.release();
	                mediaPlayer = null;
	            } else {
	                mediaPlayer.pause(userRequest);
	            }
            }
		}catch( Exception e ){
			VvmLog.error( "Exception thrown in pausePlayer(): " + e.getMessage() );
		}

        if (state == PlayerState.PLAYING ) {
            VvmLog.debug( "releaseFocus()" );
            AudioFocusManager.getInstance().releaseFocus();
        }

        if( (state != PlayerState.DISABLED) && (state != PlayerState.NOT_READY)) {
            setState( ( uri != null ) ? PlayerState.PAUSED : PlayerState.NOT_READY);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    public void playOrPause() {
        VvmLog.debug("playOrPause()");

        // PLAYING pauses and PAUSED resumes; every other state goes to startPlayback, which
        // ignores NOT_READY and DISABLED.
        if(state == PlayerState.PLAYING) {
            pausePlayback( false, true );
        } else if(state == PlayerState.PAUSED) {
            resumePlayback();
        } else {
            startPlayback();
        }
    }

    public void preparePlayer( Uri uri, int streamType ) {
    	VvmLog.debug( "preparePlayer()" );
    	// Preparing the same uri with the same stream type keeps the current player and state;
    	// anything else releases the old player, builds a new one and sets READY, even if playback
    	// was running.
    	if( (this.uri != null) && this.uri.equals( uri ) && (this.streamType == streamType) ) {
            VvmLog.debug(  "preparePlayer: player already prepaired for %s", this.uri.getPath() );
        } else {
            VvmLog.debug( "preparing player for %s", uri.getPath() );
        	if( mediaPlayer != null ){
        		mediaPlayer.release();
        	}

    		this.uri = uri;
            this.streamType = streamType;

    		createPlayer();
            setState( PlayerState.READY);
        }
    }

    public void registerSensor() {
        // The service and the default proximity sensor are looked up once; on a device without a
        // proximity sensor nothing is registered.
        if( ( (sensorManager == null) && (proximitySensor == null) ) ){
        	sensorManager = (SensorManager) AppApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor( Sensor.TYPE_PROXIMITY);
        }

        if((sensorManager != null) && (proximitySensor != null)) {
            // An existing listener is removed first so only one stays registered; this also drops
            // queued sensor messages and shows the screen.
            if( sensorListener != null ) {
                unregisterSensor();
            }

            sensorListener = new SensorEventListener()
                {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    if( sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        mAccuracy = accuracy;
                        VvmLog.debug("mAccuracy ="+mAccuracy);
                    }
                }

                @Override
                public void onSensorChanged( SensorEvent event ) {
                    if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

                        float currentMaxRange = event.values[0];
                        // Near means a reading of at least 0 that is below both 5 and the sensor's
                        // maximum range; with a maximum range of 5, a reading of 0.0 is near and
                        // 5.0 is far.
                        boolean near = ( currentMaxRange >= 0.0f ) && (currentMaxRange < 5) && (currentMaxRange < event.sensor.getMaximumRange());
                        VvmLog.debug( "onSensorChanged=" + near+ " distance = " + currentMaxRange);
                        // Only the latest reading counts, so any show or hide still queued from an
                        // earlier reading is dropped.
                        handler.removeMessages( SENSOR_PROXIMITY_EVENT );

                        // Hiding is posted after 100 ms and showing after 500 ms, and only when it
                        // would change screenHidden; a new reading within that delay replaces the
                        // pending message.
                        if( near ) {
                            if( !screenHidden) {
                                Message msg = Message.obtain();
                                msg.what = SENSOR_PROXIMITY_EVENT;
                                msg.arg1 = 0;
                                handler.sendMessageDelayed( msg, 100 );
                            }else
                                VvmLog.debug("mHidingActivity =" + screenHidden);
                        } else {
                            if( screenHidden) {
                                Message msg = Message.obtain();
                                msg.what = SENSOR_PROXIMITY_EVENT;
                                msg.arg1 = 1;
                                handler.sendMessageDelayed( msg, 500 );
                            }else
                                VvmLog.debug("mHidingActivity =" + screenHidden);
                        }
                    }
                }
            };

            sensorManager.registerListener( sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI );
        }
    }

    public void resumePlayback() {
        VvmLog.debug("resumePlayback()");

        // Unlike startPlayback, this makes no state or call check of its own; a player is created
        // when none exists.
        if(mediaPlayer == null) {
            createPlayer();
        }
        // request audio focus; playback only resumes once it is granted
        int res = AudioFocusManager.getInstance().requestFocus();
        String s = res == AudioManager.AUDIOFOCUS_REQUEST_FAILED
                ? "FAILED"
                : res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                ? "GRANTED"
                : "DELAYED";

        VvmLog.debug( "resume requestFocus response = " + s );

        synchronized (focusLock) {
            switch(res) {
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    resumeAfterFocus = false;
                    if(mediaPlayer == null)
                        return;

                    // Seeks to control's position and resumes; if the seek fails it starts from
                    // that position instead, and if start also fails it returns without setting
                    // PLAYING.
                    int time = control.getPlaybackPos();
                    if(mediaPlayer.seek( 0, time)) {
                        mediaPlayer.resume();
                    } else if(!mediaPlayer.start( time )) {
                        return;
                    }
                    setState( PlayerState.PLAYING);
                    break;

                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    resumeAfterFocus = true;
                    break;

                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    resumeAfterFocus = false;
                    break;
            }
        }
    }
}
