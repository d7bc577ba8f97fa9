// Stand-in for the support library's AppCompatActivity, as this app calls it; the framework Activity (and its action bar) does the work.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * The framework's hook hands over whatever this returns; subclasses override this one instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
