/*
 * Runs a floating overlay window, outside any activity, that lists popups and passes the user's
 * choices back. Each start intent carries a command type that onStartCommand dispatches to the
 * open, update, close or close-all path. Each path edits the shared popups list and then notifies
 * the adapter so the list redraws. When the list empties, closeAllAction detaches the window and
 * clears pending state and delayed closes, and the next open rebuilds the window through
 * initOverlay. Button clicks reach PopupClickListener, which finds the row's popup, posts
 * DriverAction events, marks popups pending and schedules delayed closes through callbacksHandler.
 */
package com.lorbero.externaloverlay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorbero.externaloverlay.adapter.PopupAdapter;
import com.lorbero.externaloverlay.events.DriverAction;
import com.lorbero.externaloverlay.model.PopupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class OverlayService extends Service {

    /**
     * Shared by the window add, openAction's repositioning and the drag listener, so a drag and a
     * config x/y both move the same window.
     */
    private final WindowManager.LayoutParams windowManagerParams;
    private WindowManager windowManager;
    private CardView dragHandler;

    //views
    private View overlayView;
    private RecyclerView recyclerView;
    private PopupAdapter mAdapter;

    //state
    private List<PopupInfo> popups;
    /**
     * True only while overlayView is attached to the window manager; openAction rebuilds the
     * overlay when it is false, and closeAllAction removes the view only when it is true.
     */
    private boolean overlayReady = false;
    /**
     * Set after a driver choice so popups opened later start pending too; cleared on confirm,
     * reject and close-all.
     */
    private boolean generalPending = false;

    //constants and callbacks
    protected PopupClickListener popupClickListener = null;
    /**
     * Stays 0 until a start intent supplies popupImageResource; it is passed to every adapter that
     * initOverlay creates.
     */
    private int popupImageResourceId = 0;
    /**
     * Created while the service is built, so it posts to that thread's looper; delayed close
     * runnables run there, and closeAllAction drops all of them at once.
     */
    private Handler callbacksHandler = new Handler();
    /**
     * Holds one close runnable per popup key, so a new delayed close for the same key can cancel
     * the earlier one.
     */
    private Map<String, PopupCloseRunnable> closeRunnablesMap = new HashMap<>();


    public OverlayService() {
        int windowType;

        // TYPE_PHONE cannot be used for app overlays from Android O on, so newer systems get
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else{
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Wrap-content size; FLAG_NOT_FOCUSABLE means the window takes no key focus and touches
        // outside it pass to the windows behind.
        windowManagerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Defs.LOGTAG, "OverlayService created");

        if(popups == null){
            //first time initialization, create the list
            popups = new ArrayList<>();
        }
        // The listener must exist before initOverlay runs, because initOverlay hands it to the
        // adapter.
        popupClickListener = new PopupClickListener();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //init and add the overlay
        initOverlay();
    }

    @SuppressLint("InflateParams")
    private void initOverlay() {
        // Each call inflates a fresh view and builds a new adapter over the same popups list,
        // replacing the references to the view that closeAllAction hid and detached.
        Log.d(Defs.LOGTAG, "initOverlay, overlayReady: " + overlayReady);
        //create the view
        overlayView = View.inflate(this, R.layout.popup_list, null);

        //get references for the views inside the overlayView (popup_list)
        recyclerView = overlayView.findViewById(R.id.popup_rv);
        dragHandler = overlayView.findViewById(R.id.drag_handler);

        //set up list layout and content adapter
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getBaseContext());
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PopupAdapter(this.getBaseContext(), popups, popupClickListener);
        recyclerView.setAdapter(mAdapter);

        Log.d(Defs.LOGTAG, "setpopupImageResourceId " + popupImageResourceId);
        // Set here as well so a rebuilt adapter gets the id from the last start intent rather than
        // its default.
        mAdapter.setPopupImageResourceId(popupImageResourceId);

        applyDraggable();

        //view button cancel all
        overlayView.findViewById(R.id.button_cancelall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllAction();
            }
        });

        //fixed size and top-end placement for the drag handler container
        RelativeLayout dragHandlerParent = overlayView.findViewById(R.id.popup_header_container);
        // These sizes are pixels, not dp, so the on-screen size of the handler area depends on
        // screen density.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(45, 45); //fixedSize 45x45
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        dragHandlerParent.setLayoutParams(layoutParams);

        //set gravity (top, horizontally centered)
        windowManagerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        //add view to window (make it visible)
        try{
            // If adding the window throws, overlayReady stays false and the next openAction calls
            // initOverlay again.
            windowManager.addView(overlayView, windowManagerParams);

            overlayReady = true;
        }catch(Exception e){
            e.printStackTrace();
            Log.d(Defs.LOGTAG, "failed to add view", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Defs.LOGTAG, "OverlayService started / received data");
        // With START_STICKY the system may restart the service with a null intent, which carries
        // no command to run.
        if(intent == null){
            //service recreated and intent lost
            return Service.START_STICKY;
        }

        // Read before the type check, so even an intent without a command updates the image id; a
        // missing extra resets it to 0.
        popupImageResourceId = intent.getIntExtra("popupImageResource", 0);

        mAdapter.setPopupImageResourceId(popupImageResourceId);

        Defs.OverlayCommandType type = (Defs.OverlayCommandType) intent.getSerializableExtra("type");

        // An intent without a type only refreshes the image id.
        if(type == null) {
            return Service.START_STICKY;
        }

        switch (type){
            case OPEN:
                openAction(intent.getStringExtra("key"), intent.getBundleExtra("data"), intent.getBundleExtra("config"));
                break;

            case UPDATE:
                updateAction(intent.getStringExtra("key"), intent.getBundleExtra("data"));
                break;

            case CLOSE:
                String key = intent.getStringExtra("key");
                Bundle data = intent.getBundleExtra("data");
                // A positive timeout in milliseconds schedules the close, so 5000 closes the popup
                // after five seconds; zero or a missing value closes it at once.
                int timeout = data.getInt("timeout", 0);

                if(timeout > 0){
                    closeDelayedAction(key, timeout);
                }else{
                    closeAction(key);
                }
                break;

            case CLOSEALL:
                closeAllAction();
                break;
        }

        //Start sticky to get intents
        return Service.START_STICKY;
    }

    //adding view
    public void openAction(String key, Bundle data, Bundle config){
        Log.d(Defs.LOGTAG, "openAction " + key);
        // A duplicate key is ignored, and the first popup and its data stay in place.
        if(getPopupIndexByKey(key) != -1){
            Log.d(Defs.LOGTAG, "openAction aborting, key already exists " + key);
            return;
        }

        if(!overlayReady) {
            //the overlay is not attached to the window, create it again
            initOverlay();
        }

        // With gravity TOP and CENTER_HORIZONTAL, these values are offsets from the top center of
        // the screen, not absolute coordinates.
        if(config.containsKey("x")) windowManagerParams.x = config.getInt("x");
        if(config.containsKey("y")) windowManagerParams.y = config.getInt("y");
        // Only an attached view can be laid out again; if initOverlay failed, the position stays
        // in the params for a later add.
        if(overlayReady) windowManager.updateViewLayout(overlayView, windowManagerParams);

        // size is read before the add, so it is also the index the new item lands at for
        // notifyItemInserted.
        int size = popups.size();
        if(size == 0){
            //this is the first item on the list, show the drag handler
            dragHandler.setVisibility(View.VISIBLE);
        }

        PopupInfo newPopup = new PopupInfo(key, data, config);

        //if there is pending state to save, put it on...
        if(generalPending){
            newPopup.setPending(true);
        }

        popups.add(newPopup);
        mAdapter.notifyItemInserted(size);
    }

    //update views content
    public void updateAction(String key, Bundle data){
        Log.d(Defs.LOGTAG, "updateAction " + key);

        //stop the scheduled close action
        revokeExpirationRunnable(key);

        // The timer was cancelled even for an unknown key or for an update with neither flag, so
        // such an update leaves the popup open with no timer.
        int pos = getPopupIndexByKey(key);
        if(pos == -1 || pos >= popups.size()){
            Log.d(Defs.LOGTAG, "updateAction aborting, item does not exist " + key);
            return;
        }

        // confirmed wins when both flags are set.
        boolean confirmed = data.getBoolean("confirmed", false);
        boolean rejected = data.getBoolean("rejected", false);

        if(confirmed){
            confirmAction(pos);
        }else if(rejected){
            rejectAction(pos);
        }
    }

    /**
     * Leaves the confirmed popup as the only item, marked confirmed and not pending, and stops
     * later opens from starting pending.
     */
    private void confirmAction(int pos){
        if(pos == -1 || pos >= popups.size()){
            Log.d(Defs.LOGTAG, "confirmAction aborting, item does not exist " + pos);
            return;
        }

        //keep a reference to the confirmed popup
        PopupInfo info = popups.get(pos);

        //this will "remove" the 'progress' info
        setGeneralPending(false);

        //remove all others of the list...
        popups.clear();

        //remove its pending state and set confirmed
        info.setPending(false);
        info.setConfirmed(true);

        //put it again at position 0
        popups.add(info);

        //notify the change
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Closing the rejected popup can empty the list and run closeAllAction; the pending flags are
     * then cleared on whatever popups remain.
     */
    private void rejectAction(int pos){
        if(pos == -1 || pos >= popups.size()){
            Log.d(Defs.LOGTAG, "rejectAction aborting, item does not exist " + pos);
            return;
        }
        closeAction(pos);

        setDatasetPending(false);
        setGeneralPending(false);
    }

    /**
     * Linear scan that returns the first match or -1; key must not be null, because equals is
     * called on it.
     */
    private int getPopupIndexByKey(String key){
        for(int i = 0; i < popups.size(); i++){
            if(key.equals(popups.get(i).getKey())){
                return i;
            }
        }
        return -1;
    }

    //removing view
    public void closeAction(String key){
        Log.d(Defs.LOGTAG, "closeAction " + key);
        int pos = getPopupIndexByKey(key);

        if(pos == -1 || pos >= popups.size()) {
            Log.d(Defs.LOGTAG, "closeAction aborting, item does not exist " + key + ", " + pos);
            return;
        }

        closeAction(pos);
    }

    /**
     * Removes by index; removing the last popup detaches the whole overlay through closeAllAction.
     */
    public void closeAction(int pos){
        Log.d(Defs.LOGTAG, "closeAction (int) index: " + pos);
        if(pos == -1 || pos >= popups.size()) {
            Log.d(Defs.LOGTAG, "closeAction aborting, item does not exist " + pos);
            return;
        }
        popups.remove(pos);
        mAdapter.notifyItemRemoved(pos);

        //if size is 0...
        if(popups.size() == 0){
            closeAllAction();
        }
    }

    /**
     * Replaces any timer already set for the key: the old runnable is removed before the new one
     * is posted, so only the latest timeout closes the popup.
     */
    private void closeDelayedAction(String key, int timeoutMs){
        Log.d(Defs.LOGTAG, "closeDelayedAction, for popup " + key + " with timeout " + Integer.toString(timeoutMs));
        PopupCloseRunnable runnable = new PopupCloseRunnable(key);

        //if we have an existing runnable, remove it
        PopupCloseRunnable existingCloseRunnable = closeRunnablesMap.get(key);
        if(existingCloseRunnable != null){
            Log.d(Defs.LOGTAG, "closeDelayedAction, found existing runnable for popup " + key + ", removing existing runnable");
            callbacksHandler.removeCallbacks(existingCloseRunnable);
        }

        callbacksHandler.postDelayed(runnable, timeoutMs);
        closeRunnablesMap.put(key, runnable);
    }

    //removing all view
    private void closeAllAction() {
        Log.d(Defs.LOGTAG, "closeAllAction");
        // The size is read before the clear because notifyItemRangeRemoved needs the old count.
        int size = popups.size();

        overlayView.setVisibility(View.GONE);

        popups.clear();
        //notify all items removed
        mAdapter.notifyItemRangeRemoved(0, size);

        //hide the drag handler on close all
        dragHandler.setVisibility(View.GONE);

        //remove callbacks to the handler that are attached to close runnables
        callbacksHandler.removeCallbacksAndMessages(null);
        closeRunnablesMap.clear();

        setGeneralPending(false);

        // Detaching resets overlayReady so the next openAction builds a new window; a failed
        // removal leaves it true.
        if(overlayReady) {
            try {
                windowManager.removeView(overlayView);
                overlayReady = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(Defs.LOGTAG, "failed to remove view", e);
            }
        }
    }

    /**
     * Moves the window by the finger's travel since ACTION_DOWN: with x = 100 and a touch at raw x
     * 300, moving to raw x 350 sets x to 150. Raw screen coordinates are used because the window
     * moves under the finger, which would skew view-relative ones.
     */
    private void applyDraggable(){

        overlayView.setOnTouchListener(new View.OnTouchListener() {

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remember the initial position.
                        initialX = windowManagerParams.x;
                        initialY = windowManagerParams.y;

                        // Get the touch's location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Consuming ACTION_DOWN is what lets the view receive the MOVE events that
                        // follow.
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Update
                        windowManagerParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        windowManagerParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        // Update the window view layout
                        windowManager.updateViewLayout(overlayView, windowManagerParams);

                        return true;
                }
                return false;

            }

        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //sends drivers response to module
    public void sendDriverChoice(String key, int minutes) {
        // The 30000 ms close replaces any earlier timer for the key; the event goes to subscribers
        // of the default EventBus, and every popup, along with any opened later, is marked pending
        // until a confirm or reject arrives.
        Log.d(Defs.LOGTAG, "sending event to module " + minutes);

        //remove pending close and add a new pending 30 secs. If driver does not confirm in other 30 secs => dismiss the popup
        revokeExpirationRunnable(key);
        closeDelayedAction(key, 30000);

        EventBus.getDefault().post(new DriverAction(key, minutes));

        setDatasetPending();

        setGeneralPending();
    }

    //sends drivers response to module
    public void sendDriverCancelation(String key){
        // Stops the popup's timer and posts minutes -1 as the cancel choice; removing the popup is
        // left to the caller.
        Log.d(Defs.LOGTAG, "sending event to module cancel -1");

        revokeExpirationRunnable(key);

        EventBus.getDefault().post(new DriverAction(key,-1));
    }

    /**
     * Only removes the posted runnable; the map entry stays until closeDelayedAction replaces it
     * or closeAllAction clears the map.
     */
    private void revokeExpirationRunnable(String key){
        Log.d(Defs.LOGTAG, "revoking expiration runnable for popup " + key);
        PopupCloseRunnable runnable = closeRunnablesMap.get(key);
        if(runnable == null){
            Log.d(Defs.LOGTAG, "cannot revoke expiration for popup " + key + " (not found)");
            return;
        }
        callbacksHandler.removeCallbacks(runnable);
    }

    private void setDatasetPending(){
        setDatasetPending(true);
    }

    /**
     * Sets the flag on every popup and redraws the whole list, since any row may change.
     */
    private void setDatasetPending(boolean value){
        //set the pending state on every popup
        for (int i = 0; i < popups.size(); i++) {
            PopupInfo info = popups.get(i);
            info.setPending(value);

            popups.set(i, info);
        }

        mAdapter.notifyDataSetChanged();

    }

    private void setGeneralPending(){
        setGeneralPending(true);
    }

    private void setGeneralPending(boolean value){
        generalPending = value;
    }

    // Start application
    private void invokeApp(){
        // Starts this app's own launcher activity by resolving the class named in its launch
        // intent.
        Context context = this.getBaseContext();
        String packageName = context.getPackageName();
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // NullPointerException that follows is caught below.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        String className = null;

        try{
            //noinspection ConstantConditions
            className = launchIntent.getComponent().getClassName();
            Class<?> clazz = Class.forName(className);

            Intent intent = new Intent(context, clazz);

            // No launch animation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // Launched from the background
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

            // Start the application
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            context.startActivity(intent);

            Log.d(Defs.LOGTAG, "STARTING ACTIVITY " + className);
        }catch(NullPointerException e){
             Log.e(Defs.LOGTAG, "Could not get className in invokeApp", e);
        }catch(Exception e){
            Log.e(Defs.LOGTAG, "Class not found for invokeApp", e);
        }
    }

    /**
     * Delayed close for one popup key; it looks the key up again when it runs, so a popup that
     * moved in the list is still found and a removed one is skipped.
     */
    public class PopupCloseRunnable implements Runnable {

        private String popupKey;

        PopupCloseRunnable(String popupKey) {
            this.popupKey = popupKey;
        }

        @Override
        public void run() {
            closeAction(this.popupKey);
        }
    }

    public class PopupClickListener implements View.OnClickListener {

        /**
         * Stays -1 until setCustomDuration gives a value; handleButtonChooseSubmit sends nothing
         * unless it is above 0.
         */
        private int customDuration = -1;

        public void setCustomDuration(int duration) {
            customDuration = duration;
        }

        @Override
        public void onClick(View v) {
            PopupInfo popup = getCurrentPopup(v);
            if (popup == null) {
                return; // its item was removed or rebound and is not laid out yet
            }

            // Branches on the clicked view's id, since one listener instance is shared by every
            // button of every row.
            int id = v.getId();
            if (id == R.id.button_cancel) {
                handleCancelClick(popup);
            } else if (id == R.id.button_3min) {
                handleButton3min(popup);
            } else if (id == R.id.button_5min) {
                handleButton5min(popup);
            } else if (id == R.id.button_choose_submit) {
                handleButtonChooseSubmit(popup);
            } else if (id == R.id.button_invoke) {
                handleButtonInvoke();
            }
        }

        /**
         * Posts the cancel event before removing the popup, so the event goes out even when the
         * removal empties the list and detaches the overlay.
         */
        private void handleCancelClick(PopupInfo popup){
            sendDriverCancelation(popup.getKey());
            closeAction(popup.getKey());

        }

        private void handleButton3min(PopupInfo popup){
            sendDriverChoice(popup.getKey(),3);
        }

        private void handleButton5min(PopupInfo popup){
            sendDriverChoice(popup.getKey(),5);
        }

        private void handleButtonChooseSubmit(PopupInfo popup){
            if (customDuration > 0) {
                sendDriverChoice(popup.getKey(), customDuration);
            }
        }

        /**
         * Marks all popups pending, without setting generalPending, before bringing the app
         * forward.
         */
        private void handleButtonInvoke(){
            setDatasetPending();
            invokeApp();
        }

        private PopupInfo getCurrentPopup(View v){

            ViewGroup card = getRootGroup(v, 5);
            // The adapter position follows popups even before the next layout pass, so it indexes
            // popups directly, assuming the item root is exactly five levels above each button.
            int pos = recyclerView.getChildAdapterPosition(card);
            return pos == RecyclerView.NO_POSITION ? null : popups.get(pos);
        }

        /**
         * Starts the climb from a plain View: one cast parent step happens here, then the
         * ViewGroup overload climbs the rest, so maxLevel 5 from a button returns its fifth
         * ancestor.
         */
        private ViewGroup getRootGroup(View view, int maxLevel){
            if(maxLevel == 0){
                return null;
            }

            return getRootGroup((ViewGroup) view.getParent(), maxLevel-1);

        }

        /**
         * Returns the group once the count reaches 0; each call steps one parent up.
         */
        private ViewGroup getRootGroup(ViewGroup view, int maxLevel){
            if(maxLevel == 0){
                return view;
            }

            return getRootGroup((ViewGroup) view.getParent(), maxLevel-1);

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(Defs.LOGTAG, "OverlayService onDestroy");

        // closeAllAction normally detaches the view already, so the removeView below then throws
        // and is caught; it succeeds only when that earlier removal failed.
        closeAllAction();

        //close overlay view on service destroy
        try{
            if (overlayView != null){
                windowManager.removeView(overlayView);
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.d(Defs.LOGTAG, "OverlayService overlay already removed, aborting removal.");
        }
    }
}
