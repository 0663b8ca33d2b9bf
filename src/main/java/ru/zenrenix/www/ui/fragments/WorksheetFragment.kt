/*
 * Builds the worksheet step of the candidate flow. It inflates its layout and, each time the view
 * is created, fills in the host activity's shared header and sets up two section cards. The host
 * must be CandidateInfoAct, because init casts to it and reads the header views and the
 * filled-state checks from it. The header's next button submits the candidate, and the driver and
 * car cards open their own screens through the activity's navigation host. Each card's inner
 * button is colored by whether that section's fields and attributes are both filled.
 */
package ru.zenrenix.www.ui.fragments

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.core.presentation.extensions.setThrottleClickListener
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.view.SimpleButton

class WorksheetFragment : Fragment() {

    /**
     * This is resolved lazily on the first card tap. It uses the nav host inside the activity
     * rather than this fragment, so the section screens open in that host.
     */
    private val navController by lazy { Navigation.findNavController(requireActivity(), R.id.nav_candidate_fragment) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_worksheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, so coming back to this screen recolors the section
        // buttons from the activity's current data.
        init()
    }

    @SuppressLint("UseCompatLoadingForColorStateLists", "UseCompatLoadingForDrawables")
    fun init() {
        val candidateInfoAct = requireActivity() as CandidateInfoAct

        val btnNext = candidateInfoAct.findViewById<Button>(ru.taxi.id358.R.id.btnNext)
        btnNext.text = Core.getString(R.string.post_request)

        btnNext.setThrottleClickListener {
                // Disabling the button at once, on top of the throttled listener, keeps a second
                // tap from starting another submission while the progress bar runs.
                btnNext.isEnabled = false
                candidateInfoAct.startProgressBar(50, false)
                Candidate.createCandidate()
        }

        candidateInfoAct.findViewById<ImageView>(ru.taxi.id358.R.id.imageViewBack).setOnClickListener {
            candidateInfoAct.onBackPressed() }

        val textTop = candidateInfoAct.findViewById<TextView>(ru.taxi.id358.R.id.textTop)
        textTop.text = candidateInfoAct.getString(R.string.worksheet)

        val textRejected = candidateInfoAct.findViewById<TextView>(ru.taxi.id358.R.id.textRejected)
        textRejected.visibility = View.VISIBLE
        // The rejection reason is always made visible on this screen, and its text comes from the
        // stored candidate.
        textRejected.text = Candidate.candidate.rejectionReason

        candidateInfoAct.checkEnabledNextButton()

        requireView().findViewById<CardView>(R.id.cardViewDriver).setThrottleClickListener {
            navController.navigate(R.id.fragment_candidate_driver)
        }

        // The inner button is made non-clickable so it does not consume taps, which leaves the
        // card's listener to handle them.
        requireView().findViewById<SimpleButton>(R.id.btnDriver).isClickable = false
        // Both checks must pass for the filled look. For example, filled fields with missing
        // attributes still give the white background and gray text.
        val drawableDriver = if (candidateInfoAct.fieldsAreFilled(candidateInfoAct.TAG_DRIVER_INFO)
            && candidateInfoAct.attrsAreFilled(candidateInfoAct.TAG_DRIVER_INFO)
        ) {
            requireView().findViewById<SimpleButton>(R.id.btnDriver)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white_background))
            R.drawable.sel_round_button_blue
        } else {
            requireView().findViewById<SimpleButton>(R.id.btnDriver)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray))
            R.drawable.sel_rounding_button_white
        }

        // From API 21 on, the drawable is loaded with the activity theme so theme attributes
        // inside it resolve. Older versions fall back to setBackgroundResource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            requireView().findViewById<SimpleButton>(R.id.btnDriver).background =
                    requireActivity().resources.getDrawable(drawableDriver, requireActivity().theme)
        else
            requireView().findViewById<SimpleButton>(R.id.btnDriver).setBackgroundResource(drawableDriver)

        // This applies the same rule as the driver section to the car tag and button.
        val drawableCar = if (candidateInfoAct.fieldsAreFilled(candidateInfoAct.TAG_CAR_INFO)
            && candidateInfoAct.attrsAreFilled(candidateInfoAct.TAG_CAR_INFO)
        ) {
            requireView().findViewById<SimpleButton>(R.id.btnCar)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white_background))
            R.drawable.sel_round_button_blue
        } else {
            requireView().findViewById<SimpleButton>(R.id.btnCar)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray))
            R.drawable.sel_rounding_button_white
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            requireView().findViewById<SimpleButton>(R.id.btnCar).background =
                    requireActivity().resources.getDrawable(drawableCar, requireActivity().theme)
        else
            requireView().findViewById<SimpleButton>(R.id.btnCar).setBackgroundResource(drawableCar)

        requireView().findViewById<CardView>(R.id.cardViewCar).setThrottleClickListener {
            navController.navigate(R.id.fragment_candidate_car)
        }

        requireView().findViewById<SimpleButton>(R.id.btnCar).isClickable = false
    }
}
