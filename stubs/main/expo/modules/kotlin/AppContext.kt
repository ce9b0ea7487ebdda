// Stand-in for Expo modules-core's AppContext: the host's Android context and current activity.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
