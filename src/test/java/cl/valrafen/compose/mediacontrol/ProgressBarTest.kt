/*
 * Tests ProgressBar under a Compose test rule, with a shared progress state feeding the bar and a
 * seeks list collecting every onSeek value. Each test calls setBar first, then acts through touch
 * input and reads back what the bar displays. The tests cover following progress, a single seek on
 * release, holding the seek position until playback passes it in either direction, tap seeks, and
 * custom thumb and track slots.
 */
package cl.valrafen.compose.mediacontrol

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ProgressBarTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Held in Compose state so that assigning it inside a test recomposes the bar;
     * showsAndFollowsProgress depends on this.
     */
    private var progress by mutableStateOf(0.2f)
    private val seeks = mutableListOf<Float>()

    private fun setBar(
        thumb: (@Composable (SliderState, MutableInteractionSource) -> Unit)? = null,
        track: (@Composable (SliderState, MutableInteractionSource) -> Unit)? = null,
    ){
        rule.setContent {
            ProgressBar(progress, { seeks += it }, Modifier.fillMaxWidth().testTag("bar"), thumb, track)
        }
    }

    /**
     * Reads the displayed value from the progress-bar semantics, which may differ from the
     * progress value passed in.
     */
    private fun shown() = rule.onNodeWithTag("bar").fetchSemanticsNode()
        .config[SemanticsProperties.ProgressBarRangeInfo].current

    /**
     * from and to are fractions of the node width; for example, 0.7f on a 1000 px wide bar swipes
     * to x = 700 at the vertical center.
     */
    private fun drag(from: Float, to: Float) = rule.onNodeWithTag("bar").performTouchInput {
        swipe(Offset(width * from, centerY), Offset(width * to, centerY))
    }

    @Test
    fun showsAndFollowsProgress(){
        setBar()
        assertEquals(0.2f, shown())
        progress = 0.6f
        assertEquals(0.6f, shown())
    }

    @Test
    fun dragSeeksOnceAtRelease(){
        setBar()
        drag(0.2f, 0.7f)
        // Checks that exactly one seek was reported and that the display already equals it, while
        // progress is still 0.2.
        assertEquals(listOf(shown()), seeks)
        // A tolerance of 0.02 accepts a seek within 2% of the width from where the finger was
        // released.
        assertEquals(0.7f, seeks[0], 0.02f)
    }

    @Test
    fun holdsSeekPositionUntilPlaybackCatchesUp(){
        setBar()
        // Forward: held while progress is below the seek position
        drag(0.2f, 0.7f)
        // A progress of 0.5 is still below the roughly 0.7 seek, so the display stays on the seek;
        // at 0.75, playback has passed the seek and the display follows progress again.
        progress = 0.5f
        assertEquals(seeks[0], shown())
        progress = 0.75f
        assertEquals(0.75f, shown())
        // Backward: held while progress is above the seek position
        drag(0.75f, 0.3f)
        // This mirrors the forward case: 0.5 is above the roughly 0.3 seek, so the display holds,
        // and at 0.25 the display returns to progress.
        progress = 0.5f
        assertEquals(seeks[1], shown())
        progress = 0.25f
        assertEquals(0.25f, shown())
    }

    @Test
    fun tapSeeksToTappedPosition(){
        setBar()
        rule.onNodeWithTag("bar").performTouchInput { click(Offset(width * 0.8f, centerY)) }
        assertEquals(1, seeks.size)
        assertEquals(0.8f, seeks[0], 0.02f)
    }

    @Test
    fun customThumbAndTrackReplaceDefaults(){
        var dragStarted = false
        setBar(
            thumb = { _, source ->
                Box(Modifier.size(20.dp).testTag("thumb"))
                LaunchedEffect(source){
                    // A drag start seen on this source shows that the bar passes its own
                    // interaction source to the custom thumb.
                    source.interactions.collect { if(it is DragInteraction.Start) dragStarted = true }
                }
            },
            track = { _, _ -> Box(Modifier.fillMaxWidth().height(4.dp).testTag("track")) }
        )
        // Searches the unmerged tree so that tags set inside the slot content can be matched on
        // their own nodes.
        rule.onNodeWithTag("thumb", useUnmergedTree = true).assertExists()
        rule.onNodeWithTag("track", useUnmergedTree = true).assertExists()
        drag(0.2f, 0.7f)
        assertTrue(dragStarted)
    }
}
