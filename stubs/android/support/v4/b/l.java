// Stand-in for the support library's Fragment, running on android.app.Fragment.
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends Fragment {

    public static l a(Context context, String className, Bundle args) {
        return (l) Fragment.instantiate(context, className, args);
    }

    public Context b() {
        return getActivity();
    }

    public Activity c() {
        return getActivity();
    }

    public Resources d() {
        return getResources();
    }

    /**
     * A new wrapper on each call, so two results are never the same object, unlike the support
     * library, which returns the same manager each time.
     */
    public q e() {
        return new q(getFragmentManager());
    }

    public q f() {
        return new q(getChildFragmentManager());
    }

    public boolean h() {
        return isDetached();
    }

    public boolean i() {
        return isRemoving();
    }

    // Lifecycle hooks for subclasses; each runs after the framework callback named beside it.

    // onCreateView
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onViewCreated
    public void a(View view, Bundle savedInstanceState) {
    }

    // onCreate
    public void c(Bundle savedInstanceState) {
    }

    // onViewStateRestored
    public void e(Bundle savedInstanceState) {
    }

    // onActivityCreated
    public void f(Bundle savedInstanceState) {
    }

    // onSaveInstanceState
    public void g(Bundle outState) {
    }

    // onDestroyView
    public void p() {
    }

    // onDestroy
    public void q() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        f(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        e(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        g(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        p();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        q();
    }
}
