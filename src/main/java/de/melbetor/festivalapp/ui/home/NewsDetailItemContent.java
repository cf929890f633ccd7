/*
 * Draws one string per row of a lazy list. The boxed invoke unboxes its arguments and passes them
 * to the typed invoke. The typed invoke records whether the scope and the index changed. It then
 * either draws the string at that index with LinkedText inside a replace group, or skips to the
 * end of the group.
 */
package de.melbetor.festivalapp.ui.home;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import de.melbetor.festivalapp.ui.components.LinkedTextKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Generated implementation of
 * {@link androidx.compose.foundation.lazy.LazyListScope#items}
 */
public final class NewsDetailItemContent implements Function4 {
    /**
     * Strings looked up by row index, so any index outside the list makes get throw.
     */
    final List<String> items;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller leaves bits 6 unset, the scope is compared here, with 4 meaning changed
        // and 2 meaning unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // The index uses the same scheme in bits 0x30, with 32 meaning changed and 16 meaning
        // unchanged.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skip the item when its arguments are unchanged and skipping is allowed
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            String item = items.get(index);
            composer.startReplaceGroup(-1350164372);
            ComposerKt.sourceInformation(composer, "CN(p)*306@12913L13:NewsScreens.kt#l6s6l");
            LinkedTextKt.LinkedText(item, null, null, composer, 0, 6);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }

    public NewsDetailItemContent(List<String> items) {
        this.items = items;
    }
}
