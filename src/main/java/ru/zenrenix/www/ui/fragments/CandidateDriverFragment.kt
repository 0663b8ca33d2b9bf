/*
 * Drives the driver step of a candidate form. init, called from onViewCreated, shows only the
 * inputs named in Candidate.taxiSettings().candidateRequiredFields, wires the host activity's Next
 * and back controls, and refills the inputs from the shared Candidate.candidate object. Pressing
 * Next runs confirmInput, which stops at the first visible empty input, an unchosen attribute
 * option or an unconfirmed referral code. fillDriverInfo then copies the inputs back into
 * Candidate before navigating to the car step. onPause also calls fillDriverInfo so values survive
 * a rebuilt view, and the companion fields keep the last picked dates as unix times between
 * instances.
 */
package ru.zenrenix.www.ui.fragments

import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.NavController

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.Storage.Candidate.getLicenseTypeList
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.Utils
import ru.zenrenix.www.view.CandidateAttributesList
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.Slot
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

class CandidateDriverFragment : Fragment() {

    /**
     * Attribute choice spinner fed by attributesArr. Position 0 shows driverAttrList and stores 0
     * as the choice; any other position hides the list and empties the stored selection.
     */
    var spinner: Spinner? = null
    private var attrList: CandidateAttributesList? = null
    /**
     * Set only when the user picks proceed in the no-attributes dialog. It lets confirmInput pass
     * the attribute check while no option has been stored (-1); init resets it to false.
     */
    private var alowedToNext = false

    /**
     * Resolved on first use from the activity's navigation host, so the fragment must be attached
     * when Next is pressed.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(requireActivity(), R.id.nav_candidate_fragment)
    }
    /**
     * Inputs that confirmInput checks for emptiness, in list order. Created empty and filled by
     * init, which clears it first so a rebuilt view does not keep views from the old one.
     */
    private val lstTexts: ArrayList<EditText> by lazy { createLstTexts() }
    /**
     * Entries of the attribute spinner in index order, built once per fragment instance from
     * string resources.
     */
    private val attributesArr: List<String> by lazy { createAttributesArr() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_candidate_driver, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun init() {
        // Resetting here keeps a proceed answer given to an earlier view from skipping the
        // attribute check. Visibility is set right after, before anything reads it.
        alowedToNext = false
        spinner = requireView().findViewById(R.id.spinner_attributes)
        setVisibleFields()

        // The mask is applied only when the phone_mask resource is non-empty. The field is then
        // preset with the mask text, which confirmInput treats the same as an empty phone.
        if (Core.getString(R.string.phone_mask).isNotEmpty()) {
            setFormatWatcher(requireView().findViewById(R.id.editPhone), Core.getString(R.string.phone_mask))
            requireView().findViewById<EditText>(R.id.editPhone).setText(Core.getString(R.string.phone_mask))
        }

        attrList = requireView().findViewById(R.id.driverAttrList)
        context?.also { context ->
            ArrayAdapter(context, android.R.layout.simple_spinner_item, attributesArr).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner!!.adapter = this
            }
            // A stored choice is restored, and the attribute list is shown only for choice 0. With
            // no stored choice (negative), the last entry is selected; with two entries that is
            // index 1, which leaves the list hidden.
            if (Candidate.candidateAttrs.selectedDriverItemId >= 0) {
                spinner!!.setSelection(Candidate.candidateAttrs.selectedDriverItemId)
                updateDriverAttrList(Candidate.candidateAttrs.selectedDriverItemId == 0)
            } else {
                spinner!!.setSelection(spinner!!.count - 1)
            }
            // Attached after the programmatic selections above; see setSpinnerListener.
            setSpinnerListener()
        }

        val requiredFields = Candidate.taxiSettings().candidateRequiredFields
        if (requiredFields.contains("gender")) {
            // The two radio buttons are not tied by a group here, so each click unchecks the other
            // by hand.
            requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).setOnClickListener {
                requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked = false
            }
            requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).setOnClickListener {
                requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked = false
            }
            // With no stored gender, male is checked and saved at once. getGender reads the female
            // button, which is unchecked here, so the stored value is "male".
            if (Candidate.candidate.gender.isEmpty()) {
                requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked = true
                Candidate.candidate.gender = getGender(requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked)
            }
        }

        requireView().findViewById<TextView>(R.id.editBirthdate).setOnClickListener { v -> showDatePicker(v as TextView) }
        requireView().findViewById<TextView>(R.id.editPassDate).setOnClickListener { v -> showDatePicker(v as TextView) }
        requireView().findViewById<TextView>(R.id.editLicenseDate).setOnClickListener { v -> showDatePicker(v as TextView) }

        // Only these four inputs take part in the emptiness loop of confirmInput. Name, phone and
        // the dates have their own checks, and editPassCode is in neither.
        lstTexts.apply {
            clear()
            add(requireView().findViewById(R.id.editAddress))
            add(requireView().findViewById(R.id.editPassnumber))
            add(requireView().findViewById(R.id.editPassIssue))
            add(requireView().findViewById(R.id.editLicenseNumber))
        }

        Candidate.taxiSettings().also {
            context?.also { context ->
                ArrayAdapter(context, android.R.layout.simple_spinner_item, it.cities!!).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    requireView().findViewById<Spinner>(R.id.spinnerCity).adapter = this
                }

                ArrayAdapter(context, android.R.layout.simple_spinner_item, getLicenseTypeList()).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    requireView().findViewById<Spinner>(R.id.spinnerLicenseType).adapter = this
                    // Index 1 is the default license type; fillViewsFromCandidate below restores a
                    // saved one.
                    requireView().findViewById<Spinner>(R.id.spinnerLicenseType).setSelection(1)
                }
            }
        }

        // Runs once the city and license spinners have their adapters, so the saved selections stick.
        fillViewsFromCandidate()

        // Tags tell the date picker which stored date to update
        requireView().findViewById<TextView>(R.id.editBirthdate).tag = 1
        requireView().findViewById<TextView>(R.id.editLicenseDate).tag = 2

        // Start icons for the inputs are set only on API levels above KITKAT.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            requireView().findViewById<EditText>(R.id.editFullname).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_fullname, 0, 0, 0)
            requireView().findViewById<EditText>(R.id.editPhone).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_phone, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.editBirthdate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_birthdate, 0, 0, 0)
            requireView().findViewById<EditText>(R.id.editAddress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_address, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.editPassDate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.editLicenseDate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0)

            requireView().findViewById<EditText>(R.id.editPassnumber).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_passport, 0, 0, 0)
            requireView().findViewById<EditText>(R.id.editLicenseNumber).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_passport, 0, 0, 0)
        }

        val activity = requireActivity()
        // These controls live in the host activity's layout, not in this fragment's view. Each
        // init therefore rebinds the click handler and resets the label, enabled state, title and
        // back action.
        activity.findViewById<Button>(ru.taxi.id358.R.id.btnNext).apply {
            setOnClickListener { onNextButtonClick() }
            text = activity.getString(R.string.next)
            isEnabled = true
        }

        activity.findViewById<TextView>(ru.taxi.id358.R.id.textTop).text = activity.getString(R.string.driver)
        activity.findViewById<TextView>(ru.taxi.id358.R.id.textRejected).visibility = View.GONE

        activity.findViewById<ImageView>(ru.taxi.id358.R.id.imageViewBack).setOnClickListener {
            activity.onBackPressed()
        }
    }

    /**
     * Attaches the spinner listener through a message posted 1 ms ahead on the current thread's
     * looper, so it runs after init's setSelection calls. Called from init and again from
     * onResume; the second call replaces the first listener.
     */
    private fun setSpinnerListener() {
        Handler().postDelayed({
            spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Choice 0 shows the list, scrolls the host to it when the host is
                    // CandidateInfoAct, and stores 0. Any other choice hides the list and clears
                    // the stored driver attributes through updateDriverAttrList, but leaves
                    // selectedDriverItemId unchanged.
                    updateDriverAttrList(position == 0)
                    if (position == 0) {
                        (activity as? CandidateInfoAct)?.scrollToDriverAttributes()
                        Candidate.candidateAttrs.selectedDriverItemId = 0
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }, 1)
    }


    /**
     * confirmInput returns false while a referral check or the no-attributes dialog is pending.
     * Both call this method again when they finish.
     */
    fun onNextButtonClick() {
        if (confirmInput()) {
            fillDriverInfo()
            // Clearing the flag after a successful pass means the next press of Next runs
            // checkReferralCode again for a non-empty code.
            Candidate.candidate.setCorrectReferralCode(false)
            navController.navigate(R.id.fragment_candidate_car)
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: it marks that input and returns
     * false, so only one error shows at a time. Hidden inputs are never checked. The result is
     * true only when every check passes.
     */
    fun confirmInput(): Boolean {
        if (requireView().findViewById<EditText>(R.id.editFullname).visibility == View.VISIBLE
                && requireView().findViewById<EditText>(R.id.editFullname).text.isEmpty()) {
            requireView().findViewById<EditText>(R.id.editFullname).requestFocus()
            requireView().findViewById<EditText>(R.id.editFullname).error = Core.getString(R.string.warn_not_param)
            return false
        }
        // A visible phone fails when empty or when it holds only the bare mask.
        if (requireView().findViewById<EditText>(R.id.editPhone).visibility == View.VISIBLE
                && (requireView().findViewById<EditText>(R.id.editPhone).text.isEmpty()
                || getPhoneNumber(requireView().findViewById<EditText>(R.id.editPhone).text.toString()) == getPhoneNumber(Core.getString(R.string.phone_mask)))) {
            requireView().findViewById<EditText>(R.id.editPhone).requestFocus()
            requireView().findViewById<EditText>(R.id.editPhone).error = Core.getString(R.string.warn_not_param)
            return false
        }
        for (item in lstTexts) {
            if (item.visibility == View.VISIBLE && item.text.isEmpty()) {
                item.requestFocus()
                item.error = Core.getString(R.string.warn_not_param)
                return false
            }
        }
        // Date inputs are TextViews opened by click, so they get a literal error mark and
        // requestFocusFromTouch rather than plain focus.
        if (requireView().findViewById<TextView>(R.id.editBirthdate).visibility == View.VISIBLE
                && requireView().findViewById<TextView>(R.id.editBirthdate).text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.editBirthdate).error = "!!!"
            requireView().findViewById<TextView>(R.id.editBirthdate).requestFocusFromTouch()
            return false
        }

        if (requireView().findViewById<TextView>(R.id.editPassDate).visibility == View.VISIBLE
                && requireView().findViewById<TextView>(R.id.editPassDate).text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.editPassDate).error = "!!!"
            requireView().findViewById<TextView>(R.id.editPassDate).requestFocusFromTouch()
            return false
        }

        if (requireView().findViewById<TextView>(R.id.editLicenseDate).visibility == View.VISIBLE
                && requireView().findViewById<TextView>(R.id.editLicenseDate).text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.editLicenseDate).error = "!!!"
            requireView().findViewById<TextView>(R.id.editLicenseDate).requestFocusFromTouch()
            return false
        }

        // Fails only while the spinner is shown, no option has been stored (-1) and proceed was
        // not chosen in the dialog. Selecting entry 0 stores 0, which keeps this branch from
        // firing.
        if (spinner!!.visibility == View.VISIBLE && Candidate.candidateAttrs.selectedDriverItemId == -1 && !alowedToNext) {
            showNoAttrsDialog()
            return false
        }

        // A non-empty code that is not yet confirmed starts an asynchronous check and returns
        // false. An empty code passes with no check.
        if (Candidate.taxiSettings().useReferralSystem) {
            val referralCode = requireView().findViewById<EditText>(R.id.editReferralCode).text
            if (referralCode.isNotEmpty() && !Candidate.candidate.isCorrectReferralCode()) {
                // Receives the check result. If the view is gone it does nothing; if the code is
                // now confirmed it retries onNextButtonClick; otherwise it marks the referral
                // input with an error.
                val h = object : Handler() {
                    override fun handleMessage(msg: Message) {
                        view ?: return
                        if (Candidate.candidate.isCorrectReferralCode()) {
                            onNextButtonClick()
                            return
                        }
                        requireView().findViewById<EditText>(R.id.editReferralCode).requestFocus()
                        requireView().findViewById<EditText>(R.id.editReferralCode).error = Core.getString(R.string.incorrect_referral_code)
                    }
                }
                Candidate.setReferralCodeHandler(h)
                // Uppercased with Locale.ENGLISH, the same form that fillDriverInfo stores.
                Candidate.checkReferralCode(requireView().findViewById<EditText>(R.id.editReferralCode).text.toString().uppercase(Locale.ENGLISH))
                return false
            }
        }
        return true
    }

    /**
     * Maps the female radio state to the stored string. An unchecked female button yields "male"
     * even when male is unchecked too.
     */
    private fun getGender(femaleIsActive: Boolean): String {
        return if (femaleIsActive) "female" else "male"
    }

    /**
     * Copies each required field into Candidate.candidate, reading the views directly, so it needs
     * a live view; fields that are not required keep their old values. Called from
     * onNextButtonClick and onPause.
     */
    fun fillDriverInfo() {
        val candidate = Candidate.candidate
        val requiredFields = Candidate.taxiSettings().candidateRequiredFields
        if (requiredFields.contains("city")) {
            candidate.city = requireView().findViewById<Spinner>(R.id.spinnerCity).selectedItem.toString()
        }
        if (requiredFields.contains("name")) {
            candidate.fullName = requireView().findViewById<EditText>(R.id.editFullname).text.toString()
        }

        if (requiredFields.contains("passport")) {
            // Passport data is taken only while the passport group is shown.
            // fillViewsFromCandidate hides it for a candidate with a non-empty state, and the
            // stored passport then stays as it was.
            if (requireView().findViewById<Group>(R.id.groupPassport).visibility == View.VISIBLE) {
                candidate.passDate = requireView().findViewById<TextView>(R.id.editPassDate).text.toString()
                candidate.passNumber = requireView().findViewById<EditText>(R.id.editPassnumber).text.toString().replace("-", " ")
                candidate.passCode = requireView().findViewById<EditText>(R.id.editPassCode).text.toString()
                candidate.passIssue = requireView().findViewById<EditText>(R.id.editPassIssue).text.toString()
                // Example: number "1234-567890", issue "Office", date "01.02.2010" and code
                // "770-001" give "1234 567890 Office 01.02.2010 770-001". trim drops the spaces
                // left at the edges by empty leading or trailing parts.
                candidate.passport = candidate.passNumber + " " + candidate.passIssue + " " + candidate.passDate + " " + candidate.passCode
                candidate.passport = candidate.passport.trim()
            }
        }

        if (requiredFields.contains("gender")) {
            candidate.gender = getGender(requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked)
        }
        if (requiredFields.contains("birthday")) {
            // Stored as yyyy-MM-dd. A non-zero lastBirthDateInt, set by the date picker, takes
            // precedence over the shown text. It is copied into candidateDates so
            // fillViewsFromCandidate can restore it.
            candidate.birthdate = getISO8601DateStr(requireView().findViewById<TextView>(R.id.editBirthdate).text.toString(), lastBirthDateInt)
            Candidate.candidateDates.birthDateInt = lastBirthDateInt
        }
        if (requiredFields.contains("driver_license_expire_date")) {
            candidate.driver_license_expire_date =
                    getISO8601DateStr(requireView().findViewById<TextView>(R.id.editLicenseDate).text.toString(), lastDriverLicDateInt)
            Candidate.candidateDates.licenseExpireInt = lastDriverLicDateInt
        }
        if (requiredFields.contains("driver_license")) {
            // Dashes become spaces for storage; fillViewsFromCandidate strips the spaces again
            // when showing the number.
            candidate.driver_license = requireView().findViewById<EditText>(R.id.editLicenseNumber).text.toString().replace("-", " ")
        }
        if (requiredFields.contains("driver_license_type")) {
            candidate.driver_license_type = requireView().findViewById<Spinner>(R.id.spinnerLicenseType).selectedItem.toString()
        }
        if (requiredFields.contains("phone")) {
            // Stored without mask characters; for example "+7 (912) 345-67-89" becomes
            // "+79123456789".
            candidate.phone = getPhoneNumber(requireView().findViewById<EditText>(R.id.editPhone).text.toString())
        }
        if (requiredFields.contains("address")) {
            candidate.address = requireView().findViewById<EditText>(R.id.editAddress).text.toString()
        }
        val editText = requireView().findViewById<EditText>(R.id.editReferralCode)
        // The uppercased code is written back to the input so it shows the stored form.
        editText.setText(editText.text.toString().uppercase(Locale.ENGLISH))
        candidate.referralCode = editText.text.toString()

        attrList?.apply {
            // Nothing is stored when the list view has no selection list. Otherwise the selection
            // is wrapped in Data, each attribute is tagged as a driver attribute, and the spinner
            // position is saved as the stored choice.
            selectedAttrList?.also { selectedAttrList ->
                val driverAttrs = Data<ArrayList<Attribute>>().apply {
                    data = selectedAttrList
                }
                driverAttrs.data?.forEach { it.attrType = "driver_attributes" }
                Candidate.candidateAttrs.apply {
                    this.driverAttrs = driverAttrs
                    selectedDriverItemId = spinner!!.selectedItemPosition
                }
            }
        }
    }

    override fun onPause() {
        // Saves the entered values so they are restored when the view is rebuilt; the listener is
        // removed so restoring the selection later does not fire it, and onResume attaches it again.
        fillDriverInfo()
        spinner!!.onItemSelectedListener = null
        super.onPause()
    }

    /**
     * Reattaches the spinner listener that onPause removed.
     */
    override fun onResume() {
        super.onResume()
        setSpinnerListener()
    }

    override fun onDestroyView() {
        // A referral check still running when the view goes answers nobody.
        Candidate.setReferralCodeHandler(null)
        super.onDestroyView()
    }

    /**
     * Builds a decoro mask in which each underscore in the format is a digit slot. It is
     * terminated, so input stops at the last slot, and installed as a text watcher on the field.
     * The mask's hardcoded head stays hidden until digits are typed.
     */
    private fun setFormatWatcher(editText: EditText, format: String) {
        val phoneNumberSlots: Array<Slot> = UnderscoreDigitSlotsParser().parseSlots(format)
        MaskImpl.createTerminated(phoneNumberSlots).apply {
            this.setHideHardcodedHead(true)
            MaskFormatWatcher(this).installOn(editText)
        }
    }

    /**
     * Removes dashes, brackets, underscores and spaces but keeps digits and a plus sign. An
     * unfilled masked field therefore reduces to the mask's fixed characters, and confirmInput
     * compares it against the mask reduced the same way.
     */
    private fun getPhoneNumber(phone: String): String {
        return phone.replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("_", "")
                .replace(" ", "")
    }

    /**
     * Opens a dialog at today's date and turns the chosen day into a unix time. Tag 1 stores it in
     * lastBirthDateInt and tag 2 in lastDriverLicDateInt; the pass date input has no tag, so only
     * its text changes.
     */
    private fun showDatePicker(tv: TextView) {
        val mcurrentDate = Calendar.getInstance()
        val year = mcurrentDate[Calendar.YEAR]
        val month = mcurrentDate[Calendar.MONTH]
        val day = mcurrentDate[Calendar.DAY_OF_MONTH]
        val datePickerDialog = DatePickerDialog(requireContext(),
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                { _, y, m, d ->
                    val unixTime = Utils.yearMonthDay2UnitTime(y, m, d)
                    if (tv.tag == 1) lastBirthDateInt = unixTime else if (tv.tag == 2) lastDriverLicDateInt = unixTime
                    // The "0" only passes the empty check in getOriginalDateStr, where the
                    // non-zero unix time replaces it. A unix time of 0 would make it parse "0" and
                    // show an empty string.
                    tv.text = getOriginalDateStr("0", unixTime)
                }, year, month, day)
        datePickerDialog.show()
    }

    /**
     * Puts stored values back into the inputs, only for required fields that hold a non-empty
     * value. Called from init after the spinners have their adapters.
     */
    private fun fillViewsFromCandidate() {
        val candidate = Candidate.candidate
        val requiredFields = Candidate.taxiSettings().candidateRequiredFields
        if (requiredFields.contains("city") && Candidate.taxiSettings().cities != null &&
                candidate.city.isNotEmpty()) {
            requireView().findViewById<Spinner>(R.id.spinnerCity).setSelection(Candidate.taxiSettings().cities!!.indexOf(candidate.city))
        }
        if (requiredFields.contains("driver_license_type") && candidate.driver_license_type.isNotEmpty()) {
            requireView().findViewById<Spinner>(R.id.spinnerLicenseType).setSelection(getLicenseTypeList().indexOf(candidate.driver_license_type))
        }
        if (requiredFields.contains("name") && candidate.fullName.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.editFullname).setText(candidate.fullName)
        }
        if (requiredFields.contains("driver_license") && candidate.driver_license.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.editLicenseNumber).setText(candidate.driver_license.replace(" ", ""))
        }
        if (requiredFields.contains("passport") && candidate.passport.isNotEmpty()) {
            // Passport inputs are refilled only while candidate.state is empty. With any state
            // they are hidden, which also makes confirmInput and fillDriverInfo skip them.
            if (candidate.state.isEmpty()) {
                requireView().findViewById<TextView>(R.id.editPassDate).text = candidate.passDate
                requireView().findViewById<EditText>(R.id.editPassnumber).setText(candidate.passNumber.replace(" ", ""))
                requireView().findViewById<EditText>(R.id.editPassCode).setText(candidate.passCode)
                requireView().findViewById<EditText>(R.id.editPassIssue).setText(candidate.passIssue)
            } else {
                requireView().findViewById<Group>(R.id.groupPassport).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.editPassDate).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.editPassnumber).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.editPassCode).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.editPassIssue).visibility = View.GONE
            }
        }

        if (requiredFields.contains("gender") && candidate.gender.isNotEmpty()) {
            when (candidate.gender) {
                "female" -> requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked = true
                "male" -> requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked = true
            }
        }
        if (requiredFields.contains("birthday") && candidate.birthdate.isNotEmpty()) {
            // The date is shown using the companion value as it stands before the next line
            // updates it. Zero on a first run means the stored ISO string is parsed, so
            // "1990-03-05" shows as "05.03.1990". The companion is then set from candidateDates
            // for fillDriverInfo.
            requireView().findViewById<TextView>(R.id.editBirthdate).text = getOriginalDateStr(candidate.birthdate, lastBirthDateInt)
            lastBirthDateInt = Candidate.candidateDates.birthDateInt
        }
        if (requiredFields.contains("driver_license_expire_date") &&
                candidate.driver_license_expire_date.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.editLicenseDate).text =
                    getOriginalDateStr(candidate.driver_license_expire_date, lastDriverLicDateInt)
            lastDriverLicDateInt = Candidate.candidateDates.licenseExpireInt
        }
        if (requiredFields.contains("phone") && candidate.phone.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.editPhone).setText(candidate.phone)
        }
        if (requiredFields.contains("address") && candidate.address.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.editAddress).setText(candidate.address)
        }
        requireView().findViewById<EditText>(R.id.editReferralCode).setText(candidate.referralCode)
    }

    /**
     * Shows or hides the attribute list. When it is shown and the available attributes exist, any
     * non-empty stored selection is rebuilt from the available objects, and the available list is
     * handed to the view. When it is hidden, the view is cleared and the stored selection emptied,
     * so picking a non-zero entry drops earlier picks.
     */
    fun updateDriverAttrList(visible: Boolean) {
        requireView().findViewById<CandidateAttributesList>(R.id.driverAttrList).visibility = getVisibility(visible)
        if (visible) {
            Candidate.driverAttrs?.also { driverAttrs ->
                Candidate.candidateAttrs.driverAttrs?.also { attrs ->
                    if ((attrs.data != null) && (attrs.data!!.size > 0)) {
                        attrList?.apply {
                            selectedAttrList?.clear()
                        }
                        // Matches by id in a nested loop, so each stored attribute selects every
                        // available attribute with that id. Stored ids that are absent from the
                        // available list are dropped.
                        for (attr in attrs.data!!) {
                            for (a in driverAttrs) {
                                if (attr.id == a.id) {
                                    attrList?.apply {
                                        selectedAttrList?.add(a)
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs whenever available attributes exist, even with no stored selection.
                attrList?.setList(driverAttrs)
            }
        } else {
            attrList?.apply {
                clear()
            }
            Candidate.candidateAttrs.driverAttrs?.also {
                it.data?.clear()
            }
        }
    }

    /**
     * Turns dd.MM.yyyy into yyyy-MM-dd. An empty input gives an empty result whatever unixTime is,
     * and a non-zero unixTime first replaces the text with its own formatted date. Example:
     * ("05.03.1990", 0) gives "1990-03-05". Text that fails to parse is logged and yields an empty
     * string.
     */
    private fun getISO8601DateStr(dateStr: String, unixTime: Int): String {
        if (dateStr.isEmpty()) return ""

        var dateStr = dateStr
        val sdfOrigin = SimpleDateFormat("dd.MM.yyyy")
        val sdfISO8601 = SimpleDateFormat("yyyy-MM-dd")
        try {
            if (unixTime != 0) dateStr = sdfOrigin.format(Utils.unixTime2Date(unixTime))
            return sdfISO8601.format(sdfOrigin.parse(dateStr)).toString()
        } catch (e: ParseException) {
            Logger.error(e)
        }

        return ""
    }

    /**
     * Reverse of getISO8601DateStr: yyyy-MM-dd in, dd.MM.yyyy out, with the same rules for empty
     * input, the unixTime override and parse failure. For example, ("1990-03-05", 0) gives
     * "05.03.1990".
     */
    private fun getOriginalDateStr(dateStr: String, unixTime: Int): String {
        if (dateStr.isEmpty()) return ""

        var d = dateStr
        val sdfOrigin = SimpleDateFormat("dd.MM.yyyy")
        val sdfISO8601 = SimpleDateFormat("yyyy-MM-dd")
        try {
            if (unixTime != 0) d = sdfISO8601.format(Utils.unixTime2Date(unixTime))
            return sdfOrigin.format(sdfISO8601.parse(d)).toString()
        } catch (e: ParseException) {
            Logger.error(e)
        }

        return ""
    }

    /**
     * Maps each required-field key to the inputs it controls; confirmInput and fillDriverInfo
     * later test this visibility. The referral input follows useReferralSystem rather than the key
     * list.
     */
    private fun setVisibleFields() {
        val fields = Candidate.taxiSettings().candidateRequiredFields
        requireView().findViewById<EditText>(R.id.editAddress).visibility = getVisibility(fields.contains("address"))
        requireView().findViewById<EditText>(R.id.editFullname).visibility = getVisibility(fields.contains("name"))
        requireView().findViewById<EditText>(R.id.editPhone).visibility = getVisibility(fields.contains("phone"))
        requireView().findViewById<TextView>(R.id.editBirthdate).visibility = getVisibility(fields.contains("birthday"))
        requireView().findViewById<Group>(R.id.groupPassport).visibility = getVisibility(fields.contains("passport"))
        requireView().findViewById<EditText>(R.id.editPassCode).visibility = getVisibility(fields.contains("passport"))
        requireView().findViewById<TextView>(R.id.editPassDate).visibility = getVisibility(fields.contains("passport"))
        requireView().findViewById<Group>(R.id.groupGender).visibility = getVisibility(fields.contains("gender"))
        requireView().findViewById<Spinner>(R.id.spinnerCity).visibility = getVisibility(fields.contains("city"))
        requireView().findViewById<EditText>(R.id.editReferralCode).visibility = getVisibility(Candidate.taxiSettings().useReferralSystem)
        // The license heading shows when any of the three license keys is required.
        requireView().findViewById<TextView>(R.id.textLicense).visibility =
                getVisibility(fields.contains("driver_license") ||
                        fields.contains("driver_license_type") ||
                        fields.contains("driver_license_expire_date"))
        requireView().findViewById<EditText>(R.id.editLicenseNumber).visibility = getVisibility(fields.contains("driver_license"))
        requireView().findViewById<TextView>(R.id.editLicenseDate).visibility = getVisibility(fields.contains("driver_license_expire_date"))
        requireView().findViewById<Spinner>(R.id.spinnerLicenseType).visibility = getVisibility(fields.contains("driver_license_type"))
        // The attribute block and its spinner show only when available driver attributes exist; a
        // null list counts as empty.
        requireView().findViewById<View>(R.id.layoutAttributes).visibility = getVisibility((Candidate.driverAttrs?.size ?: 0) > 0)
        spinner!!.visibility = getVisibility((Candidate.driverAttrs?.size ?: 0) > 0)
        // The list under the spinner starts shown only when the stored choice is 0.
        requireView().findViewById<CandidateAttributesList>(R.id.driverAttrList).visibility = getVisibility(Candidate.candidateAttrs.selectedDriverItemId == 0)
    }

    private fun getVisibility(b: Boolean): Int {
        return if (b) View.VISIBLE else View.GONE
    }

    /**
     * Asks whether to go on without attributes. Proceed sets alowedToNext and retries Next, so
     * confirmInput skips the attribute check. The other answer shows and scrolls to the list,
     * stores 0 and selects entry 0.
     */
    private fun showNoAttrsDialog() {
        DialogMsg(activity).apply {
            showMessageWithOkAndCancel(R.string.not_selected_attributes, "", R.string.proceed, R.string.select_attributes,
                    object : DialogMsg.IDialogQuestionListener {
                        override fun onResult(result: Boolean) {
                            (activity as CandidateInfoAct).apply {
                                if (result) {
                                    alowedToNext = true
                                    onNextButtonClick()
                                } else {
                                    updateDriverAttrList(true)
                                    (activity as? CandidateInfoAct)?.scrollToDriverAttributes()
                                    Candidate.candidateAttrs.selectedDriverItemId = 0
                                    spinner!!.setSelection(0)
                                    spinner!!.requestFocusFromTouch()
                                }
                            }

                        }
                    })
        }
    }

    /**
     * Entry order matters: index 0 is the one that opens the attribute list, and init's default
     * selection of count - 1 lands on the last entry.
     */
    private fun createAttributesArr(): List<String> {
        return mutableListOf<String>().apply {
            add(getEmptyClickableString(Core.getString(R.string.select_my_attributes)))
            add(getEmptyUnclickableString(Core.getString(R.string.no_attributes_selected)))
        }
    }

    private fun getEmptyClickableString(text: String): String {
        return text + ""
    }

    /**
     * Appends a zero-width space (U+200B), which is invisible on screen but makes the string
     * differ from the plain resource text.
     */
    private fun getEmptyUnclickableString(text: String): String {
        return text + "\u200B"
    }

    /**
     * Starts empty; init fills it after clear().
     */
    private fun createLstTexts(): ArrayList<EditText> {
        return arrayListOf()
    }

    /**
     * Static, so the last picked dates outlive the fragment instance and its view. A value of 0
     * means no date was picked, which makes the date helpers fall back to the text.
     */
    companion object {
        @JvmStatic
        var lastBirthDateInt = 0
        @JvmStatic
        var lastDriverLicDateInt = 0
    }
}
