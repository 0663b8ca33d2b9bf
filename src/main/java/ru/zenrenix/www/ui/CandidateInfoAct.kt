/*
 * An activity that hosts the candidate registration screens in a navigation host and opens either
 * the photo report or the worksheet, based on the stored candidate state. It enables the Next
 * button only when required fields, attributes and photos are ready. It also reacts to two
 * Candidate subjects: one for the result of creating the candidate and one for each photo upload.
 * While work runs, a progress overlay is shown and touches are blocked with FLAG_NOT_TOUCHABLE;
 * the handlers clear that flag, and they close the screen once everything is sent. The
 * subscriptions are made in the instance initializer and disposed in onDestroy.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_candidate_info.*
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.CandidateState
import ru.zenrenix.www.Storage.Candidate.DriverCandidate
import ru.zenrenix.www.Storage.Candidate.SendingPhotoState
import ru.zenrenix.www.Storage.Candidate.carFields
import ru.zenrenix.www.Storage.Candidate.driverFields
import ru.zenrenix.www.core.presentation.extensions.safeNavigate
import ru.zenrenix.www.ui.fragments.CandidateCarFragment
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment
import ru.zenrenix.www.ui.fragments.WorksheetFragment

class CandidateInfoAct : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun show(context: Context): Boolean {
            return try {
                context.startActivity(Intent(context, CandidateInfoAct::class.java))
                true
            }
            catch (e: ActivityNotFoundException) {
                false
            }
        }
    }

    /**
     * Lazy, so the lookup waits until setContentView has added the navigation host to the layout.
     */
    private val navController: NavController by lazy { Navigation.findNavController(this, R.id.nav_candidate_fragment) }
    /**
     * The navigation host's child manager, whose primaryNavigationFragment is the destination on
     * screen. The !! throws if the host fragment is not found.
     */
    private val myFragmentManager: FragmentManager by lazy { supportFragmentManager.findFragmentById(R.id.nav_candidate_fragment)!!.childFragmentManager }
    /**
     * Stays null until startProgressBar binds it, so the ?. updates in the handlers do nothing
     * before that.
     */
    private var waitingForSendCandidateInfo: ProgressBar? = null
    private var waitingForSendPhotoText: TextView? = null
    private var progressLayout: ConstraintLayout? = null
    private val driverFragment: CandidateDriverFragment by lazy {createDriverFragment()}
    private val worksheetFragment: WorksheetFragment by lazy {createWorksheetFragment()}
    private val carFragment: CandidateCarFragment by lazy {createCarFragment()}
    private val photoFragment:CandidatePhotoFragment by lazy {createPhotoFragment()}

    /**
     * The tags that fieldsAreFilled and attrsAreFilled compare against to choose the driver checks
     * or the car checks.
     */
    val TAG_DRIVER_INFO = "TAG_DRIVER_INFO"
    val TAG_CAR_INFO = "TAG_CAR_INFO"
    private val TAG_WORKSHEET = "TAG_WORKSHEET"
    private val TAG_PHOTO = "TAG_PHOTO"

    private var currentTag:String = ""

    /**
     * Kept as fields so onDestroy can dispose them.
     */
    var createCandidateObserver: Disposable? = null
    var sendPhotoCandidateObserver: Disposable? = null

    init
    {
        // This runs at construction, before onCreate. observeOn moves each emission to the main
        // thread, so the handlers can touch views such as btnNext, which exist only after
        // setContentView.
        createCandidateObserver = Candidate.afterCreateCandidateSubject.
            subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                    subscribe {state ->

                        state.let {
                            when (it) {
                                // Creation failed or its state is unknown: the overlay is hidden
                                // and the button is restored as "send" with touches unlocked, so
                                // the user can try again.
                                CandidateState.Unknown,
                                CandidateState.FAIL -> {

                                    waitingForSendCandidateInfo?.visibility = View.GONE
                                    progressLayout?.visibility = View.GONE

                                    btnNext.isEnabled = true
                                    btnNext.text = Core.getString(R.string.btn_send)
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                }
                                // The candidate was created. If there are photo slots, the flow
                                // moves from the worksheet to the photo report and the button is
                                // left ready to send photos.
                                CandidateState.NEW -> {

                                    waitingForSendCandidateInfo?.progress = 100
                                    progressLayout?.visibility = View.GONE

                                    if (Candidate.photoViewsSize() > 0)
                                    {
                                        navController.safeNavigate(R.id.action_fragment_worksheet_to_fragment_photoreport)

                                        btnNext.isEnabled = true
                                        btnNext.text = Core.getString(R.string.btn_send)
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                    }
                                    else
                                    {
                                        // With no photo slots there is nothing left to send, so
                                        // the screen closes.
                                        super.finish()
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                    }
                                }
                                else -> {
                                    // Any other creation state closes the screen.
                                    waitingForSendCandidateInfo?.visibility = View.GONE
                                    super.finish()
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                }
                            }
                        }
                    }

        // Each emission carries an upload state and a photo number.
        sendPhotoCandidateObserver = Candidate.afterSendPhotoSubject.
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                        subscribe { photo ->

                            when (photo.state) {
                                SendingPhotoState.Sended,
                                SendingPhotoState.AllPhotoSended -> {

                                    // Once the last photo is sent, the sent flag is saved to
                                    // Preferences, a toast is shown and the screen closes.
                                    if (photo.state == SendingPhotoState.AllPhotoSended) {

                                        Preferences.setCandidatePhotoSended(true)
                                        waitingForSendCandidateInfo?.progress = 100
                                        Core.showToast(R.string.s_photo_sended)
                                        progressLayout?.visibility = View.GONE
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                        super.finish()

                                    } else
                                    {
                                        // A single photo was sent: the photo list and counter are
                                        // refreshed. For example, number 3 of 8 tasks shows
                                        // "(3/8)" and progress 3*100/8 = 37 by integer division.
                                        // The size check above keeps the division from being by
                                        // zero.
                                        if ((Candidate.candidateAttrs.photoTasks?.size ?: 0) > 0) {

                                            (myFragmentManager.primaryNavigationFragment
                                                    as? CandidatePhotoFragment)?.adapter?.notifyDataSetChanged()

                                            waitingForSendPhotoText?.text = Core.getString(R.string.s_photo_is_sending) + " (" + photo.number + "/" + Candidate.candidateAttrs.photoTasks!!.size + ")"

                                            waitingForSendCandidateInfo?.progress = (photo.number * 100) / Candidate.candidateAttrs.photoTasks!!.size
                                        }
                                    }
                                }
                                else -> {

                                    // The upload failed. Touches are unlocked, the button is
                                    // enabled again and the photo at photo.number is marked as
                                    // failed in the photo fragment.
                                    progressLayout?.visibility = View.GONE
                                    btnNext.isEnabled = true
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                    Core.showToast(R.string.s_photo_sended_fail)

                                    (myFragmentManager.primaryNavigationFragment as? CandidatePhotoFragment)?.run {
                                        adapter.notifyDataSetChanged()
                                        setExceptionPhotos(photo.number)
                                    }
                                }
                            }
                        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so that the layout inflates with it. init must
        // come after setContentView because it reaches btnNext and the navigation host.
        setTheme(Preferences.getTheme())

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.hide()

        setContentView(R.layout.activity_candidate_info)

        init()

    }

    override fun onDestroy() {
        // The subscriptions made in init end with this screen.
        createCandidateObserver?.dispose()
        sendPhotoCandidateObserver?.dispose()
        super.onDestroy()
    }

    private fun putPhotoInfo() {
        // Navigates straight to the destination id instead of following an action.
        navController.navigate(R.id.fragment_photoreport)
    }

    private fun putWorksheetInfo() {
        navController.navigate(R.id.fragment_worksheet)
        // Recomputes the button state because the worksheet is shown from here.
        checkEnabledNextButton()
    }

    /**
     * The button needs both field groups and both attribute groups filled. If the candidate
     * exists, is not rejected and has photo slots, the button is also gated on photos: for
     * example, 5 ready of 5 enables it and 4 of 5 disables it. If photoTasks is null in that case,
     * it stays disabled.
     */
    fun checkEnabledNextButton()
    {

        if(fieldsAreFilled(TAG_DRIVER_INFO) && fieldsAreFilled(TAG_CAR_INFO)
                && attrsAreFilled(TAG_DRIVER_INFO) && attrsAreFilled(TAG_CAR_INFO)) {

            if(Candidate.photoViewsSize() > 0 && Candidate.isCandidateCreated() && !Candidate.isRejectedCandidate())
            {
                btnNext.isEnabled = false

                Candidate.candidateAttrs.photoTasks?.run {
                    btnNext.isEnabled = readyPhotoCount == Candidate.photoViewsSize()
                }
            }
            else btnNext.isEnabled = true

        }
        else btnNext.isEnabled = false
    }

    fun init()
    {
        // The button starts disabled until a check enables it.
        btnNext.isEnabled = false

        // The photo report is opened only for a NEW candidate that has photo slots and whose
        // isDeleted is not the string "true"; any other candidate gets the worksheet.
        if(Candidate.candidate.state == CandidateState.NEW.state && Candidate.photoViewsSize() > 0 
            && Candidate.candidate.isDeleted != "true")
        {
            putPhotoInfo()
        }
        else {
            putWorksheetInfo()
        }

        if(Candidate.candidate.state.isEmpty() || Candidate.isRejectedCandidate())
        {
            checkEnabledNextButton()
        }

        // The rejection text shows whenever the candidate has a state and the photo report
        // condition above does not hold, which means on the worksheet.
        textRejected.visibility = if(Candidate.candidate.state.isNotEmpty() &&
                !(Candidate.candidate.state == CandidateState.NEW.state
                        && Candidate.photoViewsSize() > 0
                        && Candidate.candidate.isDeleted != "true")) View.VISIBLE else View.GONE

        textRejected.text = Candidate.candidate.rejectionReason
    }

    fun scrollToDriverAttributes()
    {
        scrollFragment.run {
            // post defers the scroll until after layout, so the top of layoutAttributes is
            // measured rather than still 0.
            post { scrollTo(0, this@CandidateInfoAct.findViewById<View>(R.id.layoutAttributes).top) }
        }
    }

    /**
     * For each field name in the group, this finds the same key in the jsonDriver keys. If the
     * settings mark that field as required, it reads, by reflection, the DriverCandidate field
     * declared at the key's index on Candidate.candidate. An empty string returns false. This
     * relies on the key order matching the field declaration order. A null value becomes "null",
     * so it counts as filled. A null jsonDriver gives no keys, so the result is true.
     */
    fun fieldsAreFilled(type: String): Boolean {

        if(type == TAG_DRIVER_INFO)
        {
            driverFields.forEach { reqField ->

                // The key's position in the driver JSON selects the matching declared field of DriverCandidate
                for ((position, driverField) in Candidate.jsonDriver?.keySet()?.withIndex() ?: emptyList<IndexedValue<String>>())
                {

                    if (driverField == reqField && Candidate.taxiSettings().candidateRequiredFields.contains(reqField))
                    {
                        val declaredFields = DriverCandidate::class.java.declaredFields
                        // Access is opened around the read so that private backing fields can be
                        // read, and it is closed again right after.
                        declaredFields[position].isAccessible = true
                        val field = declaredFields[position].get(Candidate.candidate).toString()
                        declaredFields[position].isAccessible = false

                        if (field.isEmpty()) {
                            return false
                        }
                    }
                }
            }
        }
        else if(type == TAG_CAR_INFO)
        {
            // The car group is matched against the same jsonDriver key positions.
            carFields.forEach { reqField ->

                for ((position, driverField) in Candidate.jsonDriver?.keySet()?.withIndex() ?: emptyList<IndexedValue<String>>())
                {

                    if (driverField == reqField && Candidate.taxiSettings().candidateRequiredFields.contains(reqField))
                    {
                        val declaredFields = DriverCandidate::class.java.declaredFields
                        declaredFields[position].isAccessible = true
                        val field = declaredFields[position].get(Candidate.candidate).toString()
                        declaredFields[position].isAccessible = false

                        if (field.isEmpty()) {
                            return false
                        }
                    }
                }
            }
        }

        // Reached when no required field is empty, and also for any tag other than the two above.
        return true
    }

    fun attrsAreFilled(type: String): Boolean
    {
        if(type == TAG_DRIVER_INFO)
        {
            // The attribute data is checked only when the settings require the "driver_attributes"
            // key; missing data returns false.
            if(Candidate.taxiSettings().candidateRequiredFields.contains("driver_attributes")) {
                if(Candidate.candidateAttrs.driverAttrs?.data == null)
                return false
            }
        }
        else if(type == TAG_CAR_INFO)
        {
            // Same rule for car attributes under the "car_attributes" key.
            if(Candidate.taxiSettings().candidateRequiredFields.contains("car_attributes")) {
                if(Candidate.candidateAttrs.carAttrs?.data == null)
                    return false
            }
        }

        return true
    }

    fun startProgressBar(progressVal: Int, withCounter: Boolean)
    {
        // The first call binds the overlay views that the subject handlers later update.
        waitingForSendCandidateInfo = findViewById(ru.taxi.id358.R.id.progressBar)
        waitingForSendPhotoText = findViewById(R.id.textProgress)
        progressLayout = findViewById(R.id.layoutProgress)
        waitingForSendCandidateInfo?.visibility = View.VISIBLE
        progressLayout?.visibility = View.VISIBLE

        // With the counter on, progressVal is a photo count: 2 of 4 gives 50 and "(2/4)".
        // photoTasks must then be non-null (checked with !!) and non-empty.
        if(withCounter)
        {
            waitingForSendCandidateInfo?.progress = (progressVal * 100) / Candidate.candidateAttrs.photoTasks!!.size
            waitingForSendPhotoText?.text = Core.getString(R.string.s_photo_is_sending) + " (" + progressVal + "/" + Candidate.candidateAttrs.photoTasks!!.size + ")"
        }
        else
        {
            // Without the counter, progressVal is used directly as a percent.
            waitingForSendCandidateInfo?.progress = progressVal
        }

        // Touches stay blocked until one of the subject handlers clears the flag.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

}
