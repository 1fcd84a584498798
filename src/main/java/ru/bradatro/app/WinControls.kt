/*
 * The controls of the native windows: the outlined button (its label or spinner is
 * WinOutlinedContent), chips, the tab row (its cells are WinTabsItem), text and search fields, a
 * −/+ stepper, the money balance row (its cells are WinBalanceBarItemContent), the framed item
 * icon and the durability bar. Colours come from WinTheme and LD.
 */
package ru.bradatro.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An outlined button in gold, or red when danger. While busy it shows a spinner and takes no
 * clicks; a disabled one is dimmed.
 */
@Composable
fun WinOutlined(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    busy: Boolean = false,
    enabled: Boolean = true,
    height: Dp = 44.dp,
) {
    val tone = if (danger) WinTheme.danger else LD.gold
    val on = enabled && !busy
    OutlinedButton(
        onClick, modifier.height(height), enabled = on, shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = tone, disabledContentColor = tone.copy(alpha = 0.45f)),
        border = BorderStroke(1.2.dp, tone.copy(alpha = if (on) 0.9f else 0.4f)),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) { WinOutlinedContent(busy, danger, label)(this) }
}

/** A small pill. on highlights it in gold; tint colours its text and border. */
@Composable
fun WinChip(text: String, on: Boolean = false, tint: Color? = null, onClick: (() -> Unit)? = null) {
    val c = tint ?: if (on) WinTheme.goldLight else LD.dim
    val shape = RoundedCornerShape(50)
    Box(
        Modifier.clip(shape).background(if (on) LD.gold.copy(alpha = 0.18f) else Color(0x14FFFFFF))
            .border(1.dp, if (on) LD.gold else c.copy(alpha = 0.6f), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(text, color = c, fontSize = 12.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
    }
}

/** A scrolling row of tab chips; tapping one passes its id to onSelect. */
@Composable
fun WinTabs(tabs: List<MTab>, active: String, onSelect: (String) -> Unit) {
    val cell = WinTabsItem(tabs, active) { WinTabSelect(onSelect, it)() }
    LazyRow(
        Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(tabs.size, contentType = WinTabContentType(WinTabsNoContentType, tabs)) { cell(this, it) }
    }
}

@Composable
internal fun winFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LD.text, unfocusedTextColor = LD.text,
    focusedContainerColor = WinTheme.cardBot, unfocusedContainerColor = WinTheme.cardBot,
    focusedBorderColor = LD.gold, unfocusedBorderColor = WinTheme.cardBorder, cursorColor = LD.gold,
    focusedPlaceholderColor = LD.dim, unfocusedPlaceholderColor = LD.dim,
)

/** A full-width field; a multi-line one shows maxLines rows. */
@Composable
fun WinTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    maxLines: Int = 1,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        minLines = if (singleLine) 1 else maxLines,
        shape = RoundedCornerShape(10.dp),
        colors = winFieldColors(),
    )
}

@Composable
fun WinSearch(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value, onValueChange, modifier,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = LD.dim) },
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = winFieldColors(),
    )
}

/** − value + within min..max. */
@Composable
fun WinStepper(value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        WinOutlined("−", { onChange(value - 1) }, Modifier.width(44.dp), enabled = value > min, height = 36.dp)
        Text(
            value.toString(), color = LD.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, modifier = Modifier.widthIn(min = 48.dp),
        )
        WinOutlined("+", { onChange(value + 1) }, Modifier.width(44.dp), enabled = value < max, height = 36.dp)
    }
}

/** The window's money, one WinMoney a cell, on the bar background. */
@Composable
fun WinBalanceBar(parts: List<MPart>) {
    val cell = WinBalanceBarItemContent(parts)
    LazyRow(
        Modifier.fillMaxWidth().livingBar(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        items(parts.size, contentType = WinBalanceBarContentType(WinBalanceBarNoContentType, parts)) { cell(this, it) }
    }
}

/**
 * An item's image in a frame of its quality colour (quality is the item's hex colour), with the
 * count in a corner when above one and an optional caption strip along the bottom.
 */
@Composable
fun WinIcon(
    img: String,
    quality: String = "",
    size: Dp = 46.dp,
    qty: Int = 1,
    stars: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier.size(size).clip(shape).background(WinTheme.cardBrush)
            .border(1.5.dp, if (quality.isBlank()) WinTheme.cardBorder else winQColor(quality), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        NetImage(img, Modifier.fillMaxSize().padding(3.dp))
        if (qty > 1) Text(
            qty.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomEnd).clip(RoundedCornerShape(topStart = 5.dp))
                .background(Color(0xD9120B06)).padding(horizontal = 4.dp),
        )
        if (stars != null) Text(
            stars, color = WinTheme.goldLight, fontSize = 9.sp, textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xB3120B06)),
        )
    }
}

/** Durability: a short bar, green above half, amber above a quarter, red below, and "dur/max". */
@Composable
fun WinDurBar(dur: Int, max: Int) {
    val f = if (max > 0) (dur.toFloat() / max).coerceIn(0f, 1f) else 0f
    val c = if (f > 0.5f) WinTheme.okGreen else if (f > 0.25f) WinTheme.warnAmber else WinTheme.danger
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(56.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xAA100A05))) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(f).background(c))
        }
        Text(" $dur/$max", color = LD.dim, fontSize = 10.sp)
    }
}
