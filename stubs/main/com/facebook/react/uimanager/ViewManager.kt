// Stand-in for React Native's ViewManager, named by ReactPackage; the app has no views.
package com.facebook.react.uimanager

import android.view.View

/**
 * Empty here; React Native's declares abstract getName and createViewInstance.
 */
abstract class ViewManager<T : View, C>
