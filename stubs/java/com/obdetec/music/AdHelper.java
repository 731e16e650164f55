// Stand-in for the app's ad service, which is not rebuilt here: it loads no ads and leaves the
// ad layout as the screen made it.
package com.obdetec.music;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper
{
    private AdHelper()
    {
    }

    static void loadInto(Activity activity, LinearLayout layout)
    {
    }

    static void resume()
    {
    }
}
