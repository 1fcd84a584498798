/*
 * The frame and the cards of the native windows. WinScaffold is a window: a header bar with back,
 * title, refresh and close, a thin busy line, the money balance, dismissable error and notice
 * banners, then the window's own column. WinSheet slides a panel up from the bottom over a dimmed
 * screen. The rest are the pieces the windows fill themselves with: loader, empty state, confirm
 * dialog, card, section headings and label/value rows. Colours come from WinTheme and LD.
 */
package ru.bradatro.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The refresh button shows only with onRefresh, the balance bar only with a non-empty balance, and
 * each banner only while its text is non-null. The content column takes the height left below.
 */
@Composable
fun WinScaffold(
    title: String,
    subtitle: String? = null,
    canBack: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    busy: Boolean = false,
    balance: List<MPart> = emptyList(),
    errText: String? = null,
    onErrDismiss: () -> Unit = {},
    noticeText: String? = null,
    onNoticeDismiss: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(WinTheme.bgBrush)) {
        Row(
            Modifier.fillMaxWidth().livingBar().padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canBack) IconButton(onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = LD.gold)
            } else Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    title, color = WinTheme.goldTitle, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (!subtitle.isNullOrBlank()) Text(
                    subtitle, color = LD.dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (onRefresh != null) IconButton(onRefresh) { Icon(Icons.Filled.Refresh, "Обновить", tint = LD.gold) }
            IconButton(onClose) { Icon(Icons.Filled.Close, "Закрыть", tint = LD.gold) }
        }
        if (busy) LinearProgressIndicator(
            Modifier.fillMaxWidth().height(2.dp), color = LD.gold, trackColor = Color.Transparent,
        )
        if (balance.isNotEmpty()) WinBalanceBar(balance)
        if (errText != null || noticeText != null) Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            errText?.let { WinBanner(it, ok = false, onDismiss = onErrDismiss) }
            noticeText?.let { WinBanner(it, ok = true, onDismiss = onNoticeDismiss) }
        }
        Column(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

/** A message strip, green when ok and red otherwise; tapping it dismisses it. */
@Composable
fun WinBanner(text: String, ok: Boolean, onDismiss: () -> Unit) {
    val tone = if (ok) WinTheme.okGreen else WinTheme.danger
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(tone.copy(alpha = 0.14f))
            .border(1.dp, tone.copy(alpha = 0.6f), shape).clickable(onClick = onDismiss)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = tone, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text("✕", color = tone, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Meant as the last child of a full-screen Box, so it lies over the window. The scrim and the back
 * key dismiss it; the panel itself is WinSheetContent.
 */
@Composable
fun WinSheet(open: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(open, onDismiss)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
            Box(
                Modifier.fillMaxSize().background(Color(0x99000000))
                    .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
            )
        }
        AnimatedVisibility(open, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
            WinSheetContent(content)(this)
        }
    }
}

/** A spinner while err is null or blank, else the error with a retry button. */
@Composable
fun WinCenterLoad(err: String?, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        if (err.isNullOrBlank()) CircularProgressIndicator(color = LD.gold)
        else Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(err, color = WinTheme.danger, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            WinOutlined("Повторить", onRetry)
        }
    }
}

@Composable
fun WinEmpty(icon: String, title: String, hint: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = 40.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            title, color = WinTheme.goldLight, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
        )
        if (!hint.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(hint, color = LD.dim, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun WinConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = WinTheme.goldTitle, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold) },
        text = { Text(text, color = LD.text, fontSize = 15.sp) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = LD.gold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText, color = LD.dim) } },
        containerColor = LD.panelSolid,
    )
}

/** A rounded card over the whole width; clickable when onClick is given. */
@Composable
fun WinCard(
    borderColor: Color = WinTheme.cardBorder,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(WinTheme.cardBrush).border(1.dp, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(12.dp)
    ) { content() }
}

/** A section heading, with an optional dim note at the end (such as a count). */
@Composable
fun WinSectionHeader(title: String, trailing: String? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title, color = WinTheme.goldTitle, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f),
        )
        if (trailing != null) Text(trailing, color = LD.dim, fontSize = 12.sp)
    }
}

/** A card's title, with an optional tag pill after it. */
@Composable
fun WinSectionTitle(title: String, tag: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            title, color = WinTheme.goldTitle, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f, fill = false),
        )
        if (tag != null) Text(
            tag, color = LD.text, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(5.dp))
                .background(WinTheme.crimsonBrush).padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/** A label on the left and a value on the right in tone, with an optional small line below. */
@Composable
fun WinStatRow(label: String, value: String, tone: Color = LD.text, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = LD.dim, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(value, color = tone, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = LD.dim, fontSize = 11.sp)
    }
}

/**
 * A title line and a dim line under it. accent draws the title gold, strong bold; the second line
 * keeps to one line unless wrapValue.
 */
@Composable
fun WinRow(
    title: String,
    sub: String? = null,
    accent: Boolean = false,
    wrapValue: Boolean = false,
    strong: Boolean = false,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(
            title, color = if (accent) WinTheme.goldTitle else LD.text, fontSize = 14.sp,
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium,
        )
        if (!sub.isNullOrBlank()) Text(
            sub, color = LD.dim, fontSize = 12.sp, maxLines = if (wrapValue) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A key and its value on one line. */
@Composable
fun WinKv(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(key, color = LD.dim, fontSize = 13.sp, modifier = Modifier.weight(0.45f))
        Text(value, color = LD.text, fontSize = 13.sp, modifier = Modifier.weight(0.55f), textAlign = TextAlign.End)
    }
}

/** A small caption above a field. */
@Composable
fun WinLabel(text: String) {
    Text(text, color = LD.dim, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

@Composable
fun WinText(
    text: String,
    color: Color,
    size: TextUnit = 12.sp,
    bold: Boolean = false,
    mono: Boolean = false,
) {
    Text(
        text, color = color, fontSize = size, fontWeight = if (bold) FontWeight.Bold else null,
        fontFamily = if (mono) FontFamily.Monospace else null,
    )
}
