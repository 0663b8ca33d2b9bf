/*
 * Collects a taxi candidate's car details (mark, model, colour, production year, plate number and
 * optional car attributes) and writes them into the shared Candidate storage. Which inputs appear
 * depends on Candidate.taxiSettings().candidateRequiredFields, and the same field keys decide what
 * gets validated, restored and saved. When the view is created, init fills the spinners, sets
 * visibility, restores saved values and then rebinds the host activity's Next button. Next runs
 * confirmInput, then fillCarInfo, then navigates to the worksheet. onPause also calls fillCarInfo
 * without validating, so partial input survives leaving the screen.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.view.CandidateAttributesList

class CandidateCarFragment : Fragment() {

    /**
     * Resolved lazily from the activity's candidate nav host, so it is first looked up only when
     * Next passes validation.
     */
    private val navController by lazy {
        Navigation.findNavController(requireActivity(), R.id.nav_candidate_fragment)
    }
    /**
     * Set only in fillViewsFromCandidate when Candidate.carAttrs is non-null; while it stays null,
     * fillCarInfo leaves the stored car attributes untouched.
     */
    var attrList: CandidateAttributesList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_candidate_car, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * The adapters must be attached before fillViewsFromCandidate runs, because restoring a saved
     * colour or year calls setSelection on these spinners.
     */
    fun init() {
        context?.let { context ->
            ArrayAdapter(context, android.R.layout.simple_spinner_item, Candidate.carColors?.colors!!).also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                view!!.findViewById<Spinner>(R.id.spinnerCarColor).adapter = adapter
                // Defaults to the last colour, for example position 4 when there are five colours,
                // until a saved colour overrides it.
                view!!.findViewById<Spinner>(R.id.spinnerCarColor).setSelection(view!!.findViewById<Spinner>(R.id.spinnerCarColor).count - 1)
            }
            // Position 0 of yearsList is treated as "no year chosen" by both confirmInput and
            // fillCarInfo.
            ArrayAdapter(context, android.R.layout.simple_spinner_item, yearsList).also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                view!!.findViewById<Spinner>(R.id.spinnerYear).adapter = adapter
                view!!.findViewById<Spinner>(R.id.spinnerYear).setSelection(0)
            }
        }.also {
            // The mark hint reuses a profile label with its colons stripped.
            view!!.findViewById<EditText>(R.id.editCarMark).hint = Core.getString(R.string.s_crew_info_profile_mark).replace(":", "")
            setVisibilityFields()
            fillViewsFromCandidate()
            // Next and the header views belong to the activity and are shared across steps. Each
            // time this runs, it replaces the listener and text a previous step may have set.
            requireActivity().findViewById<Button>(ru.taxi.id358.R.id.btnNext).setOnClickListener {
                if (confirmInput()) {
                    fillCarInfo()
                    navController.navigate(R.id.action_fragment_candidate_car_to_fragment_worksheet)
                }
            }
            requireActivity().findViewById<Button>(ru.taxi.id358.R.id.btnNext).text = requireActivity().getString(R.string.next)
            requireActivity().findViewById<Button>(ru.taxi.id358.R.id.btnNext).isEnabled = true
            requireActivity().findViewById<TextView>(ru.taxi.id358.R.id.textTop).text = requireActivity().getString(R.string.car)
            requireActivity().findViewById<TextView>(ru.taxi.id358.R.id.textRejected).visibility = View.GONE
            // Back is forwarded to the activity's normal back handling.
            requireActivity().let { activity -> activity.findViewById<ImageView>(ru.taxi.id358.R.id.imageViewBack).setOnClickListener { activity.onBackPressed() } }
        }
    }
    /**
     * Writes only the fields whose keys are in candidateRequiredFields, so values for hidden
     * inputs are never overwritten.
     */
    fun fillCarInfo() {
        val candidate = Candidate.candidate
        val candidateRequiredFields = Candidate.taxiSettings().candidateRequiredFields
        if (candidateRequiredFields.contains("brand")) {
            candidate.carMark = view!!.findViewById<EditText>(R.id.editCarMark).text.toString()
        }
        if (candidateRequiredFields.contains("model")) {
            candidate.carModel = view!!.findViewById<EditText>(R.id.editCarModel).text.toString()
        }
        if (candidateRequiredFields.contains("color")) {
            // Saves the colour as its displayed text, and fillViewsFromCandidate later finds it
            // again by text.
            candidate.carColor = view!!.findViewById<Spinner>(R.id.spinnerCarColor).selectedItem.toString()
        }
        if (candidateRequiredFields.contains("production_year")) {
            // position 0 means no year has been chosen
            if (view!!.findViewById<Spinner>(R.id.spinnerYear).selectedItemPosition > 0) {
                // The selected entry is parsed as an Int, so the year entries past position 0 must
                // be numeric strings.
                candidate.productionYear = view!!.findViewById<Spinner>(R.id.spinnerYear).selectedItem.toString().toInt()
            }
        }
        if (candidateRequiredFields.contains("plate")) {
            candidate.gosNumber = view!!.findViewById<EditText>(R.id.editGosnumber).text.toString()
        }
        with (attrList){
            // The selected attributes list is stored as the candidate's car attributes, with each
            // item tagged "car_attributes" so it is kept apart from other attribute kinds.
            attrList?.selectedAttrList?.also {
                Candidate.candidateAttrs.carAttrs = Data<ArrayList<Attribute>>().apply {
                    data = it
                    data?.forEach { attr -> attr.attrType = "car_attributes" } }
            }
        }
    }
    /**
     * Restores a field only when it is required and has a saved value. An empty string, or 0 for
     * the year, leaves the default selection.
     */
    private fun fillViewsFromCandidate() {
        val candidate = Candidate.candidate
        val candidateRequiredFields = Candidate.taxiSettings().candidateRequiredFields
        if (candidateRequiredFields.contains("brand") && candidate.carMark.isNotEmpty()) {
            view!!.findViewById<EditText>(R.id.editCarMark).setText(candidate.carMark)
        }
        if (candidateRequiredFields.contains("model") && candidate.carModel.isNotEmpty()) {
            view!!.findViewById<EditText>(R.id.editCarModel).setText(candidate.carModel)
        }
        if (candidateRequiredFields.contains("color") && candidate.carColor.isNotEmpty()) {
            // The spinner position comes from the colour's index in Candidate.carColors, which is
            // the same list the adapter was built from.
            val i = Candidate.carColors!!.colors!!.indexOf(candidate.carColor)
            view!!.findViewById<Spinner>(R.id.spinnerCarColor).setSelection(i)
        }
        if (candidateRequiredFields.contains("production_year") && candidate.productionYear != 0) {
            view!!.findViewById<Spinner>(R.id.spinnerYear).setSelection(yearsList.indexOf(candidate.productionYear.toString()))
        }
        if (candidateRequiredFields.contains("plate") && candidate.gosNumber.isNotEmpty()) {
            view!!.findViewById<EditText>(R.id.editGosnumber).setText(candidate.gosNumber)
        }
        // Saved attributes are matched by id against the currently offered Candidate.carAttrs. The
        // selection is then rebuilt from the offered instances, and saved ids no longer on offer
        // are dropped.
        Candidate.carAttrs?.also {
            attrList = view!!.findViewById(R.id.carAttrList)
            Candidate.candidateAttrs.carAttrs?.data?.also { dataAttr ->
                if (dataAttr.size > 0) {
                    attrList?.selectedAttrList?.clear()
                    for (savedAttr in dataAttr) {
                        for (attr in it) {
                            if(savedAttr.id == attr.id) { attrList?.selectedAttrList?.add(attr) }
                        }
                    }
                }
            }
            attrList!!.setList(it)
        }

    }
    /**
     * Built on first use, which happens in init's adapter setup.
     */
    private val yearsList by lazy(yearsListInitializer)
    /**
     * Each input's visibility follows the same key that gates saving and restoring. For example,
     * with only "brand" and "plate" required, the model, colour and year inputs are hidden.
     */
    private fun setVisibilityFields() {
        val candidateRequiredFields = Candidate.taxiSettings().candidateRequiredFields
        view!!.findViewById<EditText>(R.id.editCarMark).visibility = getVisibility(candidateRequiredFields.contains("brand"))
        view!!.findViewById<EditText>(R.id.editCarModel).visibility = getVisibility(candidateRequiredFields.contains("model"))
        view!!.findViewById<Spinner>(R.id.spinnerCarColor).visibility = getVisibility(candidateRequiredFields.contains("color"))
        view!!.findViewById<EditText>(R.id.editGosnumber).visibility = getVisibility(candidateRequiredFields.contains("plate"))
        view!!.findViewById<Spinner>(R.id.spinnerYear).visibility = getVisibility(candidateRequiredFields.contains("production_year"))
        // The attributes group is shown only when at least one car attribute is offered; null
        // counts as zero.
        view!!.findViewById<Group>(R.id.groupAttrs).visibility = getVisibility((Candidate.carAttrs?.size ?: 0) > 0)
    }
    /**
     * Checks the visible inputs in screen order and stops at the first one that fails, so only
     * that input gets the error or focus. Hidden inputs are skipped.
     */
    fun confirmInput(): Boolean {
        if (view!!.findViewById<EditText>(R.id.editCarMark).visibility == View.VISIBLE &&
                view!!.findViewById<EditText>(R.id.editCarMark).text.isEmpty()) {
            view!!.findViewById<EditText>(R.id.editCarMark).error = Core.getString(R.string.warn_not_param)
            view!!.findViewById<EditText>(R.id.editCarMark).requestFocus()
            return false
        }
        if (view!!.findViewById<EditText>(R.id.editCarModel).visibility == View.VISIBLE &&
                view!!.findViewById<EditText>(R.id.editCarModel).text.isEmpty()) {
            view!!.findViewById<EditText>(R.id.editCarModel).error = Core.getString(R.string.warn_not_param)
            view!!.findViewById<EditText>(R.id.editCarModel).requestFocus()
            return false
        }
        if (view!!.findViewById<Spinner>(R.id.spinnerCarColor).visibility == View.VISIBLE &&
                view!!.findViewById<Spinner>(R.id.spinnerCarColor).selectedItem.toString().isEmpty()) {
            view!!.findViewById<Spinner>(R.id.spinnerCarColor).requestFocus()
            return false
        }
        // A year still at position 0 fails, and the spinner's dropdown is opened so the user can
        // pick a year.
        if (view!!.findViewById<Spinner>(R.id.spinnerYear).visibility == View.VISIBLE &&
                view!!.findViewById<Spinner>(R.id.spinnerYear).selectedItemPosition <= 0) {
            view!!.findViewById<Spinner>(R.id.spinnerYear).requestFocusFromTouch()
            view!!.findViewById<Spinner>(R.id.spinnerYear).performClick()
            return false
        }
        if (view!!.findViewById<EditText>(R.id.editGosnumber).visibility == View.VISIBLE &&
                view!!.findViewById<EditText>(R.id.editGosnumber).text.isEmpty()) {
            view!!.findViewById<EditText>(R.id.editGosnumber).error = Core.getString(R.string.warn_not_param)
            view!!.findViewById<EditText>(R.id.editGosnumber).requestFocus()
            return false
        }
        return true
    }

    /**
     * Saves unvalidated input so it is restored the next time this view is created.
     */
    override fun onPause() {
        fillCarInfo()
        super.onPause()
    }

    /**
     * GONE rather than INVISIBLE, so hidden inputs take no layout space.
     */
    private fun getVisibility(value: Boolean): Int = if (value) View.VISIBLE else View.GONE

}
