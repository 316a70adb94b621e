package com.aldedex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads the Compose semantics tree of an activity without ui-test: texts, typing and clicks. */
object Screen {
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }

    private fun nodes(activity: Activity): List<SemanticsNode> =
        views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun textsOf(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text the screen shows, field contents included, in tree order. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap(::textsOf)

    /** Clicks the clickable node that holds the text itself or on a child (a button's label). */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && (listOf(n) + n.children).any { text in textsOf(it) }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the content of the text field whose label (a descendant) reads label. */
    fun type(activity: Activity, label: String, value: String) {
        val node = nodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                walk(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Runs the main looper while background work (restore, login on Dispatchers.IO) comes back to it. */
    fun settle() = repeat(12) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(25)
    }
}
