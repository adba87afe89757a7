/*
 * Defines the app's dark Material 3 colour scheme and a set of small stateless composables that
 * screens use for panels, headings, buttons, text fields and list rows. Most colours come from K,
 * with a few fixed Color literals. WerkfoonTema has to wrap these helpers so that Material parts
 * such as Button, OutlinedTextField and Switch take their colours from its scheme wherever no
 * colour is passed. No helper holds state. Values come in as parameters, and clicks, toggles and
 * edits go back to the caller through lambdas, so a switch or field only changes when the caller
 * recomposes it with a new value. Ikoon is the shared icon primitive that the other builders call
 * with their own tint and size.
 */
package za.co.torvanex.werkfoon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.torvanex.werkfoon.R

// ───── Tema ─────

@Composable
fun WerkfoonTema(inhoud: @Composable () -> Unit) {
    // The surfaceContainer, surfaceContainerHigh and surfaceContainerHighest slots are set to the
    // same K values as surface and surfaceVariant. Material 3 components that default to container
    // colours therefore match the panels instead of using darkColorScheme's generated defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = K.groen,
            onPrimary = Color(0xFF04140D),
            secondary = K.blou,
            background = K.agtergrond, onBackground = K.teks,
            surface = K.oppervlak, onSurface = K.teks,
            surfaceVariant = K.oppervlakHoog, onSurfaceVariant = K.teksDof,
            error = K.rooi, outline = Color(0xFF2B4A60),
            surfaceContainer = K.oppervlak,
            surfaceContainerHigh = K.oppervlakHoog,
            surfaceContainerHighest = K.oppervlakHoog
        ),
        content = inhoud
    )
}

// ───── Kernbouwers ─────

@Composable
fun Ikoon(res: Int, kleur: Color = K.teks, grootte: Dp = 22.dp, beskrywing: String? = null) {
    // The size goes through the modifier, so the painter is scaled to a grootte square. A null
    // beskrywing means accessibility services treat the icon as decorative.
    Icon(
        painter = painterResource(res),
        contentDescription = beskrywing,
        modifier = Modifier.size(grootte),
        tint = kleur
    )
}

/** Afgeronde oppervlak met 'n rand; klikbaar wanneer onClick gegee is. */
@Composable
fun Paneel(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, inhoud: @Composable ColumnScope.() -> Unit) {
    // Both the clip and the border use the same 16.dp shape, so the outline follows the rounded
    // fill. The clip comes before background, so the fill itself is cut to the corners.
    val basis = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(K.oppervlak)
        .border(1.dp, K.rand, RoundedCornerShape(16.dp))
    // clickable is added before padding, so the ripple and the touch area cover the whole panel,
    // including the 16.dp inset.
    Column(
        modifier = (if (onClick != null) basis.clickable(onClick = onClick) else basis)
            .padding(16.dp),
        content = inhoud
    )
}

@Composable
fun Opskrif(teks: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() does not depend on the locale, so a heading looks the same whatever the
    // device language is.
    Text(
        teks.uppercase(),
        modifier = modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp),
        color = K.teksDof,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp
    )
}

@Composable
fun Pil(teks: String, kleur: Color, ikoon: Int? = null) {
    // RoundedCornerShape(50) is a percentage of the size, so the ends stay fully round at any text
    // length. The background uses kleur at 16% alpha, so the full-strength kleur text and icon
    // stand out against a faint wash of the same colour.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(kleur.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spacer is only added together with the icon, so a pill without an icon has no
        // leading gap.
        if (ikoon != null) {
            Ikoon(ikoon, kleur, 15.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(teks, color = kleur, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
fun Kopstrook(titel: String, klik: (() -> Unit)? = null, ikoonKnop: (@Composable () -> Unit)? = null) {
    // The minimum height of 56.dp holds even when the row has no leading button and no trailing
    // button.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without klik there is no leading button at all, and a 12.dp spacer keeps the title off
        // the edge. The button content is KopstrookInhoud.terug.
        if (klik != null) {
            TextButton(onClick = klik, modifier = Modifier.heightIn(min = 48.dp),
                content = KopstrookInhoud.terug)
        } else Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width left between the leading and trailing items. A
        // long title is therefore cut with an ellipsis instead of pushing ikoonKnop off the row.
        Text(
            titel,
            modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
            color = K.teks, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The trailing slot is optional, and the caller decides what goes there.
        ikoonKnop?.invoke()
    }
}

@Composable
fun IkoonKnoppie(res: Int, beskrywing: String, kleur: Color = K.teks, klik: () -> Unit) {
    // The touch target is 48.dp while the icon is 24.dp, which leaves a 12.dp inset on each side.
    IconButton(onClick = klik, modifier = Modifier.size(48.dp)) {
        Ikoon(res, kleur, 24.dp, beskrywing)
    }
}

@Composable
fun HoofKnoppie(
    etiket: String, modifier: Modifier = Modifier, ikoon: Int? = null,
    kleur: Color = K.groen, enabled: Boolean = true, onKliek: () -> Unit
) {
    // Only the enabled container and content colours are overridden. When enabled is false, the
    // Button falls back to ButtonDefaults' disabled colours.
    Button(
        onClick = onKliek,
        modifier = modifier.heightIn(min = 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = kleur, contentColor = Color(0xFF06131C))
    ) {
        // Ikoon always sets its own tint, which otherwise defaults to K.teks. The icon is
        // therefore given the same literal as contentColor so that it matches the label.
        if (ikoon != null) { Ikoon(ikoon, Color(0xFF06131C), 20.dp); Spacer(Modifier.width(8.dp)) }
        Text(etiket, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun TweedeKnoppie(
    etiket: String, modifier: Modifier = Modifier, ikoon: Int? = null,
    kleur: Color = K.teks, onKliek: () -> Unit
) {
    // The border stays the theme's default outline. kleur only affects the icon and the label.
    OutlinedButton(
        onClick = onKliek,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(14.dp)
    ) {
        if (ikoon != null) { Ikoon(ikoon, kleur, 18.dp); Spacer(Modifier.width(8.dp)) }
        Text(etiket, color = kleur, fontSize = 15.sp)
    }
}

// ───── Invoervelde ─────

@Composable
fun Veld(
    waarde: String, opskrif: String, modifier: Modifier = Modifier,
    wenk: String = "", wagwoord: Boolean = false, numeries: Boolean = false,
    lyne: Int = 1, verander: (String) -> Unit
) {
    // The placeholder lambda is only passed when wenk is non-empty, so an empty hint shows no
    // placeholder at all. With lyne = 1 the field is single-line. With lyne = 3 it allows several
    // lines and is at least three lines tall.
    OutlinedTextField(
        value = waarde,
        onValueChange = verander,
        modifier = modifier.fillMaxWidth(),
        label = { Text(opskrif) },
        placeholder = if (wenk.isNotEmpty()) {{ Text(wenk, color = K.teksDof) }} else null,
        singleLine = lyne == 1,
        minLines = lyne,
        visualTransformation = if (wagwoord) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeries) KeyboardType.NumberPassword else KeyboardType.Text
        ),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = K.groen,
            focusedBorderColor = K.groen,
            unfocusedBorderColor = Color(0xFF2B4A60),
            focusedLabelColor = K.groen
        )
    )
}

// ───── Ry-patrone ─────

@Composable
fun SkakelRy(
    ikoon: Int? = null, naam: String, subtitel: String? = null,
    aan: Boolean, kleur: Color = K.groen, onWissel: (Boolean) -> Unit
) {
    // Tapping anywhere on the row calls onWissel(!aan), the same callback the Switch uses. For
    // example, with aan = false a tap on the label reports true. Nothing flips until the caller
    // passes the new aan back in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable { onWissel(!aan) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (ikoon != null) {
            // The icon takes kleur when the switch is on and K.teksDof when it is off, so its
            // colour follows the switch state.
            Ikoon(ikoon, if (aan) kleur else K.teksDof, 22.dp); Spacer(Modifier.width(14.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(naam, color = K.teks, fontSize = 16.sp)
            if (!subtitel.isNullOrEmpty()) Text(subtitel, color = K.teksDof, fontSize = 13.sp)
        }
        // Only the checked thumb and track colours are overridden. The unchecked look comes from
        // SwitchDefaults and the theme.
        Switch(
            checked = aan, onCheckedChange = onWissel,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = kleur
            )
        )
    }
}

@Composable
fun NavRy(
    ikoon: Int, titel: String, subtitel: String? = null, kleur: Color = K.teks, onKliek: () -> Unit
) {
    // clip comes before clickable, so the ripple stays inside the 12.dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onKliek)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon sits in a 40.dp tile tinted with kleur at 12% alpha. This matches the
        // faint-wash pattern Pil uses.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .background(kleur.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) { Ikoon(ikoon, kleur, 20.dp) }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(titel, color = K.teks, fontSize = 16.sp)
            if (!subtitel.isNullOrEmpty())
                // The subtitle is limited to two lines, with an ellipsis where it is cut. SkakelRy
                // and StandRy leave their subtitles unbounded.
                Text(subtitel, color = K.teksDof, fontSize = 13.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
        }
        // Every navigation row ends with the same chevron, whatever kleur the caller passes.
        Ikoon(R.drawable.lu_chevron_right, K.teksDof, 18.dp)
    }
}

@Composable
fun StandRy(aan: Boolean, titel: String, subtitel: String? = null) {
    // This row has no click handling. It only shows a yes or no state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both the drawable and the colour come from aan: true gives lu_circle_check in K.groen,
        // and false gives lu_circle_x in K.rooi.
        Ikoon(
            if (aan) R.drawable.lu_circle_check else R.drawable.lu_circle_x,
            if (aan) K.groen else K.rooi, 22.dp
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(titel, color = K.teks, fontSize = 15.sp)
            if (!subtitel.isNullOrEmpty()) Text(subtitel, color = K.teksDof, fontSize = 13.sp)
        }
    }
}
