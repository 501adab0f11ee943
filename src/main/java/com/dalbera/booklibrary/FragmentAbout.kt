package com.dalbera.booklibrary

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.feedback.FeedbackSheetBuilder
import app.feedback.SheetItem

/**
 * This class displays information about this App
 */
class FragmentAbout : Fragment() {
    // The name of the current version
    private var versionName: String? = null
    // Creates the fragment View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View { // Adds a version name with a fixed build suffix appended.
        try {
            val pInfo = requireActivity().packageManager.getPackageInfo(
                requireActivity().packageName,
                0
            )
            // Runs only when the lookup succeeds, so on failure versionName keeps its previous
            // value, null on first creation. For example, version name "1.2" is stored as
            // "1.2.139".
            versionName = pInfo.versionName + ".139"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Creates share App intent (section)
        val intent = Intent(Intent.ACTION_SEND)
        val shareBody = getString(R.string.share_text_msg1) + " https://play.google.com/store/apps/details?id=com.example.booklibrary"
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, shareBody)
        // Creates the "Contact dev on Telegram" intent (section)
        val telegramIntent = Intent(Intent.ACTION_VIEW)
        telegramIntent.data = Uri.parse("http://telegram.me/exampledeveloper")
        // The package is pinned only when Telegram is installed. Otherwise the link stays open to
        // any app that can view http URLs, so the intent still resolves.
        if (isAppInstalled(requireActivity().applicationContext, "org.telegram.messenger")) {
            telegramIntent.setPackage("org.telegram.messenger")
        }
        // Creates the sheet items

        // "Share the App" item (section)
        val shareItem = SheetItem()
        shareItem.setText(getString(R.string.share_the_app))
        shareItem.setIcon(R.drawable.ic_share_white)
        shareItem.setIconTint(R.color.colorPrimaryDark)
        // Wrapping the intent in a chooser shows the picker every time instead of letting a
        // remembered default app take it.
        shareItem.setIntent(Intent.createChooser(intent, getString(R.string.share)))

        // "Contact dev on Telegram" item (section)
        val telegramItem = SheetItem()
        telegramItem.setText(getString(R.string.about_page_telegram))
        telegramItem.setIcon(R.drawable.ic_logo_telegram)
        telegramItem.setIconTint(R.color.telegram)
        telegramItem.setIntent(Intent.createChooser(telegramIntent, getString(R.string.open)))


        // Creates the sheet from items (section)
        val builder = FeedbackSheetBuilder(requireActivity())
        // The call order here sets the order in which headers and items appear in the sheet.
        val sheet = builder
            .setEndAligned(false)
            .setIconResId(R.mipmap.ic_launcher)
            .setTitle(getString(R.string.about_page_desc))
            .addSectionHeader(getString(R.string.social))
            .addItem(shareItem)
            .addSectionHeader(getString(R.string.about_page_connect))
            .addItem(telegramItem)
            .addEmailItem("developer@mail.example")
            .addRateItem("com.example.booklibrary")
            .addItem(SheetItem().setText("Image Credits: Images made by Freepik, Mara Lind, Tom Ashby and PixelPerfect from www.flaticon.com"))
            .addItem(SheetItem().setText("Version " + versionName))
            .headerView
        return sheet
    }

    companion object {
        // Checks if a specific app is installed on the device.
        fun isAppInstalled(context: Context, appName: String): Boolean {
            // Gets information about installed packages (apps)
            val pm = context.packageManager
            // Tries to receive information
            return try {
                // The returned info is discarded. Only whether this call throws decides the
                // result.
                pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
