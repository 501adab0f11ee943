/*
 * Runs a first-launch walkthrough in which a ViewPager shows one inflated layout per entry of
 * layouts, a row of dots marks the current page, and Previous and Next buttons move between pages.
 * While it is shown, the fragment hides the action bar and switches the activity theme, and it
 * restores both before navigating up. Next advances only when the terms checkbox is checked. On
 * the last page, Next clears the first-launch flag, adds a starting label through the
 * activity-scoped BookViewModel and closes the walkthrough. The dots and the adapter both read
 * layouts, so onViewCreated must assign it before either runs.
 */
package com.dalbera.booklibrary

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.booklibrary.dao.BookViewModel
import app.booklibrary.dao.LabelItem
import app.binding.WelcomeBinding

class FragmentWelcome : Fragment() {

    /**
     * _binding is set in onCreateView, and binding unwraps it with !!, so binding may only be read
     * after the view has been inflated.
     */
    private var _binding : WelcomeBinding? = null
    private val binding get() = _binding!!

    /**
     * Draws system bar backgrounds with a transparent status bar color so the pages show behind
     * it. This changes the hosting activity's window, not a view owned by this fragment.
     */
    private fun makeStatusBarTransparent() {
        val window = requireActivity().window
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Reverses what onCreate did: it shows the action bar again, records a non-fatal exception if
     * the activity has no action bar, restores the app theme and pops this fragment off the back
     * stack.
     */
    private fun finishWelcome() {
        (requireActivity() as AppCompatActivity).supportActionBar?.show()
        if ((requireActivity() as AppCompatActivity).supportActionBar == null) {
            FirebaseCrashlytics.getInstance().recordException(Exception("Could not show Action bar"))
        }
        requireActivity().setTheme(R.style.AppTheme)
        requireView().findNavController().navigateUp()
    }

    /**
     * Holds one layout id per walkthrough page. Its size sets the adapter count, the number of
     * dots and which page counts as the last one.
     */
    private lateinit var layouts: IntArray

    /**
     * Rebuilds the indicator from scratch on every call by removing all dots, adding one TextView
     * per page in the inactive color, and then recoloring the current page's dot. Both colors are
     * picked by page index, so the color arrays need at least layouts.size entries. For example,
     * with two pages and currentPage 1, every dot gets colorsInactive[1] and dot 1 then gets
     * colorsActive[1].
     */
    private fun updateDots(currentPage: Int) {
        val dots = arrayOfNulls<TextView>(layouts.size)
        val colorsActive = resources.getIntArray(R.array.array_dot_active)
        val colorsInactive = resources.getIntArray(R.array.array_dot_inactive)
        binding.dotsLayout.removeAllViews()
        for (i in dots.indices) {
            dots[i] = TextView(requireContext())
            dots[i]!!.text = Html.fromHtml("&#8226;")
            dots[i]!!.textSize = 35f
            dots[i]!!.setTextColor(colorsInactive[currentPage])
            binding.dotsLayout.addView(dots[i])
        }
        // dots is empty only when layouts is, and then there is no current dot to highlight.
        if (dots.isNotEmpty()) dots[currentPage]!!.setTextColor(
            colorsActive[currentPage]
        )
    }

    /**
     * Runs before the view exists, so the walkthrough starts without an action bar. The hide is
     * attempted both before and after the theme switch, and a missing action bar is recorded in
     * Crashlytics as a non-fatal exception.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (requireActivity() as AppCompatActivity).supportActionBar?.hide()
        requireActivity().setTheme(R.style.Theme_Design_NoActionBar)
        if ((requireActivity() as AppCompatActivity).supportActionBar == null) {
            FirebaseCrashlytics.getInstance().recordException(Exception("Could not hide Action bar"))
        }
        (requireActivity() as AppCompatActivity).supportActionBar?.hide()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = WelcomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Moves one page back. On page 0 the computed index is -1, so nothing happens.
     */
    private fun goToPreviousPage(v : View) {
        val previousPage = getRelativePage(-1)

        if(previousPage >= 0)
            binding.viewPager.currentItem = previousPage
    }

    /**
     * page is the fragment's root view, which is searched for the terms checkbox. For example, on
     * page 0 of 2, nextPage is 1, and the pager moves only if the box is checked; otherwise a
     * toast asks the user to agree. On the last page, nextPage equals layouts.size and the
     * walkthrough completes instead.
     */
    private fun onNextOrFinish(page : View, v : View) {
        val nextPage = getRelativePage(1)

        if(nextPage < layouts.size) {
            val cbTerms = page.findViewById<CheckBox>(R.id.cb_terms)

            if(cbTerms.isChecked)
                binding.viewPager.currentItem = nextPage
            else
                Toast.makeText(requireContext(), getString(R.string.toast_agree_to_terms), Toast.LENGTH_LONG).show()
        }
        else {
            // Marks the first launch as done in the app settings before the label is created.
            MyApp.requireSettings().isFirstTimeLaunch = false

            // Scoping to the activity returns the same BookViewModel instance that other fragments
            // of this activity obtain.
            val bookViewModel = ViewModelProvider(requireActivity())[BookViewModel::class.java]

            val firstLabel = LabelItem(
                -1,
                ""
            )

            // The name comes from the localized main shelf string rather than the value passed to
            // the constructor.
            firstLabel.setName(resources.getString(R.string.main_shelf))
            bookViewModel.addAsync(firstLabel)

            finishWelcome()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before updateDots and the adapter below, since both index into it.
        layouts = intArrayOf(
            R.layout.welcome_screen_1,
            R.layout.welcome_screen_2
        )

        // Made INVISIBLE rather than GONE on the first page, so the button keeps its space in the
        // row.
        binding.previousButton.visibility = View.INVISIBLE

        updateDots(0)

        makeStatusBarTransparent()

        val welcomePagerAdapter = WelcomePagerAdapter()
        binding.viewPager.adapter = welcomePagerAdapter

        // Keeps the dots and button states in step with swipes as well as button taps.
        binding.viewPager.addOnPageChangeListener(pageChangeListener)

        binding.previousButton.setOnClickListener { goToPreviousPage(it) }
        // The root view is passed so the handler can search the attached pages for the terms
        // checkbox.
        binding.nextButton.setOnClickListener { onNextOrFinish(view, it) }
    }

    /**
     * Get the page number by adding to or subtracting from the current position
     */
    fun getRelativePage(i : Int) : Int {
        // Does no bounds check; callers compare the result with 0 and with layouts.size
        // themselves.
        return binding.viewPager.currentItem + i
    }

    /**
     * View pager adapter
     */
    inner class WelcomePagerAdapter : PagerAdapter() {
        /**
         * Fetched again on each instantiateItem call; the field only holds it between calls.
         */
        private var inflater: LayoutInflater? = null

        /**
         * Inflates the page for position and adds it to the container itself. The returned view is
         * the key that isViewFromObject and destroyItem receive later.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater!!.inflate(layouts[position], container, false)
            container.addView(view)

            // Makes the link in the terms text of the first page clickable
            if(position == 0) {

                val tvTerms = view.findViewById<TextView>(R.id.tv_terms)

                tvTerms.movementMethod = LinkMovementMethod.getInstance()
            }

            return view
        }

        override fun getCount(): Int {
            return layouts.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Holds because instantiateItem returns the page view itself as its key.
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
        }
    }

    /**
     * Listen to page change events
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        // With two pages, position 1 is the last page, so Next reads got it and Previous becomes
        // visible. Position 0 hides Previous and shows next. Any middle page shows both buttons
        // with next.
        override fun onPageSelected(position: Int) {
            updateDots(position)

            // changing the next button text 'NEXT' / 'GOT IT'
            if (position == layouts.size - 1) {
                // last page. make button text to GOT IT
                binding.nextButton.text = getString(R.string.got_it)
                binding.previousButton.visibility = View.VISIBLE
            } else if(position == 0) {
                binding.previousButton.visibility = View.INVISIBLE
                binding.nextButton.text = getString(R.string.next)
            } else {
                // still pages are left
                binding.nextButton.text = getString(R.string.next)
                binding.previousButton.visibility = View.VISIBLE
            }
        }

        // Left empty; page state is updated only in onPageSelected, after a page settles.
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }
}
