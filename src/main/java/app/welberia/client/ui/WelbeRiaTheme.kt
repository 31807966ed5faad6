/*
 * Supplies the app's Material 3 theme: WelbeRiaTheme turns a theme setting string into a dark or
 * light flag, picks the matching private color scheme and wraps the given content in
 * MaterialTheme. The gradient brushes and focus color sit outside both schemes and stay the same
 * in either mode.
 */
package app.welberia.client.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * These are Brush values rather than ColorScheme entries because a scheme holds only solid colors,
 * so composables must apply them directly.
 */
val BrandBrush: Brush = Brush.horizontalGradient(listOf(Color(0xFFB58BFF), Color(0xFF85DFC0)))
val ActionBrush: Brush = Brush.horizontalGradient(listOf(Color(0xFF7433B3), Color(0xFF087447)))
val FocusColor = Color(0xFF8AE4C5)

/**
 * Any slot not set here keeps the darkColorScheme default; primary and secondary share one value
 * in this scheme.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFF85DFC0), onPrimary = Color(0xFF092F24),
    primaryContainer = Color(0xFF203E35), onPrimaryContainer = Color(0xFFB8EEDB),
    secondary = Color(0xFF85DFC0), onSecondary = Color(0xFF07382B),
    secondaryContainer = Color(0xFF234138), onSecondaryContainer = Color(0xFFB9EEDB),
    tertiary = Color(0xFFE8BF78), onTertiary = Color(0xFF352400),
    background = Color(0xFF111214), onBackground = Color(0xFFF4F5F6),
    surface = Color(0xFF1B1D20), onSurface = Color(0xFFF4F5F6),
    surfaceVariant = Color(0xFF24272A), onSurfaceVariant = Color(0xFFA9AFB6),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF727880)
)

private val Light: ColorScheme = lightColorScheme(
    primary = Color(0xFF08674E), onPrimary = Color.White,
    primaryContainer = Color(0xFFD3EFE3), onPrimaryContainer = Color(0xFF163C2E),
    secondary = Color(0xFF087052), onSecondary = Color.White,
    secondaryContainer = Color(0xFFD9EEE5), onSecondaryContainer = Color(0xFF173F2E),
    tertiary = Color(0xFF805300), onTertiary = Color.White,
    background = Color(0xFFF5F6F7), onBackground = Color(0xFF171A1D),
    surface = Color.White, onSurface = Color(0xFF171A1D),
    surfaceVariant = Color(0xFFE9ECEE), onSurfaceVariant = Color(0xFF535B64),
    error = Color(0xFFB3261E),
    outline = Color(0xFF68717A)
)

@Composable
fun WelbeRiaTheme(theme: String, content: @Composable () -> Unit) {
    // Matching is exact and case-sensitive: "light" gives Light and "dark" gives Dark, while
    // anything else, such as "Dark" or an empty string, follows the device setting.
    val dark = when (theme) { "light" -> false; "dark" -> true; else -> isSystemInDarkTheme() }
    MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
}
