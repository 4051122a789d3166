package com.galrono.voice

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.galrono.voice.ui.screens.admin.AttendanceManagementScreen
import com.galrono.voice.ui.screens.admin.PayrollReportScreen
import com.galrono.voice.viewmodels.AttendanceViewModel
import com.galrono.voice.viewmodels.AuthViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScratchH8Attendance {
    val rule = createComposeRule()
    @get:Rule val chain: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(object : org.junit.rules.ExternalResource() {
        override fun before() {
            val ctx = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(android.content.ComponentName(ctx, androidx.activity.ComponentActivity::class.java))
        }
    }).around(rule)

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { texts(it) }

    @Test fun run() {
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document("admin1").set(mapOf("uid" to "admin1", "role" to "admin", "email" to "a@x.com"))
        db.collection("users").document("staff1").set(mapOf("uid" to "staff1", "role" to "staff", "storeId" to "admin1", "nickname" to "Ravi", "monthlySalary" to 30000.0))
        val payload = Base64.encodeToString("""{"sub":"admin1","email":"a@x.com","name":"Admin"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h.$payload.s", null))
        shadowOf(Looper.getMainLooper()).idle()
        val vm = AttendanceViewModel(ApplicationProvider.getApplicationContext<Application>())
        var screen by androidx.compose.runtime.mutableStateOf("attendance")
        rule.setContent {
            if (screen == "attendance") AttendanceManagementScreen({}, {}, "admin", vm, true)
            else PayrollReportScreen({}, vm, AuthViewModel())
        }
        rule.waitForIdle()
        println("== A1 " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        rule.onAllNodes(hasText("Half Day") and hasClickAction())[0].performClick()
        rule.waitForIdle()
        println("== A2 " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        val month = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())
        vm.markAttendance("staff1", "Present", date = "$month-01")
        vm.markAttendance("staff1", "Absent", date = "$month-02")
        rule.waitForIdle()
        vm.markAttendance("staff1", "Present", 500.0, "advance", date = "$month-01")
        rule.waitForIdle()
        println("== A3 " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        println("== earnings ${vm.staffEarnings.value} total ${vm.totalPayable.value} counts P${vm.presentCount.value} H${vm.halfDayCount.value} A${vm.absentCount.value}")
        screen = "payroll"
        rule.waitForIdle()
        println("== P1 " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        rule.onAllNodes(hasText("DEDUCTIONS") and hasClickAction())[0].performClick()
        rule.waitForIdle()
        rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println("== P2 " + texts(it)) }
        rule.onAllNodes(hasText("Reason: advance", substring = true) and hasClickAction())[0].performClick()
        rule.waitForIdle()
        rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println("== P3 " + texts(it)) }
        rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("200")
        rule.onAllNodes(hasText("UPDATE") and hasClickAction())[0].performClick()
        rule.waitForIdle()
        println("== earnings after update ${vm.staffEarnings.value}")
        rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println("== P4 " + texts(it)) }
        screen = "attendance"
        rule.waitForIdle()
        rule.onAllNodes(hasText("Ravi") and hasClickAction()).fetchSemanticsNodes().size.let { println("== ravi clickable $it") }
    }
}
