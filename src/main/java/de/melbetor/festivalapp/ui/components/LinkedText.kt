/*
 * Turns text with inline `[label](target)` markup into tappable styled spans and renders "Siehe
 * auch" chips for lists of content links. LinkedText reads the link handler from LocalOpenLink and
 * passes it to annotate. annotate builds the AnnotatedString and puts an icon placeholder before
 * each web URL. LinkedText then fills that placeholder through its inlineContent map. plainText
 * uses the same pattern to strip the markup. ContentLinkChips sends chip taps through the same
 * handler.
 */
package de.melbetor.festivalapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp

import de.melbetor.festivalapp.data.model.ContentLink
import de.melbetor.festivalapp.ui.theme.OFTheme

/** Opens a tapped link target. */
val LocalOpenLink = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * This key links the placeholder that annotate inserts to the inlineContent entry in LinkedText,
 * so both places must use the same value.
 */
private const val LINK_ICON = "linkIcon"

/**
 * The label may not contain square brackets, and the target may not contain parentheses or
 * whitespace. For example, "[Karte](map:3)" gives the label "Karte" and the target "map:3". Markup
 * that breaks these rules stays as literal text.
 */
private val linkPattern = Regex("""\[([^\[\]]+)]\(([^()\s]+)\)""")

/**
 * Texts carry inline links as `[label](target)`.
 * Renders them as tappy labels and keeps a small link glyph in front of real web
 * URLs only, via an inline content placeholder.
 */
@Composable
fun LinkedText(
    text: String,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    modifier: Modifier = Modifier,
) {
    val openLink = LocalOpenLink.current
    // Each clickable span captures this handler, so a tap calls whatever LocalOpenLink provides in
    // this composition.
    val annotated = annotate(text, openLink)
    // The placeholder is a square the size of the font, centred on the text line, so the icon
    // scales with the given style.
    Text(
        text = annotated,
        style = style,
        modifier = modifier,
        inlineContent = mapOf(
            LINK_ICON to InlineTextContent(
                Placeholder(style.fontSize, style.fontSize, PlaceholderVerticalAlign.TextCenter),
            ) { _ ->
                Icon(
                    imageVector = Icons.Rounded.Link,
                    contentDescription = null,
                    tint = OFTheme.accent,
                )
            },
        ),
    )
}

private fun annotate(raw: String, openLink: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    // cursor marks the first character not yet copied. The text between matches is appended
    // unchanged.
    var cursor = 0
    for (match in linkPattern.findAll(raw)) {
        append(raw.substring(cursor, match.range.first))
        val label = match.groupValues[1]
        val target = match.groupValues[2]
        // Everything appended until the pop becomes part of the clickable span, including the icon
        // and the space. Tapping the icon therefore opens the link too.
        val pushed = pushLink(
            LinkAnnotation.Clickable(
                tag = target,
                linkInteractionListener = { openLink(target) },
                styles = TextLinkStyles(SpanStyle(color = OFTheme.accent)),
            ),
        )
        // The finally block always pops the pushed annotation, so the builder's span stack stays
        // balanced.
        try {
            // Only http and https targets get the glyph. Other targets, such as "map:3", show only
            // the coloured label.
            if (target.startsWith("http://") || target.startsWith("https://")) {
                appendInlineContent(LINK_ICON, "🔗") // alternate text for accessibility
                // A no-break space keeps the glyph on the same line as the label.
                append('\u00A0')
            }
            append(label)
        } finally {
            pop(pushed)
        }
        // range.last is inclusive, so copying resumes one character past the closing parenthesis.
        cursor = match.range.last + 1
    }
    // This appends the tail after the last match. If nothing matched, the whole raw string is
    // appended.
    append(raw.substring(cursor))
}

/** Link markup stripped to plain readable text. */
fun plainText(raw: String): String = raw.replace(linkPattern) { it.groupValues[1] }

/**
 * "Siehe auch" chips for a list of [ContentLink]s. Links without a URL are skipped;
 * taps are handed to [LocalOpenLink].
 */
@Composable
fun ContentLinkChips(links: List<ContentLink>, modifier: Modifier = Modifier) {
    // An empty list renders nothing at all, not even the heading.
    if (links.isEmpty()) return
    val openLink = LocalOpenLink.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Siehe auch", style = MaterialTheme.typography.titleMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A link whose url is null produces no chip.
            links.forEach { link ->
                val url = link.url ?: return@forEach
                // clip comes before background so the fill is rounded. clickable comes before
                // padding so the padded area also responds to taps.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(OFTheme.accent.copy(alpha = 0.14f))
                        .border(1.dp, OFTheme.accent.copy(alpha = 0.35f), CircleShape)
                        .clickable { openLink(url) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A `when` used as an expression must cover every case, so a new Kind value
                    // needs its own icon branch here.
                    Icon(
                        imageVector = when (link.kind) {
                            ContentLink.Kind.ARTIST, ContentLink.Kind.PERFORMANCE -> Icons.Rounded.MusicNote
                            ContentLink.Kind.FAQ_TOPIC -> Icons.Rounded.QuestionMark
                            ContentLink.Kind.NEWS_ITEM -> Icons.Rounded.Newspaper
                            ContentLink.Kind.MAP_POINT -> Icons.Rounded.Place
                            ContentLink.Kind.URL -> Icons.Rounded.Link
                        },
                        contentDescription = null,
                        tint = OFTheme.accent,
                        modifier = Modifier.size(14.dp),
                    )
                    // maxLines = 1 keeps each chip to a single line of text.
                    Text(link.label, color = OFTheme.accent, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}
