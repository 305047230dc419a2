/*
 * Tests SharedStorage against this app's provider and against sibling providers under Robolectric,
 * using the engine helpers. Before each test the engine is started and SharedStorage's singleton
 * is cleared, so the next call is a first use that starts loading. A test then waits until
 * finishCount rises, which marks the end of loading. It then checks lookups, writes reaching the
 * provider, and the merging of sibling records by stamp, which should only draw on siblings signed
 * with APP_SIGNATURE.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.app.Activity
import android.content.pm.Signature
import com.quanevo.bfg.placeholder.engine.APP_SIGNATURE
import com.quanevo.bfg.placeholder.engine.await
import com.quanevo.bfg.placeholder.engine.finishCount
import com.quanevo.bfg.placeholder.engine.installSibling
import com.quanevo.bfg.placeholder.engine.ownRows
import com.quanevo.bfg.placeholder.engine.startEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedStorageTest {
    private lateinit var activity: Activity

    @Before
    fun startEngineWithoutInstance() {
        activity = startEngine()
        // The singleton outlives a test in the same sandbox; each test starts from the first use.
        SharedStorage::class.java.getDeclaredField("m_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun firstUseUntilLoaded(key: String) {
        // The count is read before the call, so the wait below ends only on a finish that comes
        // after it.
        val loads = finishCount()
        // The answer is discarded; the call only triggers loading.
        SharedStorage.hasKey(activity, key)
        await("loading to end") { finishCount() > loads }
    }

    @Test
    fun firstUseLoadsTheOwnProviderAndTellsTheEngine() {
        SharedStorageProvider.insertJob("level", "7", 1700000000, activity)
        firstUseUntilLoaded("level")
        assertTrue(SharedStorage.hasKey(activity, "level"))
        assertEquals("7", SharedStorage.getValue(activity, "level"))
        assertFalse(SharedStorage.hasKey(activity, "missing"))
        // A key that is missing reads as an empty string, not null.
        assertEquals("", SharedStorage.getValue(activity, "missing"))
    }

    @Test
    fun setValueAnswersAtOnceAndReachesTheProviderReplacingTheHeldRow() {
        firstUseUntilLoaded("coins")
        // The stored stamp is in seconds, so the bounds are taken in seconds, before setValue and
        // after the insert is seen.
        val before = System.currentTimeMillis() / 1000
        SharedStorage.setValue(activity, "coins", "10")
        assertEquals("10", SharedStorage.getValue(activity, "coins"))
        await("the insert") { ownRows(activity).isNotEmpty() }
        // single() also checks that there is exactly one row. The split expects exactly one "@",
        // so a value containing "@" would break the destructuring.
        val (row, stamp) = ownRows(activity).single().split("@")
        assertEquals("coins=10", row)
        assertTrue(stamp.toLong() in before..System.currentTimeMillis() / 1000)
        SharedStorage.setValue(activity, "coins", "20")
        // The second write for the same key must replace the row, not add one, or single() throws
        // inside the wait.
        await("the second insert") { ownRows(activity).single().startsWith("coins=20@") }
    }

    @Test
    fun siblingsSignedLikeTheAppAreMergedByStampAndOthersAreNotRead() {
        SharedStorageProvider.insertJob("newer", "own", 1700000000, activity)
        SharedStorageProvider.insertJob("older", "own", 1700000000, activity)
        // The sibling's "newer" is stamped 1800000000, above the own 1700000000, and its "older"
        // is stamped 1600000000, below it. The larger stamp wins in each case, so "newer" takes
        // the sibling's value and "older" keeps the own one.
        installSibling(activity, "com.quanevo.puzzle", APP_SIGNATURE, "newer=sibling@1800000000,older=sibling@1600000000")
        // This signature differs from APP_SIGNATURE, so the "stranger" record must not be read
        // even though its stamp is the highest.
        installSibling(activity, "com.quanevo.stranger", Signature("1234"), "stranger=x@1800000000")
        firstUseUntilLoaded("newer")
        assertEquals("sibling", SharedStorage.getValue(activity, "newer"))
        assertEquals("own", SharedStorage.getValue(activity, "older"))
        assertFalse(SharedStorage.hasKey(activity, "stranger"))
    }
}
