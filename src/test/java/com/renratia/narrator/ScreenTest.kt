/*
 * MainActivity as Android starts it, driven through its labels.
 */
package com.renratia.narrator

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renratia.narrator.bubble.BubbleService
import com.renratia.narrator.data.Store
import com.renratia.narrator.player.Voice
import com.renratia.narrator.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    private val fresh = Fresh()
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fresh).around(ui)

    private val field get() = ui.onNode(hasSetTextAction())

    @Test fun startsRightToLeftWithTheLabels() {
        for (label in listOf("حفظ", "كود جديد", "انسخ الكود", "البرومبت", "اختار")) ui.onNodeWithText(label).assertIsDisplayed()
        // Right to left: the first button of a row stands at its right end.
        val save = ui.onNodeWithText("حفظ").fetchSemanticsNode().boundsInRoot
        val copy = ui.onNodeWithText("انسخ الكود").fetchSemanticsNode().boundsInRoot
        assertTrue(save.left > copy.right)
        idleUntil { Voice.controller?.isConnected == true }
    }

    @Test fun pairCodeIsSavedRenewedAndCopied() {
        field.performTextReplacement("MYCODE77"); ui.onNodeWithText("حفظ").performClick()
        assertEquals("MYCODE77", Store.pairCode)
        field.performTextReplacement(" "); ui.onNodeWithText("حفظ").performClick()
        val fresh = Store.pairCode
        assertEquals(8, fresh.length); field.assertTextEquals(fresh)
        ui.onNodeWithText("كود جديد").performClick()
        assertNotEquals(fresh, Store.pairCode); field.assertTextEquals(Store.pairCode)
        ui.onNodeWithText("انسخ الكود").performClick()
        val clip = ui.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(Store.pairCode, clip.getItemAt(0).text.toString())
    }

    @Test fun promptShowsTheStoredCode() {
        Store.pairCode = "PROMPT42"
        ui.onNodeWithText("البرومبت").performClick()
        ui.onNodeWithText("PROMPT42", substring = true).assertIsDisplayed()
        ui.onNodeWithText("تم").performClick()
        ui.onAllNodesWithText("PROMPT42", substring = true).assertCountEquals(0)
    }

    @Test fun readingAppsDialogStoresTheCheckedLauncherApps() {
        val pm = shadowOf(fresh.app.packageManager)
        for ((pkg, label) in listOf("org.books" to "Books", "org.comics" to "Comics")) {
            val cn = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label
            pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        Store.readingApps = setOf("org.comics")
        ui.onNodeWithText("اختار").performClick()
        ui.onNodeWithText("تطبيقات القراءة").assertIsDisplayed()
        ui.onNodeWithText("Books").performClick()
        ui.onNodeWithText("تم").performClick()
        assertEquals(setOf("org.books", "org.comics"), Store.readingApps)
    }

    @Test fun hiddenBubbleCanBeShownAgain() {
        ui.onAllNodesWithText("إظهار البابل").assertCountEquals(0)
        Store.bubbleHidden = true
        ui.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        ui.onNodeWithText("إظهار البابل").performClick()
        assertEquals(false, Store.bubbleHidden)
        ui.onAllNodesWithText("إظهار البابل").assertCountEquals(0)
    }

    @Test fun permissionsCardAsksUntilAllAnsweredAndStopsObserving() {
        val act = ui.activity
        ui.onNodeWithText("تفعيل البابل").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(act).nextStartedActivity.action)
        ui.onNodeWithText("السماح بالإشعارات").performClick()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
        val bubble = ComponentName(act, BubbleService::class.java).flattenToString()
        Settings.Secure.putString(act.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.A:$bubble")
        shadowOf(fresh.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ui.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        for (gone in listOf("الأذونات", "تفعيل البابل", "السماح بالإشعارات")) ui.onAllNodesWithText(gone).assertCountEquals(0)
        // Once the screen leaves composition its observer is gone from the lifecycle.
        val observers = (act.lifecycle as LifecycleRegistry).observerCount
        ui.runOnUiThread { act.setContent {} }
        ui.waitForIdle()
        assertEquals(observers - 1, (act.lifecycle as LifecycleRegistry).observerCount)
    }
}
