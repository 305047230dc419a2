// Stand-in for the native game engine, which can't be had here: it does the engine's part under Robolectric,
// with sibling apps installed on Robolectric's stand-in device. The README's start runs it.
package com.quanevo.bfg.placeholder.engine

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.net.Uri
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorage
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog
import java.io.File

val APP_SIGNATURE = Signature("5a5a")

/** How often engine.c's finish() was called. */
external fun finishCount(): Int

fun startEngine(): Activity {
    System.load(File("target/libengine.so").absolutePath)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures =
        arrayOf(APP_SIGNATURE)
    return activity
}

/** Installs an app whose SharedStorageProvider, with a database of its own, holds records "key=value@stamp,…". */
fun installSibling(context: Context, packageName: String, signature: Signature, records: String) {
    val provider = ProviderInfo().apply { authority = "$packageName.SharedStorageProvider" }
    shadowOf(context.packageManager).installPackage(PackageInfo().also {
        it.packageName = packageName
        it.signatures = arrayOf(signature)
        it.providers = arrayOf(provider)
    })
    val siblingProvider = SharedStorageProvider()
    siblingProvider.attachInfo(object : ContextWrapper(context) {
        override fun getDatabasePath(name: String) = super.getDatabasePath("$packageName-$name")
    }, provider)
    ShadowContentResolver.registerProviderInternal(provider.authority, siblingProvider)
    for (record in records.split(",")) {
        val (key, rest) = record.split("=", limit = 2)
        val (value, stamp) = rest.split("@")
        siblingProvider.insert(Uri.EMPTY, ContentValues().apply { put("key", key); put("value", value); put("updated", stamp) })
    }
}

/** Waits, ten seconds at most, in real time: Robolectric's clock stands still. */
fun await(what: String, condition: () -> Boolean) {
    repeat(1000) {
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The rows of the app's own provider as "key=value@updated". */
fun ownRows(context: Context) =
    context.contentResolver.query(Uri.parse(SharedStorageProvider.CONTENT_STR), null, null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) it.getString(2) + "=" + it.getString(0) + "@" + it.getString(1) else null }.toList()
    }

@RunWith(RobolectricTestRunner::class)
class EngineStandIn {
    private fun input(name: String) = System.getProperty(name, "").split(" ", ",").filter { it.isNotEmpty() }

    @Test
    fun run() {
        val activity = startEngine()
        ShadowLog.stream = System.out
        for (sibling in System.getProperty("siblings", "").split(" ").filter { it.isNotEmpty() }) {
            installSibling(activity, sibling.substringBefore(":"), APP_SIGNATURE, sibling.substringAfter(":"))
        }
        val loads = finishCount()
        val sets = input("set").map { it.substringBefore("=") to it.substringAfter("=") }
        for ((key, value) in sets) SharedStorage.setValue(activity, key, value)
        val ask = { phase: String ->
            for (key in input("get")) {
                println("$phase: hasKey($key) = ${SharedStorage.hasKey(activity, key)}, " +
                    "getValue($key) = \"${SharedStorage.getValue(activity, key)}\"")
            }
        }
        ask("before loading ended")
        await("loading to end") { finishCount() > loads }
        await("the inserts") {
            ShadowLog.getLogsForTag("SharedStorage").count { it.msg.startsWith("Insert") } == sets.size
        }
        ask("after loading ended")
        ownRows(activity).forEach { println("own provider row: $it") }
    }
}
