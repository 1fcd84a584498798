/*
 * Tests the hero window, opened by tapping the hero's name: its tabs, saving the profile and
 * summoning a pet. posts() picks the hero API POSTs by form action. tapNth taps the i-th node with
 * a given text, which is needed for buttons repeated on each pet row.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HeroTest : AppTest() {
    private fun posts(a: String) = stand.server.log.filter { it.path == "/api/m/hero.php" && it.method == "POST" && it.form["action"] == a }
    private fun tapNth(t: String, i: Int) = rule.onAllNodes(hasText(t), true)[i].performClick()

    private fun openHero() {
        signIn(); waitText("Ратибор")
        tap("Ратибор")
        waitText("Сила")
    }

    @Test fun theAvatarOpensTheHeroWindowAndItsTabsLoad() {
        openHero()
        tap("Достижения"); waitText("При оружии")
        tap("Питомцы"); waitText("Рыжий лис")
        tap("Комбо"); waitText("Удар в голову + Удар в корпус")
        // The window loads skills first, then one request per tab in the order tapped.
        assertEquals(listOf("skills", "achievement", "pets", "combo"),
            stand.server.log.filter { it.path == "/api/m/hero.php" }.map { it.query["mode"] })
    }

    @Test fun savedProfileIsWhatTheServerGivesBack() {
        openHero()
        tap("Анкета"); waitText("О СЕБЕ")
        type("Имя", "Ратибор Смелый"); type("Город", "Новгород")
        tap("Сохранить")
        waitText("Сохранить анкету?")
        // The last "Сохранить" is the confirmation's.
        rule.onAllNodes(hasText("Сохранить"), true).onLast().performClick()
        tap("Анкета сохранена")  // the notice goes
        assertEquals("profile", posts("save_profile").single().form["mode"])
        tap("Навыки"); waitText("Сила")
        // The profile is read again after switching tabs, so the values shown come back from the
        // server.
        tap("Анкета"); waitText("Новгород")
        assertTrue(rule.onAllNodes(hasText("Ратибор Смелый"), true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun aHungryPetIsRefusedUntilItHasRested() {
        openHero()
        tap("Питомцы"); waitText("Серый волк")
        // Index 1 is the second pet row's button, the one for Серый волк.
        tapNth("Призвать", 1)
        waitText("Серый волк голоден")
        tapNth("Отдых", 1)
        waitText("Серый волк отдохнул")
        tapNth("Призвать", 1)
        waitText("Серый волк призван")
        waitText("Активен")
        // The puton posts come before the rest post in the list; all three name pet 2.
        assertEquals(listOf("2", "2", "2"), (posts("pet_puton") + posts("pet_rest")).map { it.form["pet_id"] })
    }
}
