// Stand-in for the support library's ActionBarDrawerToggle: a DrawerLayout listener with overridable callbacks.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {

    /**
     * Ignores every argument; the library uses them for its indicator and its open and close
     * descriptions.
     */
    public b(Activity activity, DrawerLayout drawerLayout, int openRes, int closeRes) {
    }

    // syncState: the stand-in draws no indicator, so there is nothing to sync.
    public void a() {
    }

    // Drawer opened.
    @Override
    public void a(View drawerView) {
    }

    // Drawer closed.
    @Override
    public void b(View drawerView) {
    }

    // Drawer slid.
    @Override
    public void a(View drawerView, float slideOffset) {
    }
}
