/*
 * Lets the user enter a LibraryThing developer key, checks it with a single request to the
 * configured service URL, and stores it in the app settings only if the reply looks valid.
 * verifyKey sends the request on OkHttp's background threads. Both callbacks hop to the UI thread
 * and return early once the view is destroyed, since _binding is then null. A key that is already
 * stored is shown and rechecked as soon as the view is created. The remaining buttons open
 * LibraryThing pages in a browser.
 */
package com.dalbera.booklibrary

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.binding.FragmentLibraryThingKeyBinding
import app.booksearch.ActivityHelper

import okhttp3.Callback
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.util.concurrent.TimeUnit

class FragmentLibraryThingKey : Fragment() {
    private var _binding: FragmentLibraryThingKeyBinding? = null
    private val binding get() = _binding!!
    /**
     * Connect and read timeouts of 4 seconds each, so an unreachable service reaches onFailure
     * quickly.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()


    private fun verifyKey() {
        binding.pbValidate.visibility = View.VISIBLE
        // The key is read once here; this same value is sent and, on success, stored.
        val apiKey = binding.etDevKey.text.toString()
        // The key goes into the query string, next to fixed method and id parameters.
        val request: Request =
            Request.Builder().url("${MyApp.requireSettings().libraryThingUrl}?method=librarything.ck.getwork&id=1060&apikey=$apiKey")
                .build()

        httpClient.newCall(request).enqueue(object : Callback {
            // Network errors and timeouts land here and show the failure message in red, using the
            // dark-mode variant when the system is dark.
            override fun onFailure(call: Call, e: IOException) {
                // views may only be touched on the UI thread, and only while the screen is there
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    binding.pbValidate.visibility = View.GONE
                    binding.tvWorkingCheck.text = "Your developer key is not working."
                    binding.tvWorkingCheck.setTextColor(ContextCompat.getColor(requireContext(),
                        if (MyApp.requireSettings().isSystemInDarkMode(requireContext())) R.color.textRedDarkMode else R.color.textRed))
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread, before switching to the UI thread.
                val responseText: String = response.body()!!.string()

                // error responses contain an <err code="..." /> element
                val errorCodePattern = "<err code=.*>"
                // The pattern matches "<err code=" followed by anything up to a ">" on the same
                // line.
                val error = errorCodePattern.toRegex()

                activity?.runOnUiThread(java.lang.Runnable {
                    // The screen may be gone by the time the reply comes.
                    if (_binding == null) return@Runnable
                    // A reply counts as valid only when it has no error element and is longer than
                    // 70 characters; a short reply without an error still shows the failure text.
                    if (!error.containsMatchIn(responseText) && responseText.length > 70) {
                        // The key stored is the one that was checked, even if the field changed
                        // while the reply was on its way.
                        MyApp.requireSettings().libraryThingKey = apiKey
                        binding.pbValidate.visibility = View.GONE
                        binding.tvWorkingCheck.text = "Your developer key is working, good job! You will now find even more books."

                        val settings = MyApp.requireSettings()
                        val darkModeActive = settings.isSystemInDarkMode(requireContext())

                        if (darkModeActive) {
                            binding.tvWorkingCheck.setTextColor(ContextCompat.getColor(requireContext(), R.color.greenTextDarkMode))
                        } else {
                            binding.tvWorkingCheck.setTextColor(ContextCompat.getColor(requireContext(), R.color.greenText))
                        }
                    } else {
                        // Failure is shown with the same red colors as onFailure but a different
                        // message.
                        binding.pbValidate.visibility = View.GONE
                        binding.tvWorkingCheck.text = "Your key is not working right now"

                        val settings = MyApp.requireSettings()
                        val darkModeActive = settings.isSystemInDarkMode(requireContext())

                        if (darkModeActive) {
                            binding.tvWorkingCheck.setTextColor(ContextCompat.getColor(requireContext(), R.color.textRedDarkMode))
                        } else {
                            binding.tvWorkingCheck.setTextColor(ContextCompat.getColor(requireContext(), R.color.textRed))
                        }
                    }
                })
            }
        })
    }

    private fun openLibraryThingSite(v: View?) {
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.librarything.com/"))
        startActivity(browserIntent)
    }

    private fun openKeysPage(v: View?) {
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.librarything.com/services/keys.php"))
        startActivity(browserIntent)
    }

    private fun onVerifyClicked(v: View?) {
        // Hides the soft keyboard, then runs the same check that onViewCreated runs for a stored
        // key.
        ActivityHelper.hideKeyboard(requireActivity())

        verifyKey()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLibraryThingKeyBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the binding is null, pending network callbacks skip their view updates.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val key = MyApp.requireSettings().libraryThingKey

        // With a stored key, the field is filled and checked straight away; with none, nothing is
        // sent until the user taps validate.
        if (!key.isEmpty()) {
            binding.etDevKey.setText(key)
            verifyKey()
        }

        val darkModeActive = MyApp.requireSettings().isSystemInDarkMode(requireContext())
        // In dark mode the status text starts in the dark-mode red, the same color the failure
        // paths use.
        if (darkModeActive) {
            binding.tvWorkingCheck.setTextColor(ContextCompat.getColor(requireContext(), R.color.textRedDarkMode))
        }

        binding.btnRegister.setOnClickListener {
            openLibraryThingSite(it) }

        binding.btnRequestKey.setOnClickListener {
            openKeysPage(it) }

        binding.btnValidate.setOnClickListener {
            onVerifyClicked(it) }
    }
}
