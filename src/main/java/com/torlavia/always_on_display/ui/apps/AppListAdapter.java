/*
 * Lets the user pick apps from all installed applications in a dialog. show opens the dialog with
 * a progress view and builds the adapter on a background thread through runDelayed. Back on the UI
 * thread it attaches the adapter to the list and wires the OK and Cancel buttons. Each row's
 * checkbox writes straight into its AppInfo, and OK replaces the caller's list with the checked
 * package names and runs onDone. A static slot remembers the latest dialog, so the next show
 * dismisses it if it is still showing.
 */
package com.torlavia.always_on_display.ui.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlavia.always_on_display.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AppListAdapter extends ArrayAdapter<AppInfo> {
    /**
     * A single-element array that acts as a static holder for the most recent dialog.
     */
    private static final Dialog[] currentDialog = new Dialog[] { null };
    private final LayoutInflater inflater;

    /**
     * Loads the label and icon of every installed app, which is why show runs this off the UI
     * thread. An app starts checked when its package name equals an entry in checked, found by a
     * linear scan for each app.
     */
    private AppListAdapter(Context context, Iterable<CharSequence> checked) {
        super(context, R.layout.app_info);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PackageManager packageManager = context.getPackageManager();
        for(ApplicationInfo app : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            boolean appChecked = false;
            for(CharSequence c : checked)
                if(c.equals(app.packageName)) {
                    appChecked = true;
                    break;
                }
            add(new AppInfo(appChecked, app.packageName, app.loadLabel(packageManager), app.loadIcon(packageManager)));
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AppViewHolder holder;

        // A recycled row already holds its AppViewHolder in the view tag, set there by the
        // holder's constructor.
        if(view == null) {
            view = inflater.inflate(R.layout.app_info, parent, false);
            holder = new AppViewHolder(view);
        } else {
            holder = (AppViewHolder) view.getTag();
        }

        holder.bind(getItem(position));

        return view;
    }

    private static final class AppViewHolder {
        private final ImageView icon;
        private final TextView label;
        private final TextView packName;
        private final CheckBox checkBox;

        AppViewHolder(View view) {
            this.icon = view.findViewById(R.id.image);
            this.label = view.findViewById(R.id.label);
            this.packName = view.findViewById(R.id.pack_name);
            this.checkBox = view.findViewById(R.id.checkBox);

            view.setTag(this);
        }

        void bind(final AppInfo app) {
            this.icon.setImageDrawable(app.getIcon());
            this.label.setText(app.getLabel());
            this.packName.setText(app.getPackageName());
            // The listener is replaced before setChecked, so that call fires the listener for this
            // app. In the other order, a recycled row's old listener would write this app's state
            // into the previous AppInfo.
            this.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    app.setChecked(isChecked);
                }
            });
            this.checkBox.setChecked(app.isChecked());
        }

        /**
         * Toggling fires the checkbox listener, which updates the bound AppInfo.
         */
        void toggle() {
            this.checkBox.toggle();
        }
    }

    public static void show(final Context context, CharSequence title, final List<CharSequence> checked, final Runnable onDone) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Activity);
        if(title != null)
            dialog.setTitle(title);
        else
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.apps);
        // The new dialog is shown before the previous one is dismissed.
        dialog.show();

        if(currentDialog[0] != null && currentDialog[0].isShowing())
            currentDialog[0].dismiss();
        currentDialog[0] = dialog;

        // A holder array lets the background load hand its adapter to the done task. done is
        // posted only after load returns, so adapter[0] is set by the time it is read.
        final AppListAdapter[] adapter = new AppListAdapter[] { null };

        runDelayed(new Runnable() {
            @Override
            public void run() {
                adapter[0] = new AppListAdapter(context, checked);
            }
        }, new Runnable() {
            @Override
            public void run() {
                ((AdapterView<Adapter>) dialog.findViewById(R.id.list)).setAdapter(adapter[0]);
                ((AdapterView<Adapter>) dialog.findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ((AppViewHolder) view.getTag()).toggle();
                    }
                });

                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // checked is cleared and refilled in place, so the caller's own list holds
                        // the result when onDone runs; Cancel leaves it unchanged.
                        checked.clear();
                        checked.addAll(adapter[0].getCheckedPackages());

                        onDone.run();
                    }
                });

                dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Once the list is ready, the content replaces the progress view.
                dialog.findViewById(R.id.container).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }, dialog.findViewById(R.id.progress));
    }

    private Collection<CharSequence> getCheckedPackages() {
        // Returns the checked package names in adapter order; 100 is only the initial capacity.
        Collection<CharSequence> result = new ArrayList<>(100);
        for(int i = 0, n = getCount(); i < n; i++) {
            AppInfo appInfo = getItem(i);
            if(appInfo.isChecked())
                result.add(appInfo.getPackageName());
        }
        return result;
    }

    // Runs load on a background thread, then posts done to the anchor's thread.
    private static void runDelayed(final Runnable load, final Runnable done, final View anchor) {
        // The thread is started from a task posted to the anchor, so loading begins only after the
        // caller's current work on the anchor's thread has returned.
        anchor.postDelayed(new Runnable() {

            @Override
            public void run() {
                new Thread() {
                   @Override
                   public void run() {
                       load.run();
                       // done is posted back through the anchor so that it runs on the UI thread,
                       // where the dialog's views can be touched.
                       anchor.postDelayed(done, 1L);
                   }
                }.start();
            }
        }, 1L);
    }
}
