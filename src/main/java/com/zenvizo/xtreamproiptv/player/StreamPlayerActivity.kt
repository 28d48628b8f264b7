/*
 * Full-screen ExoPlayer screen that plays one of three things: a single URL, a file handed over by
 * another app, or one item from a stream or episode list read from the intent and the database.
 * onCreate builds the views, handlers and data source, then parseIntent picks a content path. The
 * load methods set mediaUri and resumePosition, and initializePlayer builds the player, an
 * optional DRM session and the media source from them. PlayerEventListener then drives playback:
 * on READY it makes the pending seek, on errors it retries or rebuilds, and on ENDED it hands off
 * to onPlaybackEnded. releasePlayer writes progress to the watch history and fills the position
 * fields that onSaveInstanceState stores, while currentIndex and the two lists are shared by the
 * next, previous, title and index helpers.
 */
package com.zenvizo.xtreamproiptv.player

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.GOLD.R
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.PlaybackPreparer
import com.zenvizo.xtreamproiptv.models.EpisodeSeasonModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.BillingConfig
import com.zenvizo.xtreamproiptv.utils.ClockFormatter
import com.zenvizo.xtreamproiptv.utils.DeviceUtils
import com.zenvizo.xtreamproiptv.utils.StreamUrlBuilder
import com.zenvizo.xtreamproiptv.utils.ToastUtils
import com.zenvizo.xtreamproiptv.utils.session.PlayerSessionManager
import app.iptv.core.database.AppPrefs
import app.iptv.core.database.DatabaseHelper
import iptv.app.core.data.WatchHistoryStore
import iptv.app.core.listeners.PlayNextListener
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Acts as PlaybackPreparer so the player view can call back into initializePlayer, as click
 * listener for the custom control buttons, and as controller visibility listener for focus, clock
 * and immersive-mode handling.
 */
class StreamPlayerActivity : AppCompatActivity(),
	PlaybackPreparer, View.OnClickListener,
	PlayerControlView.VisibilityListener {

    // ── Player state ──────────────────────────────────────────────────────────
    private var player: SimpleExoPlayer? = null
    /**
     * Recreated by every initializePlayer and cleared by releasePlayer; its parameters are copied
     * into trackParameters before release so the next selector starts with the same track choices.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Track choices carried across player rebuilds and activity recreation; initializePlayer
     * passes it with !!, so it must be set by initState before any player is built.
     */
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Framework DRM object held by the activity; releaseDrm frees it on every release and
     * buildDrmSessionManager frees the old one before creating a new one.
     */
    private var drmSessionManager: FrameworkMediaDrm? = null
    private var mediaSource: MediaSource? = null
    /**
     * URI the next initializePlayer plays; set by loadUrlDirect, the load item methods and the
     * SEND branch of handleIntentAction.
     */
    private var mediaUri: Uri? = null
    /**
     * Track groups already checked in onTracksChanged, so unsupported-track warnings appear once
     * per new set; cleared for each new player.
     */
    private var lastTrackGroups: TrackGroupArray? = null
    /**
     * When true, onPlayerError and onPlaybackError return without rebuilding or retrying.
     */
    var isStopped = false
        private set
    /**
     * Built once in onCreate; every media source built by buildMediaSource reads from it, so it
     * has to exist before the first initializePlayer.
     */
    private lateinit var dataSourceFactory: DataSource.Factory

    // ── Playback position ─────────────────────────────────────────────────────
    private var resumePosition = 0L
    /**
     * One-shot flag consumed at the first STATE_READY; releasePlayer sets it again, so a rebuilt
     * player, for example after a retry, returns to resumePosition.
     */
    private var pendingSeek = true
    /**
     * Player snapshot written by saveCurrentState and kept in the saved instance state; a
     * playbackWindow of C.INDEX_UNSET means no start position, so initializePlayer prepares with a
     * position reset instead of seeking.
     */
    private var playWhenReady = false
    private var playbackWindow = 0
    private var playbackPosition = 0L

    // ── Collections ──────────────────────────────────────────────────────────
    private var streamList: ArrayList<StreamDataModel>? = null
    /**
     * Episodes from the intent, used instead of streamList when the type is series and the login
     * type is not the m3u one.
     */
    private var episodeList: List<EpisodeSeasonModel>? = null
    private var currentStream: StreamDataModel? = null
    private var currentEpisode: EpisodeSeasonModel? = null
    /**
     * Position in whichever list is active; next and previous wrap it around at both ends.
     */
    private var currentIndex = 0
    /**
     * Taken from the type extra, defaulting to movie; the recent_watch values are turned into
     * movie before loading so they follow the movie path.
     */
    private var contentType = "movie"
    private var categoryKey: String? = null
    /**
     * Set when a non-live item ends so that a later release does not store the end position;
     * cleared whenever a new item loads.
     */
    private var skipSaveProgress = false

    // ── Control buttons ───────────────────────────────────────────────────────
    private var pauseButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var rewButton: ImageButton? = null
    private var ffwdButton: ImageButton? = null
    /**
     * Its getter is public; the auto-next path in onPlaybackEnded clicks this button to move on.
     */
    var nextButton: ImageButton? = null
        private set
    private var aspectButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    private var titleView: TextView? = null
    private var clockView: TextView? = null

    // ── Handlers & timers ─────────────────────────────────────────────────────
    private var handler: Handler? = null
    /**
     * Delays the accumulated seek by one second; each press cancels the pending one.
     */
    private var seekHandler: Handler? = null
    /**
     * Posts retry attempts three seconds after a playback error; cleared in onDestroy.
     */
    private var retryHandler: Handler? = null
    /**
     * Passed to the next-item dialog helper in onPlaybackEnded.
     */
    private var dialogHandler: Handler? = null
    /**
     * Milliseconds added up over quick seek presses in steps of 10,000, for example three forward
     * presses within a second give 30,000, shown as +30s. It is public, and SeekRunnable is given
     * this activity along with the player.
     */
    var seekOffset = 0

    // ── Aspect ratio ──────────────────────────────────────────────────────────
    private var aspectIndex = 3
    private var resizeMode = resizeModes[3]

    // ── Retry ─────────────────────────────────────────────────────────────────
    var retryCount = 0
    private val maxRetries = 5

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        applyFullscreenFlags()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        DatabaseHelper(this)
        dataSourceFactory = buildDataSourceFactory()
        ensureCookieManager()

        setupResizeMode()
        setupPlayerView()
        initState(savedInstanceState)
        initializeButtons()

        dialogHandler = Handler()
        seekHandler = Handler()
        handler = Handler()
        retryHandler = Handler()

        // Runs last, because it can call initializePlayer, which needs the view, buttons, track
        // parameters and factory set up above.
        parseIntent()
    }

    private fun applyFullscreenFlags() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * Installs the companion CookieManager as the process-wide default only when a different
     * handler is set, so cookies from stream servers are kept across players and instances of this
     * activity.
     */
    private fun ensureCookieManager() {
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
    }

    /**
     * Stored values 0 to 4 are passed straight through as the resize mode, matching the order of
     * AspectRatioFrameLayout's RESIZE_MODE constants, and any other value gives FILL. aspectIndex
     * keeps the raw value, so a stored 7 shows FILL and the next cycle gives (7 + 1) % 5 = 3.
     */
    private fun setupResizeMode() {
        aspectIndex = AppPrefs.Settings.getAspectRatioIndex()
        val mode = when (aspectIndex) {
            0 -> 0; 1 -> 1; 2 -> 2; 4 -> 4; else -> 3
        }
        findViewById<PlayerView>(R.id.playerView)?.setResizeMode(mode)
    }

    private fun setupPlayerView() {
        findViewById<PlayerView>(R.id.playerView)
            ?.setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.playerView)?.requestFocus()
    }

    /**
     * On a fresh start the window is unset, so the first player prepares from the beginning; on
     * restore the saved window and position are kept, so initializePlayer seeks to them.
     */
    private fun initState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            trackParameters = savedInstanceState
                .getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            playWhenReady = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            playbackWindow = savedInstanceState.getInt(KEY_WINDOW)
            playbackPosition = savedInstanceState.getLong(KEY_POSITION)
            // Kept at the first ready state, unless the watch history gives the item a position.
            pendingSeek = false
        } else {
            trackParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPlaybackState()
        }
    }

    /**
     * exo_pause and exo_play get no listener here; other methods press them through performClick.
     */
    private fun initializeButtons() {
        clockView = findViewById(R.id.tvDateTime)
        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewButton = findViewById(R.id.exo_reww)
        ffwdButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)
        trackerButton = findViewById(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)
        aspectButton = findViewById(R.id.btn_aspect_ratio)
        aspectButton?.setOnClickListener(this)
        prevButton?.setOnClickListener(this)
        rewButton?.setOnClickListener(this)
        ffwdButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
    }

    /**
     * Shows the controller and focuses play or pause so that remote D-pad input lands on a control
     * when the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        findViewById<PlayerView>(R.id.playerView)?.showController()
        focusControls()
    }

    /**
     * pausePlayback either hides a visible controller and returns, or clicks exo_pause;
     * playWhenReady is cleared directly afterwards so playback stops in both cases.
     */
    override fun onPause() {
        super.onPause()
        pausePlayback()
        player?.playWhenReady = false
        // The position is read after playback is paused.
        player?.let { resumePosition = it.getCurrentPosition() }
    }

    /**
     * resumePosition is zeroed first, but releasePlayer reads the player's current position again
     * before saving it, so the watch history gets the real position.
     */
    override fun onDestroy() {
        super.onDestroy()
        resumePosition = 0L
        releasePlayer()
        retryHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Copies the selector parameters and position from the live player into the fields before
     * writing them out; with no player the fields keep their last values.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackParameters()
        saveCurrentState()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackParameters)
        outState.putBoolean(KEY_AUTO_PLAY, playWhenReady)
        outState.putInt(KEY_WINDOW, playbackWindow)
        outState.putLong(KEY_POSITION, playbackPosition)
    }

    /**
     * A back press while the controller is showing only hides it, and a second press leaves. The
     * load and error paths also call this method to exit.
     */
    override fun onBackPressed() {
        val playerView = findViewById<PlayerView>(R.id.playerView)
        if (playerView != null && playerView.isControllerVisible) {
            findViewById<PlayerView>(R.id.playerView)?.hideController()
            return
        }
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    private fun parseIntent() {
        contentType = intent?.getStringExtra("type") ?: "movie"
        val action = getIntent().action
        // VIEW and SEND come from other apps and carry their own URI; any other action is an
        // in-app launch that uses extras.
        if (action != null && (action == "android.intent.action.SEND" || action == "android.intent.action.VIEW")) {
            handleIntentAction(action)
        } else if (!loadContentFromIntent()) {
            return
        }
    }

    /**
     * Returns false only when the required model extra is missing, after the activity has started
     * to leave.
     */
    private fun loadContentFromIntent(): Boolean { return when (contentType) {
        "timeshift" -> {
            // Timeshift plays the url extra as given with no list, so next and previous are hidden
            // and the seek buttons shown.
            val url = getIntent().getStringExtra("url")
            val title = getIntent().getStringExtra("title")
            showTitle(title ?: "")
            nextButton?.visibility = View.GONE
            prevButton?.visibility = View.GONE
            rewButton?.visibility = View.VISIBLE
            ffwdButton?.visibility = View.VISIBLE
            if (!url.isNullOrEmpty()) loadUrlDirect(url) else showUnsupported()
            true
        }

        "series" -> {
            // Under this login type, series items are stream models with URLs that use streamList
            // like movies; otherwise the episodes arrive as a list in the intent.
            if (AppPrefs.Settings.getLoginType() == "xtream code m3u") {
                currentStream = getIntent().getParcelableExtra("model")
                if (currentStream == null) {
                    onBackPressed();finish();return false
                }
                val catId = getIntent().getStringExtra("category_id") ?: "-1"
                categoryKey = resolveCategoryKey(catId)
                // The raw category id is used for the query here, while the default branch queries
                // by the resolved categoryKey.
                loadStreamList(catId)
                PlayerSelectedSinglton.getInstance().setType(currentStream?.getType())
                selectAndPlay(currentStream!!.getUrl())
            } else {
                currentEpisode = getIntent().getParcelableExtra(
                    "model")
                episodeList = getIntent().getParcelableArrayListExtra(
                    "episode_list")
                PlayerSelectedSinglton.getInstance().setType("movie")
                // An empty episode list calls onBackPressed without returning; selectAndPlay
                // checks the list again and backs out before any indexing.
                if (episodeList.isNullOrEmpty()) onBackPressed()
                if (currentEpisode == null) {
                    onBackPressed();return false
                }
                // Episodes are matched by id in indexOfUrl, so the id string goes where other
                // paths pass a URL.
                selectAndPlay(currentEpisode?.getId().toString())
            }
            true
        }

        else -> {
            currentStream = getIntent().getParcelableExtra("model")
            if (currentStream == null) {
                onBackPressed();finish();return false
            }
            val catId = getIntent().getStringExtra("category_id") ?: "-1"
            categoryKey = resolveCategoryKey(catId)
            if (contentType == "recent_watch_series" || contentType == "recent_watch_movie") contentType =
                "movie"
            loadStreamList(categoryKey)
            PlayerSelectedSinglton.getInstance().setType(currentStream?.getType())
            selectAndPlay(currentStream!!.getUrl())
            true
        }
    } }

    /**
     * A catId of -3 is kept as given, playlist content uses the stream's playlist id or -1 when
     * there is none, and all other content uses the stream's own category.
     */
    private fun resolveCategoryKey(catId: String): String? = when {
        catId == "-3" -> catId
        contentType == "playlist" -> currentStream?.getPlaylistId() ?: "-1"
        else -> currentStream?.getCategoryId()
    }

    /**
     * When the database returns nothing, the list becomes just the current stream, so index 0 is
     * valid and next or previous stay on that item; callers make sure currentStream is set first.
     */
    private fun loadStreamList(category: String?) {
        streamList =
            DatabaseHelper(this).loadStreams(category, contentType, currentStream?.getType())
        if (streamList.isNullOrEmpty()) {
            streamList = ArrayList()
            streamList!!.add(currentStream!!)
        }
    }

    private fun buildDataSourceFactory(): DataSource.Factory =
        DemoApplication.getInstance(this).buildDataSourceFactory()

    // ── ExoPlayer setup ───────────────────────────────────────────────────────

    private fun initializePlayer() {
        // Returns at once while a player exists, so callers that change items release first. After
        // that it checks permissions, builds optional DRM from the extras, picks a track selection
        // factory, creates the selector and player, and prepares the media source.
        if (player != null) return

        val intent = getIntent()
        val uris = arrayOfNulls<Uri>(1)
        uris[0] = intent.getData()
        uris[0] = mediaUri
        val drmLicenseUrl = intent.getStringExtra("drm_license_url")

        // Stops with a message when the URI is plain HTTP and the app's network security policy
        // forbids cleartext traffic.
        if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
            ToastUtils.show(
                getString(R.string.error_cleartext_not_permitted)
            )
            return
        }
        // When storage permission has to be asked for a local URI, setup stops here;
        // onRequestPermissionsResult calls initializePlayer again once it is granted.
        if (Util.maybeRequestReadExternalStoragePermission(this, *uris.requireNoNulls())) return

        var drmSessionManager: DefaultDrmSessionManager? = null
        if (intent.hasExtra("drm_scheme")
            || intent.hasExtra("drm_scheme_uuid")
        ) {
            var errorStringId = R.string.error_drm_unsupported_scheme
            // Framework DRM needs API 18 or higher.
            if (Util.SDK_INT < 18) {
                errorStringId = R.string.error_drm_not_supported
            } else {
                try {
                    val drmSchemeExtra: String? =
                        if (intent.hasExtra("drm_scheme")) "drm_scheme" else "drm_scheme_uuid"
                    val drmSchemeUuid =
                        Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra)!!)
                    if (drmSchemeUuid != null) {
                        val drmKeyRequestProperties = intent.getStringArrayExtra(
                            "drm_key_request_properties"
                        )
                        val multiSession = intent.getBooleanExtra(
                            "drm_multi_session",
                            false
                        )
                        drmSessionManager = buildDrmSessionManager(
                            drmSchemeUuid,
                            drmLicenseUrl ?: "",
                            drmKeyRequestProperties,
                            multiSession
                        )
                        errorStringId = R.string.error_drm_unknown
                    }
                } catch (e: UnsupportedDrmException) {
                    // An unsupported scheme keeps its message.
                    if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                        errorStringId = R.string.error_drm_unknown
                    }
                }
            }
            // Any DRM request that did not produce a manager ends the activity after a message.
            if (drmSessionManager == null) {
                ToastUtils.show(getString(errorStringId))
                finish()
                return
            }
        }

        // A missing or default abr_algorithm gives adaptive selection, random gives random
        // selection, and any other value closes the activity.
        val trackSelectionFactory: com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory = run {
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            if (abrAlgorithm == null ||
                "default" == abrAlgorithm
            ) {
                com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                com.google.android.exoplayer2.trackselection.RandomTrackSelection.Factory()
            } else {
                ToastUtils.show(
                    getString(R.string.error_unrecognized_abr_algorithm)
                )
                finish()
                return
            }
        }

        // Extension renderers are preferred over platform decoders when they are bundled, which is
        // why onPlayerError looks for the FFmpeg decoder error.
        val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        trackSelector = DefaultTrackSelector(trackSelectionFactory)
        trackSelector?.setParameters(trackParameters!!)
        // Cleared so that the first onTracksChanged of the new player checks track support.
        lastTrackGroups = null

        player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
        player?.addListener(PlayerEventListener())
        // The player starts as soon as it is ready, whatever the saved playWhenReady holds.
        player?.playWhenReady = true
        player?.addAnalyticsListener(com.google.android.exoplayer2.util.EventLogger(trackSelector))
        findViewById<PlayerView>(R.id.playerView)?.setPlayer(player)
        findViewById<PlayerView>(R.id.playerView)?.setPlaybackPreparer(this)

        val mediaSources = arrayOfNulls<MediaSource>(1)
        for (i in mediaSources.indices) {
            mediaSources[i] = buildMediaSource(uris[i]!!, "", drmSessionManager)
        }

        mediaSource = mediaSources[0]

        // With a saved window the player seeks first and prepares without resetting, so a restored
        // window 0 and position 90000 give seekTo(0, 90000) and then prepare with resetPosition
        // false; without one the position is reset.
        val haveStartPosition = playbackWindow != C.INDEX_UNSET
        if (haveStartPosition) {
            player?.seekTo(playbackWindow, playbackPosition)
        }
        player?.prepare(mediaSource!!, !haveStartPosition, false)
    }

    /**
     * Errors from missing views are printed and ignored.
     */
    private fun pausePlayback() {
        try {
            if (player != null) {
                val playerView = findViewById<PlayerView>(R.id.playerView)
                if (playerView != null) {
                    // If the controller is visible, hide it first
                    if (playerView.isControllerVisible) {
                        findViewById<PlayerView>(R.id.playerView)?.hideController()
                        return
                    }
                }
                // Controller not visible — show it and press the pause button
                findViewById<PlayerView>(R.id.playerView)?.showController()
                findViewById<View>(R.id.exo_pause).requestFocus()
                findViewById<View>(R.id.exo_pause).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only on TV devices: shows the controller and presses its play button, so the media play key
     * starts playback there.
     */
    private fun focusPlayOnTv() {
        try {

            if (DeviceUtils.isTv()) {
                findViewById<PlayerView>(R.id.playerView).showController()
                findViewById<ImageButton>(R.id.exo_play).requestFocus()
                findViewById<ImageButton>(R.id.exo_play).performClick()

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Readiness is checked against the list the current mode uses, and an empty list backs out
     * instead of indexing; an unmatched url gives index 0.
     */
    private fun selectAndPlay(url: String?) {
        val ready = when {
            contentType != "series" -> !streamList.isNullOrEmpty()
            AppPrefs.Settings.getLoginType() == "xtream code m3u" -> !streamList.isNullOrEmpty()
            else -> !episodeList.isNullOrEmpty()
        }
        if (!ready) {
            onBackPressed();return
        }
        currentIndex = indexOfUrl(url)
        loadCurrentItem()
    }

    private fun loadUrlDirect(url: String) {
        mediaUri = Uri.parse(url)
        retryCount = 0
        initializePlayer()
    }

    /**
     * Clears skipSaveProgress so the new item's progress is saved again; exceptions such as a bad
     * index are printed and that item is not played.
     */
    private fun loadCurrentItem() {
        try {
            skipSaveProgress = false
            when (contentType) {
                "series" -> loadSeriesItem()
                else -> loadMovieLiveItem()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both branches take the item at currentIndex, set the title and mediaUri, and, when the watch
     * history has a position, arm pendingSeek with it so the READY handler jumps there and the
     * controller is hidden.
     */
    private fun loadSeriesItem() {
        if (AppPrefs.Settings.getLoginType() == "xtream code m3u") {
            val items = streamList ?: return
            if (items.isEmpty()) return
            currentStream = items[currentIndex]
            showTitle(currentStream!!.getTitle())
            val url = currentStream!!.getUrl()
            // Under this login type the stored URL is played as it is, unlike movies, whose URI
            // comes from StreamUrlBuilder.
            mediaUri = Uri.parse(url ?: "")
            retryCount = 0
            // Cleared before the history check so that a pending seek from the previous item does
            // not carry over.
            pendingSeek = false
            if (WatchHistoryStore(this).hasSavedPosition(url)) {
                pendingSeek = true
                resumePosition = WatchHistoryStore(this).getSavedPosition(url)
                initializePlayer()
                findViewById<PlayerView>(R.id.playerView)?.hideController()
            } else {
                initializePlayer()
            }
        } else {
            val items = episodeList ?: return
            if (items.isEmpty()) return
            currentEpisode = items[currentIndex]
            showTitle(currentEpisode!!.getTitle())
            // Watch history for episodes is keyed by id, not by this built URL.
            mediaUri = Uri.parse(StreamUrlBuilder.episodeUrl(currentEpisode!!))
            retryCount = 0
            pendingSeek = false
            val epId = currentEpisode!!.getId()
            if (WatchHistoryStore(this).hasEpisodeSavedPosition(epId)) {
                pendingSeek = true
                resumePosition = WatchHistoryStore(this).getEpisodeSavedPosition(epId)
                initializePlayer()
                findViewById<PlayerView>(R.id.playerView)?.hideController()
            } else {
                initializePlayer()
            }
        }
    }

    /**
     * The played URI comes from StreamUrlBuilder, while the watch history is keyed by the model's
     * own URL, the same key savePositionIfNeeded uses.
     */
    private fun loadMovieLiveItem() {
        val items = streamList ?: return
        if (items.isEmpty()) return
        currentStream = items[currentIndex]
        showTitle(currentStream!!.getTitle())
        mediaUri = Uri.parse(StreamUrlBuilder.streamUrl(currentStream!!))
        retryCount = 0
        // Zeroed so that no earlier item's position is used when the history has none.
        resumePosition = 0L
        pendingSeek = false
        val url = currentStream!!.getUrl()
        if (WatchHistoryStore(this).hasSavedPosition(url)) {
            pendingSeek = true
            resumePosition = WatchHistoryStore(this).getSavedPosition(url)
            initializePlayer()
            findViewById<PlayerView>(R.id.playerView)?.hideController()
        } else {
            initializePlayer()
        }
    }

    /**
     * Wraps from the first item to the last: with 5 items, index 0 becomes 4 and index 3 becomes
     * 2.
     */
    private fun movePrevious() {
        val isSeries = contentType == "series" &&
			AppPrefs.Settings.getLoginType() != "xtream code m3u"
        if (currentIndex == 0) {
            currentIndex = if (isSeries) episodeList!!.size - 1 else streamList!!.size - 1
        } else {
            currentIndex--
        }
    }

    /**
     * Wraps from the last item to the first, so with 5 items index 4 becomes 0; a missing or empty
     * list leaves the index alone.
     */
    private fun advanceIndex() {
        val isSeries = contentType == "series" &&
			AppPrefs.Settings.getLoginType() != "xtream code m3u"
        val list = if (isSeries) episodeList else streamList
        if (list.isNullOrEmpty()) return
        if (currentIndex == list.size - 1) currentIndex = 0 else currentIndex++
    }

    /**
     * Gives the title the next press would load, without moving currentIndex, using the same wrap
     * rule as advanceIndex; returns an empty string when there is no list.
     */
    private fun nextTitle(): String {
        val isSeries = contentType == "series" &&
			AppPrefs.Settings.getLoginType() != "xtream code m3u"
        if (isSeries) {
            val items = episodeList
            if (items.isNullOrEmpty()) return ""
            val next = if (currentIndex == items.size - 1) items[0] else items[currentIndex + 1]
            return next.getTitle() ?: ""
        }
        val items = streamList
        if (items.isNullOrEmpty()) return ""
        val next = if (currentIndex == items.size - 1) items[0] else items[currentIndex + 1]
        return next.getTitle() ?: ""
    }

    /**
     * Linear search: episodes compare id strings and streams compare raw URLs. The first match
     * wins for duplicates, and no match gives 0.
     */
    private fun indexOfUrl(url: String?): Int {
        val isSeries = contentType == "series" &&
			AppPrefs.Settings.getLoginType() != "xtream code m3u"
        if (isSeries) {
            val items = episodeList
            for (i in items!!.indices) if (items[i].getId().toString() == url) return i
            return 0
        }
        val items = streamList
        for (i in items!!.indices) if (items[i].getUrl() == url) return i
        return 0
    }

    /**
     * Order: read the position and store it in the watch history, arm pendingSeek, seek to 0, take
     * the selector parameters and state, then release. Because saveCurrentState runs after the
     * seek to 0, playbackPosition holds that seek's position, while the real one is in
     * resumePosition and the history.
     */
    private fun releasePlayer() {
        player?.let {
            resumePosition = it.getCurrentPosition()
            savePositionIfNeeded(resumePosition)
            pendingSeek = true
            it.seekTo(0)
            saveTrackParameters()
            saveCurrentState()
            it.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        // Runs even when no player exists.
        releaseDrm()
    }

    private fun releaseDrm() {
        if (drmSessionManager != null) {
            drmSessionManager!!.release()
            drmSessionManager = null
        }
    }

    /**
     * Key request properties come as a flat array of name and value pairs: [a, 1, b, 2] sets a=1
     * and b=2, and the size minus one bound leaves out an odd trailing entry.
     */
    private fun buildDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDataSourceFactory = DemoApplication.getInstance(this)
            .buildHttpDataSourceFactory()
        val httpDrmCallback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                httpDrmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }
        // The previous framework DRM is released before the field is replaced, so only one is held
        // at a time.
        releaseDrm()
        drmSessionManager = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(uuid, drmSessionManager!!, httpDrmCallback, null, multiSession)
    }

    /**
     * Picks the source class from the content type inferred from the URI. DASH, SmoothStreaming
     * and HLS manifests are filtered to the stream keys the download tracker has for this URI,
     * other types play as progressive, and an unknown type throws.
     */
    private fun buildMediaSource(uri: Uri, overrideExtension: String?, drm: DrmSessionManager?): MediaSource {
        val type = Util.inferContentType(uri, overrideExtension)
        return when (type) {
            C.TYPE_DASH -> com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
                dataSourceFactory
            ).setDrmSessionManager(drm).setManifestParser(
                com.google.android.exoplayer2.offline.FilteringManifestParser(
                    com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(),
                    offlineStreamKeys(uri)
                )
            ).createMediaSource(uri)

            C.TYPE_SS -> com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(
                dataSourceFactory
            ).setDrmSessionManager(drm).setManifestParser(
                com.google.android.exoplayer2.offline.FilteringManifestParser(
                    com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser(),
                    offlineStreamKeys(uri)
                )
            ).createMediaSource(uri)

            C.TYPE_HLS -> com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).setPlaylistParserFactory(
                com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory(
                    com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory(), offlineStreamKeys(uri))
            ).createMediaSource(uri)

            C.TYPE_OTHER -> com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).createMediaSource(uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    private fun offlineStreamKeys(uri: Uri): List<com.google.android.exoplayer2.offline.StreamKey> =
        DemoApplication.getInstance(this).downloadTracker.getOfflineStreamKeys(uri)

    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        try {
            val playerView = findViewById<PlayerView?>(R.id.playerView)
            playerView?.setSystemUiVisibility(
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ── Playback state helpers ────────────────────────────────────────────────

    private fun saveCurrentState() {
        player?.let {
            playWhenReady = it.playWhenReady
            playbackWindow = it.currentWindowIndex
            playbackPosition = Math.max(0L, it.contentPosition)
        }
    }

    private fun saveTrackParameters() {
        if (trackSelector != null) {
            trackParameters = trackSelector!!.parameters
        }
    }

    /**
     * An unset window and time make the next player prepare from the start with a position reset.
     */
    private fun resetPlaybackState() {
        playWhenReady = true
        playbackWindow = C.INDEX_UNSET
        playbackPosition = C.TIME_UNSET
    }

    // ── UI actions ────────────────────────────────────────────────────────────

    private fun revealControllerIfHidden(): Boolean {
        val pv = findViewById<PlayerView>(R.id.playerView) ?: return false
        if (!pv.isControllerVisible) {
            pv.showController()
            return true
        }
        return false
    }

    /**
     * Each press adds or subtracts 10 s, updates the overlay and restarts a one-second timer, so
     * quick presses become one SeekRunnable. For example, forward, forward, back gives 10000 and
     * +10s; negative offsets carry their own minus, like -20s, and zero shows 0s.
     */
    private fun seek(forward: Boolean) {
        try {
            val currentPlayer = player ?: return
            seekHandler!!.removeCallbacksAndMessages(null)
            seekOffset = if (forward) seekOffset + 10_000 else seekOffset - 10_000
            val tvSeek = findViewById<TextView?>(R.id.tv_seek_overlay)
            if (seekOffset > 0) {
                tvSeek?.setText("+" + (seekOffset / 1000) + "s")
            } else {
                tvSeek?.setText((seekOffset / 1000).toString() + "s")
            }
            findViewById<LinearLayout?>(R.id.ll_seek_overlay)?.setVisibility(View.VISIBLE)
            seekHandler!!.postDelayed(SeekRunnable(currentPlayer, this, forward), 1_000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Moves to the next of the five resize modes, wrapping 4 to 0, applies and stores the index,
     * and shows its label for three seconds, replacing any pending hide; returns the applied mode.
     */
    private fun cycleAspectRatio(): Int {
        aspectIndex = (aspectIndex + 1) % resizeModes.size
        resizeMode = resizeModes[aspectIndex]
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            val llHud = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val tvHud = findViewById<TextView>(R.id.app_aspect_ratio_text)
            findViewById<PlayerView?>(R.id.playerView)?.setResizeMode(resizeMode)
            when (aspectIndex) {
                0 -> tvHud.setText(getString(R.string.exo_fit))
                1 -> tvHud.setText(getString(R.string.exo_fixed_width))
                2 -> tvHud.setText(getString(R.string.exo_fixed_height))
                3 -> tvHud.setText(getString(R.string.exo_fill))
                4 -> tvHud.setText(getString(R.string.exo_zoom))
            }
            AppPrefs.Settings.setAspectRatioIndex(aspectIndex)
            llHud.setVisibility(View.VISIBLE)
            val aspectHideHandler = handler!!
            aspectHideHandler.removeCallbacksAndMessages(null)
            aspectHideHandler.postDelayed(AspectHideRunnable(llHud), 3_000)
        }
        return resizeMode
    }

    /**
     * Clicks the controller's own pause button if the player is set to play, otherwise its play
     * button, so the controller's state and focus stay in step.
     */
    private fun togglePlayPause() {
        try {
            findViewById<PlayerView>(R.id.playerView).showController()
            val btnId = if (player != null && player!!.playWhenReady) R.id.exo_pause else R.id.exo_play
            val btn = findViewById<ImageButton>(btnId)
            btn.requestFocus()
            btn.performClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showTitle(title: String?) {
        titleView?.setText(title)
    }

    /**
     * Shows the message, then backs out.
     */
    private fun showUnsupported() {
        ToastUtils.show("file not supported")
        onBackPressed()
    }

    private fun showErrorStatus(message: String) {
        findViewById<LinearLayout?>(R.id.app_video_status)?.setVisibility(View.VISIBLE)
        findViewById<TextView?>(R.id.app_video_status_text)?.setText(message)
    }

    // ── Retry / progress ──────────────────────────────────────────────────────

    private fun onPlaybackError() {
        if (retryCount < maxRetries) {
            if (!isStopped) {
                retryHandler?.postDelayed({
                    // Checked again when the delay ends.
                    if (!isStopped) {
                        retryCount++
                        ToastUtils.show(getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + " )")
                        // Release comes first, because initializePlayer does nothing while a
                        // player exists.
                        releasePlayer()
                        initializePlayer()
                    }
                }, 3_000)
            }
        } else {
            showErrorStatus(getString(R.string.playback_error_message))
            releasePlayer()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    private fun updateClock() {
        clockView?.setText(ClockFormatter.format())
    }

    /**
     * Focuses whichever of pause or play is visible, making it focusable first.
     */
    private fun focusControls() {
        val btn: View?
        if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
            pauseButton?.setFocusable(true)
            btn = pauseButton
        } else {
            playButton?.setFocusable(true)
            btn = playButton
        }
        btn?.requestFocus()
    }

    private fun handleIntentAction(action: String?) {
        if (action == "android.intent.action.VIEW") {
            val dataString = getIntent().dataString
            if (!dataString.isNullOrEmpty()) {
                val nameIndex = dataString.indexOf("/") + 1
                showTitle(dataString.substring(nameIndex))
                loadUrlDirect(dataString)
            } else {
                showUnsupported()
            }
        } else if (action == "android.intent.action.SEND") {
            // Only an audio or video MIME type with an EXTRA_STREAM URI plays; video/mp4, for
            // example, gives video.
            val uri = getIntent().getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)
            val mediaType = getIntent().type?.substringBefore('/')
            if ((mediaType == "audio" || mediaType == "video") && uri != null) {
                mediaUri = uri
                retryCount = 0
                initializePlayer()
            } else {
                showUnsupported()
            }
        } else if (action == "android.intent.action.SEND_MULTIPLE") {
            // Nothing to play for several shared items
        } else {
            showUnsupported()
        }
    }

    // ── Controller visibility ─────────────────────────────────────────────────

    override fun onVisibilityChange(visibility: Int) {
        // Any value other than View.VISIBLE re-applies immersive mode.
        if (visibility == View.VISIBLE) {
            // Refreshes the clock each time the controller appears and moves focus to play or
            // pause; requestFocusFromTouch also takes focus while in touch mode.
            updateClock()
            val btn: ImageButton?
            if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
                pauseButton?.setFocusable(true)
                pauseButton?.requestFocus()
                btn = pauseButton
            } else {
                playButton?.setFocusable(true)
                playButton?.requestFocus()
                btn = playButton
            }
            btn?.requestFocusFromTouch()
        } else {
            hideSystemUi()
        }
    }

    // ── Inner classes ─────────────────────────────────────────────────────────

    private inner class PlayerEventListener : com.google.android.exoplayer2.Player.EventListener {

        /**
         * Checks only when the group array is a different object (identity, not contents) and
         * warns once per new set when the selector maps video or audio tracks that no renderer
         * supports.
         */
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray
        ) {
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastUtils.show(
                            getString(R.string.error_unsupported_video)
                        )
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastUtils.show(
                            getString(R.string.error_unsupported_audio)
                        )
                    }
                }
                lastTrackGroups = trackGroups
            }
        }

        /**
         * BUFFERING shows the spinner, and READY hides it, resets the retry budget and makes the
         * one-time seek to resumePosition. At ENDED, a live stream is retried as an error, while
         * other items skip the progress save and go to the end-of-item flow.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    findViewById<ProgressBar?>(R.id.progressBar)
                        ?.visibility = View.VISIBLE
                }

                Player.STATE_READY -> {
                    retryCount = 0
                    findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.GONE
                    try {
                        if (player != null) {
                            if (pendingSeek) {
                                pendingSeek = false
                                player?.seekTo(resumePosition)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Player.STATE_ENDED ->
                    if (currentStream?.getType() == "live") {
                        saveCurrentState()
                        onPlaybackError()
                    } else {
                        // Set before onPlaybackEnded so that a release during the next-item step
                        // stores nothing for the finished item.
                        skipSaveProgress = true
                        saveCurrentState()
                        onPlaybackEnded()
                    }
            }
        }

        override fun onPositionDiscontinuity(position: Int) {
            // Takes a state snapshot only while the player holds an error.
            if (player != null && player?.playerError != null) {
                saveCurrentState()
            }
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            if (isStopped) return
            // Both cases below release the failed player, so initializePlayer prepares a new one.
            // For this error, the saved window and position are cleared so that they are not
            // reused.
            if (playbackErrorChecker.isBehindLiveWindow(e)) {
                // Setting the window back to unset makes the new player prepare at its default
                // position, which for a live stream is the live edge.
                releasePlayer()
                resetPlaybackState()
            } else {
                // The FFmpeg decoder error is detected by class name inside the error text. It
                // shows a hint and is prepared again at once, not through the retry budget.
                if (e.toString().contains(FFMPEG_ERROR)) {
                    ToastUtils.show(
                        "Audio track issue found. Please change the audio track to none."
                    )
                    releasePlayer()
                } else {
                    saveCurrentState()
                    onPlaybackError()
                    return
                }
            }
            // Only behind-live-window and FFmpeg errors reach here; all other errors returned
            // above.
            initializePlayer()
        }
    }

    /* -------------------- SAVE PROGRESS LOGIC -------------------- */
    private fun savePositionIfNeeded(position: Long) {

        // Skips a finished item and any position of 100 ms or less. Movie streams, and all streams
        // under the m3u login, go to the URL-keyed history; otherwise a loaded episode goes to the
        // episode history. An existing entry only has its position updated, and a new one is added
        // as a recent item carrying the position.
        if (skipSaveProgress) return

        if (position <= 100) return

        val type = currentStream?.getType()

        // Movie / Xtream -> WatchHistoryStore
        if (currentStream != null && (type == "movie" ||
            AppPrefs.Settings.getLoginType() == "xtream code m3u")
        ) {

            BillingConfig.flags.setMovieMode(true)
            PlayerSessionManager.current()?.setCurrent(null)

            val url = currentStream?.getUrl()

            val store = WatchHistoryStore(this)

            if (store.hasSavedPosition(url)) {
                store.savePosition(url, position)
            } else {
                currentStream?.setLastPosition(position.toString()) // Set progress on the current stream object
                currentStream?.let { store.saveRecent(it, "movie") }
            }
            return
        }

        // Series -> WatchHistoryStore
        BillingConfig.flags.setSeriesMode(true)

        // Only a loaded episode is written, so a non-movie stream under the other login with no
        // episode stores nothing.
        currentEpisode?.let { ep ->

            val store = WatchHistoryStore(this)

            if (store.hasEpisodeSavedPosition(ep.getId())) {
                store.saveEpisodePosition(ep.getId(), position)
            } else {
                ep.setLastPosition(position) // Set progress on the current episode object
                store.saveEpisode(ep)
            }
        }
    }

    /**
     * Removes the finished item from the recent list under the same URL or episode id it was saved
     * with. Then, if auto-next is on, offers the next title with a listener whose onPlay advances
     * through the next button and whose onCancel leaves.
     */
    fun onPlaybackEnded() {
        if (contentType == "series" ||
            contentType == "recent_watch_series") {

            if (AppPrefs.Settings.getLoginType() != "xtream code m3u") {
                currentEpisode?.let { ep ->
                    WatchHistoryStore(this).removeRecentEpisode(ep.getId())
                }
            } else {
                currentStream?.let { s ->
                    WatchHistoryStore(this).removeRecent(s.getUrl())
                }
            }
        } else {
            currentStream?.let { s ->
                WatchHistoryStore(this).removeRecent(s.getUrl())
            }
        }

        if (AppPrefs.Settings.isAutoNext()) {
            val title = nextTitle()

            StreamUrlBuilder.showNextDialog(
                this@StreamPlayerActivity,
                title,
                dialogHandler,
                object : PlayNextListener {

                    override fun onPlay() {
                        // showController() is called first, as in revealControllerIfHidden, so the click below
                        // is handled as a next press rather than only a reveal.
                        findViewById<PlayerView?>(R.id.playerView)?.showController()
                        nextButton?.performClick()
                    }

                    override fun onCancel() {
                        onBackPressed()
                        finish()
                    }
                }
            )
        }

    }



    /**
     * Called by the player view's own retry; does nothing if a player still exists.
     */
    override fun preparePlayback() {
        initializePlayer()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; a grant resumes the setup that the storage permission
        // request stopped.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) initializePlayer()
    }

    override fun onClick(v: View) {
        // While the controller is hidden, a control's first press only reveals it, so a remote key
        // that lands on a hidden button does not act.
        when (v.id) {
            R.id.btn_aspect_ratio -> {
                if (revealControllerIfHidden()) return
                aspectButton?.requestFocus()
                cycleAspectRatio()
            }

            R.id.btn_player_tracker -> {
                if (revealControllerIfHidden()) return
                trackerButton?.requestFocus()
                TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)
            }

            R.id.exo_ffwdd -> {
                if (revealControllerIfHidden()) return
                ffwdButton?.requestFocus()
                seek(true)
            }

            R.id.exo_nextt -> {
                if (revealControllerIfHidden()) return
                nextButton?.requestFocus()
                // Release comes before the index changes so that progress is saved against the
                // item being left; resumePosition is zeroed so the next item starts at 0 unless
                // its history has a position.
                releasePlayer()
                advanceIndex()
                resumePosition = 0L
                loadCurrentItem()
            }

            R.id.exo_prevv -> {
                if (revealControllerIfHidden()) return
                prevButton?.setFocusable(true)
                prevButton?.requestFocus()
                // Unlike next, clears skipSaveProgress before release, so going back right after
                // an item ended still saves its position.
                skipSaveProgress = false
                releasePlayer()
                movePrevious()
                resumePosition = 0L
                loadCurrentItem()
            }

            R.id.exo_reww -> {
                if (revealControllerIfHidden()) return
                rewButton?.setFocusable(true)
                rewButton?.requestFocus()
                seek(false)
            }

            else -> Unit
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Handles media keys and returns true for them. Rewind and forward keys are consumed
        // earlier by dispatchKeyEvent, so they do not reach these branches.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> onBackPressed()
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlayPause()

            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP -> pausePlayback()

            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD -> rewButton?.performClick()

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
            KeyEvent.KEYCODE_MEDIA_STEP_FORWARD -> ffwdButton?.performClick()

            KeyEvent.KEYCODE_MEDIA_PLAY -> focusPlayOnTv()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Center and Enter on release reveal a hidden controller, and the event is then
            // reported as handled.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Reveal controller if hidden — the user wants to interact with it
                val pv = findViewById<PlayerView>(R.id.playerView)
                if (pv != null && !pv.isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                }
            }

            // Toggled once, on key-down; the release only ends the press.
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> Unit

            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP -> pausePlayback()

            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD -> rewButton?.performClick()

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
            KeyEvent.KEYCODE_MEDIA_STEP_FORWARD -> ffwdButton?.performClick()

            KeyEvent.KEYCODE_MEDIA_PLAY -> focusPlayOnTv()
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN

        when (keyCode) {
            // One click a press, on key-down. Both halves of the press are consumed, so neither the
            // controller nor onKeyDown/onKeyUp seeks again.
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD -> {
                if (down) rewButton?.performClick()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
            KeyEvent.KEYCODE_MEDIA_STEP_FORWARD -> {
                if (down) ffwdButton?.performClick()
                return true
            }

            // D-pad up on a hidden controller shows it and focuses play or pause; the event still
            // goes on to super for normal focus movement.
            KeyEvent.KEYCODE_DPAD_UP -> {
                val pv = findViewById<PlayerView?>(R.id.playerView)
                if (pv != null && !pv.isControllerVisible) {
                    findViewById<PlayerView?>(R.id.playerView)?.showController()
                    focusControls()
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Walks the cause chain of a source error, so a BehindLiveWindowException wrapped at any depth
     * is found.
     */
    private class PlaybackErrorChecker {
        fun isBehindLiveWindow(e: ExoPlaybackException): Boolean {
            // Only source errors are checked
            if (e.type != ExoPlaybackException.TYPE_SOURCE) {
                return false
            }
            var sourceException: Throwable? = e.sourceException
            while (sourceException != null) {
                if (sourceException is com.google.android.exoplayer2.source.BehindLiveWindowException) {
                    return true
                }
                sourceException = sourceException.cause
            }
            return false
        }
    }

    /**
     * Shared by all instances of this activity.
     */
    companion object {

        /**
         * Looked for in the error's text in onPlayerError.
         */
        private const val FFMPEG_ERROR: String =
            "com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException"

        // Saved instance state keys
        private const val KEY_TRACK_SELECTOR_PARAMETERS: String = "track_selector_parameters"
        private const val KEY_WINDOW: String = "window"
        private const val KEY_POSITION: String = "position"
        private const val KEY_AUTO_PLAY: String = "auto_play"

        /**
         * The index order matches the labels in cycleAspectRatio and the stored values that
         * setupResizeMode accepts.
         */
        private val resizeModes = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )


        /**
         * One cookie store for the process, installed as the default by ensureCookieManager.
         */
        private var cookieManager = CookieManager()
        private val playbackErrorChecker = PlaybackErrorChecker()

        init {
            // Accepts cookies only from the server that set them.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }
}
