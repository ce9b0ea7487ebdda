/*
 * Registers one GamnOfflineMapsModule, built on the given React context, as the only native
 * module, with no view managers.
 */
package com.obrelia.businessapp.offlinemaps

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands the "GamnOfflineMaps" module to React Native. The app has no native views.
 */
class GamnOfflineMapsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(GamnOfflineMapsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
