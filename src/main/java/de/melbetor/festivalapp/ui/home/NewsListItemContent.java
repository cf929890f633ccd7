/*
 * Draws one news card per lazy-list row. The boxed invoke unboxes its arguments and passes them to
 * the typed invoke, which marks whether the scope and the index changed before it composes or
 * skips. When composing, it takes the item at the index and asks the store whether that item is
 * unread. It reuses a remembered NewsListOpenNewsAction unless the callback or the item changed.
 * All three values go to NewsCard inside a replace group, which closes before tracing ends.
 */
package de.melbetor.festivalapp.ui.home;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import de.melbetor.festivalapp.data.FestivalStore;
import de.melbetor.festivalapp.data.model.NewsItem;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * Generated implementation of
 * {@link androidx.compose.foundation.lazy.LazyListScope#items}
 */
public final class NewsListItemContent implements Function4 {
    /**
     * All three fields are captured at construction and read on every composition of a row.
     */
    final List<NewsItem> items;
    final FestivalStore store;
    final Function1 onOpenNews;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller did not encode the scope in bits 6, it is compared here, with 4 meaning
        // changed and 2 meaning unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skip the item when its arguments are unchanged and skipping is allowed
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            NewsItem item = items.get(index);
            composer.startReplaceGroup(-1580367026);
            ComposerKt.sourceInformation(composer, "CN(item)*203@8431L23,200@8285L192:NewsScreens.kt#l6s6l");
            // Unread status is read again from the store each time the row composes, not
            // remembered.
            boolean unread = store.isNewsItemUnread(item);
            ComposerKt.sourceInformationMarkerStart(composer, -1574995732, "CC(remember):NewsScreens.kt#9igjgp");
            // Remembered click action, recreated when the callback or the item changes
            boolean invalid = composer.changed(onOpenNews) | composer.changedInstance(item);
            Object remembered = composer.rememberedValue();
            // An empty slot means this row has nothing stored yet, so the action is created even
            // when neither input changed.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = (Function0) new NewsListOpenNewsAction(onOpenNews, item);
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The card receives the item, its unread flag and the stable click action that opens
            // it by id.
            NewsScreensKt.NewsCard(item, unread, onClick, composer, 0, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // When execution is not needed, the whole row group is skipped and the earlier card is
        // kept.
        composer.skipToGroupEnd();
    }

    public NewsListItemContent(List<NewsItem> items, FestivalStore store, Function1 onOpenNews) {
        this.items = items;
        this.store = store;
        this.onOpenNews = onOpenNews;
    }
}
