package com.torsalio.academy.chat

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf

/** Launches ComponentActivity, registered first as the app manifest does not declare it. */
fun launchComponentActivity(): ActivityScenario<ComponentActivity> {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    shadowOf(app.packageManager).addOrUpdateActivity(
        ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
    )
    return ActivityScenario.launch(ComponentActivity::class.java)
}
