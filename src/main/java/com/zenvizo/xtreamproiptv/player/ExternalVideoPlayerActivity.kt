/*
 * Plays one media URI handed over by another app's intent in a full-screen ExoPlayer view, with
 * optional DRM, a chosen adaptive track-selection algorithm, automatic retries, remote and
 * media-key handling, a batched seek overlay and a cycling aspect-ratio mode. onCreate wires the
 * views and restores any saved state, then handleIntent picks the URI by intent action and calls
 * initPlayer, which builds the track selector, DRM session manager and a media source chosen by
 * content type. PlayerEventListener reacts to player state: a ready state clears the retry count
 * and restores a saved position, while errors and the end of a live stream go to scheduleRetry,
 * which releases and rebuilds the player after a delay. The start window, start position and
 * auto-play flag are shared by savePlaybackState, onSaveInstanceState, resetPosition and
 * initPlayer.
 */
package com.zenvizo.xtreamproiptv.player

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

import app.iptv.core.database.AppPrefs
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.ToastUtils
import com.zenvizo.xtreamproiptv.utils.DeviceUtils

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * As a PlaybackPreparer, the PlayerView controller calls back into preparePlayback. Controller
 * visibility changes arrive through onVisibilityChange, and clicks on the custom seek, track and
 * aspect buttons arrive through onClick.
 */
class ExternalVideoPlayerActivity : AppCompatActivity(), View.OnClickListener,
    PlaybackPreparer, PlayerControlView.VisibilityListener {


    private var prevButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var rewButton: ImageButton? = null
    private var ffwdButton: ImageButton? = null

    private var trackerButton: ImageButton? = null

    /**
     * Set in onCreate before handleIntent runs. buildMediaSource dereferences it with !!, so it
     * must be assigned before the first initPlayer call.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Carried across player rebuilds: saveTrackParameters copies it from the selector before
     * release, and initPlayer applies it to the new selector. It must be non-null before
     * initPlayer, which onCreate guarantees on both the restored and the fresh path.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Compared by identity in onTracksChanged, so the unsupported-track toasts appear once per new
     * track group array rather than on every callback.
     */
    private var lastTrackGroups: TrackGroupArray? = null
    private var mediaSource: MediaSource? = null

    private var startAutoPlay = false
    /**
     * C.INDEX_UNSET means there is no start position, and initPlayer then prepares from the
     * default position instead of seeking.
     */
    private var startWindow = 0
    private var startPosition: Long = 0


    private var titleView: TextView? = null

    private val maxRetries = 5
    /**
     * Counts delayed retries since the last STATE_READY. Reaching maxRetries makes scheduleRetry
     * give up and show the error status.
     */
    private var retryCount = 0


    private var retryHandler: Handler? = null
    private var positionHandler: Handler? = null
    private val aspectHandler = Handler()
    /**
     * Checked by onPlayerError, scheduleRetry and the delayed retry runnable; while it is true, no
     * retry is scheduled or run.
     */
    private var isStopped = false
    private var uri: Uri? = null
    private var playbackEnded = false

    private var seekHandler: Handler? = null
    /**
     * Sum of pending seek steps in milliseconds, in multiples of 10,000. It is positive for
     * forward and negative for rewind, and is applied and reset one second after the last press.
     */
    private var seekOffsetMs = 0

    private var streamModel: StreamDataModel? = null
    private var pauseButton: ImageButton? = null
    private var playButton: ImageButton? = null

    /**
     * The FrameworkMediaDrm behind the current DRM session manager. Only one is held at a time:
     * buildDrmSessionManager releases the previous one first, and releasePlayer frees it through
     * releaseDrm.
     */
    private var drmSessionManager: FrameworkMediaDrm? = null
    private var savedPosition = 0
    /**
     * When true, the next STATE_READY seeks to savedPosition once and then clears the flag.
     * releasePlayer sets it so a rebuilt player resumes where the old one stopped.
     */
    private var restorePosition = true

    private var aspectIndex = 0
    /**
     * Index and mode stay in step: ASPECT_MODES[aspectIndex] is the resize mode applied to the
     * PlayerView.
     */
    private var resizeMode = ASPECT_MODES[0]

    /**
     * Both getters call findViewById on each access, so they return null until setContentView has
     * run.
     */
    private val playerView get() = findViewById<PlayerView>(R.id.playerView)
    private val progressBar get() = findViewById<ProgressBar>(R.id.progressBar)


    private fun initPlayer() {
        // Guards against rebuilding: if a player already exists, nothing happens, so callers that
        // want a fresh player must call releasePlayer first.
        if (player == null) {

            val intent = intent

            // The array briefly holds intent.data and then the uri field replaces it, so only the
            // URI chosen by handleIntent or playUrl is played. The uri!! below requires it to be
            // set.
            val uris = arrayOf(intent.data)
            uris[0] = uri
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                ToastUtils.show(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // When a storage permission request is started, initPlayer stops here, and
            // onRequestPermissionsResult calls it again once the permission is granted.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uris)) {
                return
            }

            var drmSessionManager: DefaultDrmSessionManager? = null
            // DRM is set up only when the launching intent names a scheme, either by name or by
            // UUID. Without those extras, drmSessionManager stays null and playback goes ahead
            // without DRM.
            if (intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")) {
                val clearLicenseUrl = intent.getStringExtra("drm_license_url")
                val keyRequestPropertiesArray =
                    intent.getStringArrayExtra("drm_key_request_properties")
                val multiSession = intent.getBooleanExtra("drm_multi_session", false)
                var errorStringId = R.string.error_drm_unsupported_scheme
                // When Util.SDK_INT is below 18 no session manager is built, and the not-supported
                // message is shown before finishing.
                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported
                } else {
                    try {
                        val drmSchemeExtra =
                            if (intent.hasExtra("drm_scheme")) "drm_scheme" else "drm_scheme_uuid"
                        // The scheme string goes through Util.getDrmUuid. A null result leaves
                        // drmSessionManager null, which ends the activity below with the
                        // unsupported-scheme message.
                        val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra)!!)
                        if (drmSchemeUuid != null) {
                            drmSessionManager = buildDrmSessionManager(
                                drmSchemeUuid,
                                clearLicenseUrl ?: "",
                                keyRequestPropertiesArray,
                                multiSession
                            )
                        }
                    } catch (e: UnsupportedDrmException) {
                        // The message is narrowed by failure reason: an unsupported scheme keeps
                        // the unsupported-scheme text, and any other reason switches it to the
                        // unknown-error text.
                        if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unknown
                        }
                    }
                }
                // DRM was requested but no session manager could be built, so the activity closes
                // instead of playing protected content without one.
                if (drmSessionManager == null) {
                    ToastUtils.show(getString(errorStringId))
                    finish()
                    return
                }
            }

            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            val trackSelectionFactory: ExoTrackSelection.Factory
            // A missing extra or "default" picks adaptive selection and "random" picks random
            // selection. Any other value closes the activity with an error toast.
            if (abrAlgorithm == null || "default" == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                ToastUtils.show(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            // EXTENSION_RENDERER_MODE_PREFER ranks extension renderers, when present, ahead of the
            // platform ones. This is why FFmpeg decoder errors can reach onPlayerError.
            val renderersFactory = DefaultRenderersFactory(
                this,
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            )
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            trackSelector?.setParameters(trackSelectorParameters!!)
            // Cleared so that the first onTracksChanged of the new player always runs the
            // unsupported-track checks.
            lastTrackGroups = null
            player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()

            player?.addListener(PlayerEventListener())
            player?.playWhenReady = true
            player?.addAnalyticsListener(EventLogger(trackSelector))
            this.playerView?.player = player
            // Lets the controller's own retry action call preparePlayback and so initPlayer.
            this.playerView?.setPlaybackPreparer(this)
            val mediaSources = arrayOfNulls<MediaSource>(uris.size)
            for (i in uris.indices) {
                mediaSources[i] = buildMediaSource(uris[i], "", drmSessionManager)
            }
            mediaSource = mediaSources[0]

            // Example: on a fresh start, resetPosition left startWindow at INDEX_UNSET, so there
            // is no seek and prepare resets the position. After a retry, savePlaybackState stored
            // window 0 at 42,000 ms, so the player seeks there and prepare keeps that position.
            val haveStartPosition = startWindow != C.INDEX_UNSET
            if (haveStartPosition) {
                player?.seekTo(startWindow, startPosition)
            }
            player?.prepare(mediaSource!!, !haveStartPosition, false)
        }
    }


    /**
     * Acts as a toggle on the controller. If the controller is showing, it is hidden and nothing
     * else happens; otherwise it is shown and the play button is focused and clicked.
     */
    private fun onPlayKey() {
        try {
            if (player != null) {
                if (playerView.isControllerVisible) {
                    playerView?.hideController()
                } else {
                    playerView?.showController()
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same toggle as onPlayKey, but clicks the pause button. onPause also uses it before stopping
     * playback.
     */
    private fun onPauseKey() {
        try {
            if (player != null) {
                if (playerView != null && playerView.isControllerVisible) {
                    playerView?.hideController()
                } else {
                    playerView?.showController()
                    findViewById<View>(R.id.exo_pause).requestFocus()
                    findViewById<View>(R.id.exo_pause).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setTitleText(title: String) {
        titleView?.text = title
    }

    /**
     * Closes the screen through onBackPressed after the toast, so an unusable intent never leaves
     * an empty player on screen.
     */
    private fun showUnsupportedFile() {
        ToastUtils.show("file not supported")
        onBackPressed()
    }

    /**
     * Shows the status overlay that scheduleRetry uses once retries are used up. Nothing shown
     * here hides it again.
     */
    private fun showStatus(message: String) {
        findViewById<LinearLayout>(R.id.app_video_status)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.app_video_status_text)?.text = message

    }


    /**
     * Records the player's current window, content position and playWhenReady into the start
     * fields that initPlayer reads. Negative positions are clamped to 0.
     */
    private fun savePlaybackState() {
        val existingPlayer = player
        if (existingPlayer != null) {
            startAutoPlay = existingPlayer.playWhenReady
            startWindow = existingPlayer.currentWindowIndex
            startPosition = Math.max(0L, existingPlayer.contentPosition)
        }
    }

    /**
     * Track parameters and playback state are refreshed from the live player first, so the bundle
     * written here holds current values. onCreate reads back the same four keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackParameters()
        savePlaybackState()
        outState.putParcelable("track_selector_parameters", trackSelectorParameters)
        outState.putBoolean("auto_play", startAutoPlay)
        outState.putInt("window", startWindow)
        outState.putLong("position", startPosition)
    }

    private fun releaseDrm() {
        drmSessionManager?.let {
            it.release()
            drmSessionManager = null
        }
    }

    /**
     * Captures currentPosition into savedPosition before anything else and sets restorePosition,
     * so the next player's first STATE_READY seeks back. Example: released at 95,000 ms, the
     * rebuilt player reaches ready and seeks to 95,000. The player, media source and selector are
     * cleared so initPlayer will build new ones.
     */
    private fun releasePlayer() {
        player?.let { exoPlayer ->
            savedPosition = exoPlayer.currentPosition.toInt()
            restorePosition = true
            exoPlayer.seekTo(0)
            saveTrackParameters()
            savePlaybackState()
            exoPlayer.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        releaseDrm()
    }

    private fun saveTrackParameters() {
        val selector = trackSelector
        if (selector != null) {
            trackSelectorParameters = selector.parameters
        }
    }

    /**
     * Marks the state as having no start position, with auto-play on. initPlayer then skips the
     * seek and prepares from the default position, which the behind-live-window recovery relies
     * on.
     */
    private fun resetPosition() {
        startAutoPlay = true
        startWindow = C.INDEX_UNSET
        startPosition = C.TIME_UNSET
    }

    /**
     * Key-request properties arrive as a flat array of alternating names and values. The loop
     * stops at size-1, so with five elements the pairs are (0,1) and (2,3) and the unpaired last
     * entry is ignored.
     */
    private fun buildDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDrmCallback = HttpMediaDrmCallback(
            licenseUrl,
            DemoApplication.getInstance(this).buildHttpDataSourceFactory()
        )
        if (keyRequestPropertiesArray != null) {
            for (i in 0 until keyRequestPropertiesArray.size - 1 step 2) {
                httpDrmCallback.setKeyRequestProperty(
                    keyRequestPropertiesArray[i],
                    keyRequestPropertiesArray[i + 1]
                )
            }
        }
        // Frees any earlier FrameworkMediaDrm before creating the new one, so the field never
        // drops a live instance without releasing it.
        releaseDrm()
        drmSessionManager = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(uuid, drmSessionManager!!, httpDrmCallback, null, multiSession)
    }

    private fun buildDataSourceFactory(): DataSource.Factory {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Chooses a media source factory from the content type inferred from the URI. DASH,
     * SmoothStreaming and HLS manifests are filtered to the tracker's offline stream keys, and
     * anything else is read as a progressive stream. Each source gets the optional DRM manager,
     * and an unrecognised type throws.
     */
    private fun buildMediaSource(uri: Uri?, overrideExtension: String?, drm: DrmSessionManager?): MediaSource {
        @C.ContentType val type = Util.inferContentType(uri!!, overrideExtension)
        return when (type) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm)
                .setManifestParser(FilteringManifestParser(DashManifestParser(), offlineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm)
                .setManifestParser(FilteringManifestParser(SsManifestParser(), offlineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm)
                .setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), offlineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm).createMediaSource(uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    private fun offlineStreamKeys(uri: Uri?): List<StreamKey> {
        return DemoApplication.getInstance(this).getDownloadTracker().getOfflineStreamKeys(uri)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The full-screen window flag is set before super.onCreate and setContentView, so the
        // layout is inflated into a window without the status bar.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        dataSourceFactory = buildDataSourceFactory()
        // The companion cookieManager is installed as the process-wide default only if it is not
        // already the default, so recreating the activity does not replace it.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }


        // The stored index is used directly into ASPECT_MODES, so it must lie between 0 and 4.
        aspectIndex = AppPrefs.Settings.getAspectRatioIndex()
        playerView?.setResizeMode(ASPECT_MODES[aspectIndex])

        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()
        // A restored bundle carries the keys written in onSaveInstanceState, and its position is
        // kept at the first ready state. A fresh start uses default parameters and no start
        // position.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(
                "track_selector_parameters"
            )
            startAutoPlay = savedInstanceState.getBoolean("auto_play")
            startWindow = savedInstanceState.getInt("window")
            startPosition = savedInstanceState.getLong("position")
            // The position in a restored bundle already sits in startWindow and startPosition, so
            // the savedPosition seek is switched off to avoid a second seek.
            restorePosition = false
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPosition()
        }


        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewButton = findViewById(R.id.exo_reww)
        ffwdButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)

        trackerButton = findViewById(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)

        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)

        prevButton?.setOnClickListener(this)
        rewButton?.setOnClickListener(this)
        ffwdButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)


        // Only rewind and fast-forward are shown. Previous and next are hidden, although next is
        // still clicked when non-live playback ends.
        nextButton?.visibility = View.GONE
        prevButton?.visibility = View.GONE
        rewButton?.visibility = View.VISIBLE
        ffwdButton?.visibility = View.VISIBLE
        // Handler() binds to the calling thread's looper, so these handlers and their delayed
        // runnables run on the main thread.
        seekHandler = Handler()
        positionHandler = Handler()
        retryHandler = Handler()
        // Runs last because it can start playback, which needs the views, the handlers and
        // dataSourceFactory set above.
        handleIntent()
    }

    public override fun onResume() {
        super.onResume()
        if (playerView != null) {
            playerView?.showController()
        }
    }

    /**
     * Playback is paused with playWhenReady=false after onPauseKey, and the position is kept in
     * savedPosition as an Int through DeviceUtils.toIntSafe.
     */
    public override fun onPause() {
        super.onPause()
        onPauseKey()
        player?.playWhenReady = false

        player?.let {
            savedPosition = DeviceUtils.toIntSafe(player?.currentPosition ?: 0L)
        }
    }

    /**
     * savedPosition is cleared first, but releasePlayer then records the current position again.
     * Pending retries are removed so a delayed rebuild cannot run after destroy.
     */
    public override fun onDestroy() {
        super.onDestroy()
        savedPosition = 0
        releasePlayer()
        retryHandler?.removeCallbacksAndMessages(null)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN

        when (keyCode) {
            // One toggle a press: it runs on key-down, and both halves of the press are consumed
            // so that neither the controller nor onKeyUp toggles again.
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (down) togglePlayPause()
                return true
            }

            // Unlike the play/pause keys, these branches do not return, so the event continues to
            // the checks below and then to super.dispatchKeyEvent.
            KeyEvent.KEYCODE_MEDIA_PAUSE -> onPauseKey()
            KeyEvent.KEYCODE_MEDIA_PLAY -> onPlayKey()
            KeyEvent.KEYCODE_MEDIA_STOP -> onPauseKey()
        }

        try {
            if (player != null) {
                if (!playerView.isControllerVisible) {
                    // With the controller hidden, the key-up of center or enter only reveals the
                    // controller and is consumed. Focus is requested on pause and then play, so
                    // the last focusable of the two ends up focused.
                    if (!down && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {

                        if (player != null && !playerView.isControllerVisible) {
                            playerView.showController()
                            pauseButton?.requestFocus()
                            playButton?.requestFocus()
                        }
                        return true
                    }
                }


                if (down) {
                    // Handled on key-down only, by clicking the on-screen buttons, so hardware
                    // keys share the batched seek in seekBy.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        ffwdButton?.performClick()
                        return true
                    }
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        rewButton?.performClick()
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.dispatchKeyEvent(event)
    }


    /**
     * Receives only key-ups that dispatchKeyEvent passed on to super and that no focused view
     * consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        when (keyCode) {
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP -> {
                onPauseKey()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                onPlayKey()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Shows the system bars while the controller is visible and hides them again when it
     * disappears. Focus goes to pause when it is visible, meaning playback is running, and
     * otherwise to play, so a remote's center key acts on the button shown.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            if (pauseButton != null && pauseButton?.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            hideSystemUi()
        }
    }

    private fun hideSystemUi() {
        try {
            if (playerView != null)
                // IMMERSIVE_STICKY keeps the bars hidden after a swipe reveals them briefly, and
                // no visibility callback re-shows the controller.
                playerView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showSystemUi() {
        try {
            if (playerView != null) playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * initPlayer does nothing while a player exists, so a controller retry only rebuilds after the
     * player has been released.
     */
    override fun preparePlayback() {
        initPlayer()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which matches the single storage permission that
        // initPlayer may request.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) initPlayer()
    }

    private inner class PlayerEventListener : Player.EventListener {
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            // Identity comparison with lastTrackGroups, so the same array seen again raises no
            // toasts.
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // A toast appears only when the media has tracks of a type but no renderer can
                    // play any of them. A stream with no video track at all raises no video toast.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.show(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.show(getString(R.string.error_unsupported_audio))
                    }
                }
                lastTrackGroups = trackGroups
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    progressBar?.visibility = View.VISIBLE

                }
                Player.STATE_READY -> {
                    // Resetting here means maxRetries limits consecutive failures without a ready
                    // state, not the total over the whole session.
                    retryCount = 0
                    progressBar?.visibility = View.GONE

                    try {
                        // Consumes the flag set by releasePlayer, so the saved position is applied
                        // once after a rebuild and not on later buffering-to-ready changes.
                        if (player != null && restorePosition) {
                            restorePosition = false
                            player?.seekTo(savedPosition.toLong())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                Player.STATE_ENDED -> {

                    // A live stream that ends is treated like a failure and restarted through the
                    // retry path. Other content marks playbackEnded and clicks the next button.
                    if (streamModel?.type == "live") {
                        savePlaybackState()
                        scheduleRetry()
                    } else {
                        playbackEnded = true
                        savePlaybackState()
                        nextButton?.performClick()
                    }
                }

                else -> {
                }
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            val player = player
            // The state is saved only while the player reports an error, so the retry path resumes
            // from the position where the error occurred.
            if (player != null && player.playerError != null) {
                savePlaybackState()
            }
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            if (isStopped) return
            // Both cases release the failed player, so initPlayer prepares a new one. A
            // behind-live-window error clears the saved window and position before initPlayer.
            if (isBehindLiveWindow(e)) {
                releasePlayer()
                resetPosition()
                initPlayer()
            } else if (e.toString()
                    .contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException")
            ) {
                ToastUtils.show("Audio track issue found. Please change the audio track to none.")
                releasePlayer()
                initPlayer()
            } else {
                savePlaybackState()
                scheduleRetry()
            }
        }
    }

    /**
     * Example: after five delayed attempts retryCount is 5, so the next call shows the error
     * status, releases the player, hides the spinner and stops. Otherwise a rebuild runs 3,000 ms
     * later.
     */
    private fun scheduleRetry() {
        if (retryCount >= maxRetries) {
            showStatus(getString(R.string.playback_error_message))
            releasePlayer()
            progressBar.visibility = View.GONE
            return
        }
        if (isStopped) return
        retryHandler?.postDelayed({
            if (isStopped) return@postDelayed
            // The count is raised when the attempt runs, not when it is scheduled, so the toast
            // shows the attempt number out of maxRetries.
            retryCount++
            ToastUtils.show(getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + " )")
            releasePlayer()
            initPlayer()
        }, 3000)
    }

    override fun onClick(view: View) {

        when (view.id) {
            R.id.exo_reww -> {
                seekBy(false)
            }

            R.id.exo_ffwdd -> {
                seekBy(true)
            }

            R.id.btn_player_tracker->{
                TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)
            }

            R.id.btn_aspect_ratio->{
                cycleAspectRatio()
            }

        }
    }

    /**
     * Presses are batched: each one adds or subtracts 10 s, cancels the pending seek and updates
     * the overlay, and 1 s after the last press a single seek applies the total. Example: three
     * fast-forward presses show "+30s", then the player seeks to contentPosition+30,000 in window
     * 0. Two rewinds show "-20s".
     */
    private fun seekBy(forward: Boolean) {
        try {
            val p = player ?: return

            seekHandler!!.removeCallbacksAndMessages(null)

            seekOffsetMs = if (forward) seekOffsetMs + 10000 else seekOffsetMs - 10000
            val tv = findViewById<TextView>(R.id.tv_seek_overlay)

            // Only positive totals get a "+" sign. Negative ones already carry "-" from the
            // number, and zero shows "0s".
            if (seekOffsetMs > 0) {
                tv?.text = "+" + seekOffsetMs / 1000 + "s"
            } else {
                tv?.text = "" + seekOffsetMs / 1000 + "s"
            }




            findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.VISIBLE

            seekHandler!!.postDelayed(Runnable {
                val currentPos = p.contentPosition
                val newPos = currentPos + seekOffsetMs
                p.seekTo(0, newPos)

                findViewById<LinearLayout>(R.id.ll_seek_overlay).visibility = View.GONE

                seekOffsetMs = 0
                tv?.text = "0s"

            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Like onPlayKey, a visible controller is only hidden. When the controller is hidden, it is
     * shown and the button matching the current state is clicked: pause while playWhenReady is
     * set, play otherwise.
     */
    private fun togglePlayPause() {
        try {
            val p = player ?: return
            if (playerView.isControllerVisible) {
                playerView?.hideController()
            } else {
                playerView.showController()

                if (p.playWhenReady) {
                    findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                    findViewById<ImageButton>(R.id.exo_pause).performClick()
                } else {
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleIntent() {

        val action = intent.action
        val type = intent.type
        // Both the action and a MIME type are required for every action, so an intent without an
        // explicit type is rejected even when it carries a URL.
        if (type == null || action == null) {
            showUnsupportedFile()
            return
        }

        when (action) {
            Intent.ACTION_SEND -> {
                // Only the major part of the MIME type is checked. Example: "video/mp4" and
                // "audio/mpeg" are accepted, and any other major type falls through to
                // showUnsupportedFile.
                when (type.substringBefore('/')) {
                    "video", "audio" -> {
                        val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        if (streamUri != null) {
                            uri = streamUri
                            retryCount = 0
                            initPlayer()
                            return
                        }
                    }

                }
                showUnsupportedFile()
            }

            Intent.ACTION_VIEW -> {
                val dataString = intent.dataString
                if (!dataString.isNullOrEmpty()) {
                    val firstIndex = dataString.indexOf("/")
                    val name = dataString.substring(firstIndex + 1)
                    setTitleText(name)
                    playUrl(dataString)
                } else {
                    showUnsupportedFile()
                }
            }

            Intent.ACTION_SEND_MULTIPLE -> {
            }

            "timeshift" -> {
                // The "timeshift" action reads its URL from the "url" extra instead of the intent
                // data. An empty or missing value closes the screen.
                val url = intent?.extras?.getString("url")
                if (!url.isNullOrEmpty()) {
                    playUrl(url)
                } else {
                    showUnsupportedFile()
                }
            }

            else -> showUnsupportedFile()
        }

    }

    /**
     * Clears the retry count before starting. Because initPlayer returns early while a player
     * exists, a new URL takes effect only after releasePlayer.
     */
    fun playUrl(url: String) {
        uri = Uri.parse(url)
        retryCount = 0
        initPlayer()
    }

    /**
     * Applies resizeMode, labels it by aspectIndex in the same order as ASPECT_MODES, and saves
     * the index for the next onCreate. Each call cancels the pending hide, so the overlay
     * disappears 3 s after the last change.
     */
    private fun showAspectRatio() {
        val overlay = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
        val tv = findViewById<TextView>(R.id.app_aspect_ratio_text)

        playerView?.setResizeMode(resizeMode)
        when (aspectIndex) {
            0 -> tv.text = getString(R.string.exo_fit)
            1 -> tv.text = getString(R.string.exo_fixed_width)
            2 -> tv.text = getString(R.string.exo_fixed_height)
            3 -> tv.text = getString(R.string.exo_fill)
            4 -> tv.text = getString(R.string.exo_zoom)
        }

        AppPrefs.Settings.setAspectRatioIndex(aspectIndex)

        overlay.visibility = View.VISIBLE

        val handler = aspectHandler
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(Runnable {
            overlay.visibility = View.GONE
        }, 3000)

    }

    /**
     * Steps to the next mode and wraps around. Example: index 4 becomes 5 % 5 = 0, which is
     * RESIZE_MODE_FIT.
     */
    private fun cycleAspectRatio(): Int {
        aspectIndex = (aspectIndex + 1)
        aspectIndex = aspectIndex % ASPECT_MODES.size
        resizeMode = ASPECT_MODES[aspectIndex]

        if (playerView != null) {
            showAspectRatio()
        }

        return resizeMode
    }

    // Getters/setters
    fun getNextButton(): ImageButton? {
        return nextButton
    }

    fun getRetryCount(): Int {
        return retryCount
    }

    /**
     * Changes how many delayed retries remain before scheduleRetry gives up, since STATE_READY is
     * the only other place that resets it.
     */
    fun setRetryCount(value: Int) {
        retryCount = value
    }

    fun isStopped(): Boolean {
        return isStopped
    }

    companion object {

        /**
         * The order here fixes both the labels chosen in showAspectRatio and the meaning of the
         * index saved in AppPrefs.
         */
        private val ASPECT_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )


        /**
         * Held in the companion object, so every instance shares it. ACCEPT_ORIGINAL_SERVER
         * accepts only cookies set by the server that sent them.
         */
        private val cookieManager =
            CookieManager().apply {
                setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            }

        // True when the source error was caused by falling behind the live window.
        private fun isBehindLiveWindow(e: ExoPlaybackException): Boolean {
            if (e.type != ExoPlaybackException.TYPE_SOURCE) return false
            // Walks the whole cause chain, since the BehindLiveWindowException may be wrapped at
            // any depth inside the source error.
            var cause: Throwable? = e.sourceException
            while (cause != null) {
                if (cause is BehindLiveWindowException) return true
                cause = cause.cause
            }
            return false
        }
    }

}
