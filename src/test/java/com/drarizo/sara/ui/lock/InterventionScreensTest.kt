/*
 * Launches the intervention, cleanup and shield activities with hand-built intents and checks the
 * text they show, the intents they start and when they finish. ActivityScenario is used when a
 * test only interacts inside a use block. Robolectric.buildActivity is used when the test must
 * drive pause and resume itself, so the activity can recheck whether the target package is still
 * installed. Started intents are taken one at a time from the application or activity shadow, so
 * assertions have to follow the order of the clicks.
 */
package com.drarizo.sara.ui.lock

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.admin.SaraDeviceAdminReceiver
import com.drarizo.sara.installTestPackage
import com.drarizo.sara.security.core.InterventionHold
import com.drarizo.sara.security.core.InterventionHoldStore
import com.drarizo.sara.settings.SaraSettingsStore
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The intervention, cleanup and shield screens, opened with the intents the app sends them. */
@RunWith(AndroidJUnit4::class)
class InterventionScreensTest {
    /**
     * Empty rule: each test launches its own activity, and the rule finds whichever Compose
     * content is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val target = "com.evil.flashlight"

    /**
     * Boolean extras stay Booleans, and everything else is stored as a String, so extras like
     * "extra_admin_hardened" keep their type.
     */
    private inline fun <reified A : Activity> intent(vararg extras: Pair<String, Any>) = Intent(context, A::class.java).apply {
        extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else putExtra(key, value.toString()) }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * nextStartedActivity removes the intent it returns, so each call checks the next started
     * intent in order. Comparing one list shows all four fields in a single failure message.
     */
    private fun assertStarted(action: String?, className: String?, data: String?, summary: String?) {
        val started = shadowOf(context).nextStartedActivity
        assertEquals(listOf(action, className, data, summary),
            listOf(started.action, started.component?.className, started.dataString, started.getStringExtra("extra_summary")))
        // A started intent with an explicit component must also carry the target package.
        if (className != null) assertEquals(target, started.getStringExtra("extra_package_name"))
    }

    @Test
    fun noRootInterventionUninstallsShieldsAndLocksFromItsExtras() {
        installTestPackage(target, "Fener")
        // Marks the admin receiver as active, which the lock button is then expected to use.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(context, SaraDeviceAdminReceiver::class.java))
        ActivityScenario.launch<NoRootInterventionActivity>(intent<NoRootInterventionActivity>(
            "extra_package_name" to target, "extra_app_name" to "Fener", "extra_admin_hardened" to true,
        )).use {
            compose.onNodeWithText("Fener riskli bulundu. Kök erişimi olmadan kullanıcı onaylı kaldırma gerekiyor.").assertExists()
            click("Kaldirma ekranini ac")
            assertStarted(Intent.ACTION_DELETE, null, "package:$target", null)
            // The uninstall click is expected to record a start time in the hold preferences.
            val hold = context.getSharedPreferences("sara_intervention_hold", 0)
            assertTrue(hold.getLong("uninstall_flow_started_at", 0) > 0)
            click("Hedef uygulama detaylarini ac")
            assertStarted(null, ShieldLockActivity::class.java.name, null, "$target için kalkan doğrulaması gerekli.")
            click("Cihaz yöneticisi iznini kaldır")
            assertTrue(context.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
        }
    }

    @Test
    fun noRootInterventionFromTheHoldClosesOnceThePackageIsGone() {
        installTestPackage(target, "Fener")
        // The hold carries the package and app name, so this activity is launched with no extras
        // at all.
        InterventionHoldStore(context).save(InterventionHold(target, "Fener", "", false))
        val controller = Robolectric.buildActivity(NoRootInterventionActivity::class.java).setup()
        compose.onNodeWithText("Fener riskli bulundu. Kök erişimi olmadan kullanıcı onaylı kaldırma gerekiyor.").assertExists()
        shadowOf(context.packageManager).removePackage(target)
        // The pause and resume cycle makes the activity recheck the package. With the package
        // gone, the hold is cleared and the activity finishes.
        controller.pause().resume()
        assertNull(InterventionHoldStore(context).current())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun threatInterventionOpensTheUninstallerOrTheShield() {
        ActivityScenario.launch<NoRootThreatInterventionActivity>(intent<NoRootThreatInterventionActivity>(
            "extra_package_name" to target, "extra_app_name" to "Fener",
        )).use {
            compose.onNodeWithText("Fener uygulaması no-root korumada kaldırma onayı bekliyor.").assertExists()
            click("Uygulamayı kaldır")
            assertStarted(Intent.ACTION_DELETE, null, "package:$target", null)
            click("Shield PIN ile aç")
            assertStarted(null, ShieldLockActivity::class.java.name, null, "Fener için şifreli müdahale gerekli.")
        }
    }

    @Test
    fun threatInterventionClosesOnceTheAppIsGoneOrTheShieldUnlocks() {
        installTestPackage(target, "Fener")
        val extras = intent<NoRootThreatInterventionActivity>("extra_package_name" to target)
        val unlocked = Robolectric.buildActivity(NoRootThreatInterventionActivity::class.java, extras).setup()
        // The shield is started for a result from the activity itself, so the activity's shadow
        // captures it and receives the answer.
        fun shieldAnswers(resultCode: Int) {
            click("Shield PIN ile aç")
            val shield = shadowOf(unlocked.get()).nextStartedActivityForResult.intent
            assertEquals(ShieldLockActivity::class.java.name, shield.component?.className)
            shadowOf(unlocked.get()).receiveResult(shield, resultCode, null)
        }
        // A cancelled shield leaves the screen open. Only RESULT_OK finishes it.
        shieldAnswers(Activity.RESULT_CANCELED)
        assertFalse(unlocked.get().isFinishing)
        shieldAnswers(Activity.RESULT_OK)
        assertTrue(unlocked.get().isFinishing)
        // A fresh instance stays open across resume while the package is installed, and finishes
        // on the first resume after removal.
        val removed = Robolectric.buildActivity(NoRootThreatInterventionActivity::class.java, extras).setup()
        removed.pause().resume()
        assertFalse(removed.get().isFinishing)
        shadowOf(context.packageManager).removePackage(target)
        removed.pause().resume()
        assertTrue(removed.get().isFinishing)
    }

    @Test
    fun cleanupSuccessNamesTheAppAndCloses() {
        ActivityScenario.launch<CleanupSuccessActivity>(intent<CleanupSuccessActivity>("extra_app_name" to "Fener")).use {
            compose.onNodeWithText("Fener temizlendi").assertExists()
            click("Kapat")
            it.onActivity { activity -> assertTrue(activity.isFinishing) }
        }
    }

    @Test
    fun shieldLockReturnsOkOnlyForTheRightPassword() {
        // Sets the password before launch, so the shield checks typed input against it.
        SaraSettingsStore(context).setInitialShieldPassword("2468")
        ActivityScenario.launchActivityForResult<ShieldLockActivity>(intent<ShieldLockActivity>()).use {
            // The password field is found as the only node that accepts text input.
            compose.onNode(hasSetTextAction()).performTextInput("1357")
            click("Kilidi Aç")
            compose.onNodeWithText("Parola doğrulanamadı.").assertExists()
            // Replacement discards the wrong input. Typing with performTextInput again would add
            // to it.
            compose.onNode(hasSetTextAction()).performTextReplacement("2468")
            click("Kilidi Aç")
            // it.result is only available because the activity was launched for a result, and the
            // code must be RESULT_OK.
            assertEquals(Activity.RESULT_OK, it.result.resultCode)
        }
    }
}
