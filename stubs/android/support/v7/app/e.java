// Stand-in for the support library's AppCompatActivity, over android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.b.q;

public class e extends Activity {

    public q e() {
        return new q(getFragmentManager());
    }
}
