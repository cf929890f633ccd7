/*
 * Shared festival time settings: fixed zone and German locale, an HH:mm formatter in that zone,
 * and a day-id parser.
 */
package de.melbetor.festivalapp.data.model

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Festival {
    val zone: ZoneId = ZoneId.of("Europe/Berlin")
    val locale: Locale = Locale.GERMANY

    /** 24-Stunden-Uhrzeit in der Festival-Zeitzone. */
    val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", locale).withZone(zone)

    /**
     * Unparseable ids yield null instead of throwing.
     */
    fun parseDayId(dayId: String): LocalDate? = runCatching { LocalDate.parse(dayId) }.getOrNull()
}
