/*
 * Exercises the mail window: the inbox list, reading a letter, taking an attachment, sending,
 * paying for or returning a parcel, deleting and replying. Each test opens the inbox through the
 * menu and waits for the letter counter, so the list is loaded before any tap. Outcomes are then
 * checked in the server's world: mail boxes, the hero's bag and balance, and the logged POST
 * forms. Balances are read back from the server's hero after each action rather than from the
 * screen.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MailTest : AppTest() {
    /**
     * Both heroes are getters so every check sees the server's current state.
     */
    private val hero get() = world.accounts[0].hero
    private val mira get() = world.accounts[1].hero

    private fun openMail() {
        signIn(); waitText("Ратибор")
        tap("Меню"); tap("Почта")
        // The counter is the sign that the list has loaded; deleting or returning a letter lowers
        // it to 2.
        waitText("Писем: 3 из 100")
    }

    @Test fun inboxListsLettersAndALetterShowsItsAttachments() {
        openMail()
        assertTrue(shown("Привет!") && shown("Лук на продажу"))
        tap("Награда за задание")
        waitText("Вложение"); waitText("Амулет удачи")
        assertTrue(shown("Системное сообщение") && shown("Забрать и удалить"))
        // The read flag is cleared on the server after the letter opens, so the test polls until
        // no unread copy remains.
        rule.waitUntil(5_000) { world.mailBox(hero).none { it.subject == "Награда за задание" && it.unread } }
    }

    @Test fun takingTheAttachmentMovesTheItemIntoTheBag() {
        openMail()
        tap("Награда за задание"); waitText("Амулет удачи")
        tap("Забрать")
        waitText("Ценности получены")
        assertTrue(hero.bag.any { it.title == "Амулет удачи" })
        // The balance read back after taking the letter's valuables; the tolerance allows for
        // floating-point money.
        assertEquals(1770.5, hero.money, 0.001)
        val letter = world.mailBox(hero).first { it.subject == "Награда за задание" }
        // The letter survives, but its item is detached once it has been taken.
        assertNull(letter.item)
        tap("Награда за задание"); waitText("Хранится ещё")
        // After taking, the reopened letter shows only its storage note, and the attachment rows
        // may take a while to disappear, hence the longer wait.
        rule.waitUntil(15_000) { !(shown("Амулет удачи") || shown("Вложение")) }
    }

    @Test fun aSentLetterReachesTheAddresseesBox() {
        openMail()
        tap("Написать письмо")
        type("Введите ник…", "Мирослава"); type("Без темы", "Встреча"); type("Текст письма…", "Жду у ворот")
        // The money field is found by its "0" label, and a comma is typed on purpose: "1,5" must
        // reach the server as "1.5".
        type("0", "1,5")
        val potion = hero.bag.first { it.title == "Зелье лечения" }
        gone("рюкзака (0)") // the attach button waits for the bag
        tap("Прикрепить предмет"); tap("Зелье лечения"); waitText("Убрать")
        tap("Отправить письмо")
        waitText("Письмо для Мирослава отправлено")
        // The last mail POST holds the form that was actually sent.
        val sent = stand.server.log.last { it.method == "POST" && it.path == "/api/m/mail.php" }.form
        // Example: money "1,5" typed above arrives as "1.5", the potion's id as artifact_id, and n
        // as "1".
        assertEquals(listOf("1.5", "${potion.id}", "1"), listOf(sent["money"], sent["artifact_id"], sent["n"]))
        // single fails if the addressee's box holds anything but this one letter.
        val l = world.mailBox(mira).single()
        assertEquals(listOf("Встреча", "Жду у ворот", "Ратибор", "Зелье лечения"), listOf(l.subject, l.text, l.from, l.item?.title))
        assertEquals(1370.5, hero.money, 0.001)
    }

    @Test fun aLetterWithoutAnAddresseeIsNotSent() {
        openMail()
        tap("Написать письмо")
        // Only the text is filled, so the form must refuse before any POST is made.
        type("Текст письма…", "Кому-нибудь")
        tap("Отправить письмо")
        waitText("Укажите ник получателя")
        assertTrue(stand.server.log.none { it.method == "POST" && it.path == "/api/m/mail.php" })
    }

    @Test fun theBridgeOpensTheFormAddressed() {
        signIn(); waitText("Ратибор")
        (page("LDApp") as WebBridge).win("mail", """{"nick":"Мирослава"}""")
        waitText("НОВОЕ ПИСЬМО")
        assertTrue(shown("Мирослава"))
    }

    @Test fun payingAParcelTakesTheMoneyAndLeavesAPlainLetter() {
        openMail()
        tap("Лук на продажу"); waitText("Посылка с наложенным платежом")
        tap("Оплатить")
        waitText("Посылка оплачена")
        assertEquals(1220.5, hero.money, 0.001)
        val l = world.mailBox(hero).first { it.subject == "Лук на продажу" }
        // A paid parcel becomes a plain letter: the cash-on-delivery flag is cleared and its money
        // set to zero, while the bow stays attached.
        assertTrue(!l.cod && l.money == 0.0 && l.item?.title == "Лук охотника")
        // The 300 paid arrives in the sender's box as the money of her only letter.
        assertEquals(300.0, world.mailBox(mira).single().money, 0.001)
        tap("Лук на продажу"); waitText("Вложение")
        // After paying, the letter offers only taking the item, not paying again.
        assertTrue(shown("Забрать") && !shown("Оплатить"))
    }

    @Test fun returningAParcelSendsItBackToTheSender() {
        openMail()
        tap("Лук на продажу"); tap("Вернуть")
        waitText("Посылка возвращена отправителю"); waitText("Писем: 2 из 100")
        assertFalse(shown("Лук на продажу"))
        assertTrue(world.mailBox(hero).none { it.subject == "Лук на продажу" })
        assertEquals("Лук охотника", world.mailBox(mira).single().item?.title)
        // Returning leaves the balance at 1520.5, so the hero pays nothing for a return.
        assertEquals(1520.5, hero.money, 0.001)
    }

    @Test fun deletingALetterAsksFirstThenRemovesIt() {
        openMail()
        tap("Привет!"); tap("Удалить")
        waitText("Удалить письмо «Привет!»?")
        tap("Отмена")
        // Waiting for the dialog to close before checking proves that "Отмена" sent nothing.
        rule.waitUntil(5_000) { !shown("Удалить письмо") }
        assertTrue(world.mailBox(hero).any { it.subject == "Привет!" })
        tap("Удалить"); waitText("Удалить письмо «Привет!»?")
        // The letter and the dialog both have an "Удалить" button, so the click is limited to the
        // one inside the dialog.
        rule.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        waitText("Письмо удалено"); waitText("Писем: 2 из 100")
        assertTrue(world.mailBox(hero).none { it.subject == "Привет!" })
        // Deletion goes to area_post.php rather than the mail API.
        assertEquals("delete", stand.server.log.last { it.path == "/area_post.php" }.p("action"))
    }

    @Test fun replyOpensTheFormAddressedToTheSender() {
        openMail()
        tap("Привет!"); tap("Ответить")
        waitText("НОВОЕ ПИСЬМО")
        // Only editable nodes are matched, so the nick must sit in the addressee field, not merely
        // in the quoted letter.
        assertTrue(rule.onAllNodes(hasSetTextAction() and hasText("Мирослава")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(shown("Отправить письмо"))
    }
}
