/*
 * Drives the always-on-display screen. It inflates a container holding three panel rows, a shifter
 * view above them and a notification overlay, and it forwards settings such as battery, counts and
 * clock format to every non-null Panel. attach must run first, because most setters use the views
 * and the refresh thread it creates. A background thread wakes every refreshInterval milliseconds
 * and posts panel refreshes and shifter steps to the UI thread; setFastRefresh and setUse24Hour
 * interrupt it to wake it early. Notification views are added and removed through posted tasks,
 * and each view is tagged with its NotificationInfo so later removals can match it by id or
 * package.
 */
package com.torlavia.always_on_display.ui.aod;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.R;
import com.torlavia.always_on_display.services.NotificationListener;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import lib.common.ui.colorpicker.ColorButton;
import lib.common.ui.colorpicker.ColorPickerDialog;

public final class AodLayout {
    /**
     * The Panel in each slot, indexed 0 to 2 like panelContainers. Every loop over this array
     * skips null slots.
     */
    private final Panel[] panels = new Panel[] { null, null, null };
    /**
     * The view each slot's panel attaches to, filled by the first attach: 0 from date_container, 1
     * from clock_container, 2 from notif_container. The parent of each one is a LinearLayout row,
     * and both the shifter step and arrangePanels work on that parent.
     */
    private final ViewGroup[] panelContainers = new ViewGroup[] { null, null, null };
    private boolean shifterVisible = false;
    private boolean doubleTapEnabled = true;
    private View container = null;
    private View shifter = null;
    private LinearLayout notifOverlay = null;
    /**
     * Sleep between refresh passes, in milliseconds; setFastRefresh switches it between 1000 and
     * 60000.
     */
    private int refreshInterval = 1000;
    /**
     * Volatile so that a replaced thread sees the new reference and leaves its loop.
     */
    private volatile Thread refreshThread = null;
    /**
     * Cleared by stop and set again by startRefreshThread; the thread checks it once per pass.
     */
    private volatile boolean running = true;
    /**
     * Time of the last shifter step in milliseconds, or -1 while the shifter is hidden, so that
     * the next visible pass only starts the clock instead of stepping at once.
     */
    private long lastShiftTime = -1L;
    private AodApplication app = null;
    private boolean notifVisible = true;
    /**
     * Applied to each notification view when it is added, and to views already shown through
     * setNotifBackground.
     */
    private int notifBackground = Color.DKGRAY;
    /**
     * The panel slot shown in each row, top to bottom. arrangePanels shows rows only when all
     * three differ.
     */
    private int topRow = 0, middleRow = 1, bottomRow = 2;

    /**
     * The first call inflates aod_container into root and wires the views. Later calls reuse the
     * existing views, so root then only supplies the context. Every call starts a fresh refresh
     * thread, and that makes any earlier thread exit.
     */
    public void attach(FrameLayout root) {
        app = (AodApplication) root.getContext().getApplicationContext();
        // init is true when an earlier attach has already inflated the layout.
        boolean init = container != null;
        if(!init) {
            View layout = ((LayoutInflater) root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.aod_container, root);

            container = layout.findViewById(R.id.container);
            shifter = layout.findViewById(R.id.shifter);
            notifOverlay = layout.findViewById(R.id.notif_overlay);
            panelContainers[0] = layout.findViewById(R.id.date_container);
            panelContainers[1] = layout.findViewById(R.id.clock_container);
            panelContainers[2] = layout.findViewById(R.id.notif_container);
            // The touch overlay returns true for every event, so all touches go to the detector
            // and none reach the views below. A double tap hides the overlay only while double tap
            // is enabled and the layout is showing.
            layout.findViewById(R.id.touch_overlay).setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector detector = new GestureDetector(app, new GestureDetector.SimpleOnGestureListener(){
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (doubleTapEnabled && isShowing())
                            app.hideOverlay();
                        return true;
                    }
                });

                @Override public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        }
        // Posted, so each panel's refresh runs later on the UI thread rather than inside this
        // call.
        refreshPanels();
        startRefreshThread();
        if(!init) {
            int i = 0;
            for(Panel panel : panels) {
                if (panel != null)
                    panel.attachTo(panelContainers[i]);
                i++;
            }
        }
    }

    public void stop() {
        // The thread ends after its current sleep. Nothing interrupts it here, so stopping can
        // take up to refreshInterval. A thread that a later attach has replaced ends as well.
        running = false;
    }

    /**
     * Replaces refreshThread with a new thread and starts it. Because the loop condition compares
     * refreshThread with this, the previous thread ends at the end of its current pass, and only
     * the newest thread keeps looping.
     */
    private void startRefreshThread() {
        running = true;
        refreshThread = new Thread() {
            @Override
            public void run() {
                while (running && refreshThread == this) {
                    if(!shifterVisible) {
                        // Resetting while hidden means that after setShifterVisible(true) the
                        // first posted step only records the time, and the first weight change
                        // comes more than a minute later.
                        lastShiftTime = -1L;
                    } else {
                        // Once a minute, grow the shifter by a tenth of the free weight, wrapping to zero.
                        shifter.post(new Runnable() {
                            @Override
                            public void run() {
                                long t = System.currentTimeMillis();
                                if(lastShiftTime == -1L)
                                    lastShiftTime = t;
                                else if(t - lastShiftTime > 60 * 1000) {
                                    lastShiftTime = t;
                                    // rest is the weight the three rows leave free. Example: row
                                    // weights of 0.3, 0.3 and 0.2 leave 0.2. The shifter then
                                    // gains 0.02 each minute and drops back to 0 once it passes
                                    // 0.2, after about ten steps.
                                    float rest = 1.0f;
                                    for(ViewGroup vgroup : panelContainers)
                                        rest -= ((LinearLayout.LayoutParams) ((LinearLayout) vgroup.getParent()).getLayoutParams()).weight;

                                    LinearLayout.LayoutParams subParams = (LinearLayout.LayoutParams) shifter.getLayoutParams();
                                    subParams.weight += 0.1f * rest;
                                    if (subParams.weight > rest)
                                        subParams.weight = 0.0f;
                                    // The params are set back onto the shifter so that the changed
                                    // weight is applied.
                                    shifter.setLayoutParams(subParams);
                                }
                            }
                        });
                    }
                    // A refresh is posted on every pass, whether or not the shifter is visible.
                    refreshPanels();
                    // An interrupt from setFastRefresh or setUse24Hour ends the sleep early. The
                    // loop then rechecks running and refreshes with the new settings; the
                    // exception itself is ignored.
                    try {
                        sleep(refreshInterval);
                    } catch (InterruptedException e) {}
                }
            }
        };
        refreshThread.start();
    }

    /**
     * Posts to the container so that every panel refreshes on the UI thread, even when the refresh
     * thread calls this. container must already be set by attach.
     */
    private void refreshPanels() {
        container.post(new Runnable() {
            @Override
            public void run() {
                for (Panel panel : panels)
                    if (panel != null)
                        panel.refresh();
            }

        });
    }

    public boolean isShowing() {
        // The null check lets this run before attach.
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    /**
     * The notification overlay is hidden along with the panels.
     */
    public void hide() {
        container.setVisibility(View.GONE);
        notifOverlay.setVisibility(View.GONE);
    }

    /**
     * The overlay comes back only when notifVisible is set, so show keeps the choice made through
     * setNotifVisible.
     */
    public void show() {
        container.setVisibility(View.VISIBLE);
        notifOverlay.setVisibility(notifVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * index is 0 to 2. The slot's views are cleared first, which removes the old panel's views. A
     * null panel leaves the slot empty, and every forwarder below then skips it.
     */
    public void setPanel(int index, Panel panel) {
        panelContainers[index].removeAllViews();
        panels[index] = panel;
        if(panel != null)
            panel.attachTo(panelContainers[index]);
    }

    /**
     * Sets the weight of the slot's container inside its row, then calls reset on every panel, not
     * only on the one that was resized.
     */
    public void setPanelWeight(int index, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panelContainers[index].getLayoutParams();
        params.weight = weight;
        panelContainers[index].setLayoutParams(params);

        for (Panel panel : panels)
            if (panel != null)
                panel.reset();
    }

    /**
     * Sets the weight of the row that holds the slot. The shifter subtracts these row weights from
     * 1 to find its free space.
     */
    public void setPanelParentWeight(int index, float weight) {
        LinearLayout parent = (LinearLayout) panelContainers[index].getParent();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
        params.weight = weight;
        parent.setLayoutParams(params);

        for (Panel panel : panels)
            if (panel != null)
                panel.reset();
    }

    public void setFastRefresh(boolean fast) {
        for (Panel panel : panels)
            if (panel != null)
                panel.setRefreshFast(fast);

        // The interrupt ends the current sleep, so the new interval takes effect from the next
        // pass instead of after up to a minute. refreshThread must already have been started by
        // attach.
        refreshInterval = fast ? 1000 : 60000;
        refreshThread.interrupt();

    }

    public void setShowDate(boolean showDate) {
        for (Panel panel : panels)
            if (panel != null)
                panel.setShowDate(showDate);

    }

    public void setNotificationCount(final int notificationCount) {
        // Posted so the count lands on the UI thread; notification add and remove call this from
        // elsewhere.
        container.post(new Runnable() {
            @Override
            public void run() {
                for (Panel panel : panels)
                    if (panel != null)
                        panel.setNotificationCount(notificationCount);
            }
        });
    }

    /**
     * Unlike setNotificationCount, this setter and the other plain forwarders call the panels
     * directly on the caller's thread.
     */
    public void setMissedCalls(int missedCalls) {
        for (Panel panel : panels)
            if (panel != null)
                panel.setMissedCalls(missedCalls);
    }

    public void setBatteryLevel(int batteryLevel) {
        for (Panel panel : panels)
            if (panel != null)
                panel.setBatteryLevel(batteryLevel);
    }

    public void setShowCounts(boolean showCounts) {
        for (Panel panel : panels)
            if (panel != null)
                panel.setShowCounts(showCounts);

    }

    public void setShowBattery(boolean showBattery) {
        for (Panel panel : panels)
            if (panel != null)
                panel.setShowBattery(showBattery);
    }

    /**
     * Every call, whether it shows or hides the shifter, puts its weight back to 0, so the
     * minute-by-minute growth restarts from the top.
     */
    public void setShifterVisible(boolean visible) {
        shifterVisible = visible;
        shifter.setVisibility(visible ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shifter.getLayoutParams();
        params.weight = 0.0f;
        shifter.setLayoutParams(params);
    }

    public void setUse24Hour(boolean use24Hour) {
        for (Panel panel : panels)
            if (panel != null)
                panel.setUse24Hour(use24Hour);
        // Wakes the refresh thread so that the new format appears at once instead of after the
        // current interval.
        refreshThread.interrupt();
    }

    /**
     * The overlay is cleared at once, but each add is posted, so it stays empty until the queued
     * adds run.
     */
    public void setNotifications(Iterable<NotificationListener.NotificationInfo> notifications) {
        notifOverlay.removeAllViews();
        for(NotificationListener.NotificationInfo info : notifications)
            addNotification(info);
    }

    public void addNotification(final NotificationListener.NotificationInfo info) {
        // The count is updated even when the notification is blocked and the method returns
        // early.
        setNotificationCount(NotificationListener.countClearable());
        // Packages named in getBlockedPackages() are never shown.
        for(CharSequence name : app.getBlockedPackages())
            if(info.getPackageName().equals(name))
                return;
        // Removing any view with the same id first makes an updated notification replace its old
        // view. The removal is posted before the add below, so it runs first on the overlay's
        // queue.
        removeNotification(info.getId());

        notifOverlay.post(new Runnable() {
            @Override
            public void run() {
                // A notification without a view is still counted but is not shown.
                if(info.getView() == null)
                    return;
                View view = info.getView().apply(notifOverlay.getContext(), notifOverlay);
                // The tag carries the NotificationInfo that removeNotification and
                // removeBlockedNotifications match against.
                view.setTag(info);
                view.setBackgroundColor(notifBackground);

                // notif_pad becomes the top and bottom margin, so two neighbouring notifications
                // sit twice that distance apart.
                int pad = (int) notifOverlay.getContext().getResources().getDimension(R.dimen.notif_pad);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, pad, 0, pad);

                notifOverlay.addView(view, params);
           }
        });
    }

    /**
     * Posted like the add, so adds and removals run on the overlay's queue in the order they were
     * requested.
     */
    public void removeNotification(final int id) {
        setNotificationCount(NotificationListener.countClearable());
        notifOverlay.post(new Runnable() {
            @Override
            public void run() {
                // i advances only when the child stays, because a removal shifts the later
                // children down; n shrinks instead. Example: ids [5, 7, 5] with id 5 removes the
                // view at 0, steps past 7, then removes the view at 1, leaving [7].
                for(int i = 0, n = notifOverlay.getChildCount(); i < n; ) {
                    View notifView = notifOverlay.getChildAt(i);
                    NotificationListener.NotificationInfo notifInfo = (NotificationListener.NotificationInfo) notifView.getTag();
                    if(notifInfo.getId() == id) {
                        notifOverlay.removeView(notifView);
                        n--;
                    } else
                        i++;
                }
           }
        });
    }

    public void setDoubleTapEnabled(boolean doubleTap) {
        doubleTapEnabled = doubleTap;
    }

    public void setNotifVisible(boolean visible) {
        notifVisible = visible;
        if(notifOverlay != null)
            notifOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setNotifGravity(int index) {
        // Index 0, 1 and 2 pick top, center and bottom, each with horizontal centering; any other
        // index throws ArrayIndexOutOfBoundsException.
        notifOverlay.setGravity(new int[] { Gravity.TOP | Gravity.CENTER, Gravity.CENTER, Gravity.BOTTOM | Gravity.CENTER}[index]);
    }

    public void setNotifAlpha(float alpha) {
        notifOverlay.setAlpha(alpha);
    }

    /**
     * Runs on the caller's thread without posting. For each blocked package it removes matching
     * views with the same in-place loop as removeNotification.
     */
    public void removeBlockedNotifications() {
        for(CharSequence name : app.getBlockedPackages())
            for(int i = 0, n = notifOverlay.getChildCount(); i < n; ) {
                View notifView = notifOverlay.getChildAt(i);
                NotificationListener.NotificationInfo notifInfo = (NotificationListener.NotificationInfo) notifView.getTag();
                if(notifInfo.getPackageName().equals(name)) {
                    notifOverlay.removeView(notifView);
                    n--;
                } else
                    i++;
           }
    }

    /**
     * Writes one int per color option: non-null slots in slot order, options in getColorOptions
     * order. restoreColors reads the same sequence, so both need the same panels set, or values
     * land on the wrong option or readInt hits EOFException.
     */
    public void saveColors(DataOutput out) throws IOException {
        for (Panel panel : panels)
            if (panel != null)
                for(ColorOption option : panel.getColorOptions())
                    out.writeInt(option.getColor());
    }

    /**
     * Each setColor here also runs that option's onChange callback.
     */
    public void restoreColors(DataInput in) throws IOException {
        for (Panel panel : panels)
            if (panel != null)
                for(ColorOption option : panel.getColorOptions())
                    option.setColor(in.readInt());
    }

    /**
     * Adds one ColorButton that shows the option's color and label. A tap opens a picker seeded
     * with the current color. A chosen color is stored in the option, which runs its onChange;
     * then the button is updated and the app state saved.
     */
    private static void addColorOption(final ColorOption option, final ViewGroup panelContainer) {
        final Context context = panelContainer.getContext();
        final AodApplication app = (AodApplication) panelContainer.getContext().getApplicationContext();
        final ColorButton button = new ColorButton(context);
        panelContainer.addView(button);
        button.setColor(option.getColor());
        button.setText(option.getTextRes());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ColorPickerDialog(context, option.getColor(), new ColorPickerDialog.ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        option.setColor(color);
                        button.setColor(color);
                        app.saveState();
                    }
                }).show();
            }
        });

    }

    /**
     * Fills a settings container with one button per color option of the panel in slot index; that
     * slot must hold a panel.
     */
    public void populatePanel(int index, ViewGroup panelContainer) {
        panelContainer.removeAllViews();
        for (ColorOption option : panels[index].getColorOptions())
            addColorOption(option, panelContainer);
    }

    /**
     * Recolours the views already shown; notifications added later read the field in
     * addNotification.
     */
    public void setNotifBackground(int color) {
        notifBackground = color;
        for(int i = 0, n = notifOverlay.getChildCount(); i < n; i++)
            notifOverlay.getChildAt(i).setBackgroundColor(notifBackground);
    }

    /**
     * index is expected to be 0 to 2; arrangePanels treats any value other than 0 or 1 as slot 2.
     */
    public void setTopRow(int index) {
        topRow = index;
        arrangePanels();
    }

    public void setMiddleRow(int index) {
        middleRow = index;
        arrangePanels();
    }

    public void setBottomRow(int index) {
        bottomRow = index;
        arrangePanels();
    }

    // Rebuilds the rows after the shifter; nothing is added unless the three positions differ.
    private void arrangePanels() {
        ViewGroup container = (ViewGroup) this.container;
        container.removeAllViews();
        // The shifter always comes first, so its weight takes space ahead of the rows.
        container.addView(shifter);
        if(topRow == middleRow || topRow == bottomRow || middleRow == bottomRow)
            return;
        // Adds the row, which is the container's parent, rather than the container itself. The
        // ternary maps 0 to 0, 1 to 1 and any other value to 2.
        container.addView((View) panelContainers[topRow == 0 ? 0 : topRow == 1 ? 1 : 2].getParent());
        container.addView((View) panelContainers[middleRow == 0 ? 0 : middleRow == 1 ? 1 : 2].getParent());
        container.addView((View) panelContainers[bottomRow == 0 ? 0 : bottomRow == 1 ? 1 : 2].getParent());
    }

}
