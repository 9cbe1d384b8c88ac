// Stand-in for the support library's FragmentManager, wrapping android.app.FragmentManager.
package android.support.v4.b;

import android.app.FragmentManager;

public class q {

    private final FragmentManager manager;

    public q(FragmentManager manager) {
        this.manager = manager;
    }

    public v a() {
        return new v(manager.beginTransaction());
    }

    public l a(int id) {
        return (l) manager.findFragmentById(id);
    }

    public l a(String tag) {
        return (l) manager.findFragmentByTag(tag);
    }

    public boolean b() {
        return manager.executePendingTransactions();
    }
}
