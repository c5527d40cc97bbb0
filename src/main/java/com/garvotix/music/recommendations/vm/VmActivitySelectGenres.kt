package com.garvotix.music.recommendations.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.R
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.PeopleByGenres
import com.garvotix.music.core.data.legacy.entity.UserPreferences
import com.garvotix.music.fcm.TopicSubscriptionJobIntentService
import com.garvotix.music.recommendations.ui.ActivitySelectGenres.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives the two-step onboarding flow, first genres and then artists. Background work never
 * touches state directly. It reports through local broadcasts, so every state change runs in the
 * receiver on the main thread.
 */
class VmActivitySelectGenres(app: Application,
                             val bm: LocalBroadcastManager,
                             val prefs: Prefs
) : AndroidViewModel(app) {

    // Данные LieData
    val genres = MutableLiveData<ArrayList<Category>>()          // Прочитанный список всех жанров
    val selectedGenres = MutableLiveData<ArrayList<Int>>() // Списко всех выбранных жанров
    val artists = MutableLiveData<ArrayList<People>>()           // Список всех музыкантов
    val selectedArtists = MutableLiveData<ArrayList<Int>>()

    // Результат - активити завершено удачно или с ошибкой
    val result = MutableLiveData<Result>()

    // Считанные из API предпочтения пользователя
    private var userPreferences: UserPreferences? =null

    // Состояние вмки
    enum class State {PREPARING_GENRES, GENRE_SELECTION, PREPARING_ARTISTS, ARTISTS_SELECTION, COMPLETING}

    // Текущий экран
    val currentScreen = MutableLiveData<Screen>()
    enum class Screen{SELECT_GENRES, SELECT_ARTISTS}


    // Текущее состояние
    val state = MutableLiveData<State>()

    private val ioScope = CoroutineScope(Dispatchers.IO)

    // Set once by the first genre send, so a second tap cannot start another one
    private val genresSendStarted = AtomicBoolean(false)

    // Set once by the first artists send, for the same reason
    private val artistsSendStarted = AtomicBoolean(false)

    // Действия локальных broadcast-сообщений
    private val SELECT_GET_PREFERENCES_START = "SELECT_GET_PREFERENCES_START"
    private val SELECT_GET_PREFERENCES_END = "SELECT_GET_PREFERENCES_END"

    private val SELECT_GENRES_SEND_PREFERENCES_START = "SELECT_GENRES_SEND_PREFERENCES_START"
    private val SELECT_GENRES_SEND_PREFERENCES_END = "SELECT_GENRES_SEND_PREFERENCES_END"


    private val SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START = "SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START"
    private val SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END = "SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END"

    private val SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START = "SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START"
    private val SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END = "SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END"

    // Состояние выбранное пустое
    private val SELECTION_IS_EMPTY = "SELECTION_IS_EMPTY"

    // Обрабника с событий
    private var receiverDataUpdate: BroadcastReceiver = object : BroadcastReceiver() {
        // LocalBroadcastManager delivers asynchronous broadcasts on the main looper, so setValue
        // is allowed here even though the senders run on Dispatchers.IO.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                SELECT_GET_PREFERENCES_START -> Unit // Pass

                // Данные считаны с сервера, выводим хранившиеся там выбранные жанры
                SELECT_GET_PREFERENCES_END -> {
                    // Each END action is honoured only in the state that started it, so a late or
                    // duplicate broadcast does not move the flow backwards.
                    if (state.value == State.PREPARING_GENRES) {
                        selectedGenres.value = userPreferences!!.genreIds
                        state.value = State.GENRE_SELECTION
                    } else {
                        // Некорректное состояние
                    }
                }

                SELECT_GENRES_SEND_PREFERENCES_START -> Unit

                // Успешно отправили данные, переходим на окно выбора исполнителей
                SELECT_GENRES_SEND_PREFERENCES_END -> {
                    // Запрашиваем подписку повторно
                    prefs.topicSubscribed = false
                    // The flag is cleared first so that subscribe treats the topics as not yet
                    // subscribed and subscribes again for the new genres.
                    TopicSubscriptionJobIntentService.subscribe(context, prefs)

                    if (state.value == State.PREPARING_ARTISTS) {
                        currentScreen.value = Screen.SELECT_ARTISTS
                        loadArtists()
                    } else {
                        // Некорректное состояние
                    }
                }

                SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START -> Unit

                // Выводим занных полученную из сервера
                SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END -> {
                    if (state.value == State.PREPARING_ARTISTS) {
                        state.value = State.ARTISTS_SELECTION
                    } else {
                        // Некорректное состояние
                    }
                }

                SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START -> Unit

                // Успешно отправили данные. Информируем юзера о том, что кошерно
                SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END -> result.setValue(Result.SUCCESS)

                // Выбор пуст
                SELECTION_IS_EMPTY -> Toast.makeText(context, R.string.select_at_least_one_genre, Toast.LENGTH_SHORT).show()

                // The ERROR_DESC extra must always be a Result, otherwise this cast throws. Every
                // sender in this class puts one of the CANNOT_* values there.
                ERROR -> result.value = intent.getSerializableExtra(ERROR_DESC) as Result
            }
        }
    }

    /**
     * These are declared after the receiver, but the receiver reads them only when a broadcast
     * arrives, by which time they are initialized.
     */
    private val ERROR = "ERROR"
    private val ERROR_DESC = "ERROR_DESC"

    /**
     * The state and screen are set before the receiver is registered and before getPreferences
     * starts, so the first END broadcast finds PREPARING_GENRES.
     */
    init {
        state.value = State.PREPARING_GENRES
        currentScreen.value = Screen.SELECT_GENRES

        val intentFilter = IntentFilter()

        with(intentFilter) {
            addAction(SELECT_GET_PREFERENCES_START)
            addAction(SELECT_GET_PREFERENCES_END)
            addAction(SELECT_GENRES_SEND_PREFERENCES_START)
            addAction(SELECT_GENRES_SEND_PREFERENCES_END)
            addAction(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START)
            addAction(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END)
            addAction(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START)
            addAction(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END)
            addAction(ERROR)
            addAction(SELECTION_IS_EMPTY)
        }

        bm.registerReceiver(receiverDataUpdate, intentFilter)

        // Runs on the main thread and returns the categories in the order stored under
        // "categories_order".
        genres.value = DB.instance().getCategoriesByIds(DB.instance().getOrder("categories_order"))

        result.value = Result.STARTED
        artists.value = ArrayList()
        selectedArtists.value = ArrayList()

        getPreferences()
    }

    override fun onCleared() {
        bm.unregisterReceiver(receiverDataUpdate)
    }


    /**
     * A null response is the only failure path. It reports CANNOT_GET_PREFERENCES instead of END,
     * so the receiver never dereferences a null userPreferences.
     */
    private fun getPreferences() = ioScope.launch {
        userPreferences = API.getPreferences()

        if (userPreferences != null) {
            // Получение предпочтений успешно завершено
            bm.sendBroadcast(Intent(SELECT_GET_PREFERENCES_END))
        } else {
            val intent = Intent(ERROR)
            intent.putExtra(ERROR_DESC, Result.CANNOT_GET_PREFERENCES)

            // Ошибка не удалось получить предпочтения
            bm.sendBroadcast(intent)
        }
    }

    /**
     * Toggles id in the chosen list in place and returns true only when the id is now selected. If
     * the list is null, nothing changes and false is returned. The LiveData is not re-set, so
     * observers are not notified.
     */
    fun switchSelection(id: Int, isArtist: Boolean): Boolean {
        val indexes = if (isArtist) selectedArtists.value else selectedGenres.value

        if (indexes?.contains(id) == true) {
            indexes?.remove(id)
            return false
        } else if (indexes?.contains(id) == false) {
            indexes?.add(id)
            return true
        }

        return false
    }

    // Отправляем выбранные жанры
    fun sendSelectedGenres() = ioScope.launch {
        // A null or empty selection only triggers the toast broadcast. The state stays
        // GENRE_SELECTION, so the user can retry.
        if (selectedGenres.value.isNullOrEmpty())
            bm.sendBroadcast(Intent(SELECTION_IS_EMPTY))
        else if (state.value == State.GENRE_SELECTION && genresSendStarted.compareAndSet(false, true)) {
            // postValue is required off the main thread. The state switches to PREPARING_ARTISTS
            // before the START broadcast so that the later END broadcast passes the state check.
            state.postValue(State.PREPARING_ARTISTS)
            bm.sendBroadcast(Intent(SELECT_GENRES_SEND_PREFERENCES_START))

            // Копируем пользовательские предпочтения
            val preferencesOfSelectedGenres = selectedGenres.value

            val newUserPreferences = UserPreferences()

            // Необходимо записать данные, а не использовать ссылки
            preferencesOfSelectedGenres?.mapTo(newUserPreferences.genreIds) {it.toInt()}
            // IDs People переносим из текущих предпочтений
            newUserPreferences.peopleIds.addAll(userPreferences!!.peopleIds)

            if (API.setPreferences(newUserPreferences)) {
                // Данные успешно отправлены
                bm.sendBroadcast(Intent(SELECT_GENRES_SEND_PREFERENCES_END))
            } else {
                val intent = Intent(ERROR)
                intent.putExtra(ERROR_DESC, Result.CANNOT_SEND_PREFERENCES)

                // Ошибкп не удалось отправить предпочтения
                bm.sendBroadcast(intent)
            }
        } else {
            // Некорректное состояние
        }
    }

    // Загрузка всех музыкантов, к которым могло бы проявить интерес прослушивающий пользователь
    private fun loadArtists() = ioScope.launch {
        bm.sendBroadcast(Intent(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START))

        // Получаем список исполнителей коорые могут понравиться пользователю
        val peopleByGenres = API.getPeopleByGenres(userPreferences!!.genreIds)

        // A null response or a null peoples list both go to CANNOT_GET_PEOPLE_BY_GENRES.
        if (peopleByGenres?.peoples != null) {
            artists.postValue(peopleByGenres.peoples)

            // Убираем лишние предпочтения
            removeUnnecessaryArtists(peopleByGenres)

            // This posts the userPreferences.peopleIds list object itself. Later toggles in
            // switchSelection therefore edit it directly, after it has been filtered by
            // removeUnnecessaryArtists.
            selectedArtists.postValue(userPreferences!!.peopleIds)

            bm.sendBroadcast(Intent(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END))
        } else {
            val intent = Intent(ERROR)
            intent.putExtra(ERROR_DESC, Result.CANNOT_GET_PEOPLE_BY_GENRES)

            // Ошибка не удалось получить исполнителей коорые могут понравиться пользователю
            bm.sendBroadcast(intent)
        }
    }

    // Сохраняем выбранных музыкантов
    fun acceptSelectedArtists() = ioScope.launch {
        if (state.value == State.ARTISTS_SELECTION && artistsSendStarted.compareAndSet(false, true)) {
            // postValue reaches the state only later, so a second quick tap is stopped by
            // artistsSendStarted rather than by COMPLETING.
            state.postValue(State.COMPLETING)
            bm.sendBroadcast(Intent(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START))

            // Копируем пользовательские предпочтения
            val preferencesOfSelectedArtists = selectedArtists.value

            // Объекты предпочтений
            val newUserPreferences = UserPreferences()

            // Необходимо записать данные, а не использовать ссылки
            newUserPreferences.genreIds.addAll(userPreferences!!.genreIds)
            // The artist ids are copied, not shared, for the same reason as the genre ids in
            // sendSelectedGenres.
            preferencesOfSelectedArtists?.mapTo(newUserPreferences.peopleIds) {it.toInt()}

            if (API.setPreferences(newUserPreferences)) {
                bm.sendBroadcast(Intent(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END))
            } else {
                val intent = Intent(ERROR)
                intent.putExtra(ERROR_DESC, Result.CANNOT_SEND_PREFERENCES)

                // Ошибка не удалось отправить предпочтения
                bm.sendBroadcast(intent)
            }
        } else {
            // Некорректное состояние
        }
    }

    // Оставляем в предпочтениях только тех исполнителей, которые соответствуют
    // выбранным жанрам. У людей могут быть не выбранные жанры. Обновляем данные.
    private fun removeUnnecessaryArtists(peopleByGenres: PeopleByGenres) {
        // Список выбранных юзером жанров
        val userGenres = userPreferences!!.genreIds
        // Список лиц, которые не поддерживают выбранные жанры
        val unsupportedPeoples = ArrayList<Int>()

        // Бежим по лицам, ищем для каждого из них лист жанров, оставляем пересекающиеся с выбранными жанрами
        // Если осталончя пустое, значит удаляем лицо целиком
        for (peopleId in userPreferences!!.peopleIds) {
            // A stored person who is absent from the fetched list gives null here and is dropped
            // below.
            val userPeople: People? = peopleByGenres.peoples.firstOrNull { it.id == peopleId }

            // This is the intersection of the person's genres with the selected genres. For
            // example, person genres [1, 2] with selected [2, 5] gives {2}, so the person is kept.
            // Selected [5] gives an empty set, so the person is dropped.
            val unsupportedGenres: Set<Int>? = userPeople?.genres?.intersect(userGenres)

            // The set is null when the person or their genre list is missing, and that case is
            // also treated as unsupported.
            if (unsupportedGenres.isNullOrEmpty()) {
                unsupportedPeoples.add(peopleId)
            }
        }

        // Удаляем ненужных лиц
        userPreferences!!.peopleIds.removeAll(unsupportedPeoples)
    }

    // Сбрасываем время рекомендаций и запускаем обновление данных
    fun launchRecommendationRefresh() {
        // Both times are zeroed before the update starts, so the service sees them as reset when
        // it runs.
        prefs.recommendationsTime = 0
        prefs.recommendationsListenTime = 0

        DataUpdaterService.startUpdate(getApplication())
    }
}
