// Stand-in for the Android support library's MenuItemCompat: the framework MenuItem's action provider.
package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public class MenuItemCompat {
    public static MenuItem setActionProvider(MenuItem item, ActionProvider provider) {
        return item.setActionProvider(provider);
    }

    public static ActionProvider getActionProvider(MenuItem item) {
        return item.getActionProvider();
    }
}
