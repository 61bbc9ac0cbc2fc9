// Stand-in for the push-notification service's Application base class (AirBop SDK), which is not
// available here. It adds nothing to android.app.Application: no push registration on this host.
package com.quavelio.souqy;

import android.app.Application;

public class AirBopApplication extends Application {
}
