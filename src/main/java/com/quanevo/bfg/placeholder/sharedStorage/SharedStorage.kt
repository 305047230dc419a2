/*
 * Keeps an in-memory key/value map built from this app's shared storage provider and from those of
 * other installed "com.quanevo." packages signed with the same certificates. The first call to any
 * public companion method creates the single instance and starts a background upload. That upload
 * queries every provider, merges rows by keeping the record with the greater update string, then
 * calls the native finish once every read has ended. Reads answer from the map at once, so they
 * may miss provider records until the merge completes. setValue writes the map immediately and
 * queues a provider insert on IO under a shared mutex.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

class SharedStorage(activity: Activity){
    /**
     * Shared by the merge coroutines and the public accessors; the synchronized wrapper covers
     * single calls, so the check-then-put merge holds its lock explicitly.
     */
    private val m_allSharedStorageRecords = Collections.synchronizedMap(mutableMapOf<String, SharedStorageRecord>())

    class SharedStorageRecord {
        var m_value = ""
        // Update time as a decimal seconds string; records are ordered by comparing these strings,
        // not numbers.
        var m_updated = ""
    }

    private suspend fun parseProviderRecords(activity: Activity, crtUri: Uri){
        val otherRecords = staticMethods.getAllDBRecords(activity, crtUri)

        // New keys are added; an existing record is replaced only if its m_updated is strictly
        // smaller, so on a tie the record already held stays. Example: held "1700", incoming
        // "1800" means incoming wins.
        synchronized(m_allSharedStorageRecords) {
            for(entry in otherRecords){
                if(!m_allSharedStorageRecords.containsKey(entry.key)){
                    m_allSharedStorageRecords[entry.key] = entry.value
                }
                else{
                    val mainRecord = m_allSharedStorageRecords[entry.key]
                    if(mainRecord != null && mainRecord.m_updated < entry.value.m_updated){
                        m_allSharedStorageRecords[entry.key] = entry.value
                    }
                }
            }
        }
    }

    private suspend fun upload(activity: Activity){
        // Each read is launched in its own new IO scope, not as a child here, so coroutineScope
        // returns without waiting for the reads.
        coroutineScope {
            val contentUris = staticMethods.getSharedStorageContentProviders(activity)
            val completedCount = AtomicInteger(0)
            for(uri in contentUris) {
                val parsedUri = Uri.parse(uri)
                val readJob = CoroutineScope(Dispatchers.IO).launch {
                    parseProviderRecords(activity, parsedUri)
                }

                //The completion handler is called no matter the job was cancelled or completed
                readJob.invokeOnCompletion {
                    // Whichever job brings the count to the list size calls finish, whether its
                    // read succeeded, failed or was cancelled. With 3 URIs, the third completion
                    // triggers it; the list always holds at least the own URI.
                    if (completedCount.incrementAndGet() == contentUris.size) {
                        Log.d(TAG, "All records uploading completed")
                        staticMethods.finish()
                    }
                }
            }
        }
    }

    companion object staticMethods{
        @Volatile
        private var m_instance: SharedStorage? = null
        val TAG = SharedStorage::class.simpleName

        external fun finish()

        private suspend fun getAllDBRecords(activity: Activity, contentUri: Uri): Map<String, SharedStorageRecord>{
            return withContext(Dispatchers.IO){
                val records = mutableMapOf<String, SharedStorageRecord>()
                // A null cursor yields an empty map; the provider is read with column 0 as value,
                // 1 as update time and 2 as key.
                val cursor = activity.contentResolver.query(contentUri, null, null, null, null)
                    ?: return@withContext records

                cursor.moveToFirst()
                while(!cursor.isAfterLast){
                    val rec = SharedStorageRecord()
                    val key = cursor.getString(2)
                    rec.m_value = cursor.getString(0)
                    rec.m_updated = cursor.getString(1)
                    // Within one provider, a later row with the same key overwrites an earlier
                    // one.
                    records[key] = rec
                    cursor.moveToNext()
                }
                cursor.close()
                return@withContext records
            }
        }

        private fun getSharedStorageContentProviders(activity: Activity): ArrayList<String>{
            val list = ArrayList<String>()

            val basicAuthority = SharedStorageProvider.AUTHORITY

            // Matches authorities such as "com.quanevo.x.SharedStorageProvider".
            val providerFilterPattern = "com\\.quanevo\\..*" +
               SharedStorageProvider::class.simpleName
            val providerFilter = providerFilterPattern.toRegex();
            val installedPackages = activity.packageManager.getInstalledPackages(0)

            for(packageInfo in installedPackages)
            {
                if(!packageInfo.packageName.startsWith("com.quanevo.")){
                    continue
                }
                // Packages not signed like this app are skipped before their providers are read.
                if(activity.packageManager.checkSignatures(activity.packageName, packageInfo.packageName) != PackageManager.SIGNATURE_MATCH){
                    continue
                }
                val packageObj = activity.packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_PROVIDERS)
                packageObj.providers?.let {
                    for(provider in it) {
                        // This app's own authority is excluded here and added once at index 0
                        // below.
                        if (provider?.authority != null && !provider.authority.equals(basicAuthority) && providerFilter.containsMatchIn(provider.authority)) {
                            list.add(SharedStorageProvider.fullContentPathFromAuthority(provider.authority))
                        }
                    }
                }
            }
            list.add(0, SharedStorageProvider.CONTENT_STR)
            return list
        }

        private fun getInstance(activity: Activity): SharedStorage{
            // Fast path reads the volatile field without locking; the lock below makes sure only
            // one instance is created and one upload started.
            val instance = m_instance
            if(instance != null) {
                return instance
            }

            return synchronized(SharedStorage::class) {
                if (m_instance == null) {
                    m_instance = SharedStorage(activity)
                    CoroutineScope(Dispatchers.IO).launch {
                        m_instance?.upload(activity)
                    }
                }
                // m_instance is non-null here, set by this call or an earlier one.
                m_instance as SharedStorage
            }
        }
        @JvmStatic
        fun hasKey(activity: Activity, _key: String): Boolean{
            return getInstance(activity).m_allSharedStorageRecords.containsKey(_key)
        }
        @JvmStatic
        fun getValue(activity: Activity, _key: String): String{
            // A missing key returns "", so callers need hasKey to tell it apart from a stored
            // empty value.
            val record = getInstance(activity).m_allSharedStorageRecords[_key]
            if(record != null){
                return record.m_value
            }
            else{
                return ""
            }
        }

        /**
         * Serializes provider inserts: each insert job locks before inserting and its completion
         * handler unlocks.
         */
        private val mutex = Mutex()

        @JvmStatic
        fun setValue(activity: Activity, _key: String, _value: String){
            // Seconds since epoch, so two writes in the same second share a timestamp.
            val ts = System.currentTimeMillis()/1000

            val ssr = SharedStorageRecord()
            ssr.m_value = _value
            ssr.m_updated = ts.toString()
            // The map is updated before the insert runs, so getValue sees the new value at once.
            getInstance(activity).m_allSharedStorageRecords[_key] = ssr

            val insertJob = CoroutineScope(Dispatchers.IO).launch {
                mutex.lock()
                SharedStorageProvider.insertJob(_key, _value, ts, activity);
            }

            // The handler runs on success, failure or cancellation; a null cause means success.
            insertJob.invokeOnCompletion {
                mutex.unlock()
                if(it != null) {
                    Log.d(TAG, "Insert was cancelled " + it.message)
                } else {
                    Log.d(TAG, "Insert completed successfully")
                }
            }
        }
    }
}
