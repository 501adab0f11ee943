/*
 * Hosts the navigation drawer, the toolbar and the NavHostFragment, and it applies the stored dark
 * mode and theme before the layout is inflated. NavigationUI wires the drawer menu and the action
 * bar to the navigation controller. A switch in the drawer menu changes dark mode through
 * onDarkModeToggled, which either writes the setting directly or, on Android 10 and later, opens a
 * dialog that offers following the system. The inner BillingManager connects to Play Billing at
 * startup, caches product details, grants premium for purchases, and serves purchase requests that
 * arrive through PremiumListener until onDestroy ends the connection.
 */
package com.dalbera.booklibrary

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.binding.ActivityMainBinding
import listeners.PremiumListener
import app.booksearch.ActivityHelper
import app.booksearch.Logger
import util.SnackbarHelper
import java.util.ArrayList

class MainActivity : AppCompatActivity(), PremiumListener {
    /**
     * _binding is set in onCreate, and binding unwraps it with !!, so onBackPressed checks
     * _binding before reading binding.
     */
    private var _binding: ActivityMainBinding? = null
    private val binding get() = _binding!!
    /**
     * Lists the top-level destinations, which show the drawer icon instead of an up arrow. It is
     * built in onCreate and read by onSupportNavigateUp.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Created and connected in onCreate, then released and set to null in onDestroy. While it is
     * null, purchase does nothing.
     */
    private var billingManager: BillingManager? = null

    @SuppressLint("InflateParams")
    private fun showDarkModeDialog() {
        val builder = AlertDialog.Builder(this)

        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_darkmode_options,
            null
        )

        builder.setView(view)
        builder.setTitle(R.string.dark_mode)
        builder.setCancelable(false)

        builder.setPositiveButton(R.string.ok) { _, _ ->
            if (view.findViewById<RadioButton>(R.id.rb_automatic).isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                MyApp.requireSettings().nightMode = 2
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                delegate.applyDayNight()
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            } else {
                MyApp.requireSettings().nightMode = 1

                overridePendingTransition(R.anim.fadein, R.anim.fadeout)

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                delegate.applyDayNight()
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            }
        }

        val dialog = builder.create()
        dialog.show()
    }


    /**
     * Starts the purchase process in the in-app-billing library
     */
    override fun purchase(sku: String?) {
       // A null billingManager makes the call a no-op, while a null sku throws at the !! unwrap.
       billingManager?.launchPurchase(sku!!)
    }

    /**
     * Handles the process of purchasing and the response from the Google billing API
     */
    inner class BillingManager(private var context: Context) : PurchasesUpdatedListener {
        /**
         * Filled by startConnection with the product id before the details query runs.
         */
        private val skuList = ArrayList<String>()
        /**
         * Replaced only by a successful details query. Until then it is empty, and launchPurchase
         * reports an invalid product.
         */
        private var skuDetails: List<SkuDetails> = ArrayList()
        /**
         * Built in startConnection, then ended and set to null by the activity's onDestroy. The
         * methods below unwrap it with !!, so they depend on startConnection having run first.
         */
        var billingClient: BillingClient? = null

        /**
         * The billing client calls this after a purchase flow. On OK, each purchase goes to
         * handlePurchase. Any other response code, or a null list, is only logged to Crashlytics
         * with its debug message.
         */
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            } else {
                FirebaseCrashlytics.getInstance().log(billingResult.debugMessage)
            }
        }

        /**
         * Processes information about available SKUs
         * @param billingResult The billing client detail
         * @param skuDetailsList the details of the SKUs to process
         */
        private fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
            // On a failed response or a null list, the previously cached details stay in place.
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                skuDetailsList != null) {
                skuDetails = skuDetailsList
            }
        }

        /**
         * Queries for details about available SKUs
         */
        private fun querySkuDetails() {
            // Skips the query when the client is not connected. It is called from
            // onBillingSetupFinished, right after the client has reported OK.
            if (billingClient!!.isReady) {
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
                billingClient!!.querySkuDetailsAsync(params) { billingResult, skuDetailsList->
                    onSkuDetailsResponse(billingResult, skuDetailsList)}
            }
        }

        /**
         * Grants premium for a purchased product and acknowledges the purchase if needed
         *
         * @param purchase the purchase of an SKU
         */
        private fun handlePurchase(purchase: Purchase) {
            // Purchases in any other state, such as pending, are ignored here. Only PURCHASED sets
            // isPremium and shows the success toast.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                MyApp.requireSettings().isPremium = true
                Toast.makeText(context, getString(R.string.toast_success_premium_purchase), Toast.LENGTH_LONG).show()

                // An unacknowledged purchase is acknowledged with its purchase token; one that is
                // already acknowledged only needs the premium flag.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) {billingResult ->
                        onAcknowledged(billingResult)
                    }
                }
            }
        }

        /**
         * Logs information about an acknowledge procedure of a purchase
         * @param billingResult The details of the service connection response about
         * the purchase acknowledging procedure
         */
        private fun onAcknowledged(billingResult: BillingResult) {
            // Only an OK response writes a log line; any other result passes silently.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Logger.log(this, "Acknowledge success!")
            }
        }

        /**
         * Starts a connection for in-app-billing, fetches the Sku details
         * and checks the already purchased items
         */
        fun startConnection() {
            // The only product id queried for details, and the one matched when earlier purchases
            // are restored.
            skuList.add("premium")

            // Registers this manager as the purchase listener, so purchase flow results come back
            // to onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(this@MainActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build()

            // Setup finishes asynchronously. SKU details and earlier purchases are checked only
            // once the connection reports OK.
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        querySkuDetails()

                        // Check if IAB was bought
                        val purhasesResult = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)

                        // Restores premium from earlier purchases. An acknowledged purchase whose
                        // skus include premium, such as [premium], sets isPremium, while
                        // unacknowledged purchases are skipped here.
                        if(purhasesResult.purchasesList != null) {
                            for (i in purhasesResult.purchasesList!!) {
                                if (i.isAcknowledged) {
                                    Logger.log(this, i.skus.toString())

                                    for (j in i.skus) {
                                        if ("premium" == j)
                                            MyApp.requireSettings().isPremium = true
                                    }
                                }
                            }
                        }
                    }
                }

                // Left empty, so a dropped connection keeps the same billingClient and no
                // reconnect is started here.
                override fun onBillingServiceDisconnected() {}
            })
        }

        /**
         * Launches the dialog and purchase process
         * @param sku The SKU product you want to purchase
         */
        fun launchPurchase(sku : String) {
            // Looks for the cached details whose sku matches and starts the Play purchase dialog
            // with them; the outcome arrives later in onPurchasesUpdated. If the details are still
            // empty or no entry matches, the loop ends and a toast reports an invalid product.
            for (i in skuDetails) {
                if (sku == i.sku) {
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(i)
                        .build()

                    billingClient!!.launchBillingFlow(this@MainActivity, billingFlowParams)

                    return
                }
            }

            Toast.makeText(context, "Error, invalid product", Toast.LENGTH_LONG).show()
        }
    }


    override fun onSupportNavigateUp(): Boolean {
        // Lets the navigation controller handle up first, which opens the drawer on top-level
        // destinations. It falls back to the default behavior when the controller cannot navigate
        // up.
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment).navController

        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // Back closes an open drawer before it leaves the screen. _binding is checked first
        // because binding throws while it is unset.
        if(_binding != null && binding.drawerLayout.isDrawerOpen(GravityCompat.START))
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    @SuppressLint("RtlHardcoded")
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log(this, "onCreate")
        // Re-sets the current default mode so that the stored setting below can override it. A
        // nightMode value outside 0 to 2 leaves that default in place.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.getDefaultNightMode())
        // Stored dark mode setting: 0 = off, 1 = on, 2 = follow the system
        when(MyApp.requireSettings().nightMode) {
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        // The darker theme is used only when the setting is on and the system is currently in dark
        // mode. The same choice is applied both before and after super.onCreate.
        if(MyApp.requireSettings().isDarkerMode && MyApp.requireSettings().isSystemInDarkMode(this))
            setTheme(R.style.AppThemeDarkerMode)
        else
            setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        if(MyApp.requireSettings().isDarkerMode && MyApp.requireSettings().isSystemInDarkMode(this))
            setTheme(R.style.AppThemeDarkerMode)
        else
            setTheme(R.style.AppTheme)

        // Inflated before setContentView, so the intent extra can open the drawer and the drawer
        // listener can be attached first.
        _binding = ActivityMainBinding.inflate(layoutInflater)

        // Pans the window instead of resizing it when the soft keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Opens the drawer when the starting intent asks for it
        if(this.intent.getBooleanExtra("openDrawer", false)) {
            binding.drawerLayout.openDrawer(Gravity.LEFT)
        }

        // Hide the keyboard while the drawer slides
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                ActivityHelper.hideKeyboard(this@MainActivity)
            }
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })

        // The toolbar must be the support action bar before setupActionBarWithNavController
        // attaches navigation to it.
        setSupportActionBar(binding.toolbar)

        setContentView(binding.root)

        // The NavHostFragment can be found only after setContentView has inflated the layout that
        // holds nav_host_container.
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment).navController

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.booksFragment, R.id.shelvesFragment, R.id.authorsFragment, R.id.genresFragment,
                R.id.wishlistFragment, R.id.settingsFragment, R.id.faqFragment, R.id.aboutFragment
            ),
            binding.drawerLayout
        )

        val menu = binding.navView.menu
        val item = menu.findItem(R.id.nav_dark_mode)

        // The dark mode switch is the action view of a drawer menu item. It starts checked for any
        // nightMode other than 0, so both 1 and 2 show as on.
        val switch = item.actionView as SwitchCompat
        switch.isChecked = MyApp.requireSettings().nightMode != 0

        // The switch is passed along with the button so that onDarkModeToggled can disable it and
        // re-enable it.
        switch.setOnCheckedChangeListener { button, isChecked ->
            onDarkModeToggled(switch, this, button, isChecked)
        }

        // Drawer item taps navigate to the matching destinations, and the action bar title and up
        // icon follow the controller.
        findViewById<NavigationView>(R.id.nav_view).setupWithNavController(navController)
        setupActionBarWithNavController(
            navController,
            appBarConfiguration
        )

        // Draws the status bar background in the primary dark color
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The color is read through baseContext and written to the same window that the welcome
        // fragment later makes transparent.
        window.statusBarColor = ContextCompat.getColor(baseContext, R.color.colorPrimaryDark)

        // The manager uses baseContext for its toasts, while the billing client itself is built on
        // the activity.
        billingManager = BillingManager(baseContext)
        billingManager!!.startConnection()

        /**
         * Listens to destination changes and shows the clear icon as navigation icon
         * when the confirm books fragment is selected
         */
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if(destination.id == R.id.confirmBooksFragment) {
                // Only the confirm books destination changes the navigation icon here.
                binding.toolbar.setNavigationIcon(R.drawable.ic_clear_white)
            }
        }

        SnackbarHelper.listenToSnackbarIntent(this)
    }

    /**
     * Static flags shared across activity instances, plus the dark mode switch handler, which
     * receives the activity as a parameter.
     */
    companion object {
        /** The scanner's multi-scan choice: reopen the scanner after each lookup. */
        @JvmStatic
        var multiScan = false
        /** The scanner's torch, kept between scanner sessions. */
        @JvmStatic
        var torchOn = false

        /**
         * Disables the switch, applies the chosen dark mode setting after a short delay
         * and enables the switch again
         */
        @JvmStatic
        private fun onDarkModeToggled(
            switch : SwitchCompat, mainActivity: MainActivity, button : CompoundButton, isChecked : Boolean) {
            // Disabled first so that taps during the 100 ms delay are ignored; every branch below
            // enables it again.
            switch.isEnabled = false

            // Runs 100 ms later on the main thread. Turning the switch on opens the choice dialog
            // on API 29 and higher; below that it stores nightMode 1 and forces night mode.
            // Turning it off stores 0 and forces day mode. applyDayNight then applies the new mode
            // to this activity.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isChecked) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mainActivity.showDarkModeDialog()

                        switch.isEnabled = true
                    } else {
                        MyApp.requireSettings().nightMode = 1

                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        mainActivity.delegate.applyDayNight()
                        switch.isEnabled = true
                    }
                } else {
                    MyApp.requireSettings().nightMode = 0

                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    mainActivity.delegate.applyDayNight()
                    switch.isEnabled = true
                }
            }, 100)
        }
    }

    /**
     * Ends the billing connection and drops both references. Nothing happens if the client was
     * never built.
     */
    override fun onDestroy() {
        super.onDestroy()

        if(billingManager?.billingClient != null) {
            billingManager?.billingClient!!.endConnection()
            billingManager?.billingClient = null
            billingManager = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu items whose ids match navigation destinations navigate there; all other items fall
        // back to the default handling.
        val navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment).navController

        return item.onNavDestinationSelected(navController) || super.onOptionsItemSelected(item)
    }
}
