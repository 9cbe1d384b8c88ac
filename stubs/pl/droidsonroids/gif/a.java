// Stand-in for android-gif-drawable's AnimationListener.
package pl.droidsonroids.gif;

public interface a {

    // Called once the set number of loops has played.
    void a(int loopNumber);
}
