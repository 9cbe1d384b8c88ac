// Stand-in for the support library's FragmentTransaction, wrapping android.app.FragmentTransaction.
package android.support.v4.b;

import android.app.FragmentTransaction;

public class v {

    private final FragmentTransaction transaction;

    public v(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public v a(int containerId, l fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    public v a(int containerId, l fragment, String tag) {
        transaction.add(containerId, fragment, tag);
        return this;
    }

    public v a(l fragment) {
        transaction.detach(fragment);
        return this;
    }

    public v b(l fragment) {
        transaction.attach(fragment);
        return this;
    }

    public int a() {
        return transaction.commit();
    }

    public int b() {
        return transaction.commitAllowingStateLoss();
    }
}
