package com.calteto.radioarena

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.calteto.radioarena.data.Api
import com.calteto.radioarena.ui.AppViewModel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.StubPanel

/** The host's part: the stub panel, Api pointed at it, MainActivity started, and its screen read. */
@OptIn(ExperimentalComposeUiApi::class)
class Screen(dataFile: File) {
    val panel = StubPanel(dataFile)

    init {
        Api.apiUrl = "${panel.base}/api/index.php"
        // Robolectric plays no sound: its MediaPlayer is told which URLs are streams.
        for (name in panel.streams.keys()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${panel.base}/listen/$name"), ShadowMediaPlayer.MediaInfo(3_600_000, 500))
        }
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val vm = ViewModelProvider(activity)[AppViewModel::class.java]

    init {
        waitFor { "Cargando emisoras..." !in texts() }
    }

    /** Runs the main looper for [ms], then lays out what changed, as drawing a frame would. */
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        root().measureAndLayoutForTest()
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("Not shown: ${texts()}")
    }

    /** The Compose view inside setContent's ComposeView. */
    private fun root() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest

    private fun nodes(): List<SemanticsNode> {
        fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }
        return tree(root().semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    /** Clicks the nearest clickable node around the text. */
    fun click(text: String) {
        var n = nodes().first { text in it.texts() }
        while (SemanticsActions.OnClick !in n.config) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Ends the activity, so that no Compose work is left queued on the looper for the next test. */
    fun close() {
        controller.pause().stop().destroy()
        idle()
    }
}
