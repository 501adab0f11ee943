/*
 * Robolectric tests of two info screens reached through MainActivity's nav graph: the about
 * sheet's rows and the intents they start, and the FAQ list opening a question to show its answer.
 */
package com.dalbera.booklibrary

import android.content.Intent
import android.os.Looper
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.findNavController
import app.feedback.SheetIds
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutFaqTest {
    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards lets the navigation's fragment transaction and layout finish before views are
     * read.
     */
    private fun open(destination: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findNavController(R.id.nav_host_container).navigate(destination)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun aboutSheetShowsItsRowsAndEachStartsItsIntent() {
        val activity = open(R.id.aboutFragment)
        val items = activity.requireViewById<LinearLayout>(SheetIds.itemsContainer)
        // Only LinearLayout children count as rows, so other views in the container are skipped;
        // each row's label is its last child.
        val rows = (0 until items.childCount).map { items.getChildAt(it) }.filterIsInstance<LinearLayout>()
        val labels = rows.map { (it.getChildAt(it.childCount - 1) as TextView).text.toString() }
        assertEquals(listOf(activity.getString(R.string.share_the_app), activity.getString(R.string.about_page_telegram),
            activity.getString(R.string.sheet_email_label), activity.getString(R.string.sheet_rate_label)), labels.take(4))
        assert(labels[4].startsWith("Image Credits"))
        assertEquals("Version 1.0.139", labels[5])
        // Only the first four rows are checked for an icon in child 0.
        rows.take(4).forEach { assertNotNull((it.getChildAt(0) as ImageView).drawable) }

        // Each click is followed by nextStartedActivity, which takes the oldest started intent off
        // the queue, so started[i] belongs to row i.
        val started = rows.take(4).map { it.performClick(); shadowOf(activity.application).nextStartedActivity }
        // The share row and the second row start choosers, so their real intents sit in
        // EXTRA_INTENT, while the email and rating rows start their intents directly.
        val shared = started[0].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("http://telegram.me/exampledeveloper",
            started[1].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        assertEquals(Intent.ACTION_SENDTO, started[2].action)
        assertArrayEquals(arrayOf("developer@mail.example"), started[2].getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("market://details?id=com.example.booklibrary", started[3].dataString)
    }

    @Test
    fun faqShowsFiveQuestionsAndAQuestionOpensItsAnswer() {
        val activity = open(R.id.faqFragment)
        val list = activity.requireViewById<ExpandableListView>(R.id.lvExp)
        // Groups start collapsed, so the list's children are just the five question rows.
        val questions = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf(R.string.question_limit, R.string.question_cover, R.string.question_edit_genre,
            R.string.question_cant_find_books, R.string.question_cant_read_books).map { activity.getString(it) }, questions)

        // Clicking position 1 expands the second question; its answer row then sits at flat
        // position 2, right below it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1))
        shadowOf(Looper.getMainLooper()).idle()
        val answer = list.getChildAt(2).requireViewById<TextView>(R.id.faq_question1)
        assertEquals(activity.getString(R.string.answer_cover), answer.text.toString())
    }
}
