/*
 * Shows a media seek slider that, once the user drags, displays the dragged position instead of
 * the incoming progress until playback has actually reached it. The first effect watches the
 * shared interaction source for drag starts and records where the content was at that moment. The
 * Slider callbacks then move the dragged position and report it through onSeek when the drag
 * finishes. The second effect compares the incoming progress with that position to decide when to
 * switch back. Custom thumb and track slots receive the same interaction source as the slider.
 */
package cl.valrafen.compose.mediacontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The default track fills to it.value as a width fraction, so progress is expected within the
 * slider's default 0 to 1 range.
 */
@Composable
internal fun ProgressBar(
    progress: Float,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    thumb: (@Composable (SliderState, MutableInteractionSource) -> Unit)? = null,
    track: (@Composable (SliderState, MutableInteractionSource) -> Unit)? = null,
){
    // Position chosen by the user; it is displayed only while isUpToDate is false.
    var trackProgress by remember {
        mutableFloatStateOf(0f)
    }
    // Content position when the drag began, used only to tell whether the seek went backward or
    // forward.
    var contentProgressOnDragStart by remember {
        mutableStateOf(0f)
    }
    var isDragging by remember {
        mutableStateOf(false)
    }
    // False from drag start until the content progress passes the seek target.
    var isUpToDate by remember {
        mutableStateOf(true)
    }

    val interactionSource = remember {
        MutableInteractionSource()
    }
    // The collector outlives recompositions, so read the latest progress through this state
    val currentProgress by rememberUpdatedState(progress)
    LaunchedEffect(interactionSource){
        interactionSource.interactions.collect{
            // Seeding trackProgress with the current progress keeps the thumb from jumping when
            // the display switches to trackProgress.
            if(it is DragInteraction.Start){
                isDragging = true
                isUpToDate = false
                contentProgressOnDragStart = currentProgress
                trackProgress = currentProgress
            }
        }
    }
    // After a drag, keep showing the seek position until the content progress has caught up with it
    LaunchedEffect(trackProgress, progress, isUpToDate, isDragging){
        // Nothing is decided mid-drag; after release, this runs again on every progress update.
        if(!isDragging && !isUpToDate){
            // Dragging from 0.6 back to 0.2 counts as caught up once progress is 0.2 or less,
            // while dragging from 0.2 to 0.6 waits for progress to reach 0.6 or more.
            if(trackProgress < contentProgressOnDragStart){
                isUpToDate = progress <= trackProgress
            } else {
                isUpToDate = progress >= trackProgress
            }
        }
    }

    val displayProgress = if(!isUpToDate) trackProgress else progress

    val sliderColors = SliderDefaults.colors(
        thumbColor = Color.White,
        activeTrackColor = MaterialTheme.colorScheme.primary
    )

    Slider(
        value = displayProgress,
        onValueChange = {
            trackProgress = it
        },
        onValueChangeFinished = {
            onSeek(trackProgress)
            isDragging = false
        },
        thumb = {
            if(thumb != null){
                thumb(it, interactionSource)
            } else {
                Surface(
                    shape = CircleShape,
                    shadowElevation = 3.dp
                ){
                    Box(Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(sliderColors.thumbColor)
                    )
                }
            }
        },
        track = {
            if(track != null){
                track(it, interactionSource)
            } else {
                // Each bar is 4dp high and the corner radius is half that, so the ends are
                // rounded. The second bar takes the width the first leaves in the row.
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp / 2)),
                ) {
                    Box(
                        Modifier
                            .height(4.dp)
                            .fillMaxWidth(it.value)
                            .background(sliderColors.activeTrackColor)
                    )
                    Box(
                        Modifier
                            .height(4.dp)
                            .fillMaxWidth(1f)
                            .background(sliderColors.inactiveTrackColor)
                    )
                }
            }
        },
        colors = sliderColors,
        modifier = modifier,
        interactionSource = interactionSource
    )
}
