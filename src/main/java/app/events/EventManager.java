package app.events;

import com.lanrerex.app.worker.AppWorker;

import app.logging.DebugLog;
import device.Clock;
import device.OneIndexedVector;

/**
* Provides event support for timers and asynchronous callbacks
* via EventListener objects listening 
* for EventManager.postEvent() and
* EventManager.postTimerSeconds() calls.
*/

public class EventManager {
    /**
     * The queues are static but are created in the constructor, so they stay null until
     * getInstance() has run once. Positions in all four run from 1 to size().
     */
    private static Clock clock;
    private static OneIndexedVector<ListenerEntry> listeners;
    private static OneIndexedVector<Event> events;
    private static OneIndexedVector<TimerEvent> timers;
    private static OneIndexedVector<PendingEvent> pendingEvents;

    // event group names
    public static String[] groupNames = new String [] {
        "All",                      // 0
        "AppletManager",            // 1
        "CallLegSipControl",        // 2
        "Configuration",            // 3
        "ContactsService",
        "DmMms",                    // 5
        "DmService",
        "DoApiService",
        "File",
        "GlmsApp",                  // 9
        "GlmsService",
        "GlmsXcap",
        "HttpRequest",
        "MmsService",
        "MmsTransport",             // 14
        "NatTraversalService",
        "PollLicenseEntry",
        "PollLicenseVm",
        "ProxyControlServer",
        "PttApp",                   // 19
        "PttService",
        "Purchase",
        "PushLicenseEntry",
        "RtcpService",
        "ScriptEngine",             // 24
        "SEScriptDatabase",
        "SipCaller",
        "SipManager",
        "SipRegistrar",
        "SipSubscriber",            // 29
        "SmsSender",
        "Socket",
        "SocketMgr",
        "SQAPackageAgentService",
        "SQAProfileDatabase",       // 34
        "SQAScheduler",
        "SQAScriptAgent",
        "SQAService",
        "SQAStateAgentService",
        "SQATriggerService",        // 39
        "StartupManager",           // 40
        "StunAgent",
        "SturnClientTransaction",
        "Vm",
        "VnotesApp",                // 44
        "VnotesMms",
        "VnotesService",
        "VoipPttSipControl",        // 47
        "VoIPSipService",
        "XcapDecoder",
        "XcapService",              // 50
        "SIPVzwPttRegMgr",
        "ConnectionMgr",
        "MPTTParser",
        "CallLegSipControlMgr",
        "PttLocalStore",            // 55
        "Vocoder",
        "Vtt",
        "RESTService",
        "VttRestClient",
        "RestTransport",    //60
        "RegService",
        "RegRestClient",
        "AvatarService",
        "AvatarRestClient",
        "MmsTransportAvatar", //65
        "AvatarSharingRestClient",
        "AvatarSharingService",
        "VnotesRestClient",
        "OmtpService",
    };
    
    // event names
    protected static String[] eventNames = new String[] {
        "User Sign In",
        "User Sign Out",
        "User Reg Started",
        "User Reg Complete",
        "User Reg Ending",  // 4
        "User Reg Failed",
        "User Reg MIP Refresh",
        "15 Minute Retry Timer Started",
        "PRD Timer Started",
        "2 Successive 404 Received", // 9
        "Shutdown",
        "Net Block Added",
        "Net Block Removed",
        "Net IP Refresh",
        "Net Change",     // 14
        "Net Service",
        "QOS Deactivate",
        "QOS Release",
        "QOS Reserve Fail",
        "QOS Active Fail",    // 19
        "Slot Cycle",
        "Net System Id",
        "Net Traffic",
        "Rotated EP",
        "SIP Available",    // 24
        "SIP EOX",
        "Database Changed Item",
        "Subscription Status",
        "Subscription Notify",
        "Subscription Asynchronous Notify", // 29
        "Subscription Cancel Notify",
        "New Provision Values",
        "Caller Status",
        "Caller Invite",
        "Caller Info",    // 34
        "Caller Bye",
        "Caller Invite Received",
        "Caller Incoming Call Terminated", // 37
        "Caller Invite Ack",
        "Caller Info Received",
        "Caller Bye Received",
        "User Activity",
        "User Presence Status",   // 42
        "Low Heap",
        "PTT Call Start",
        "PTT Call End",
        "Lifecycle Suspend",
        "Lifecycle Resume",   // 47
        "Voice Call Start",
        "Voice Call End",
        "VoIP Call Start",
        "VoIP Call End",
        "File Space Freed", // 52
        "Config Override",
        "Target Phonebook Changed",
        "Contacts Phonebook Changed",
        "JAD File",
        "Non-CM App Activity", // 57
        "Idle Screen Changed", //58
        "Target Config Changed",
        "User ID Changed",
        "Timezone Changed",
        "Subscription timer received", // 62
        "Rtcp timer received",
        "Buddy version received",
        "Mdn received",
        "Negotiated version received", // 66
        "Features services received",
        "Hsbi received",
        "Bsip received",
        "Bls received",
        "Ua received", // 71
        "Sid received",
        "Bem received",
        "Dmti received",
        "Comp received",
        "Buddyinfo received", // 76
        "Group version received",
        "Voip service enable state",
        "Device storage state",
        "Device status available from smf",
        "Device props read mdn",
        "Cellular network change", // 82
   };

    /**
     * A queued event. source is handed to listeners as userData, and it is compared by identity
     * when events are removed.
     */
    protected class Event {
        int eventId;
        Object source;
        int arg1;
        int arg2;
        int flags;
    };
    /**
     * TimerEvent.dueTime is in milliseconds from Clock.nowMillis(). PendingEvent.dueTime is in
     * seconds from clock.getCurrentTimeSeconds().
     */
    protected class TimerEvent extends Event { long dueTime; };
    protected class PendingEvent extends Event { long dueTime; };     
    /**
     * eventId is compared only with the group part of posted ids, so a group base or
     * defaultGroup() is what makes an entry match. active marks entries already visited in the
     * current dispatch.
     */
    protected class ListenerEntry {
        int eventId;
        EventListener listener;
        boolean active;
    };

    private static EventManager instance = null;
    
    /**
     * An id keeps the group in the high 16 bits and the event number in the low 16.
     * makeEventId(40, 3) is 40 * 65536 + 3 = 2621443; highBits gives 40 and lowBits gives 3. evid
     * must stay below 65536 or it spills into the group.
     */
    public static final int makeEventId( int gp, int evid ) { return groupBase(gp)+evid; }
    public static final int groupBase( int gp ) { return gp<<16; }
    public static final int defaultGroup( ) { return groupBase(0); }
    public static final int lowBits( int eventId ) { return eventId&0xFFFF; }
    public static final int highBits( int eventId ) { return eventId>>16; }
    
    /**
     * gpId indexes groupNames. Ids past the end print as unknown rather than failing.
     */
    protected static String getGroupName(int gpId) {
        return (gpId < groupNames.length) ? groupNames[gpId] : "unknown gp " + gpId;
    }

    private void clearQueues()
    {
        synchronized (listeners) {
            listeners.clear();
        }
        synchronized (events) {
            events.clear();
        }
        synchronized (timers) {
            timers.clear();
        }
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
    }
    
    protected EventManager()
    {
        clock = Clock.getInstance();
        listeners = new OneIndexedVector<ListenerEntry>();
        events = new OneIndexedVector<Event>();
        timers = new OneIndexedVector<TimerEvent>();
        pendingEvents = new OneIndexedVector<PendingEvent>();
        
        clearQueues();
    }
    
    /**
    * Retrieves a reference to the EventManager singleton.
    */
    public static synchronized EventManager getInstance()
    {
        if (instance == null) {
            DebugLog.logDebug(1, "Creating CM_EventManager instance");
            instance = new EventManager();
        }
        return instance;
    }

    /**
    * Dispatches due timers and queued events.
    * @param until time in milliseconds after which no more queued events are dispatched
    * @param first dispatch a queued event even if until has passed
    * @return delay in milliseconds before the next call is needed
    */
    public long processUntil(long until, boolean first) {

        boolean handleMore;

        for (;;) {
            // Due timers go first and keep going only while until has not passed. At most one
            // queued event is handled per round, so timers that fall due meanwhile are checked
            // again before the next event.
            while (dispatchDueTimer() && isNotDue(until)) {}
            
            synchronized (events) {    
                // first lets one queued event through even when until has already passed, so each
                // call makes progress.
                handleMore = ( events.size() > 0 ) && (first || isNotDue(until) );
            }

            if ( handleMore ) {
                dispatchNext();
                first = false;
            }
            else break;
        }
        
        return nextDelay();
    }
    
    /**
    * Dispatch event to all listeners::onEvent() who matches it
    * @param dispatchNext event to dispatch
    */
    protected void dispatch(Event dispatchNext) {

        // lock listener queue to prevent process in parallel
        synchronized (listeners) {

            // Initialize dispatch in process flag and skip index
            for (int i=1; i<=listeners.size(); ++i) {
                listeners.get(i).active = false;
            }
            
            // Find next listener who should be notified
            int skipCount = 0;
            // Each round re-reads size() and searches from the position after the last entry
            // found. A callback on this thread can change the list, since the lock is reentrant.
            // The loop ends once every entry is marked.
            while (listeners.size() > 0) {
                int i = 0;
                int findCount = 0;
                ListenerEntry listener = null;
                for (; i < listeners.size(); ++i) {
                    // findCount wraps through 1..size(). With 3 entries and skipCount 2 it tries
                    // 3, then 1, then 2.
                    findCount = (skipCount + i) % listeners.size() + 1;
                    listener = listeners.get(findCount);
                    if (!listener.active)
                        break;
                }
                skipCount = findCount;
                
                if (i == listeners.size()) {
                    // traversed all listeners and none can handle the event
                    return;
                }

                // listener is dispatching
                listener.active = true;

                // gpID is the event's group base. A default-group event goes to every listener,
                // and a listener on defaultGroup() gets every event. Otherwise the listener must
                // be registered on exactly this group base.
                int gpID = (dispatchNext.eventId)&(~0xFFFF);
                if ((gpID == defaultGroup()
                    || gpID == listener.eventId
                    || listener.eventId == defaultGroup())) {

                    // Called with the listeners lock held, so another thread that registers or
                    // unregisters waits until the whole dispatch is done.
                    listener.listener.onEvent(dispatchNext.eventId,
                                              dispatchNext.flags,
                                              dispatchNext.source,
                                              dispatchNext.arg1,
                                              dispatchNext.arg2);
                }
            }

        }
    }
    
    /**
    * Gets next entry to dispatch then dispatch event to all listeners who match it
    */
    protected void dispatchNext()
    {
        Event newEvent;
        
        synchronized (events) {
            // take the oldest event from the back of the queue
            int size = events.size();
            if (size>0) {
                // Events enter at the front, so removing the last one gives FIFO order. The lock
                // is released before dispatch so other threads can post meanwhile.
                newEvent = events.remove(size);
                if (null == newEvent)
                    return;
            }
            else
                return;
        }
        
        dispatch(newEvent);
    }

    /**
    * handle timer event if it is timeout
    * @return true if a due timer was dispatched
    */
    protected boolean dispatchDueTimer()
    {
        TimerEvent newTimer; 
        
        long nowMillis = Clock.nowMillis();
        
        synchronized (timers) {
            int count = timers.size();
            
            // Timers are sorted with the earliest at the back, so only the last one needs
            // checking. At most one timer or pending event is dispatched per call; the caller
            // loops.
            if ( ( count > 0) && (timers.get(count).dueTime < nowMillis) ) {
                newTimer = timers.remove(count);
                if (null == newTimer)
                    return false;
                dispatch(newTimer);
                return true;
            }
        }
        
        synchronized (pendingEvents) {   
            int count = pendingEvents.size();
            // Pending events compare whole seconds and fire when due equals now. Timers need now
            // to be strictly past dueTime.
            long nowSeconds = (count> 0 ) ? clock.getCurrentTimeSeconds() : 0;
            
            if ( ( count > 0 ) && ( pendingEvents.get(count).dueTime <= nowSeconds ) ) {
                PendingEvent dispatchPendingEvent = pendingEvents.remove(count);
                
                if (null != dispatchPendingEvent) {
                    dispatch(dispatchPendingEvent);
                    return true;                
                }
            }
        }
        
        return false;
    }

    /**
    * Removes queued events matching both event id and source without notifying listeners.
    * @param eventToRemove event id to match
    * @param source source to match
    */
    public void removeEvents(int eventToRemove, Object source)
    {
        synchronized (events) {
            int i = events.size();
            while (i > 0) {
                Event event = events.get(i);
                // Walking down from size() keeps the positions not yet visited stable when one is
                // removed.
                if (event.source == source && event.eventId == eventToRemove)
                    events.remove(i);
                --i;
            }
        }
    }

    /**
    * Removes all queued events of a source without notifying listeners.
    * @param source source to match
    */
    public void removeEventsFor(Object source)
    {
        synchronized (events) {
            
            int i = events.size();   
            while ( i > 0 ) {
                
                if (events.get(i).source == source)
                {
                    events.remove(i);
                }
                
                --i;
                
            }
            
        }
    }
    
    /**
    * Removes timer and pending events matching both event id and source without notifying listeners.
    * @param eventToRemove event id to match
    * @param source source to match
    */
    public void removeTimers(int eventToRemove, Object source)
    {
        synchronized (timers) {
            int i = timers.size();
            while (i > 0) {
                TimerEvent event = timers.get(i);
                if (event.source == source && event.eventId == eventToRemove)
                    timers.remove(i);
                --i;
            }
        }
        
        synchronized (pendingEvents) {
            int i = pendingEvents.size();
            while (i > 0) {
                PendingEvent event = pendingEvents.get(i);
                if (event.source == source && event.eventId == eventToRemove)
                    pendingEvents.remove(i);
                --i;
            }
        }
    }

    /**
    * Remove all timers of a source
    * @param source source to match
    */
    public void removeTimersFor( Object source )
    {
        synchronized (timers) {
            
            int i = timers.size();
            while (i > 0) {
                if (timers.get(i).source == source)
                {
                    timers.remove(i);
                }
                
                --i;
            }
            
        }
        
        synchronized (pendingEvents) {
            
            int i = pendingEvents.size();
            while (i > 0) {
                if (pendingEvents.get(i).source == source)
                {
                    pendingEvents.remove(i);
                }
                
                --i;
            }

        }
    }
    
    /**
    * Helper function to retrieve name of event for printing
    */
    protected String getEventName(int eventId) {
        return eventId < eventNames.length ? eventNames[eventId] : "unknown evt "+eventId;
    }

    /**
    * check whether now is ahead of the time
    * @param late 
    * @return Now more early than 'late'
    */
    protected boolean isNotDue( long late ) {
        long now = Clock.nowMillis();
        return ( now < late );
    }
    
    /**
    * Query nearest due
    * @return 1 if something is due now, otherwise milliseconds until the next timer
    */
    protected long nextDelay() {

        // Ceiling when nothing is queued: 4294967295 ms, the largest unsigned 32-bit value, about
        // 49.7 days.
        long delay = 4294967295L;
     
        // if there is Event waiting to process, return 1 to trigger immediate handling
        synchronized (events) {
            if ( events.size() > 0 )
            {
                return 1;
            }
        }
        
        // we don't have event, setup a sleep time maximum to the next timer due time
        long now = Clock.nowMillis();

        synchronized (timers) {
            int size = timers.size();
            if ( size > 0 ) {
                long nextTimer = timers.get(size).dueTime;
                if ( nextTimer < now )
                    return 1;
                
                // When nextTimer equals now this gives 0, because dispatchDueTimer only fires once
                // now has moved past it.
                delay = nextTimer - now;
            }
        }
        
        synchronized (pendingEvents) {
            long nowPending = (pendingEvents.size() > 0) ? clock.getCurrentTimeSeconds() : 0;
            int size = pendingEvents.size();
            if ( size > 0 ) {
                long due = pendingEvents.get(size).dueTime;
                // Seconds to milliseconds: due 100 s with now 98 s gives 2000 ms. Only the
                // earliest pending event, the one at the back, is looked at.
                long pending = (due - nowPending)*1000;
                
                if ( due <= nowPending )
                    return 1;
                else if ( pending < delay )
                    delay = pending;
            }            
        }
        
        return delay;        
        
    }

    /**
    * asynchronous callbacks
    */
    public void postEvent(int eventId, Object src, int arg1, int arg2) {
        
        Event newItem = new Event();
        newItem.eventId = eventId;
        newItem.source = src;
        newItem.arg1 = arg1;
        newItem.arg2 = arg2;
        // Events posted here always carry flags 0.
        newItem.flags=0;

        synchronized (events) {
            // insert at the front; events are taken from the back
            events.insertElementAt( newItem, 0 );
        }
        
        // wake up the worker
        AppWorker.wakeup();
    }

    void postTimer(int eventId, long postAt, Object src, int arg1, int arg2) {
        
        TimerEvent newTimer = new TimerEvent();
        newTimer.dueTime = postAt;
        newTimer.eventId = eventId;
        newTimer.source = src;
        newTimer.arg1 = arg1;
        newTimer.arg2 = arg2;
        newTimer.flags=0;
        int count;
        
        synchronized (timers) {

            // keep the earliest timer at the back of the queue
            for ( count = timers.size(); count > 0 && postAt >= timers.get(count).dueTime; --count ) {}
            
            timers.add(count+1, newTimer); 
        }
        
        DebugLog.logDebug(1,  
                "CM+OS timer " + getGroupName(highBits(newTimer.eventId)) + " " + getEventName(lowBits(newTimer.eventId)) + " "+ newTimer.dueTime);
        
        // wake up the worker
        AppWorker.wakeup();
    }

    /**
    * Waits seconds then posts an event to the event queue.
    */
    public void postTimerSeconds(int eventId, int seconds, Object src, int arg1, int arg2) {

        // seconds * 1000L is computed in long, so large counts do not overflow int: 5 seconds
        // posts at now + 5000 ms. A count of 0 is due once the clock has moved past the posting
        // time.
        long postAt  = Clock.nowMillis() + seconds * 1000L;

        postTimer( eventId, postAt, src, arg1, arg2 );
    }
    
    /**
    * Registers a listener for the events of the given event id or group.
    */
    public void registerListener(int eventId, EventListener newListener) {

        ListenerEntry newEntry = new ListenerEntry();
        newEntry.eventId = eventId;
        newEntry.listener = newListener;
        // Starts active, so an entry added from inside a dispatch does not receive the event being
        // dispatched.
        newEntry.active = true;

        synchronized (listeners) {
            listeners.add(newEntry);    
        }
    }
    
    /**
    * Removes listener entry remove matching both eventId and listener
    * @param eventIdToRemove event id to match
    * @param listenerToRemove listener to match
    */
    public void unregisterListener(int eventIdToRemove, EventListener listenerToRemove)
    {
        int i;
        synchronized (listeners) {
            // Only the most recently added matching entry is removed, so a listener registered
            // twice for the same id needs two calls. No match is a no-op.
            for (i = listeners.size(); i > 0; --i) {
                ListenerEntry entry = listeners.get(i);
                if (entry.eventId == eventIdToRemove && entry.listener == listenerToRemove)
                {
                    listeners.remove(i);
                    break;
                }
            }
        }
    }
}
