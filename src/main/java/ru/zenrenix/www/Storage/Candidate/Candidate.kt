/*
 * Holds one driver candidate's registration state and carries it through a series of backend calls
 * made with TMApiService. A single object owns a lazily built DriverCandidate, its attrs and the
 * loaded settings. Network callbacks update those fields, write the candidate to a serialized
 * file, and report results through a ResultListener, RxJava subjects, toasts, a Handler and the
 * ConditionOfAdmissionAct. The usual flow starts with loadCandidateState restoring saved fields,
 * then getCandidateInfo fetching the server copy, which may call getSettingsFromServer. That call
 * loads colors and settings, then attributes and photo views. createCandidate must run after
 * settings have loaded. sendPhotoViews sends photo tasks one request at a time, and each response
 * starts the next request.
 */
package ru.zenrenix.www.Storage.Candidate

import android.os.Handler
import android.util.Base64
import android.util.Log

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Retrofit.TMApiService
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.Storage.Photo.PhotoTask
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.interfaces.ResultListener
import ru.zenrenix.www.ui.ConditionOfAdmissionAct
import ru.zenrenix.www.utils.Utils

/**
 * Because this is an object, every field below is one process-wide instance, shared by all callers
 * and all the callbacks in this file.
 */
object Candidate {
    /**
     * These codes are passed as the first argument of ResultListener.onResult. CANDIDATE_ERROR is
     * also wrapped in a CandidateState and sent on afterCreateCandidateSubject.
     */
    const val CANDIDATE_NEW_STATE = 2        //создана, ждет подтверждения
    const val CANDIDATE_REJECTED_STATE = 3   //отклонена
    const val CANDIDATE_CONFIRM_STATE = 4    //принята, продолжение регистрации

    const val CANDIDATE_ERROR = 5            //ошибка при попытке создать кандидата
    const val CANDIDATE_NEED_SEND_PHOTO = 6  //кандидат создан, необходимо отправить фото
    const val CREATE_CANDIDATE_RESULT = 1    //ид реквеста при создании кандидата на бекенде Таксиметра


    /**
     * loadCandidateState reads this file and saveCandidateInfo overwrites it, both through Utils
     * serialization of a DriverCandidate.
     */
    private const val CANDIDATE_FILE = "candidate.txt"

    /**
     * lazy builds the service on the first network call rather than when the object is created.
     */
    private val tmApiService: TMApiService by lazy { tmApiServiceInit() }

    /**
     * The reference is never replaced. loadCandidateState, fillCandidateInfo and reCreateCandidate
     * copy values into this instance, so anyone holding it sees the updates.
     */
    val candidate: DriverCandidate by lazy { candidateInit() }
    val candidateDates: CandidateDates by lazy { candidateDatesInit() }
    val candidateAttrs: CandidateAttrs by lazy { candidateAttrsInit() }

    /**
     * This is evaluated when the object initialises, which forces the lazy candidate. It is
     * therefore a snapshot of a fresh DriverCandidate. With Gson's default settings, fields that
     * were null at that moment do not appear among its keys.
     */
    val jsonDriver = Gson().toJsonTree(candidate).asJsonObject
    /**
     * Set by requestSettings. taxiSettings(), sendPhotoViews and buildCandidate dereference it
     * with !!, so they need a successful settings load first.
     */
    var settings: SettingsResponse? = null
    var carColors: CarColors? = null

    /**
     * Receives the state codes from getCandidateInfo and requestSettings. A null listener means
     * those results are dropped silently.
     */
    private var candidateListener: ResultListener? = null
    var listener: ResultListener? = null

    /**
     * Finished by onFail and onEmptySettings, and told to stop its progress bar when settings
     * arrive for a candidate with an empty state.
     */
    internal var conditionOfAdmission: ConditionOfAdmissionAct? = null

    /**
     * attributes is the full list from attributesCallback. driverAttrs, carAttrs and
     * taxiPhotoViews come from the settings relationships and are enriched in place, matched by
     * id.
     */
    var attributes: ArrayList<Attribute>? = null
    var driverAttrs: ArrayList<Attribute>? = null
    var carAttrs: ArrayList<Attribute>? = null
    var taxiPhotoViews: ArrayList<Attribute>? = null

    /**
     * When false, tasks flagged isException are sent again alongside pending ones. sendPhotoViews
     * and its callback use the same test, so both pick the same task.
     */
    var firstSendPhoto: Boolean = true
    /**
     * Reset on each sendPhotoViews call and incremented for every task scanned, up to and
     * including the one sent. For example, with tasks [done, done, pending, pending], sending the
     * third leaves it at 3. If no task qualifies, it ends equal to the list size.
     */
    private var sendingPhotoCount: Int = 0

    /**
     * The last candidate decoded from getCandidateInfo's response, or null when the body had no
     * driver data.
     */
    var candidateFromTM : DriverCandidate? = null

    /**
     * One-shot. referralCodeResult posts message 0 to it once and then clears it.
     */
    private var referralCodeHandler: Handler? = null

    /**
     * The two PublishSubjects only reach subscribers present at emission time. photoViewSubject
     * replays its latest value, false at first and true once photo view records have been merged.
     */
    val afterSendPhotoSubject: PublishSubject<CandidatePhoto> = PublishSubject.create()
    val afterCreateCandidateSubject: PublishSubject<CandidateState> = PublishSubject.create()
    val photoViewSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * Sets whether failed tasks are retried, then starts the serial send.
     */
    fun sendPhoto(firstLaunch: Boolean) {
        firstSendPhoto = firstLaunch
        sendPhotoViews()
    }

    // Sends the first photo task that still has to be sent
    fun sendPhotoViews() {
        // A fresh form is built on each call. Its photo and view are filled only once a qualifying
        // task is found.
        val photoViewsForm = CandidatePhotoViews()
        photoViewsForm.relationships = PhotoView().apply {
            attributes = PhotoViewData()
        }

        // The total number of views, passed to the callback as the denominator in every
        // CandidatePhoto. This throws if settings or any part of this chain is missing.
        val taxiPhotoViewsCount = settings!!.relationships!!.photoViews!!.data!!.size
        sendingPhotoCount = 0

        // The same index i also reads photoViews, so photoTasks and photoViews must be in the same
        // order, and photoViews must be at least as long.
        for (i in 0 until candidateAttrs.photoTasks!!.size) {

            val taskPhoto: PhotoTask = candidateAttrs.photoTasks!![i]
            sendingPhotoCount++

            if (taskPhoto.isNeedSend || (!firstSendPhoto && taskPhoto.isException)) {
                photoViewsForm.attrPhoto = Photo().apply {
                    // Base64.DEFAULT output contains line breaks. The value comes from
                    // PhotoStorage and is not read from taskPhoto.
                    photo = Base64.encodeToString(PhotoStorage.getInstance().candidatePhotos, Base64.DEFAULT)
                }
                photoViewsForm.relationships?.attributes!!.view = candidateAttrs.photoViews!![i]

                val dataView = Data<CandidatePhotoViews>().apply { data = photoViewsForm }
                // break keeps one request in flight, and the callback calls sendPhotoViews again
                // to continue. If no task qualifies, nothing is sent and no callback runs.
                tmApiService.sendPhotoViews(candidate.token, dataView).enqueue(sendPhotoViewsCallback(taxiPhotoViewsCount))
                break
            }
        }
    }

    /**
     * The result arrives only on afterCreateCandidateSubject. Settings must already be loaded,
     * because buildCandidate calls taxiSettings().
     */
    fun createCandidate() {
        val dataCandidate = Data<NewCandidate>().apply { data = buildCandidate() }
        tmApiService.createCandidate(dataCandidate).enqueue(createCandidateCallback())
    }

    /**
     * Keeps only required fields from the candidate's JSON. For example, with snapshot keys {id,
     * referral_code, phone, city} and required {phone}, city is removed. id and referral_code are
     * always kept, except that id is dropped while it is 0.
     */
    private fun buildCandidate(): NewCandidate {
        val newCandidate = NewCandidate()

        val jsonCandidate = Gson().toJsonTree(candidate).asJsonObject

        // The comparison is against JSON key names, which follow @SerializedName, not Kotlin
        // property names.
        val requiredFields = taxiSettings().candidateRequiredFields!!
        jsonDriver?.let { driver ->
            for (field in driver.keySet()) {
                if (!requiredFields.contains(field)) {
                    if (field != "id" && field != "referral_code")
                        // jsonCandidate is serialised from the current candidate, while the keys come from
                        // the jsonDriver snapshot. A field whose name is not in that snapshot is
                        // never removed.
                        jsonCandidate.remove(field)
                }
            }

            if (candidate.id == 0)
                jsonCandidate.remove("id")
        }

        // attrs is the shared candidateAttrs object, not a copy, so the crewGroup assignment below
        // also changes Candidate.candidateAttrs.
        newCandidate.newDriver = jsonCandidate
        newCandidate.attrs = candidateAttrs
        newCandidate.id = candidate.id

        // The group comes from an integer resource. A value of 0 or less leaves crewGroup
        // unchanged.
        val crewGroup = Core.getInt(R.integer.candidate_crew_group, 0)
        if (crewGroup > 0) {
            newCandidate.attrs?.crewGroup = Data<CandidateCrewGroup>().apply { data = CandidateCrewGroup(crewGroup) }
        }

        return newCandidate
    }

    /**
     * Returns the state string. With no file, it returns the in-memory state untouched. Saved data
     * is applied only when it has a token or is STOPPED; otherwise it is ignored. Any exception,
     * including a failed cast, sets the state to ERROR.
     */
    fun loadCandidateState(): String {
        try {
            if (!Utils.isSerializableFileNotExist(CANDIDATE_FILE)) {
                val savedCandidate = Utils.loadFileBySerializable(CANDIDATE_FILE) as DriverCandidate
                // Only these seven fields are restored. Personal and car details stay as they are
                // in memory.
                if (savedCandidate.token.length > 0 || savedCandidate.state == CandidateState.STOPPED.state) {
                    candidate.token = savedCandidate.token
                    candidate.id = savedCandidate.id
                    candidate.state = savedCandidate.state
                    candidate.driverId = savedCandidate.driverId
                    candidate.password = savedCandidate.password
                    candidate.taxiPhone = savedCandidate.taxiPhone
                    candidate.isDeleted = savedCandidate.isDeleted
                }
            } else
                return candidate.state
        } catch (error: Exception) {
            // Falls back to the stored hash only when no password is held and the hash's string
            // form is not "0".
            if (candidate.password.isEmpty() && Preferences.getPasswordHash().toString() != "0") {
                candidate.password = Preferences.getPasswordHash().toString()
            }
            candidate.state = CandidateState.ERROR.state
        }

        return candidate.state
    }

    /**
     * Writes the whole given object to CANDIDATE_FILE, replacing its previous contents.
     */
    fun saveCandidateInfo(_candidate: DriverCandidate) {
        Utils.saveFileBySerializable(CANDIDATE_FILE, _candidate)
    }

    /**
     * Copies server fields into the shared candidate. A null argument changes nothing. taxiPhone,
     * referralCodeInput, referralCodeResponse and isMasterReferralCode are not copied and keep
     * their current values.
     */
    fun fillCandidateInfo(tmCandidate: DriverCandidate?) {
        tmCandidate?.apply {
            Candidate.candidate.token = token
            Candidate.candidate.id = id
            Candidate.candidate.state = state
            Candidate.candidate.city = city
            Candidate.candidate.fullName = fullName
            Candidate.candidate.birthdate = birthdate
            Candidate.candidate.gender = gender
            Candidate.candidate.passport = passport
            Candidate.candidate.driver_license = driver_license
            Candidate.candidate.driver_license_type = driver_license_type
            Candidate.candidate.driver_license_expire_date = driver_license_expire_date
            Candidate.candidate.address = address
            Candidate.candidate.phone = phone
            Candidate.candidate.carMark = carMark
            Candidate.candidate.carColor = carColor
            Candidate.candidate.carModel = carModel
            Candidate.candidate.gosNumber = gosNumber
            Candidate.candidate.productionYear = productionYear
            Candidate.candidate.rejectionReason = rejectionReason
            Candidate.candidate.driverId = driverId
            Candidate.candidate.password = password
            Candidate.candidate.isDeleted = isDeleted
            Candidate.candidate.referralCode = referralCode

            // isDeleted is a string compared with "true". The local deletion text is used only
            // when the server gave no reason.
            if (Candidate.candidate.rejectionReason.isEmpty() && Candidate.candidate.isDeleted == "true") {
                Candidate.candidate.rejectionReason = Core.getString(R.string.candidate_is_deleted)
            }
        }
    }

    /**
     * Acts only for a non-empty login equal to the stored driverId, and saves to the file
     * immediately.
     */
    fun reSavePassword(login: String, newPassword: Int) {
        if (login.isNotEmpty() && login == Candidate.candidate.driverId) {
            Candidate.candidate.password = newPassword.toString()
            Candidate.saveCandidateInfo(Candidate.candidate)
        }
    }


    /**
     * Uses the current token and id, and then routes on the resulting state. Rejected or deleted
     * candidates and unsent NEW candidates lead on to requestSettings.
     */
    fun getCandidateInfo() {
        tmApiService.getCandidate(candidate.token, candidate.id.toString()).enqueue(object : Callback<Data<NewCandidate>> {
            override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
                // A null response ends the callback without any report.
                response ?: return

                // If 200 then get candidate info
                if (response.code() == 200) {
                    // newDriver is turned back into text and parsed. If it is absent, Gson returns
                    // null for a null string, so the candidate is left as is while the state
                    // checks below still run.
                    candidateFromTM = Gson().fromJson(response.body()!!.data?.newDriver?.toString(), DriverCandidate::class.java)
                    val tmCandidate = candidateFromTM
                    if (tmCandidate != null) {
                        // Get info about driver's attrs
                        response.body()!!.data?.attrs?.let {
                            candidateAttrs.driverAttrs = it.driverAttrs
                            it.driverAttrs?.data?.let {
                                // When any driver attributes arrive, the first entry, index 0, is
                                // selected.
                                if (it.size > 0) candidateAttrs.selectedDriverItemId = 0
                            }
                        }
                        response.body()!!.data?.attrs?.let {
                            candidateAttrs.carAttrs = it.carAttrs
                        }

                        // The id comes from the data envelope, not from newDriver, and defaults to
                        // 0. It is set before fillCandidateInfo so that this value is the one
                        // copied.
                        tmCandidate.id = response.body()!!.data?.id ?: 0

                        // Save incoming candidate info
                        fillCandidateInfo(candidateFromTM)
                    }

                    // If state = rejected or is_deleted = true then request the settings again
                    if (candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true") {
                        // Clearing the sent flag means photos must be sent again. requestSettings
                        // then reports CANDIDATE_REJECTED_STATE.
                        Preferences.setCandidatePhotoSended(false)
                        getSettingsFromServer()
                    } else if (candidate.state == CandidateState.NEW.state) {
                        // NEW is reported at once. Settings are fetched only while photos are
                        // unsent, in which case requestSettings may also report
                        // CANDIDATE_NEED_SEND_PHOTO.
                        candidateListener?.onResult(CANDIDATE_NEW_STATE, 0)
                        if (!Preferences.isPhotoCandidateSended()) {
                            getSettingsFromServer()
                        }
                    } else if (candidate.state == CandidateState.CONFIRMED.state && candidate.driverId.isNotEmpty()) {
                        Candidate.saveCandidateInfo(Candidate.candidate)
                        candidateListener?.onResult(CANDIDATE_CONFIRM_STATE, 0)
                    }
                } else if (response.code() == 401 || response.code() == 404) {    // 401 или 404: кандидат удален
                    // The steps run in order: a toast, then the in-memory and on-disk candidate
                    // are reset, then CANDIDATE_ERROR is reported.
                    Core.showToast(R.string.candidate_is_deleted)
                    reCreateCandidate()
                    candidateListener?.onResult(CANDIDATE_ERROR, 0)
                } else {
                    var message = Core.getString(R.string.s_reason_internal_error)
                    response.errorBody()?.let {
                        // Only the first entry's "detail" is shown. A body that is not JSON, or
                        // has no "errors" entry, keeps the default message.
                        try {
                            val jsonObject = JSONObject(it.string())
                            val jsonArr = jsonObject.getJSONArray("errors")
                            if (jsonArr != null) {
                                val errObj = jsonArr.get(0) as JSONObject
                                message = errObj.get("detail").toString()
                            }
                        } catch (e: JSONException) {
                        }
                    }
                    Core.showToast("Error: ${response.code()} $message")
                }
            }

            // Any network failure shows a toast and closes the admission screen, if one is set.
            override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
                Candidate.onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * The input is stored before the request so that the callback can copy it into referralCode
     * when the server accepts it.
     */
    fun checkReferralCode(code: String) {
        candidate.referralCodeInput = code
        tmApiService.checkReferralCode(code).enqueue(checkReferralCodeCallback())
    }

    /**
     * Notifies the waiting Handler once. Later calls do nothing until a new handler is set.
     */
    fun referralCodeResult() {
        referralCodeHandler?.sendEmptyMessage(0)
        referralCodeHandler = null
    }

    fun setReferralCodeHandler(h: Handler?) {
        referralCodeHandler = h
    }

    fun setCandidateListener(listener: ResultListener?) {
        candidateListener = listener
    }

    /**
     * The two requests are independent, so colors may arrive before or after the settings.
     */
    fun getSettingsFromServer() {
        getColors()
        requestSettings()
    }

    fun setConditionAct(act: ConditionOfAdmissionAct) {
        conditionOfAdmission = act
    }

    /**
     * Shared by every onFailure in this file. finish is called only if an activity has been
     * registered.
     */
    fun onFail() {
        Core.showToast(R.string.connecting_failed)
        conditionOfAdmission?.finish()
    }

    fun onEmptySettings() {
        Core.showToast(R.string.empty_candidate_settings)
        conditionOfAdmission?.finish()
    }

    fun taxiSettingsOrNull(): TaxiSettings? {
        return settings?.taxiSettings
    }

    /**
     * Throws if settings have not been loaded. taxiSettingsOrNull() is the nullable variant.
     */
    fun taxiSettings(): TaxiSettings {
        return settings?.taxiSettings!!
    }

    /**
     * Returns 0 until settings with photo views have loaded.
     */
    fun photoViewsSize(): Int {
        return taxiPhotoViews?.size ?: 0
    }

    /**
     * The candidate's own phone wins. Otherwise the settings' dispPhone is used, and an empty
     * string when settings are not loaded.
     */
    fun getTaxiPhone(): String {
        if (Candidate.candidate.taxiPhone.isNotEmpty())
            return Candidate.candidate.taxiPhone
        else
            return settings?.taxiSettings?.dispPhone ?: ""
    }

    /**
     * A deleted candidate counts as rejected, whatever its state.
     */
    fun isRejectedCandidate(): Boolean {
        return Candidate.candidate.state == CandidateState.REJECTED.state || Candidate.candidate.isDeleted == "true"
    }

    fun isConfirmedCandidate(): Boolean {
        return Candidate.candidate.state == CandidateState.CONFIRMED.state
    }

    /**
     * A CONFIRMED candidate is never moved to STOPPED. Any other state is replaced and saved.
     */
    fun setStoppedWaitCandidateState() {
        if (Candidate.candidate.state != CandidateState.CONFIRMED.state) {
            Candidate.candidate.state = CandidateState.STOPPED.state
            saveCandidateInfo(Candidate.candidate)
        }
    }

    fun isStoppedWaitCandidateState(): Boolean {
        return Candidate.candidate.state == CandidateState.STOPPED.state
    }

    fun isErrorCandidateState(): Boolean {
        return Candidate.candidate.state == CandidateState.ERROR.state
    }

    fun isCandidateCreated(): Boolean {
        return Candidate.candidate.state == CandidateState.NEW.state
    }

    /**
     * Resets the shared candidate by copying an empty DriverCandidate into it. It also sets
     * selectedDriverItemId to -1, clears the attrs lists and writes the empty instance to the
     * file.
     */
    fun reCreateCandidate() {
        val emptyCandidate = DriverCandidate()
        fillCandidateInfo(emptyCandidate)
        Candidate.candidateAttrs.selectedDriverItemId = -1
        Candidate.candidateAttrs.driverAttrs = null
        Candidate.candidateAttrs.carAttrs = null
        Candidate.candidateAttrs.photoTasks = null
        Candidate.saveCandidateInfo(emptyCandidate)
    }

    /**
     * On success, this stores settings, fills the view and attribute lists, starts the attribute
     * and photo view requests, and then reports the state. Non-200 responses call onFail.
     */
    private fun requestSettings() {
        tmApiService.getSettings().enqueue(object : Callback<Data<SettingsResponse>> {
            override fun onResponse(call: Call<Data<SettingsResponse>>, response: Response<Data<SettingsResponse>>?) {
                if (response != null && response.code() == 200) {
                    Candidate.settings = response.body()?.data as SettingsResponse
                    // The return inside also leaves onResponse, so missing taxiSettings or
                    // required fields stop processing after onEmptySettings. settings stays
                    // assigned in that case.
                    Candidate.settings?.taxiSettings ?: Candidate.onEmptySettings().also { return }
                    Candidate.settings!!.taxiSettings!!.candidateRequiredFields ?: Candidate.onEmptySettings().also { return }

                    var isNeedSendPhotoViews = false
                    if (Candidate.settings!!.relationships != null) {
                        // These lists are the settings' own objects. fillDriverAndCarAttributes
                        // and getPhotoViews later write records into them.
                        Candidate.taxiPhotoViews = Candidate.settings!!.relationships!!.photoViews?.data!!
                        Candidate.driverAttrs = Candidate.settings!!.relationships!!.driverAttrs?.data
                        Candidate.carAttrs = Candidate.settings!!.relationships!!.carAttrs?.data

                        // attributesCallback also calls getPhotoViews, so when photos need
                        // sending, photo views are requested twice. Each run merges by id and
                        // emits true.
                        Candidate.requestAttributes()

                        // Photos need sending only when the settings list views and the sent flag
                        // is clear.
                        isNeedSendPhotoViews = Candidate.taxiPhotoViews != null && Candidate.taxiPhotoViews!!.isNotEmpty() && !Preferences.isPhotoCandidateSended()
                        if (isNeedSendPhotoViews) {
                            Candidate.getPhotoViews()
                        }
                    }

                    // An empty dispPhone leaves any stored taxiPhone in place.
                    val phone = Candidate.settings!!.taxiSettings!!.dispPhone
                    if (phone.isNotEmpty()) {
                        Candidate.candidate.taxiPhone = phone
                    }

                    // If state = rejected or is_deleted = true then report the rejected state
                    if (Candidate.candidate.state == CandidateState.REJECTED.state || Candidate.candidate.isDeleted == "true") {
                        Candidate.saveCandidateInfo(Candidate.candidate)
                        candidateListener?.onResult(CANDIDATE_REJECTED_STATE, 0)
                    } else if (isNeedSendPhotoViews && candidate.state == CandidateState.NEW.state) {
                        Candidate.saveCandidateInfo(Candidate.candidate)
                        candidateListener?.onResult(CANDIDATE_NEED_SEND_PHOTO, 0)
                    } else if (candidate.state.isEmpty()) {
                        // Reached when no candidate state exists yet. Any other state reaches none
                        // of these branches and reports nothing.
                        conditionOfAdmission?.stopProgressBar()
                    }
                } else
                    Candidate.onFail()
            }

            override fun onFailure(call: Call<Data<SettingsResponse>>, t: Throwable) {
                Candidate.onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    private fun getColors() {
        tmApiService.getColors().enqueue(colorsCallback())
    }

    internal fun requestAttributes() {
        tmApiService.getAttributes().enqueue(attributesCallback())
    }

    /**
     * Copies attrRecord from each received view onto the taxiPhotoViews entry with the same id.
     * Unmatched views are ignored. A non-200 response is dropped with no report.
     */
    internal fun getPhotoViews() {
        tmApiService.getPhotoViews().enqueue(object : Callback<Data<ArrayList<Attribute>>> {
            override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
                response ?: return

                if (response.code() == 200) {
                    val attributesPhotoViews: ArrayList<Attribute> = response.body()!!.data!!
                    for (receivedView in attributesPhotoViews) {
                        for (photoView in Candidate.taxiPhotoViews!!) {
                            if (photoView.id == receivedView.id) {
                                photoView.attrRecord = receivedView.attrRecord
                                break
                            }
                        }
                    }
                    Candidate.photoViewSubject.onNext(true)
                }
            }

            override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
                Candidate.onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Matching uses the string form of scopes, so any value containing "driver" or "car" counts,
     * and one attribute may fill both lists. A null attrRecord gives "null", which matches
     * neither.
     */
    internal fun fillDriverAndCarAttributes() {
        for (attribute in attributes!!) {
            if (attribute.attrRecord?.scopes.toString().contains("driver")) {
                for (attr in driverAttrs!!) {
                    if (attribute.id == attr.id) {
                        attr.attrRecord = attribute.attrRecord
                        break
                    }
                }
            }

            if (attribute.attrRecord?.scopes.toString().contains("car")) {
                for (attr in carAttrs!!) {
                    if (attribute.id == attr.id) {
                        attr.attrRecord = attribute.attrRecord
                        break
                    }
                }
            }
        }
    }

    private fun tmApiServiceInit() : TMApiService {
        return TMApiService.create()
    }

    private fun candidateInit() : DriverCandidate {
        return DriverCandidate()
    }

    private fun candidateDatesInit() : CandidateDates {
        return CandidateDates()
    }

    private fun candidateAttrsInit() : CandidateAttrs {
        return CandidateAttrs()
    }

    /**
     * The settings resource. Its "attributes" object becomes taxiSettings, and "relationships"
     * holds the photo view, driver and car attribute lists.
     */
    class SettingsResponse {
        @SerializedName("type")
        var type = ""

        @SerializedName("attributes")
        var taxiSettings: TaxiSettings? = null

        @SerializedName("relationships")
        var relationships: TaxiAttrs? = null
    }

    /**
     * Only the first element of the returned list is kept.
     */
    private fun colorsCallback() = object : Callback<Data<ArrayList<CarColors>>> {
        override fun onResponse(call: Call<Data<ArrayList<CarColors>>>, response: Response<Data<ArrayList<CarColors>>>?) {
            response ?: return

            if (response.code() == 200) {
                Candidate.carColors = response.body()!!.data!![0]
            }
        }

        override fun onFailure(call: Call<Data<ArrayList<CarColors>>>, t: Throwable) {
            Candidate.onFail()
            Log.e("FailOnResponse", t.toString())
        }
    }

    /**
     * Runs in order: store the list, merge it into the driver and car lists, then request photo
     * views so their records get merged too.
     */
    private fun attributesCallback() = object : Callback<Data<ArrayList<Attribute>>> {
        override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
            response ?: return

            if (response.code() == 200) {
                Candidate.attributes = response.body()!!.data!!
                Candidate.fillDriverAndCarAttributes()
                Candidate.getPhotoViews()
            }
        }

        override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
            Candidate.onFail()
            Log.e("FailOnResponse", t.toString())
        }
    }

    /**
     * taxiPhotoViewsCount is captured once per request, so it holds the total as of that
     * sendPhotoViews call.
     */
    private fun sendPhotoViewsCallback(taxiPhotoViewsCount: Int) = object : Callback<Data<CandidatePhotoViews>> {
        override fun onResponse(call: Call<Data<CandidatePhotoViews>>, response: Response<Data<CandidatePhotoViews>>?) {
            response ?: return

            var result = false
            if (response.code() == 200) {
                // Marks the first task still to send (pending, or failed on a retry pass) as sent. This assumes
                // the server response belongs to that task, since requests are sent one at a time in list order.
                for (i in 0 until Candidate.candidateAttrs.photoTasks!!.size) {
                    val photoTask: PhotoTask = Candidate.candidateAttrs.photoTasks!![i]
                    if (photoTask.isNeedSend || (!firstSendPhoto && photoTask.isException)) {
                        photoTask.isException = false
                        photoTask.isNeedSend = false
                        break
                    }
                }

                // result becomes true if any task is still flagged isException. The loop stops at
                // the first one.
                for (task in Candidate.candidateAttrs.photoTasks!!) {
                    result = task.isException
                    if (result) break
                }

                // For example, with 4 tasks, sending the fourth leaves the counter at 4, so this
                // is the last step.
                val isSendedLast = sendingPhotoCount == (Candidate.candidateAttrs.photoTasks!!.size)

                // The sent flag is set on the last step, or as soon as any task remains in
                // exception.
                if (result || isSendedLast)
                    Preferences.setCandidatePhotoSended(true)

                // Every 200 response moves the in-memory state to WAIT_CONFIRM. It is written to
                // the file only at the end of the chain.
                Candidate.candidate.state = CandidateState.WAIT_CONFIRM.state

                // Progress is reported as the counter, the photos sent so far.
                Candidate.afterSendPhotoSubject.onNext(CandidatePhoto(taxiPhotoViewsCount, Candidate.sendingPhotoCount, result))

                // Returns before saving and starts the next send, so intermediate steps are never
                // persisted.
                if (!isSendedLast) {
                    Candidate.sendPhotoViews()
                    return
                }
            }

            // Reached after the last photo, on a non-200 response, or when the list was empty. A zero count
            // reports no progress; a refusal reports the task being sent and those after it as failed.
            if (Candidate.sendingPhotoCount == 0) {
                Candidate.afterSendPhotoSubject.onNext(CandidatePhoto(taxiPhotoViewsCount, 0, result))
                Candidate.saveCandidateInfo(Candidate.candidate)
                return
            }

            if (response.code() != 200) Candidate.afterSendPhotoSubject.onNext(CandidatePhoto(taxiPhotoViewsCount, Candidate.sendingPhotoCount - 1, true))
            Candidate.saveCandidateInfo(Candidate.candidate)
        }

        override fun onFailure(call: Call<Data<CandidatePhotoViews>>, t: Throwable) {
            // A network failure reports the task being sent and those after it as failed, without saving.
            Candidate.afterSendPhotoSubject.onNext(CandidatePhoto(taxiPhotoViewsCount, Candidate.sendingPhotoCount - 1, true))
        }
    }

    /**
     * Both outcomes are emitted on afterCreateCandidateSubject with the HTTP code. Only a 200
     * updates and saves the candidate.
     */
    private fun createCandidateCallback() = object : Callback<Data<NewCandidate>> {
        override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
            response ?: return

            val responseCode = response.code()
            if (responseCode == 200) {
                // The created candidate (token, id, state) is kept. A new candidate starts with no stored
                // photos and the sent flag cleared.
                fillCandidateInfo(Gson().fromJson(response.body()?.data?.newDriver, DriverCandidate::class.java)?.apply { id = response.body()?.data?.id ?: 0 })
                saveCandidateInfo(candidate)
                Core.preferences.clearCandidatePhotos()
                Preferences.setCandidatePhotoSended(false)
            }
            // Оборачиваем результат запроса в CandidateState, возможные ответы не только 200 (success)
            Candidate.afterCreateCandidateSubject.onNext(CandidateState(responseCode))

            // ошибка, выберите пожалуйсте другой номер 422 Unprocessable Entity
            if (responseCode != 200 && responseCode != 422) {
                // A 422 gets no toast here, which leaves that case to subscribers of the subject.
                var message = Core.getString(R.string.s_reason_internal_error)
                response.errorBody()?.let {
                    try {
                        val jsonObject = JSONObject(it.string())
                        val jsonArr = jsonObject.getJSONArray("errors")
                        if (jsonArr != null) {
                            val errObj = jsonArr.get(0) as JSONObject
                            message = errObj.get("detail").toString()
                        }
                    } catch (e: JSONException) {
                    }
                }
                Core.showToast("Error: $responseCode   $message")
            }
        }

        // CANDIDATE_ERROR is emitted in place of an HTTP code when the request could not complete.
        override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
            Candidate.afterCreateCandidateSubject.onNext(CandidateState(CANDIDATE_ERROR))
        }
    }

    /**
     * sendEmptyMessage only queues the message. If the Handler's looper is the thread running this
     * callback, the fields below are set before the message is handled.
     */
    private fun checkReferralCodeCallback() = object : Callback<Data<ReferralCodeResponse>> {
        override fun onResponse(call: Call<Data<ReferralCodeResponse>>, response: Response<Data<ReferralCodeResponse>>?) {
            response ?: return
            referralCodeResult()

            Candidate.candidate.referralCodeResponse = ReferralCode(response.code(), "")
            // Accepts any 2xx code, because code minus 200 falls in 0..99. On 200 the text stays
            // "". On another 2xx it is the server's message, and isMasterReferralCode is true when
            // that text equals the entered code.
            if (((Candidate.candidate.referralCodeResponse?.code!!) - 200 in 0..99)) {
                Candidate.candidate.referralCode = Candidate.candidate.referralCodeInput

                if (response.code() != 200) {
                    Candidate.candidate.referralCodeResponse?.text = response.body()!!.data!!.attributes!!.message

                }
                Candidate.candidate.isMasterReferralCode = Candidate.candidate.referralCodeResponse!!.text == Candidate.candidate.referralCodeInput
            }
        }

        // A failure only releases the waiting Handler. referralCode and referralCodeResponse are
        // left unchanged.
        override fun onFailure(call: Call<Data<ReferralCodeResponse>>, t: Throwable) {
            referralCodeResult()
        }
    }

}
