/*
 * The app's dark colours; BACKGROUND is also the WebView's own background.
 */
package com.aldedex.app

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

val BACKGROUND = Color(16, 20, 38)

val DONGDONG_COLORS = darkColorScheme(
    primary = Color(0xFF4C8DFF),
    onPrimary = Color.White,
    background = BACKGROUND,
    onBackground = Color(0xFFE6E8F0),
    surface = Color(0xFF1C2238),
    onSurface = Color(0xFFE6E8F0),
    error = Color(0xFFFF6B6B),
)
