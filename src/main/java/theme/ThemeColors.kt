/*
 * Parsing happens at construction, and Color.parseColor throws IllegalArgumentException on an
 * unrecognised colour string.
 */
package theme

import android.graphics.Color
import net.lordenix.payments.domain.service.Theme

/** The merchant's theme as colour ints. */
class ThemeColors(theme: Theme) {
    val primaryColor = Color.parseColor(theme.primaryColor)
    val accentColor = Color.parseColor(theme.accentColor)
}
