/*
 * Translates dotted symbol-name strings into Material Rounded ImageVector icons so that names
 * stored as data can be drawn with the Compose icon set. The whole translation is one immutable
 * map lookup with a constant fallback. As a result the function always returns a drawable icon,
 * whether the name is known, unknown or null. The mapping is many-to-one: several names share an
 * icon, so an icon cannot be turned back into its name. Adding a symbol means adding a map entry
 * and, when the icon is new to this file, the matching Icons.Rounded import.
 */
package de.melbetor.festivalapp.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Cake
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.CleanHands
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DirectionsBike
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Euro
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Fastfood
import androidx.compose.material.icons.rounded.Festival
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Forest
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Help
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LocalCafe
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.LocalParking
import androidx.compose.material.icons.rounded.LocationCity
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Pool
import androidx.compose.material.icons.rounded.Power
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SelfImprovement
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Shower
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material.icons.rounded.SportsBar
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Support
import androidx.compose.material.icons.rounded.TheaterComedy
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.Tram
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.Waves
import androidx.compose.material.icons.rounded.Wc
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WineBar
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * SF-Symbol-Namen → Material Rounded. Unbekannte Namen fallen auf `Icons.Rounded.Place` zurück.
 */
object SymbolMap {
    /**
     * Built once, on first access to the object, and never modified afterwards. Keys are compared
     * exactly, so case, dots and suffixes such as ".fill" must match. "camera" and "camera.fill"
     * are both listed, but "house" without ".fill" is not. Several keys deliberately share one
     * icon, for instance "figure.roll" and "figure.and.child.holdinghands" both give
     * FamilyRestroom. The "mappin" entries resolve to Place, which is also the fallback, so on
     * screen they look the same as an unknown name. If a key were repeated, mapOf would silently
     * keep the later pair, so new entries should be checked against existing keys.
     */
    private val map: Map<String, ImageVector> = mapOf(
        "mappin" to Icons.Rounded.Place,
        "mappin.and.ellipse" to Icons.Rounded.Place,
        "star.fill" to Icons.Rounded.Star,
        "flag.fill" to Icons.Rounded.Flag,
        "tag.fill" to Icons.Rounded.Sell,
        "house.fill" to Icons.Rounded.Home,
        "fork.knife" to Icons.Rounded.Restaurant,
        "takeoutbag.and.cup.and.straw.fill" to Icons.Rounded.Fastfood,
        "cup.and.saucer.fill" to Icons.Rounded.LocalCafe,
        "mug.fill" to Icons.Rounded.SportsBar,
        "wineglass.fill" to Icons.Rounded.WineBar,
        "drop.fill" to Icons.Rounded.WaterDrop,
        "leaf.fill" to Icons.Rounded.Eco,
        "birthday.cake.fill" to Icons.Rounded.Cake,
        "ticket.fill" to Icons.Rounded.ConfirmationNumber,
        "creditcard.fill" to Icons.Rounded.CreditCard,
        "eurosign.circle.fill" to Icons.Rounded.Euro,
        "cart.fill" to Icons.Rounded.ShoppingCart,
        "bag.fill" to Icons.Rounded.ShoppingBag,
        "tshirt.fill" to Icons.Rounded.Checkroom,
        "storefront.fill" to Icons.Rounded.Storefront,
        "gift.fill" to Icons.Rounded.CardGiftcard,
        "shower.fill" to Icons.Rounded.Shower,
        "toilet.fill" to Icons.Rounded.Wc,
        "trash.fill" to Icons.Rounded.Delete,
        "figure.roll" to Icons.Rounded.FamilyRestroom,
        "figure.pool.swim" to Icons.Rounded.Pool,
        "figure.and.child.holdinghands" to Icons.Rounded.FamilyRestroom,
        "figure.mind.and.body" to Icons.Rounded.SelfImprovement,
        "hands.sparkles.fill" to Icons.Rounded.CleanHands,
        "paintpalette.fill" to Icons.Rounded.Palette,
        "music.mic" to Icons.Rounded.Mic,
        "guitars.fill" to Icons.Rounded.MusicNote,
        "music.note" to Icons.Rounded.MusicNote,
        "music.note.list" to Icons.Rounded.MusicNote,
        "theatermasks.fill" to Icons.Rounded.TheaterComedy,
        "water.waves" to Icons.Rounded.Waves,
        "headphones" to Icons.Rounded.Headphones,
        "tree.fill" to Icons.Rounded.Forest,
        "building.2.fill" to Icons.Rounded.LocationCity,
        "building.columns.fill" to Icons.Rounded.AccountBalance,
        "bus.fill" to Icons.Rounded.DirectionsBus,
        "tram.fill" to Icons.Rounded.Tram,
        "bicycle" to Icons.Rounded.DirectionsBike,
        "car.fill" to Icons.Rounded.DirectionsCar,
        "parkingsign" to Icons.Rounded.LocalParking,
        "shield.lefthalf.filled" to Icons.Rounded.Shield,
        "shield.fill" to Icons.Rounded.Shield,
        "exclamationmark.shield.fill" to Icons.Rounded.Shield,
        "hand.raised.fill" to Icons.Rounded.PanTool,
        "cross.case.fill" to Icons.Rounded.MedicalServices,
        "cross.fill" to Icons.Rounded.LocalHospital,
        "lifepreserver" to Icons.Rounded.Support,
        "flame.fill" to Icons.Rounded.LocalFireDepartment,
        "info.circle.fill" to Icons.Rounded.Info,
        "info.circle" to Icons.Rounded.Info,
        "questionmark.circle.fill" to Icons.Rounded.Help,
        "questionmark.circle" to Icons.Rounded.Help,
        "wifi" to Icons.Rounded.Wifi,
        "powerplug.fill" to Icons.Rounded.Power,
        "battery.100.bolt" to Icons.Rounded.BatteryChargingFull,
        "phone.fill" to Icons.Rounded.Phone,
        "camera.fill" to Icons.Rounded.CameraAlt,
        "camera" to Icons.Rounded.CameraAlt,
        "dog.fill" to Icons.Rounded.Pets,
        "tent.fill" to Icons.Rounded.Festival,
        "person.2.fill" to Icons.Rounded.Group,
        "person.2" to Icons.Rounded.Group,
        "cloud.bolt.rain.fill" to Icons.Rounded.Thunderstorm,
        "bolt.fill" to Icons.Rounded.Bolt,
        "sportscourt.fill" to Icons.Rounded.SportsSoccer,
        "sun.max.fill" to Icons.Rounded.LightMode,
        "moon.stars.fill" to Icons.Rounded.DarkMode,
        "circle.lefthalf.filled" to Icons.Rounded.Contrast,
        "calendar" to Icons.Rounded.CalendarMonth,
        "clock" to Icons.Rounded.Schedule,
        "link" to Icons.Rounded.Link,
        "globe" to Icons.Rounded.Public,
        "at" to Icons.Rounded.AlternateEmail,
        "play.rectangle" to Icons.Rounded.SmartDisplay,
        "waveform" to Icons.Rounded.GraphicEq,
        "opticaldisc" to Icons.Rounded.Album,
        "envelope.fill" to Icons.Rounded.Email,
        "doc.text" to Icons.Rounded.Description,
        "doc.text.fill" to Icons.Rounded.Description,
        "newspaper" to Icons.Rounded.Article,
        "newspaper.fill" to Icons.Rounded.Article,
    )

    /**
     * A null name finds no entry, as does an empty string, different casing such as "Mappin", or a
     * missing suffix. All of these fall through the elvis operator to Place, so callers never need
     * their own null or default handling. For example, "tent.fill" returns Festival while "tent"
     * returns Place. The lookup is a constant-time hash lookup and allocates nothing, so it can be
     * called on every recomposition. The function throws for no input.
     */
    fun icon(sfName: String?): ImageVector = map[sfName] ?: Icons.Rounded.Place
}
