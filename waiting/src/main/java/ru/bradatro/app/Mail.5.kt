/*
 * Renders one mail letter as a scrollable parchment card, with an optional attachment panel below
 * it and a pinned bar of action buttons at the bottom. The letter's flags pick the layout. The
 * system flag hides the sender link, Reply and Return. The cod flag swaps Take for Pay. The item
 * and money fields decide whether an attachment panel and take buttons appear. Every user action
 * goes out through the callbacks. The only state kept here is whether the delete confirmation
 * dialog is open.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One formatter shared by every letter view, using Russian month names and the device's default
 * time zone.
 */
private val dateFmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))

/** Просмотр одного письма с вложением и кнопками действий. */
@Composable
fun LetterView(
    l: MLetter,
    enabled: Boolean,
    onSenderClick: (String) -> Unit,
    onItemClick: (Int, Int) -> Unit,
    onHtmlLink: (String) -> Unit,
    onDecide: (remove: Boolean) -> Unit,
    onPay: () -> Unit,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onReply: () -> Unit,
) {
    // Set only by the Delete button; cleared by every dialog exit, so the dialog closes before
    // onDelete runs.
    var confirmDel by remember { mutableStateOf(false) }

    // The scrolling column takes weight(1f), so it gets whatever height the button bar leaves over
    // and the buttons stay visible however long the letter is.
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The letter card holds subject, sender line, body and retention text; the attachment
            // is drawn as a separate card after it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFFFFF4D6), Color(0xFFEBD49A))))
                    .border(2.dp, Color(0xFF9A6A22), RoundedCornerShape(16.dp)),
            ) {
                // Заголовок темы
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color(0xFFA5231A), Color(0xFF6E120C))))
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    // A blank or whitespace-only subject shows a placeholder instead of an empty
                    // header bar.
                    Text(l.subject.ifBlank { "Без темы" }, color = Color(0xFFFFE7A0), fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                }

                // Отправитель + дата
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // System letters get a fixed label with no level; other letters show sender
                    // name and level.
                    Text(
                        if (l.system) "Системное сообщение" else "От: ${l.from} [${l.fromLevel}]",
                        modifier = Modifier.weight(1f).let {
                            // The click handler is attached only for non-system letters, so the
                            // sender callback never fires for a system message.
                            if (l.system) it else it.clickable { onSenderClick(l.from) }
                        },
                        color = Color(0xFF6E4A1C), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                    // l.time is treated as seconds and multiplied by 1000 to get the milliseconds
                    // Date expects, e.g. 1_700_000_000 becomes 1_700_000_000_000.
                    Text(dateFmt.format(Date(l.time * 1000)), color = Color(0xFF8A6A40), fontSize = 12.sp)
                }
                // A 1dp divider in a translucent shade of the card's border colour.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x559A6A22)))

                // Тело письма
                Box(Modifier.padding(14.dp)) {
                    // A blank body is replaced by a small italic HTML snippet, so RichText always
                    // gets markup; links in the body go to onHtmlLink.
                    RichText(if (l.html.isBlank()) "<i>Письмо без текста</i>" else l.html, Color(0xFF2E1F0E), onHtmlLink)
                }
                // l.rest is shown as given, without any formatting.
                Text("Хранится ещё: ${l.rest}", color = Color(0xFF8A6A40), fontSize = 11.sp,
                    modifier = Modifier.padding(start = 14.dp, bottom = 10.dp))
            }

            // Вложение
            if (l.item != null || l.money != null) {
                // Shown when either an item or money is attached; a letter can carry both, and
                // then both rows appear.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.verticalGradient(listOf(Color(0xFF2E2216), Color(0xFF221710))))
                        .border(1.dp, Color(0xFF6E4F2A), RoundedCornerShape(16.dp)),
                ) {
                    Box(Modifier.fillMaxWidth()
                            .background(Brush.verticalGradient(listOf(Color(0xFFA5231A), Color(0xFF6E120C))))
                            .padding(horizontal = 0.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                            // Cash-on-delivery letters get a different heading, since the
                            // attachment has to be paid for before it can be taken.
                            Text(
                                if (l.cod) "Посылка с наложенным платежом" else "Вложение",
                                color = Color(0xFFFFE7A0), fontSize = 15.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                            )
                    }
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    l.item?.let { item ->
                        val rarity = qColor(item.color)
                        // The rarity colour from qColor is used three times: a 70% alpha row
                        // border, a full-strength frame round the icon, and the title colour.
                        // Tapping the row passes both item.id and item.items_id.
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(Color(0x40000000))
                                .border(1.dp, rarity.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                                .clickable { onItemClick(item.id, item.items_id) }.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
                                    .background(Brush.radialGradient(listOf(Color(0xFF4A3520), Color(0xFF140E08))))
                                    .border(1.5.dp, rarity, RoundedCornerShape(10.dp)),
                                contentAlignment = Alignment.Center) {
                                // With an empty img string, the 56dp frame is drawn with nothing
                                // inside it.
                                if (item.img.isNotEmpty()) GameImg(item.img, Modifier.size(50.dp))
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                // Long titles wrap to at most two lines and then end in an
                                // ellipsis, so the count line stays in view.
                                Text(item.title, color = rarity, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis, maxLines = 2)
                                Text("× ${item.cnt}", color = LD.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // For a cod letter the first line is the payment sum. A second, orange line
                    // adds the amount to pay including commission, taken from payCoins and pay
                    // rather than coins and amount.
                    l.money?.let { m ->
                        MoneyLine(if (l.cod) "Сумма платежа" else "Деньги", m.coins, m.amount, m.img)
                        if (l.cod) MoneyLine("К оплате (с комиссией)", m.payCoins, m.pay, m.img, Color(0xFFFF9E52))
                    }
                    }
                }
            }
        }

        // Кнопки действий
        val hasAccept = !l.cod && (l.item != null || l.money != null)
        // hasAccept needs an attachment and no cod, so it and the l.cod branch never both hold. A
        // letter with neither gets no first button row.
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                hasAccept -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the gold buttons take the enabled flag; the outlined buttons get no
                    // enabled argument.
                    GoldButton("Забрать", { onDecide(false) }, Modifier.weight(1f), enabled)
                    // onDecide(true) asks for the letter to be removed after its attachment is
                    // taken; plain Take passes false.
                    MailOutlined("Забрать и удалить", Modifier.weight(1f)) { onDecide(true) }
                }
                l.cod -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    GoldButton("Оплатить", onPay, Modifier.weight(1f), enabled)
                    // A system cod letter offers only Pay, with no Return.
                    if (!l.system) MailOutlined("Вернуть", Modifier.weight(1f), false, onBack)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Example: a system letter holding money but no cod shows Take and
                // Take-and-delete, with no Reply and no Delete.
                if (!l.system) MailOutlined("Ответить", Modifier.weight(1f), false, onReply)
                // Delete appears only on letters with nothing to take or pay. It opens the
                // confirmation dialog instead of calling onDelete directly.
                if (!hasAccept && !l.cod) MailOutlined("Удалить", Modifier.weight(1f), true) { confirmDel = true }
            }
        }
    }

    // Подтверждение удаления
    if (confirmDel) {
        // Outside taps and the dismiss button only close the dialog. The confirm button closes it
        // and then calls onDelete. The question quotes the raw subject, not the blank-subject
        // placeholder.
        AlertDialog(
            onDismissRequest = { confirmDel = false },
            confirmButton = { TextButton(onClick = { confirmDel = false; onDelete() }) { } },
            dismissButton = { TextButton(onClick = { confirmDel = false }) { } },
            text = { Text("Удалить письмо «${l.subject}»?", color = LD.text, fontSize = 16.sp) },
            containerColor = LD.panel,
        )
    }
}
