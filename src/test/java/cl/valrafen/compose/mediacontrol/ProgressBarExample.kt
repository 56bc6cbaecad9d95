/*
 * Opens a desktop window showing a ProgressBar driven by a simulated playback position rather than
 * a real player. A looping effect moves the position forward every 100 ms. A seek is logged and
 * applied only after a one-second delay through a remembered coroutine scope. This shows how the
 * bar behaves while the requested position has not yet been reached.
 */
package cl.valrafen.compose.mediacontrol

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Example: a simulated player whose position advances by itself and, like a real player, reaches a
 * seek position only after a short delay.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "ProgressBar example") {
        MaterialTheme {
            var position by remember {
                mutableFloatStateOf(0f)
            }
            val scope = rememberCoroutineScope()
            LaunchedEffect(Unit){
                while(true){
                    delay(100)
                    // Each tick adds 0.002, so going from 0 to 1 takes 500 ticks, about 50
                    // seconds; minOf keeps the value at 1 while the loop keeps running.
                    position = minOf(position + 0.002f, 1f)
                }
            }
            ProgressBar(
                progress = position,
                onSeek = {
                    println("Seek to $it")
                    scope.launch {
                        // Until this fires, the ticking loop keeps advancing the old position, so
                        // the seek target and the reported position differ for about a second.
                        delay(1000)
                        position = it
                    }
                },
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}
