// Stand-in for the Android support library's ShareActionProvider: its submenu lists the activities that take the
// share intent; picking one tells the listener and starts that activity with the intent.
// (The framework ShareActionProvider cannot be used: its setShareIntent fails under Robolectric.)
package android.support.v7.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.List;

public class ShareActionProvider extends ActionProvider {
    public interface OnShareTargetSelectedListener {
        boolean onShareTargetSelected(ShareActionProvider source, Intent intent);
    }

    private final Context mContext;
    private Intent mShareIntent;
    private OnShareTargetSelectedListener mListener;

    public ShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateActionView() {
        // The support class returns a chooser button view here; this stub returns null, so only
        // the submenu offers share targets.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        if (mShareIntent == null) {
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> targets = pm.queryIntentActivities(mShareIntent, 0);
        for (int i = 0; i < targets.size(); i++) {
            final ActivityInfo target = targets.get(i).activityInfo;
            // Unlike the support class, items carry labels but no icons, keep the query order
            // rather than the share history, and all show with no "See all" cut-off.
            subMenu.add(0, i, i, targets.get(i).loadLabel(pm))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            share(target);
                            return true;
                        }
                    });
        }
    }

    private void share(ActivityInfo target) {
        Intent intent = new Intent(mShareIntent);
        intent.setComponent(new ComponentName(target.packageName, target.name));
        if (mListener != null) {
            mListener.onShareTargetSelected(this, intent);
        }
        mContext.startActivity(intent);
    }
}
