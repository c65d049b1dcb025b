/*
 * RecyclerView adapter that shows one row per AppEntry from the list passed in. The adapter holds
 * that list by reference and does not copy it. Each row's holder shows the entry's icon, label and
 * package key, plus three checkboxes for roaming, mobile and wifi access. A checkbox change writes
 * the flag back to the entry and saves it through the entry's owner, then tells the application's
 * modeController about the package. Tapping the icon opens the app's system info screen. The
 * checkboxes and icon are tagged with their holder so listeners reach the entry currently bound.
 */
package dev.ZallaNix.XposedFirewall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.usage.AppUtils;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private java.util.List<AppListManager.AppEntry> apps;

    public AppListAdapter(List<AppListManager.AppEntry> list) {
        this.apps = list;
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public void onBindViewHolder(AppViewHolder appViewHolder, int position) {
        appViewHolder.bind(this.apps.get(position));
        // Every view is set enabled on each bind, whatever state the recycled row was left in.
        appViewHolder.icon.setEnabled(true);
        appViewHolder.roamCheck.setEnabled(true);
        appViewHolder.mobileCheck.setEnabled(true);
        appViewHolder.wifiCheck.setEnabled(true);
        appViewHolder.nameView.setEnabled(true);
        appViewHolder.pkgNameView.setEnabled(true);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new AppViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.linear_item, viewGroup, false));
    }

    class AppViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        AppListManager.AppEntry app;
        ImageView icon;
        CheckBox roamCheck;
        CheckBox mobileCheck;
        CheckBox wifiCheck;
        TextView nameView;
        TextView pkgNameView;
        View rootView;

        public AppViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.pkg_icon);
            this.roamCheck = (CheckBox) view.findViewById(R.id.roam);
            this.mobileCheck = (CheckBox) view.findViewById(R.id.mobile);
            this.wifiCheck = (CheckBox) view.findViewById(R.id.wifi);
            this.nameView = (TextView) view.findViewById(R.id.name);
            this.pkgNameView = (TextView) view.findViewById(R.id.pkg_name);
            this.rootView = view;
        }

        public void bind(AppListManager.AppEntry entry) {
            this.app = entry;
            this.roamCheck.setTag(this);
            this.mobileCheck.setTag(this);
            this.wifiCheck.setTag(this);
            this.icon.setTag(this);
            // Listeners are detached before setChecked, so restoring a recycled row's box state
            // does not fire onCheckedChanged and save flags for the wrong entry.
            this.roamCheck.setOnCheckedChangeListener(null);
            this.mobileCheck.setOnCheckedChangeListener(null);
            this.wifiCheck.setOnCheckedChangeListener(null);
            this.icon.setOnClickListener(null);
            // When "checked" is off, the boxes show the inverse of the stored flags
            // If checked is false, the box shows the inverse of allowRoam, so allowRoam true
            // appears unchecked.
            this.roamCheck.setChecked(entry.checked ? entry.allowRoam : !entry.allowRoam);
            this.mobileCheck.setChecked(entry.checked ? entry.allowMobile : !entry.allowMobile);
            this.wifiCheck.setChecked(entry.checked ? entry.allowWifi : !entry.allowWifi);
            this.nameView.setText(entry.label);
            this.pkgNameView.setText("(" + entry.packageKey + ")");
            // The drawable is set when the icon is already loaded or tryLoadIcon succeeds, and
            // iconLoaded is then marked so the package-name line below becomes visible.
            if (this.app.icon != null || entry.tryLoadIcon()) {
                this.icon.setImageDrawable(entry.icon);
                entry.iconLoaded = true;
            }
            // The package-name line shows only once an icon has been loaded; otherwise it takes no
            // space.
            if (entry.iconLoaded) {
                this.pkgNameView.setVisibility(View.VISIBLE);
            } else {
                this.pkgNameView.setVisibility(View.GONE);
            }
            // System apps get a different text color from user apps on both lines.
            if (this.app.systemApp) {
                this.nameView.setTextColor(-220905);
                this.pkgNameView.setTextColor(-220905);
            } else {
                this.nameView.setTextColor(-1);
                this.pkgNameView.setTextColor(-1);
            }
            // Listeners are reattached last, so only changes made after binding reach
            // onCheckedChanged.
            this.icon.setOnClickListener(this);
            this.roamCheck.setOnCheckedChangeListener(this);
            this.mobileCheck.setOnCheckedChangeListener(this);
            this.wifiCheck.setOnCheckedChangeListener(this);
        }

        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The holder comes from the tag set in bind.
            AppViewHolder appViewHolder = (AppViewHolder) compoundButton.getTag();
            if (!appViewHolder.app.checked) {
                // This undoes the inversion from bind, so isChecked always means "allowed" for the
                // stored flag.
                isChecked = !isChecked;
            }
            // Each box id maps to one flag, and a save happens only when the value actually
            // differs. Example: with checked false and allowWifi true, the wifi box shows
            // unchecked. Ticking it gives isChecked true, which is inverted to false, so allowWifi
            // becomes false and saveAllowWifi runs. After the branch, modeController is notified
            // for this holder's package whether or not a flag changed.
            int id = compoundButton.getId();
            if (id != R.id.mobile) {
                if (id != R.id.roam) {
                    if (id == R.id.wifi && appViewHolder.app.allowWifi != isChecked) {
                        appViewHolder.app.allowWifi = isChecked;
                        appViewHolder.app.owner.saveAllowWifi(appViewHolder.app);
                    }
                } else if (appViewHolder.app.allowRoam != isChecked) {
                    appViewHolder.app.allowRoam = isChecked;
                    appViewHolder.app.owner.saveAllowRoam(appViewHolder.app);
                }
            } else if (appViewHolder.app.allowMobile != isChecked) {
                appViewHolder.app.allowMobile = isChecked;
                appViewHolder.app.owner.saveAllowMobile(appViewHolder.app);
            }
            ((CoreApplication) compoundButton.getContext().getApplicationContext()).modeController.onPackageEvent(this.app.packageName);
        }

        public void onClick(View view) {
            AppViewHolder appViewHolder = (AppViewHolder) view.getTag();
            // Opens the system app info screen for the bound entry's package.
            AppUtils.openAppInfo(view.getContext(), appViewHolder.app.packageName);
        }
    }
}
