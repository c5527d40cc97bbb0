/*
 * Assembles the catalog screen's block list: shop windows from the local database in their stored
 * order, day-album selections filled with tracks from the API, a radio block and a news block, all
 * published with dividers through LiveData. loadData queues reloads behind a mutex and cancels the
 * running load before starting the next one. A local broadcast triggers the same reload. Each load
 * fetches on the IO dispatcher and then changes the shared data list and republishes on the main
 * thread, so one load can emit several lists as blocks arrive. The receiver registered in init is
 * unregistered in onCleared.
 */
package com.garvotix.music.catalog.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.BuildConfig
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.catalog.adapter.CatalogRadioAdapter
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.data.Banner
import com.garvotix.music.core.data.BonusState
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.ShopWindowSelections
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems
import com.garvotix.music.core.data.legacy.entity.Station

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VmFragmentCatalog(val app: Application, val bm: LocalBroadcastManager, val prefs: Prefs) : AndroidViewModel(app) {
    private var loadDataJob: Job? = null
    private val bgDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val items = MutableLiveData<List<Any>>()
    /**
     * Only the first load publishes shop windows before day albums are fetched; later loads keep
     * the previous list on screen until day albums are filled.
     */
    private var dataLoadIsInitial = true
    private val loadDataMutex = Mutex()
    /**
     * Replaced on every load and then grown in place; getDayAlbums reads it on the IO dispatcher
     * while the main coroutine waits in withContext.
     */
    private var data = mutableListOf<Any>()
    /**
     * Decides where the radio block goes: for Beeline it is inserted early at index 2, otherwise
     * it is appended after day albums are filled.
     */
    private val isBeeline = BuildConfig.COMPANY == CompanyName.BEELINE

    private val receiverDataUpdate = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action string must match the one added to the filter in init, or reloads from
            // the updater are ignored.
            if (intent.action == "ACTION_UPDATER_SW_NEW_UPDATED") {
                loadData()
            }
        }
    }

    init {
        items.value = listOf()
        val filter = IntentFilter()
        filter.addAction("ACTION_UPDATER_SW_NEW_UPDATED")
        bm.registerReceiver(receiverDataUpdate, filter)
    }

    fun items(): LiveData<List<Any>> {
        return items
    }

    private fun loadDataInternal() =
            uiScope.launch {
                data = withContext(bgDispatcher) {
                    val shopwindows = DB.instance().getShopwindowsByIDs(DB.instance().getOrder("sw_order"))
                    getShopWindowsContent(shopwindows)
                }
                if (isBeeline) {
                    val radios = withContext(bgDispatcher) {
                        getRadio()
                    }
                    if (radios.isNotEmpty()) {
                        //add to the third item if possible
                        if (data.size >= 2) {
                            data.add(2, CatalogRadioAdapter.RadioList(radios))
                        } else {
                            data.add(CatalogRadioAdapter.RadioList(radios))
                        }
                    }
                }
                if (dataLoadIsInitial) {
                    updateItems()
                }
                val dayAlbums = withContext(bgDispatcher) {
                    getDayAlbums()
                }
                // Tracks are copied before updateItems, so day-album blocks appear in this second
                // publish.
                fillDayAlbums(dayAlbums)
                updateItems()
                if (!isBeeline) {
                    val radios = withContext(bgDispatcher) {
                        getRadio()
                    }
                    // Appended after the day albums and before news, so for non-Beeline builds
                    // radio sits near the end.
                    addRadio(radios)
                }
                val news = withContext(bgDispatcher) {
                    getNews()
                }
                addNews(news)
                updateItems()
                // Set only after a load runs to completion; a load cancelled earlier leaves it
                // true for the next one.
                dataLoadIsInitial = false
            }

    fun loadData() =
            uiScope.launch {
                loadDataMutex.withLock {
                    // cancelAndJoin waits until the previous load has stopped at a suspension
                    // point, so two loads never take turns changing data; the mutex makes
                    // overlapping calls wait in line.
                    loadDataJob?.cancelAndJoin()
                    loadDataJob = loadDataInternal()
                }
            }

    /**
     * Carousel, slider and vertical windows become one block holding all their selections; a
     * day-album window becomes one block per selection, e.g. 3 selections give 3 blocks; every
     * other type is dropped.
     */
    private fun getShopWindowsContent(shopWindowsRaw: List<ShopWindowSelections>): MutableList<Any> {
        val ret = mutableListOf<Any>()
        shopWindowsRaw.forEach {
            if (it.type == "selection_carousel" ||
                    it.type == "selection_slider" ||
                    it.type == "selection_vertical") {
                val shopWindowWithItems = ShopWindowWithItems()
                shopWindowWithItems.shopwindow = it
                shopWindowWithItems.items.addAll(it.selections)
                ret.add(shopWindowWithItems)
            } else if (it.type == "selection_day_album") {
                for (selection in it.selections) {
                    val shopWindowWithItems = ShopWindowWithItems()
                    shopWindowWithItems.shopwindow = it
                    shopWindowWithItems.items.add(selection)
                    ret.add(shopWindowWithItems)
                }
            }
        }
        return ret
    }

    private fun updateItems() {
        val newItems = mutableListOf<Any>()
        // The banner is placed inside the first block's own items before copying, so it shows in
        // the published list.
        addBannerIfNeed()
        for (i in 0 until data.size) {
            val item = data[i]
            // Day-album entries stay hidden until fillDayAlbums has copied tracks into their own
            // selection.
            if (item is ShopWindowWithItems && item.shopwindow.type == "selection_day_album" && (item.items[0] as Selection).tracks.isEmpty()) {
                //do not add
            } else {
                newItems.add(item)
                // A FAT divider follows every shown block except carousels and the last data
                // entry, e.g. [carousel, slider, news] gives carousel, slider, divider, news.
                if ((item !is ShopWindowWithItems || item.shopwindow.type != "selection_carousel") && i != data.size - 1) {
                    newItems.add(FatDividerMultiAdapter.Divider.FAT)
                }
            }
        }
        items.value = newItems
    }

    /**
     * Fetches full details once per distinct selection id across all day-album blocks; a failed
     * fetch is only logged, leaving that selection out and its block hidden.
     */
    private fun getDayAlbums(): ArrayList<Selection> {
        val daySelections = ArrayList<Selection>()
        for (item in data) {
            if (item is ShopWindowWithItems && "selection_day_album" == item.shopwindow.type) {
                item.shopwindow.selections.forEach { selection ->
                    var i = -1
                    for (j in daySelections.indices) {
                        if (daySelections[j].id == selection.id) {
                            i = j
                            break
                        }
                    }
                    if (i == -1) {
                        try {
                            daySelections.add(API.getSelectionDetails(selection.id))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        return daySelections
    }

    /**
     * The selections changed here are the same objects stored as items[0] in
     * getShopWindowsContent, which is what lets updateItems see the new tracks.
     */
    private fun fillDayAlbums(dayAlbums: List<Selection>) {
        for (item in data) {
            if (item is ShopWindowWithItems && "selection_day_album" == item.shopwindow.type) {
                item.shopwindow.selections.forEach { selection ->
                    val selectionFull = dayAlbums.firstOrNull { it.id == selection.id }
                    if (selectionFull != null) {
                        selection.tracks.clear()
                        selection.tracks.addAll(selectionFull.tracks)
                    }
                }
            }
        }
    }

    private fun getRadio(): ArrayList<Station> {
        val order = DB.instance().getOrder("stations_order")
        var stationsFromDb = DB.instance().getStationsByIds(order)
        // abs also covers a clock set back; 3600000 ms is one hour.
        val radioUpdated = abs(prefs.stationsTime - System.currentTimeMillis())
        // Refetch when nothing is cached or the cache is over an hour old; otherwise the database
        // order is returned.
        if (stationsFromDb.size == 0 || radioUpdated > 3600000) {
            try {
                val radiosList = API.getRadiosList()
                if (radiosList != null && radiosList.size > 0) {
                    DB.instance().addOrUpdateStations(radiosList)
                    DB.instance().putOrder("stations_order", radiosList)
                    prefs.setStationsTime()
                    stationsFromDb = radiosList
                } else {
                    // A null or empty response clears the cached stations and returns an empty
                    // list, so no radio block is added; an exception keeps whatever the database
                    // returned.
                    DB.instance().clearStationsTable()
                    stationsFromDb = ArrayList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return stationsFromDb
    }

    private fun addRadio(radioList: ArrayList<Station>) {
        if (radioList.isNotEmpty()) {
            data.add(CatalogRadioAdapter.RadioList(radioList))
        }
    }

    /**
     * Requests page 1 of the albums catalog; any exception turns into an empty list.
     */
    private fun getNews(): List<Album> =
            try {
                API.getAlbumsCatalog(1, true)
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }

    private fun addNews(news: List<Album>) {
        // Added even when the list is empty, so a news block is always last after a completed
        // load.
        data.add(CatalogNewsAdapter.AlbumsList(news))
    }

    override fun onCleared() {
        bm.unregisterReceiver(receiverDataUpdate)
    }

    /**
     * Runs only in Beeline builds when the bonus state is not CLOSED, a null status included; the
     * banner goes at position 0 of a first-block carousel and is not added twice.
     */
    private fun addBannerIfNeed() {
        val status = prefs.bonusStatus
        if (status?.state == BonusState.CLOSED || BuildConfig.COMPANY != CompanyName.BEELINE) return
        val firstBlock = data.getOrNull(0)
        if (firstBlock is ShopWindowWithItems && firstBlock.shopwindow.type == "selection_carousel") {
            val hasBanner = firstBlock.items.any { it is Banner }
            if (!hasBanner) firstBlock.items.add(0, Banner())
        }
    }
}
