package com.dalbera.booklibrary

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() = resetDatabase()

    @Test
    fun opensOnTheBooksScreen() {
        MyApp.settings.isFirstTimeLaunch = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val nav = activity.findNavController(R.id.nav_host_container)
        assertEquals(R.id.booksFragment, nav.currentDestination!!.id)
        val message = activity.findViewById<TextView>(R.id.tv_message)
        assertEquals(View.VISIBLE, message.visibility)
    }
}
