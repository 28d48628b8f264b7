/*
 * Plays local audio or video files from an on-device list with ExoPlayer, and moves through that
 * list with next and previous buttons or automatically when a file ends. The intent's "model"
 * picks the starting file and its type, and the type chooses the audio or video repository for the
 * list. playMediaId finds the file's index, playCurrent sets the title and either the orientation
 * or the album art, optionally asks whether to resume, and then initPlayer builds the player and
 * its media source. Saved video positions live in PlaybackDatabase: releasePlayer writes them and
 * STATE_ENDED removes them, and the first STATE_READY after a build seeks to savedPosition when
 * shouldRestorePosition is set. Because initPlayer does nothing while a player exists,
 * releasePlayer has to run before switching files.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.media.core.helpers.callbacks.MenuClickListener
import app.iptv.core.database.AppPrefs.Settings as AppPreferences
import app.media.core.helpers.database.PlaybackDatabase
import app.media.core.helpers.utils.DialogUtils
import app.media.core.helpers.utils.files.AudioFileRepository
import app.media.core.helpers.utils.files.VideoFileRepository

import com.GOLD.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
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
import com.zenvizo.xtreamproiptv.player.PlayerSelectedSinglton
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.player.DemoApplication
import com.zenvizo.xtreamproiptv.player.TrackSelectionHelper
import com.zenvizo.xtreamproiptv.utils.ToastUtils

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Acts as its own click listener for the custom buttons, as the PlaybackPreparer that PlayerView
 * calls back (preparePlayback forwards to initPlayer), and as the controller visibility listener
 * that shows or hides the system bars.
 */
class FilePlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer,
    PlayerControlView.VisibilityListener {

    private var playerView: PlayerView? = null
    private var mainHandler: Handler? = null
    private var nextButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    private var titleView: TextView? = null
    /**
     * Holds the FrameworkMediaDrm made by buildDrmSession, so releaseDrmSession can free it later;
     * buildDrmSession releases any earlier one before creating a new one, so this field keeps at
     * most one.
     */
    private var drmSessionManager: FrameworkMediaDrm? = null
    private var mediaSource: MediaSource? = null
    private var dataSourceFactory: DataSource.Factory? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Carries track choices across player rebuilds and recreation: saveTrackParameters copies them
     * off the live selector, and initPlayer applies them with !!, so onCreate must set this before
     * any build.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Last track groups seen by onTracksChanged, compared by identity so the unsupported-track
     * toasts appear once per new set; initPlayer resets it to null for each new player.
     */
    private var trackGroups: TrackGroupArray? = null
    /**
     * shouldAutoPlay, resumeWindow and resumePosition are written by saveState and by the restored
     * bundle; resumeWindow equal to C.INDEX_UNSET tells initPlayer not to seek before prepare.
     */
    private var shouldAutoPlay: Boolean = false
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    private var player: SimpleExoPlayer? = null
    private var progressBar: ProgressBar? = null
    private var seekOverlayText: TextView? = null
    private var seekOverlayLayout: LinearLayout? = null
    /**
     * Key for PlaybackDatabase lookups and for AppPreferences; it stays "0" until a file is
     * chosen.
     */
    private var currentMediaId = "0"
    /**
     * One-shot flag: the first STATE_READY seeks to savedPosition and clears it. releasePlayer and
     * both resume-dialog answers set it again.
     */
    private var shouldRestorePosition: Boolean = true
    /**
     * Set at STATE_ENDED and cleared at the start of playCurrent; while set, releasePlayer writes
     * no position for the current file.
     */
    private var skipSaveProgress: Boolean = false
    /**
     * Runs the delayed seek that seekBy batches; its pending callbacks are cleared on every tap.
     */
    private var seekHandler: Handler? = null
    /**
     * Target position in milliseconds for the next STATE_READY. Next and previous clear it, and
     * resume-dialog option 2 loads it from the database.
     */
    private var savedPosition: Long = 0
    /**
     * "type_video" turns on the orientation check, the resume dialog, pausing in onPause and
     * position saving; any other type shows album art instead.
     */
    private var mediaType: String = "type_video"
    private var playbackDb: PlaybackDatabase? = null
    private var contentUri: Uri? = null
    /**
     * Index into playlist; advanceIndex and retreatIndex wrap it at both ends.
     */
    private var currentIndex = 0
    private var playlist: List<FileModel>? = null
    private var currentFile: FileModel? = null
    /**
     * resizeMode is the current AspectRatioFrameLayout mode, and aspectRatioIndex is its position
     * in RESIZE_MODES, which is also what AppPreferences stores.
     */
    private var resizeMode: Int = RESIZE_MODES[0]
    private var aspectRatioIndex = 0
    private var context: Context? = null


    /**
     * For the entry at currentIndex, reads its metadata and then either starts the player or hands
     * over to the resume dialog. Any exception, including a MediaPlayer prepare failure or a
     * failed album-art read, is printed and swallowed, so no player is built for that entry.
     */
    private fun playCurrent() {
        // Load the playlist entry at currentIndex
        try {
            // Cleared here so the new file's progress is saved on release, even if STATE_ENDED set
            // the flag for the previous file.
            skipSaveProgress = false
            if (playlist == null || playlist!!.isEmpty()) return
            val fileItem = playlist!![currentIndex]
            currentFile = playlist!![currentIndex]
            currentMediaId = fileItem.id
            val mediaName = fileItem.name
            val mediaPath = fileItem.path ?: ""
            setTitle(mediaName)

            if (mediaType == "type_video") {
                // A throwaway MediaPlayer is prepared synchronously just to read the video
                // dimensions and is then released; the prepare blocks the calling thread while it
                // opens the file.
                val mp = MediaPlayer()
                try {
                    mp.setDataSource(mediaPath)
                    mp.prepare()
                } catch (e: Exception) {
                    // Releases the native player before rethrowing; the outer catch then stops
                    // playCurrent.
                    mp.release()
                    throw e
                }

                val width = mp.videoWidth
                val height = mp.videoHeight
                mp.release()

                // Example: 1080x1920 gives height > width, so portrait is requested; a square
                // 1080x1080 video falls through to sensor landscape.
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) // Portrait
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) // Landscape
                }
            } else {
                updateBackdrop(mediaPath)
            }
            // initPlayer plays this Uri, not the intent's data.
            contentUri = Uri.fromFile(currentFile?.file)

            // Handle resume prompt for videos
            if (mediaType == "type_video" && playbackDb!!.hasFile(currentMediaId)) {
                playerView?.hideController()
                DialogUtils.showResumeDialog(
                    this,
                    mediaName,
                    object : MenuClickListener {
                        override fun onMenuOption(which: Int) {
                            // Option 1 restarts from 0, option 2 resumes from the stored position,
                            // and option 3 leaves the screen. Options 1 and 2 set the restore flag
                            // so that the first ready state performs the seek. Any other value
                            // does nothing and leaves no player built.
                            when (which) {
                                1 -> {
                                    savedPosition = 0
                                    shouldRestorePosition = true
                                    initPlayer()
                                }
                                2 -> {
                                    // Recreated if it is null before the stored position is read.
                                    if (playbackDb == null)
                                        playbackDb = PlaybackDatabase(this@FilePlayerActivity)
                                    shouldRestorePosition = true
                                    savedPosition =
                                        playbackDb!!.getPosition(currentMediaId)

                                    initPlayer()
                                }
                                3 -> {
                                    onBackPressed()
                                }
                            }
                        }
                    }
                )
            } else {
                // Used for audio and for videos with no stored entry. savedPosition is whatever
                // the caller left, which is 0 after next or previous.
                initPlayer()
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }


    /**
     * Menu key events skip normal dispatch and go straight to onKeyDown or onKeyUp, whose result
     * is returned as the handled flag. All other keys take the usual path. A null event throws at
     * the !!.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val keyCode = event!!.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Route the menu key to onKeyDown / onKeyUp
            val result = if (isDown) {
                onKeyDown(keyCode, event)
            } else {
                onKeyUp(keyCode, event)
            }
            return result
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_aspect_ratio -> {
                toggleAspectRatio()
            }

            R.id.btn_player_tracker -> {
                TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)
            }


            // The player is released first so the current file's position is stored and
            // initPlayer, which does nothing while a player exists, can build a new one.
            // savedPosition is zeroed afterwards because releasePlayer sets it to the old file's
            // position.
            R.id.exo_nextt -> {
                releasePlayer()
                advanceIndex()
                savedPosition = 0
                playCurrent()
            }
            R.id.exo_prevv -> {
                releasePlayer()
                retreatIndex()
                savedPosition = 0
                playCurrent()
            }
            R.id.exo_reww -> {
                seekBy(false)
            }
            R.id.exo_ffwdd -> {
                seekBy(true)
            }
        }
    }

    /**
     * Milliseconds gathered from rewind and fast-forward taps that have not yet been applied.
     */
    private var seekOffset = 0

    /**
     * Batches taps: each tap adds plus or minus 10 s to seekOffset and restarts a 1 s timer. When
     * the timer fires, the sum is applied once, measured from the position at that moment.
     * Example: three forward taps and one back tap in quick succession give 30000 - 10000 = 20000,
     * shown as "+20s", followed by a single seek to current + 20000.
     */
    private fun seekBy(forward: Boolean) {
        try {
            val player = player ?: return
            // Dropping the pending callback makes only the last tap's timer run, which is what
            // merges quick taps into one seek.
            seekHandler!!.removeCallbacksAndMessages(null)
            val seekMs = if (forward) 10_000 else -10_000
            seekOffset += seekMs
            // Positive offsets get a "+" sign, zero shows "0s", and negative values carry their
            // own minus sign, for example -20000 shows as "-20s".
            if(seekOffset > 0) {
                seekOverlayText?.text = "+${seekOffset / 1000}s"
            }else{
                seekOverlayText?.text = "${seekOffset / 1000}s"

            }
            seekOverlayLayout?.visibility = View.VISIBLE
            seekHandler!!.postDelayed({
                // Clamped at 0 from below: a position of 5000 with an offset of -10000 seeks to 0.
                val newPos = (player.currentPosition + seekOffset).coerceAtLeast(0)
                player.seekTo(newPos)
                // Reset
                seekOverlayLayout?.visibility = View.GONE
                seekOverlayText?.text = ""
                seekOffset = 0
            }, 1000)
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    // Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the fullscreen window flag before the content view is inflated.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        context = this
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        seekOverlayText = findViewById(R.id.tv_seek_overlay)
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay)

        // The database and the data source factory are created before initFromIntent, which can
        // reach initPlayer and buildMediaSource, both of which dereference them.
        playbackDb = PlaybackDatabase(this)
        dataSourceFactory = buildDataSourceFactory()
        // Installs the shared CookieManager as the process-wide default; the identity check skips
        // the call when it is already installed.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
        // The stored mode is applied, and the next toggle advances from its index.
        aspectRatioIndex = AppPreferences.getAspectRatioIndex()
        playerView?.setResizeMode(RESIZE_MODES[aspectRatioIndex])

        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()

        // On recreation the track parameters and the auto-play, window and position values come
        // from the bundle, and the first ready state keeps that position unless the resume dialog
        // answers. Otherwise the window is INDEX_UNSET, so initPlayer does not seek.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState
                .getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            shouldAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            resumeWindow = savedInstanceState.getInt(KEY_WINDOW)
            resumePosition = savedInstanceState.getLong(KEY_POSITION)
            shouldRestorePosition = false
        } else {
            // A fresh start gets default track parameters, and resetPlaybackState sets the window
            // to INDEX_UNSET.
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPlaybackState()
        }


        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        forwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)
        // Play and pause get no listener here; they keep the control view's own handling of the
        // standard exo_play and exo_pause ids.
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        trackerButton =
            findViewById<ImageButton>(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)
        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        forwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        // Both handlers are created on the main thread in onCreate, so their posted work runs on
        // the UI thread.
        seekHandler =
            Handler()
        mainHandler = Handler()

        // Runs last, after the views and handlers exist, because it can build the player right
        // away.
        initFromIntent()
    }

    /**
     * A missing "model" extra sends the user back. Type "type_audio" loads the audio repository,
     * and any other type, including null, loads the video one. mediaType falls back to
     * "type_video" when the type is null. If a repository or its list is null, playlist ends up
     * null and playMediaId goes back.
     */
    private fun initFromIntent() {
        currentFile = intent.getParcelableExtra("model")
        if (currentFile != null) {
            currentMediaId = currentFile!!.id
            mediaType = currentFile!!.type ?: "type_video"
            PlayerSelectedSinglton.getInstance().setType(mediaType)

            playlist = mutableListOf()
            if(currentFile!!.type == "type_audio"){
                val fileListRepo = AudioFileRepository.getInstance()
                playlist = fileListRepo?.getFiles()
            }else{
                val fileListRepo = VideoFileRepository.getInstance()
                playlist = fileListRepo?.getFiles()
            }
            playMediaId(currentMediaId)
        } else {
            onBackPressed()
        }
    }

    // Hides the controller if it is visible, otherwise shows it and presses pause
    private fun pausePlayback() {
       // The pause goes through a click on the exo_pause view, so the control view handles it.
       // When the controller is already showing, this call only hides it.
       try{
           if (player != null) {
               if (playerView?.isControllerVisible == true) {
                   playerView?.hideController()
               } else {
                   playerView?.showController()
                   findViewById<View>(R.id.exo_pause).requestFocus()
                   findViewById<View>(R.id.exo_pause).performClick()
               }
           }
       }catch (e : Exception){
           e.printStackTrace()
       }
    }

    override fun onResume() {
        super.onResume()
        // Focus the pause button if it is visible, otherwise the play button
        if (pauseButton?.visibility == View.VISIBLE) {
            pauseButton?.isFocusable = true
            pauseButton?.requestFocus()
            pauseButton?.requestFocusFromTouch()
        } else {
            playButton?.isFocusable = true
            playButton?.requestFocus()
            playButton?.requestFocusFromTouch()
        }

        // Shows the controller so the button that just received focus is visible.
        playerView?.showController()
    }

    /**
     * For video, pausePlayback may only hide the controller, so setting playWhenReady to false is
     * what stops playback. For any other type, nothing happens here and playback continues.
     */
    override fun onPause() {
        super.onPause()
        if (mediaType == "type_video") {
            pausePlayback()
            player?.playWhenReady = false
        }
    }

    /**
     * releasePlayer stores the video position, frees the player and releases any DRM session.
     */
    override fun onDestroy() {
        super.onDestroy()
        savedPosition = 0
        releasePlayer()
    }

    /**
     * Together with onKeyUp, any key that reaches the activity hides the controller while it is
     * held down and shows it again on release.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.hideController()
        return super.onKeyDown(keyCode, event)
    }

    public override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.showController()
        return super.onKeyUp(keyCode, event)
    }

    /**
     * PlayerView calls this through setPlaybackPreparer; initPlayer returns at once if a player
     * still exists.
     */
    override fun preparePlayback() {
        initPlayer()
    }

    /**
     * initPlayer returns early after asking for read-storage permission. This retries the build
     * when the first result is a grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) initPlayer()
    }

    /**
     * saveTrackParameters and saveState first pull current values from the live player, so the
     * bundle holds them rather than older copies. onCreate reads them back.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackParameters()
        saveState()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters)
        outState.putBoolean(KEY_AUTO_PLAY, shouldAutoPlay)
        outState.putInt(KEY_WINDOW, resumeWindow)
        outState.putLong(KEY_POSITION, resumePosition)
    }

    /**
     * When the controller appears, the system bars are shown and focus goes to whichever of pause
     * or play is visible, for D-pad control. When it hides, the screen goes immersive.
     */
    public override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            if (pauseButton?.visibility == View.VISIBLE) {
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

    /**
     * A null or empty path returns before the backdrop is hidden, so any earlier art stays on
     * screen. A setDataSource failure is rethrown after release and stops playCurrent.
     */
    private fun updateBackdrop(path: String?) {
        if (path.isNullOrEmpty())
            return

        // Hidden first so a file without art, or whose art does not decode, does not show the
        // previous file's picture.
        findViewById<RelativeLayout>(R.id.rl_backdrop)?.visibility = View.GONE


        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
        } catch (e: Exception) {
            retriever.release()
            throw e
        }


        // The retriever is released as soon as the embedded bytes are read; decoding works from
        // that array.
        val albumArt: ByteArray? = retriever.embeddedPicture
        retriever.release()

        if (albumArt != null) {
            val bitmap = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.size)

            // A failed decode returns null and leaves the backdrop hidden.
            if (bitmap != null) {
                // Show album art
                findViewById<RelativeLayout>(R.id.rl_backdrop)?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_backdrop)?.setImageBitmap(bitmap)
            }
        }

    }


    /**
     * Does nothing while a player exists. Otherwise it checks cleartext rules and storage
     * permission, builds an optional DRM session from intent extras, picks the ABR factory,
     * creates the player, and prepares it with a single media source.
     */
    private fun initPlayer() {
        if (player == null) {
            val intent = intent
            // The array starts with intent.data, but slot 0 is then replaced by contentUri, so the
            // played Uri is the one from playCurrent.
            val mediaIds = arrayOf<Uri?>(intent.data)
            mediaIds[0] = this.contentUri
            // The current file id and parent id are recorded in preferences before any check can
            // return.
            AppPreferences.setCurrentFileId(currentMediaId)
            AppPreferences.setCurrentFileParentId(
                currentFile?.parentId
            )
            val uri = mediaIds.copyOf(1)
            // If cleartext traffic is not permitted, a toast is shown and the method returns with
            // no player.
            if (!Util.checkCleartextTrafficPermitted(*uri.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                ToastUtils.show(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // When permission has to be requested, this returns; onRequestPermissionsResult calls
            // initPlayer again on a grant.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uri.requireNoNulls())) {
                return
            }

            // This local shadows the field, which buildDrmSession fills with the
            // FrameworkMediaDrm.
            var drmSessionManager: DefaultDrmSessionManager? = null
            if (intent.hasExtra(EXTENSION_KEY_DRM_SCHEME)
                || intent.hasExtra(EXTENSION_KEY_DRM_SCHEME_UUID)
            ) {
                // Starts as the unknown error and is narrowed: SDK below 18 means not supported,
                // and a scheme with no UUID or REASON_UNSUPPORTED_SCHEME means unsupported scheme.
                // If any DRM extra is present and no session is built, the screen shows the toast
                // and finishes.
                var errorStringId = R.string.error_drm_unknown
                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported
                } else {
                    try {
                        // drm_scheme wins over drm_scheme_uuid when both extras are present. The
                        // value is resolved by Util.getDrmUuid, and a missing license URL becomes
                        // "".
                        val drmSchemeExtra = if (intent.hasExtra(EXTENSION_KEY_DRM_SCHEME)
                        )
                            EXTENSION_KEY_DRM_SCHEME
                        else
                            EXTENSION_KEY_DRM_SCHEME_UUID
                        val drmScheme = intent.getStringExtra(drmSchemeExtra)
                        val drmLicenseUrl =
                            intent.getStringExtra(EXTENSION_KEY_DRM_LICENSE_URL)
                        val keyRequestPropertiesArray =
                            intent.getStringArrayExtra(EXTENSION_KEY_DRM_KEY_REQUEST_PROPERTIES)
                        val multiSession = intent.getBooleanExtra(EXTENSION_KEY_DRM_MULTI_SESSION, false)
                        val drmSchemeUuid = Util.getDrmUuid(drmScheme!!)
                        if (drmSchemeUuid == null) {
                            errorStringId = R.string.error_drm_unsupported_scheme
                        } else {
                            drmSessionManager =
                                buildDrmSession(drmSchemeUuid, drmLicenseUrl ?: "", keyRequestPropertiesArray, multiSession)
                        }
                    } catch (e: UnsupportedDrmException) {
                        if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unsupported_scheme
                        }
                    }

                }
                if (drmSessionManager == null) {

                    ToastUtils.show(getString(errorStringId))

                    finish()
                    return
                }
            }
            var trackSelectionFactory: ExoTrackSelection.Factory? = null
            // No extra or "default" selects adaptive selection, and "random" selects random
            // selection. Any other value shows a toast and finishes.
            val abrAlgorithm = intent.getStringExtra(EXTENSION_KEY_ABR_ALGORITHM)
            if (abrAlgorithm == null || abrAlgorithm == "default") {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if (abrAlgorithm == "random") {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                ToastUtils.show(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }
            // EXTENSION_RENDERER_MODE_PREFER puts extension renderers ahead of the platform ones
            // when they are available.
            val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            trackSelector!!.setParameters(this.trackSelectorParameters!!)
            // Reset so the first onTracksChanged of this player counts as a new set.
            trackGroups = null

            player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
            player?.addListener(PlayerEventListener())
            // Playback starts as soon as the source is ready.
            player?.setPlayWhenReady(true)
            player?.addAnalyticsListener(EventLogger(trackSelector))

            playerView?.setPlayer(player)
            playerView?.setPlaybackPreparer(this)

            // One source per Uri, with an empty override extension so the type is inferred from
            // the Uri itself; the array has one entry, and that entry is what gets prepared.
            var mediaSources = arrayOfNulls<MediaSource>(uri.size)

            for (i in mediaSources.indices) {
                mediaSources[i] = buildMediaSource(uri[i]!!, "", drmSessionManager)
            }
            mediaSource = mediaSources[0]

            // Example: after recreation with window 0 and position 42000, the player seeks there
            // and prepare keeps that position because resetPosition is false. On a fresh start the
            // window is INDEX_UNSET, so prepare resets the position. After any releasePlayer,
            // saveState has recorded window 0 at 0, and the real restore is left to STATE_READY.
            val haveResumePosition = resumeWindow != C.INDEX_UNSET
            if (haveResumePosition) {
                player?.seekTo(resumeWindow, resumePosition)
            }
            player?.prepare(mediaSource!!, !haveResumePosition, false)
        }
    }





    /**
     * Application-level factory that buildMediaSource uses for every content type.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Matches ids ignoring case, and the first match wins. With no match it returns 0, so the
     * first entry plays. Callers make sure playlist is non-null.
     */
    private fun indexOfMediaId(targetId: String): Int {
        val list = playlist!!
        for (i in list.indices) {
            if (list[i].id
                    .equals(targetId, ignoreCase = true)
            ) return i
        }
        return 0
    }


    /**
     * A null or empty list sends the user back; otherwise the matching index is played.
     */
    private fun playMediaId(mediaId: String) {
        if (playlist.isNullOrEmpty()) {
            onBackPressed()
        } else {
            currentIndex = indexOfMediaId(mediaId)
            playCurrent()
        }
    }

    /**
     * INDEX_UNSET makes initPlayer skip the pre-prepare seek, and auto-play is marked on.
     */
    private fun resetPlaybackState() {
        shouldAutoPlay = true
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    /**
     * With 3 entries, index 2 moves to 0 and 0 moves to 1; a single-entry list stays at 0.
     */
    private fun advanceIndex() {
        // Wrap to the first item after the last one
        currentIndex = if (currentIndex == playlist!!.size - 1) 0 else currentIndex + 1
    }

    /**
     * With 3 entries, index 0 moves to 2 and 2 moves to 1; a single-entry list stays at 0.
     */
    private fun retreatIndex() {
        // Wrap to the last item before the first one
        currentIndex = if (currentIndex == 0) playlist!!.size - 1 else currentIndex - 1
    }

    /**
     * Immersive sticky hides the status and navigation bars, and an edge swipe brings them back
     * for a short time.
     */
    private fun hideSystemUi() {
        try {
            playerView?.setSystemUiVisibility(
                (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            )
        }catch (e : Exception){
            e.printStackTrace()
            }
    }

    private fun showSystemUi() {
        try {
            // 0 clears every visibility flag, so the bars show again.
            playerView?.setSystemUiVisibility(0)
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * License requests go through an HttpMediaDrmCallback built on the app's HTTP data source
     * factory. Key request properties arrive as flat name and value pairs: ["A","1","B","2"] sets
     * A=1 and B=2, while in ["A","1","B"] the loop stops at i=2, so "B" is ignored. Any earlier
     * FrameworkMediaDrm is released before the new one is stored in the field.
     */
    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSession(
        uuid: UUID,
        drmLicenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val dataSourceFactory = DemoApplication.getInstance(this.context).buildHttpDataSourceFactory()
        val licenseDataSource = HttpMediaDrmCallback(drmLicenseUrl, dataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                licenseDataSource
                    .setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }
        releaseDrmSession()
        this.drmSessionManager = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(
            uuid,
            this.drmSessionManager!!,
            licenseDataSource,
            null,
            multiSession
        )
    }

    /**
     * Chooses the source by the type inferred from the Uri: for example ".m3u8" gives HLS, and a
     * local ".mp4" gives TYPE_OTHER and a progressive source. DASH, SmoothStreaming and HLS parse
     * through filters built from the download tracker's stream keys. Any other type throws
     * IllegalStateException.
     */
    @Throws(IllegalStateException::class)
    private fun buildMediaSource(
        uri: Uri,
        overrideExtension: String,
        drm: DrmSessionManager?
    ): MediaSource {
        val type = Util.inferContentType(uri, overrideExtension)
        when (type) {
            C.TYPE_DASH -> return DashMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm)
                .setManifestParser(FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_SS -> return SsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm)
                .setManifestParser(FilteringManifestParser(SsManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_HLS -> return HlsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm)
                .setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri))).createMediaSource(uri)
            C.TYPE_OTHER -> return ProgressiveMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drm).createMediaSource(uri)
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * Keys come from the application's download tracker and are used to filter the parsed
     * manifests down to those streams.
     */
    private fun getOfflineStreamKeys(uri: Uri): List<StreamKey> {
        val manager = DemoApplication.getInstance(this.context).downloadTracker
        return manager.getOfflineStreamKeys(uri)
    }



    /**
     * Copies the live selector's parameters so they survive release and recreation; with no
     * selector, the previous value stays.
     */
    private fun saveTrackParameters() {
        trackSelector?.let {
            trackSelectorParameters = it.parameters
        }
    }

    /**
     * Cycles through the five modes: index 4 wraps to 0. It applies the mode, sets the matching
     * label, stores the index, and shows the overlay for 3 s. Nothing is applied or stored when
     * playerView is null.
     */
    private fun toggleAspectRatio(): Int {
        aspectRatioIndex = (aspectRatioIndex + 1) % RESIZE_MODES.size
        resizeMode = RESIZE_MODES[aspectRatioIndex]

        playerView?.let { pv ->
            val aspectLayout =
                findViewById<LinearLayout>(R.id.ll_aspect_ratio)

            val aspectRatioText =
                findViewById<TextView>(R.id.app_aspect_ratio_text)

            pv.setResizeMode(resizeMode)

            when (aspectRatioIndex) {
                0 ->
                    aspectRatioText.text = getString(R.string.exo_fit)
                1 ->
                    aspectRatioText.text = getString(R.string.exo_fixed_width)
                2 ->
                    aspectRatioText.text = getString(R.string.exo_fixed_height)
                3 ->
                    aspectRatioText.text = getString(R.string.exo_fill)
                4 ->
                    aspectRatioText.text = getString(R.string.exo_zoom)
            }




            AppPreferences.setAspectRatioIndex(aspectRatioIndex)

            // Show overlay
            aspectLayout.visibility = View.VISIBLE

            // Auto-hide after 3s
            mainHandler?.apply {
                // Cancels the earlier hide, so quick repeated toggles keep the overlay up until 3
                // s after the last one.
                removeCallbacksAndMessages(null)
                postDelayed({
                    aspectLayout.visibility = View.GONE
                }, 3000)
            }
        }

        return resizeMode
    }


    /**
     * For video, unless skipSaveProgress is set, updates the stored entry or adds currentFile with
     * its position. It then records resume state, frees the player and clears the references so
     * initPlayer can build again. The DRM session is released even when there is no player.
     */
    private fun releasePlayer() {
        player?.let { p ->
            savedPosition = p.currentPosition
            shouldRestorePosition = true

            // skipSaveProgress is set at STATE_ENDED, so a finished file is not stored again during
            // auto-advance, whether or not it had an entry.
            if (!skipSaveProgress && mediaType == "type_video") {
                if (playbackDb!!.hasFile(currentMediaId)) {
                    playbackDb?.updatePosition(
                        currentMediaId,
                        p.currentPosition
                    )
                } else {
                    // A new entry takes its position from the FileModel itself, which is updated
                    // before it is added.
                    currentFile?.position = p.currentPosition
                    playbackDb?.addFile(
                        currentFile
                    )
                }
            }

            // Seeking to 0 before saveState makes resumeWindow 0 and resumePosition 0 the recorded
            // values, so the rebuilt player starts at 0 before STATE_READY applies savedPosition.
            p.seekTo(0)
            saveTrackParameters()
            saveState()
            p.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        releaseDrmSession()
    }


    /**
     * Does nothing when no session is held, so both buildDrmSession and releasePlayer can call it
     * without checking first.
     */
    private fun releaseDrmSession() {
        if (drmSessionManager != null) {
            drmSessionManager!!.release()
            drmSessionManager = null
        }
    }



    /**
     * Copies playWhenReady, the window index and the content position, clamped at 0, from the live
     * player; with no player, the fields keep their values.
     */
    private fun saveState() {
        player?.let {
            shouldAutoPlay = it.playWhenReady
            resumeWindow = it.currentWindowIndex
            resumePosition = Math.max(0L, it.contentPosition)
        }
    }

    /**
     * Empty hook that the listener calls with 0 on STATE_READY; onErrorDismissed is called with
     * true on a player error while finishing.
     */
    fun onPlaybackReady(state: Int) {}

    fun onErrorDismissed(dismissed: Boolean) {}

    private fun setTitle(title: String) {
        titleView?.text = title
    }

    /**
     * STATE_ENDED clicks this button to advance through the same path as a user's next press.
     */
    fun getNextButton(): ImageButton? {
        return nextButton
    }

    /**
     * Turns player state changes into UI updates, position restore, auto-advance,
     * unsupported-track toasts and error handling.
     */
    private inner class PlayerEventListener : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // The spinner shows while buffering and is hidden again at STATE_READY.
                Player.STATE_BUFFERING -> {
                    progressBar?.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    this@FilePlayerActivity.onPlaybackReady(0)
                    progressBar?.visibility = View.GONE
                    try {
                        if (player != null) {
                            // Seek to saved position once ready
                            if (shouldRestorePosition) {
                                // Cleared before seeking so the ready state that follows the seek
                                // does not seek again.
                                shouldRestorePosition = false
                                player?.seekTo(savedPosition)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A finished video's stored entry is removed so it does not prompt to resume.
                // skipSaveProgress stops the release inside the next click from adding it back.
                // advanceIndex wraps after the last entry, so the list plays in a loop.
                Player.STATE_ENDED -> {
                    if (mediaType == "type_video" && playbackDb!!.hasFile(currentMediaId)) {
                        playbackDb!!.removeFile(currentMediaId)
                    }
                    skipSaveProgress = true
                    getNextButton()?.performClick()
                }
                else -> {}
            }
        }

        override fun onLoadingChanged(isLoading: Boolean) {
        }

        override fun onTimelineChanged(
            timeline: Timeline,
            manifest: Any?,
            reason: Int
        ) {
        }

        override fun onTracksChanged(
            tracks: TrackGroupArray,
            selections: TrackSelectionArray
        ) {
            // Identity comparison: the same array instance reported again does not repeat the
            // toasts.
            if (tracks !== trackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo
                            .getTypeSupport(C.TRACK_TYPE_VIDEO) ==
                        MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.show(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo
                            .getTypeSupport(C.TRACK_TYPE_AUDIO) ==
                        MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.show(getString(R.string.error_unsupported_audio))
                    }
                }
                trackGroups = tracks
            }
        }

        /**
         * Saves state when a discontinuity happens while the player holds an error.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            if (player != null && player?.playerError != null) {
                saveState()
            }
        }

        override fun onSeekProcessed() {}

        /**
         * Releases the player when the activity is finishing or destroyed; other errors leave the
         * player in place.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            if (isFinishing || isDestroyed) {
                this@FilePlayerActivity.onErrorDismissed(true)
                releasePlayer()
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

        override fun onRepeatModeChanged(repeatMode: Int) {}
    }

    /**
     * Keys for the saved-state bundle and names of the intent extras that initPlayer reads.
     */
    companion object {
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"

        private const val EXTENSION_KEY_DRM_SCHEME = "drm_scheme"
        private const val EXTENSION_KEY_DRM_SCHEME_UUID = "drm_scheme_uuid"
        private const val EXTENSION_KEY_DRM_LICENSE_URL = "drm_license_url"
        private const val EXTENSION_KEY_DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties"
        private const val EXTENSION_KEY_DRM_MULTI_SESSION = "drm_multi_session"
        private const val EXTENSION_KEY_ABR_ALGORITHM = "abr_algorithm"

        /**
         * The order matches the labels in toggleAspectRatio: fit, fixed width, fixed height, fill,
         * zoom. The index stored in AppPreferences points into this array.
         */
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )

        /**
         * One CookieManager shared by the process and installed as the default in onCreate;
         * ACCEPT_ORIGINAL_SERVER accepts cookies from the server that was contacted and rejects
         * third-party ones.
         */
        private var cookieManager: CookieManager? = CookieManager()

        init {
            cookieManager?.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }


}
