/*
 * Shows one performer's selections as a scrolling list. The list is handed in through newInstance,
 * which stores it in the fragment arguments. onViewCreated reads it back and passes it to a
 * MultiAdapter holding a PeopleSelectionsAdapter. The toolbar opens settings or pops the back
 * stack. The bottom spacer copies the activity player's visibility once, at view creation.
 */
package com.garvotix.music.people.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.people.adapter.PeopleSelectionsAdapter
import kotlinx.android.synthetic.main.fragment_recycler.*
import org.koin.android.ext.android.inject

/**
 * Фрагмент списка подборок одного исполнителя
 */
class FragmentPeopleSelections : Fragment() {


    // утилита для темы
    private val themeUtils: ThemeUtils by inject()

    // утилита для интернета
    private val networkUtils: NetworkUtils by inject()

    // для навигации
    private val navigation: Navigation by inject()


    /**
     * Inflates the shared recycler layout without attaching it; the toolbar, recycler and
     * player_stub used in onViewCreated come from this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // кнопка настроек
        toolbar.setTitle(R.string.screen_people_selections)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            // Any menu item opens settings, since the item is never checked; returning false
            // reports the click as not consumed.
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                navigation.showSettings()
                return false
            }
        })

        // кнопка назад
        context?.let {
            // Tinting happens only when a context exists and the toolbar has a navigation icon;
            // otherwise the icon keeps its default colour.
            toolbar.navigationIcon?.setColorFilter(themeUtils.getColor(it, R.attr.toolbar_text), PorterDuff.Mode.SRC_IN)
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Returns to the previous back stack entry; when fragmentManager is null the click
                // does nothing.
                fragmentManager?.popBackStack()
            }
        })


        val adapter = MultiAdapter(1)
        adapter.addAdapter(PeopleSelectionsAdapter())

        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter

        // достаем переданный лист с подборками исполнителя, который передается при инициализации фрагмента
        arguments?.getParcelableArrayList<Selection>(KEY_PEOPLE_SELECTIONS)?.let {
            // The whole selection list becomes a single SelectionsList item, so the adapter always
            // receives a list of exactly one element. If the argument is missing, no items are set
            // and the list stays empty.
            adapter.setItems(listOf(PeopleSelectionsAdapter.SelectionsList(it)))

        }

        // добавляем отступ к списку, если отображается плеер
        val playerView = (activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view))
        // With no activity or no player view the spacer is hidden. The value is read only here, so
        // later changes to the player's visibility are not followed.
        val visibility = playerView?.visibility ?: View.GONE
        player_stub.visibility = visibility

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Every scroll event passes its vertical delta to networkUtils.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // показываем сообщение о режиме интернета
                networkUtils.showInternetModeMessage(dy)
            }
        })
    }


    companion object {
        private const val KEY_PEOPLE_SELECTIONS = "selections"

        fun newInstance(trackList: List<Selection>) : FragmentPeopleSelections {
            val args = Bundle()
            // The list is copied into an ArrayList because putParcelableArrayList takes that type.
            // For example, three selections end up as an ArrayList of three under "selections".
            args.putParcelableArrayList(KEY_PEOPLE_SELECTIONS, ArrayList(trackList))
            val fragment = FragmentPeopleSelections()
            fragment.arguments = args
            return fragment
        }
    }
}
