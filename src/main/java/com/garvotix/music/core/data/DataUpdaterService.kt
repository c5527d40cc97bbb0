/*
 * Background job that refreshes cached data: old and new shopwindows, categories, recommendations
 * and listened recommendations. onHandleWork first decides which sections are due, using stored
 * timestamps and empty order tables. It then runs the due sections in a fixed order, each framed
 * by START and END local broadcasts, and most also send UPDATED after a non-empty result is
 * stored. A section's timestamp is saved only after its data is stored, so failures or empty
 * responses are retried on the next run. Each section catches and logs its own exceptions, so
 * later sections still run.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.BuildConfig
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.comparators.ComparatorById
import com.garvotix.music.core.data.legacy.db.DB

import java.util.Collections
import java.util.concurrent.TimeUnit

import org.koin.android.ext.android.inject

import timber.log.Timber

class DataUpdaterService : JobIntentService() {

    companion object {

        const val ACTION_UPDATER_START = "ACTION_UPDATER_START"
        const val ACTION_UPDATER_END = "ACTION_UPDATER_END"

        const val ACTION_UPDATER_SW_OLD_START = "ACTION_UPDATER_SW_OLD_START"
        const val ACTION_UPDATER_SW_OLD_END = "ACTION_UPDATER_SW_OLD_END"
        const val ACTION_UPDATER_SW_OLD_UPDATED = "ACTION_UPDATER_SW_OLD_UPDATED"

        const val ACTION_UPDATER_SW_NEW_START = "ACTION_UPDATER_SW_NEW_START"
        const val ACTION_UPDATER_SW_NEW_END = "ACTION_UPDATER_SW_NEW_END"
        const val ACTION_UPDATER_SW_NEW_UPDATED = "ACTION_UPDATER_SW_NEW_UPDATED"

        const val ACTION_UPDATER_CATS_START = "ACTION_UPDATER_CATS_START"
        const val ACTION_UPDATER_CATS_END = "ACTION_UPDATER_CATS_END"

        const val ACTION_UPDATER_RECOMMENDATIONS_START = "ACTION_UPDATER_RECOMMENDATIONS_START"
        const val ACTION_UPDATER_RECOMMENDATIONS_UPDATED = "ACTION_UPDATER_RECOMMENDATIONS_UPDATED"
        const val ACTION_UPDATER_RECOMMENDATIONS_END = "ACTION_UPDATER_RECOMMENDATIONS_END"

        const val ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START = "ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START"
        const val ACTION_UPDATER_RECOMMENDATIONS_LISTENED_UPDATED = "ACTION_UPDATER_RECOMMENDATIONS_LISTENED_UPDATED"
        const val ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END = "ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END"

        private const val JOB_ID = 3000
        /**
         * Refresh periods in milliseconds: old shopwindows daily, new ones hourly (3,600,000),
         * categories weekly.
         */
        private val INTERVAL_SHOPWINDOWS_OLD = TimeUnit.DAYS.toMillis(1)
        private val INTERVAL_SHOPWINDOWS_NEW = TimeUnit.HOURS.toMillis(1)
        private val INTERVAL_CATEGORIES = TimeUnit.DAYS.toMillis(7)

        /**
         * The listen period of 5 minutes is shorter than the full 1-hour recommendations period,
         * so the listen block can run alone between full refreshes.
         */
        val INTERVAL_RECOMMENDATIONS = TimeUnit.HOURS.toMillis(1)
        val INTERVAL_RECOMMENDATIONS_LISTEN = TimeUnit.MINUTES.toMillis(5)

        /**
         * Upper bound on showcase details fetched ahead in the preload loop; only fetches that
         * return a showcase count toward it.
         */
        private const val SHOWCASES_COUNT_TO_PRELOAD = 2

        /**
         * Set to true before any work starts when recommendations are due, and reset after their
         * block ends, whether it succeeded or not; other code can read it through the companion.
         */
        var isRecommendationsInProgress: Boolean = false

        /**
         * Enqueues under a fixed JOB_ID; JobIntentService runs onHandleWork on a background
         * thread, one intent at a time.
         */
        @JvmStatic
        fun startUpdate(context: Context) {
            val i = Intent(context, DataUpdaterService::class.java)
            enqueueWork(context, DataUpdaterService::class.java, JOB_ID, i)
        }

    }

    /**
     * LocalBroadcastManager delivers these intents only to receivers registered in this app
     * process.
     */
    private val bm: LocalBroadcastManager by inject()
    private val prefs: Prefs by inject()

    override fun onHandleWork(intent: Intent) {
        // Each flag is true when the absolute time since the saved update reaches its interval, or
        // when the matching order table is empty. With the 1-hour new-shopwindows interval, saved
        // 10:00 and now 10:30 gives 1,800,000 ms, so no refresh unless sw_order is empty. A clock
        // moved back to 08:00 gives 7,200,000 ms through Math.abs, so the section refreshes.
        val needShopwindowsOldUpd = (Math.abs(System.currentTimeMillis() - prefs.shopwindowTimeOld) >= INTERVAL_SHOPWINDOWS_OLD) || DB.instance().countOrder("sw_bnews_order") == 0
        val needShopwindowsUpd = (Math.abs(System.currentTimeMillis() - prefs.shopwindowTimeNew) >= INTERVAL_SHOPWINDOWS_NEW) || DB.instance().countOrder("sw_order") == 0
        val needCatsUpd = (Math.abs(System.currentTimeMillis() - prefs.catalogTime) >= INTERVAL_CATEGORIES) || DB.instance().countOrder("categories_order") == 0
        val needRecommendationsUpd = (Math.abs(System.currentTimeMillis() - prefs.recommendationsTime) >= INTERVAL_RECOMMENDATIONS) || DB.instance().countOrder("sc_order") == 0
        if (needRecommendationsUpd) {
            isRecommendationsInProgress = true
        }
        // Computed before the recommendations block runs, so the listen refresh still happens in
        // this run even though that block resets its timestamp.
        val needRecommendationsListenUpd = (Math.abs(System.currentTimeMillis() - prefs.recommendationsListenTime) >= INTERVAL_RECOMMENDATIONS_LISTEN) || DB.instance().countOrder("sc_order") == 0

        bm.sendBroadcast(Intent(ACTION_UPDATER_START))

        //shopwindows old
        if (needShopwindowsOldUpd) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_SW_OLD_START))
            try {
                val swl = API.getShopWindow()
                // A null result leaves the timestamp unchanged, so the next run tries again, and
                // no UPDATED is sent.
                if (swl != null) {
                    swl.saveToDb()
                    prefs.setShopwindowTimeOld()

                    bm.sendBroadcast(Intent(ACTION_UPDATER_SW_OLD_UPDATED))
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            bm.sendBroadcast(Intent(ACTION_UPDATER_SW_OLD_END))
        }

        //shopwindows new
        if (needShopwindowsUpd) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_SW_NEW_START))
            try {
                val newSwl = API.getSelectionGroup()
                // An empty group is handled like a failure: nothing is stored, the timestamp is
                // unchanged and no UPDATED is sent.
                if (newSwl.size > 0) {
                    // Records are written before the order list, and both before the timestamp, so
                    // an exception in between leaves the section due on the next run.
                    DB.instance().addOrUpdateShopwindows(newSwl)
                    DB.instance().putOrder("sw_order", newSwl)
                    prefs.setShopwindowTimeNew()

                    bm.sendBroadcast(Intent(ACTION_UPDATER_SW_NEW_UPDATED))
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            bm.sendBroadcast(Intent(ACTION_UPDATER_SW_NEW_END))
        }

        //catalog
        if (needCatsUpd) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_CATS_START))

            try {
                val cl = API.getCatalog()
                // Sorted before saving, so categories_order follows ComparatorById rather than the
                // order the API returned.
                Collections.sort(cl, ComparatorById())
                if (cl.size > 0) {
                    DB.instance().addOrUpdateCategories(cl)
                    DB.instance().putOrder("categories_order", cl)
                    prefs.setCatalogTime()
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            // Unlike the other sections, categories send no UPDATED broadcast.
            bm.sendBroadcast(Intent(ACTION_UPDATER_CATS_END))
        }

        //recommendations
        if (needRecommendationsUpd) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_START))

            // isTcell is true for KCELL builds and for DEVELOP builds whose API_URL contains
            // "kcell". It selects the recommendations request and turns on preloading.
            val isTcell =
                (BuildConfig.COMPANY == CompanyName.KCELL) || (BuildConfig.COMPANY == CompanyName.DEVELOP && BuildConfig.API_URL.contains(
                    "kcell"
                ))
            try {
            // An exception anywhere here, including inside the preload loop, skips the UPDATED
            // broadcast and both timestamps.
            val scList = API.getRecommendations(isTcell)
            if (scList.size > 0) {
                DB.instance().addOrUpdateShowCases(scList)
                DB.instance().putOrder("sc_order", scList)

                //TODO кэшируем подборки рекомендации
                if (isTcell) {
                    var cntr = 0
                    // Fetches full showcases one by one and skips slug "listen-tracks". For
                    // [listen-tracks, A, B, C], A and B are fetched and the loop stops. If A
                    // returns null, B and C are fetched instead.
                    loop@ for (sc in scList) {
                        if (sc.slug != "listen-tracks") {
                            val sc2 = API.getRecommendShowcaseById(sc.id)
                            if (sc2 != null) {
                                DB.instance().addOrUpdateShowCase(sc2)

                                // Runs for each detailed showcase, after putOrder above has stored
                                // the full list.
                                DB.instance().updateOrder("sc_order", sc2)

                                cntr++
                            }
                            if (cntr >= SHOWCASES_COUNT_TO_PRELOAD) {
                                break@loop
                            }
                        }
                    }
                }

                bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_UPDATED))
                // Setting the listen timestamp postpones the next listen refresh, but not the one
                // already decided for this run.
                prefs.setRecommendationsTime()
                prefs.setRecommendationsListenTime()
            }
            } catch (e: Exception) {
                Timber.e(e)
            }
            // Runs after the catch, so a caught exception still clears the flag before END is
            // sent.
            isRecommendationsInProgress = false
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_END))
        }

        if (needRecommendationsListenUpd) {
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START))

            try {
            val scList = API.getRecommendationsListen()
            if (scList.size > 0) {
                DB.instance().addOrUpdateShowCases(scList)
                // Only the first returned showcase is passed to updateOrder.
                DB.instance().updateOrder("sc_order", scList[0])

                bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_LISTENED_UPDATED))
                prefs.setRecommendationsListenTime()
            }
            } catch (e: Exception) {
                Timber.e(e)
            }
            bm.sendBroadcast(Intent(ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END))
        }

        // Sent at the end of every run, whether or not any section ran or succeeded.
        bm.sendBroadcast(Intent(ACTION_UPDATER_END))
    }

}
