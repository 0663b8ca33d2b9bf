/*
 * Drives the driver registration flow end to end under Robolectric against a RegistrationServer,
 * which the app reaches through the "registration_url" preference that useApi writes. setUp resets
 * the process-wide Candidate state and the photo task list before each test. tearDown stops the
 * server and disposes the create and photo-send observers of every CandidateInfoAct that
 * openApplication built. waitFor advances the main looper in 20 ms steps and sleeps between them
 * so the server's threads can answer, failing after ten seconds of wall time. at() reports the
 * current navigation destination, which the tests poll after each step.
 */
package ru.zenrenix.www.registration

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Retrofit.TMApiService
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.CandidateAttrs
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.Storage.Candidate.DriverCandidate
import ru.zenrenix.www.Storage.Candidate.NewCandidate
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.ui.ConditionOfAdmissionAct
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.ui.PhotoDialogAct
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment
import ru.zenrenix.www.ui.fragments.tasks
import ru.zenrenix.www.view.CandidateAttributesList
import stubs.registration.RegistrationServer
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, port and
     * in-memory candidates.
     */
    private val api = RegistrationServer()
    private val apiUrl = api.start()
    /**
     * Every CandidateInfoAct controller that openApplication builds, kept so tearDown can dispose
     * its subscriptions.
     */
    private val screens = ArrayList<ActivityController<CandidateInfoAct>>()

    @Before
    fun setUp() {
        // Written before anything starts, because the app takes the server address from this
        // preference.
        useApi(apiUrl)
        // Candidate and the photo report's tasks live as long as the process: each test starts from a new candidate.
        Candidate.reCreateCandidate()
        // The dates are held in static fields, so without this a previous test's picks would still
        // be there.
        Candidate.candidateDates.birthDateInt = 0
        Candidate.candidateDates.licenseExpireInt = 0
        CandidateDriverFragment.lastBirthDateInt = 0
        CandidateDriverFragment.lastDriverLicDateInt = 0
        // openApplication waits for this to turn true and for carColors to be set, so both are
        // cleared here so that wait sees this test's loading.
        Candidate.photoViewSubject.onNext(false)
        Candidate.carColors = null
        // A fresh list: takePhotos expects exactly two ready photos.
        tasks = PhotoTaskList()
    }

    @After
    fun tearDown() {
        api.stop()
        // Disposes the subscriptions of each opened screen so none stays subscribed past this
        // test.
        screens.forEach { it.get().createCandidateObserver?.dispose(); it.get().sendPhotoCandidateObserver?.dispose() }
    }

    @Test
    fun newCandidateAppliesAndSendsPhotos() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menuRegistration).performClick()
        // The menu click only starts ConditionOfAdmissionAct; openApplication checks that and
        // builds it from the recorded intent.
        val act = openApplication(shadowOf(main).nextStartedActivity)
        val next = act.findViewById<Button>(R.id.btnNext)
        // Next stays disabled until both the driver and car forms are complete; it is checked
        // enabled once the worksheet is back.
        assertFalse(next.isEnabled)

        act.findViewById<View>(R.id.cardViewDriver).performClick()
        waitFor { act.at() == R.id.fragment_candidate_driver }
        assertEquals(View.GONE, act.findViewById<View>(R.id.editAddress).visibility)
        next.performClick()
        // Next with an empty name marks the field with warn_not_param and does not move on.
        assertEquals(app.getString(R.string.warn_not_param), act.findViewById<EditText>(R.id.editFullname).error)
        act.findViewById<EditText>(R.id.editFullname).setText("Ivan Petrov")
        val phone = act.findViewById<EditText>(R.id.editPhone)
        phone.setText("9123456789")
        // The field formats as it is typed: the ten digits 9123456789 show as "+7 (912) 345-67-89"
        // and are sent as "+79123456789".
        assertEquals("+7 (912) 345-67-89", phone.text.toString())
        // The month is zero-based as in Calendar: (1990, 2, 5) is sent as 1990-03-05, and (2031,
        // 0, 31) as 2031-01-31.
        act.pickDate(R.id.editBirthdate, 1990, 2, 5)
        act.findViewById<EditText>(R.id.editLicenseNumber).setText("7712345678")
        act.pickDate(R.id.editLicenseDate, 2031, 0, 31)
        // back from another app, the attribute choice still opens the list
        screens.last().pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Choosing an entry fills the attribute list. Clicking its second row picks the attribute
        // that is later checked to be sent with id 12.
        act.findViewById<Spinner>(R.id.spinner_attributes).setSelection(0)
        val attributes = act.findViewById<CandidateAttributesList>(R.id.driverAttrList)
        waitFor { attributes.childCount == 2 }
        attributes.getChildAt(1).performClick()
        val code = act.findViewById<EditText>(R.id.editReferralCode)
        // An unknown code: the server answers 404, and the field gets incorrect_referral_code.
        code.setText("nobody")
        next.performClick()
        waitFor { code.error != null }
        assertEquals(app.getString(R.string.incorrect_referral_code), code.error)
        // Typed in lower case. The server matches codes ignoring case, and the code is later shown
        // and sent as "FRIEND1".
        code.setText("friend1")
        // the server answers only after this idle, so the answer is queued, not yet run, when the user goes back; then on again
        synchronized(api) {
            next.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val end = System.currentTimeMillis() + 10_000
        // Waits, without running the looper, until something is queued on it, meaning the answer
        // has been posted but not run when Back is pressed.
        while (shadowOf(Looper.getMainLooper()).isIdle) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
        act.findViewById<View>(R.id.imageViewBack).performClick()
        waitFor { act.at() == R.id.fragment_worksheet }
        act.findViewById<View>(R.id.cardViewDriver).performClick()
        waitFor { act.at() == R.id.fragment_candidate_driver }
        // The code survives going back to the worksheet and in again.
        assertEquals("FRIEND1", act.findViewById<EditText>(R.id.editReferralCode).text.toString())
        next.performClick()
        waitFor { act.at() == R.id.fragment_candidate_car }
        // False because "friend1" was answered with 200; only a master code gets 202.
        assertFalse(Candidate.candidate.isMasterReferralCode)

        val years = act.findViewById<Spinner>(R.id.spinnerYear)
        // Position 0 is the "not chosen" entry, so selecting position 1 picks the first real year,
        // which is asserted to be the current year.
        assertEquals(app.getString(R.string.year_not_chosen), years.getItemAtPosition(0))
        assertEquals(3, act.findViewById<Spinner>(R.id.spinnerCarColor).count)
        act.findViewById<EditText>(R.id.editCarMark).setText("Lada")
        act.findViewById<EditText>(R.id.editCarModel).setText("Vesta")
        act.findViewById<EditText>(R.id.editGosnumber).setText("A123BC116")
        years.setSelection(1)
        act.findViewById<CandidateAttributesList>(R.id.carAttrList).getChildAt(0).performClick()
        // Leaving the car form returns to the worksheet.
        next.performClick()
        waitFor { act.at() == R.id.fragment_worksheet }

        assertTrue(next.isEnabled)
        next.performClick()
        waitFor { act.at() == R.id.fragment_photoreport }
        // Exactly one candidate was created; its id and JSON are read straight from the server.
        val (id, candidate) = api.candidates.entries.single()
        val fields = candidate.getAsJsonObject("attributes")
        assertEquals("Ivan Petrov", fields["name"].asString)
        assertEquals("+79123456789", fields["phone"].asString)
        assertEquals("1990-03-05", fields["birthday"].asString)
        assertEquals("2031-01-31", fields["driver_license_expire_date"].asString)
        // No colour was picked, so this is the colour spinner's initial choice.
        assertEquals("Yellow", fields["color"].asString)
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), fields["production_year"].asInt)
        assertEquals("FRIEND1", fields["referral_code"].asString)
        // Fields that are not shown in this flow are not sent at all.
        assertFalse(fields.has("taxi_phone") || fields.has("address"))
        assertEquals(12, candidate.getAsJsonObject("relationships").getAsJsonObject("driver_attributes")["data"].asJsonArray[0].asJsonObject["id"].asInt)
        // The app keeps the token the server issued to the new candidate.
        assertEquals(fields["token"].asString, Candidate.candidate.token)

        act.takePhotos()
        next.performClick()
        // Sending disables Next until the upload ends.
        assertFalse(next.isEnabled)
        waitFor { act.isFinishing }
        assertEquals(app.getString(R.string.s_photo_sended), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.s_photo_is_sending) + " (1/2)", act.findViewById<TextView>(R.id.textProgress).text.toString())
        // Both photo views, ids 1 and 2, reached the server for this candidate.
        assertEquals(setOf(1, 2), api.photos.getValue(id).keys)
    }

    @Test
    fun rejectedCandidateAppliesAgainAndRetriesFailedPhotos() {
        // A candidate created through the API and then marked rejected with a reason.
        val id = rejectedCandidate()
        // settings that no longer ask for a phone
        api.seed.getAsJsonObject("settings").getAsJsonObject("attributes").getAsJsonArray("candidate_required_fields")
                .remove(JsonPrimitive("phone"))

        val act = openApplication()
        // The rejection reason from the server is shown.
        assertEquals("The photos are blurred", act.findViewById<TextView>(R.id.textRejected).text.toString())
        act.findViewById<View>(R.id.cardViewDriver).performClick()
        waitFor { act.at() == R.id.fragment_candidate_driver }
        // The driver form is refilled from the server's record of the candidate.
        assertEquals("Anna Orlova", act.findViewById<EditText>(R.id.editFullname).text.toString())
        assertEquals("Samara", act.findViewById<Spinner>(R.id.spinnerCity).selectedItem)
        assertEquals("C", act.findViewById<Spinner>(R.id.spinnerLicenseType).selectedItem)
        // Hidden because phone was removed from the required fields just before the screen opened.
        assertEquals(View.GONE, act.findViewById<View>(R.id.editPhone).visibility)
        val next = act.findViewById<Button>(R.id.btnNext)
        next.performClick()
        // Next opens a dialog first; its positive button lets the flow go on to the car form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { act.at() == R.id.fragment_candidate_car }
        next.performClick()
        waitFor { act.at() == R.id.fragment_worksheet }

        next.performClick()
        waitFor { act.at() == R.id.fragment_photoreport }
        // Applying again with a known id sends the same candidate back to the state "new".
        assertEquals("new", api.candidates.values.single().getAsJsonObject("attributes")["state"].asString)
        act.takePhotos()
        // Stopping the server makes the photo upload fail; its data stays for the later start.
        api.stop()
        next.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.s_photo_sended_fail) }
        // After a failed upload the screen is usable again: Next enabled, progress hidden, window
        // touchable, and every task marked as failed.
        assertTrue(next.isEnabled)
        assertEquals(View.GONE, act.findViewById<View>(R.id.layoutProgress).visibility)
        assertEquals(0, act.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertTrue(tasks.all { it.isException })

        // A new start listens on a new port, so the URL must be stored again.
        useApi(api.start())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        next.performClick()
        waitFor { act.isFinishing }
        assertEquals(app.getString(R.string.s_photo_sended), ShadowToast.getTextOfLatestToast())
        // The retry sent both photos.
        assertEquals(2, api.photos.getValue(id).size)
    }

    @Test
    fun failedRequestsLeaveTheApplicationUsable() {
        rejectedCandidate()
        val act = openApplication()
        val next = act.findViewById<Button>(R.id.btnNext)
        // Answers every request with 502 and an HTML body rather than JSON.
        val gateway = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")
            }
        }
        useApi(gateway.url("/").toString())
        val reason = app.getString(R.string.s_reason_internal_error)
        next.performClick()
        // The expected text holds the status and the internal-error reason. The two screens tested
        // here expect different spacing between them.
        waitFor { ShadowToast.getTextOfLatestToast() == "Error: 502   $reason" }
        // The failure leaves Next enabled for another try.
        assertTrue(next.isEnabled)

        // leaving the photo report while its photos fail to go
        useApi(apiUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        next.performClick()
        waitFor { act.at() == R.id.fragment_photoreport }
        act.takePhotos()
        // With the server down, the upload starts, and Back is pressed at once to leave the photo
        // report mid-send.
        api.stop()
        next.performClick()
        act.onBackPressed()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.s_photo_sended_fail) }
        // The failure toast still appears, and the screen ends on the worksheet.
        assertEquals(R.id.fragment_worksheet, act.at())
        screens.last().pause().stop().destroy()
        // Destroying the screen leaves no observer on either subject.
        assertFalse(Candidate.afterSendPhotoSubject.hasObservers() || Candidate.afterCreateCandidateSubject.hasObservers())

        useApi(gateway.url("/").toString())
        // On start this screen requests the server and reports the 502 as a toast.
        Robolectric.buildActivity(ConditionOfAdmissionAct::class.java).setup()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error: 502 $reason" }
        // tearDown stops only the registration server, so this one is shut down here.
        gateway.shutdown()
    }

    @Test
    fun reopeningShowsTheCandidateState() {
        val id = savedCandidate("name" to "Oleg", "phone" to "+79005556677")
        // Photos already marked sent: the screen shows the waiting state.
        Preferences.setCandidatePhotoSended(true)
        assertEquals(app.getString(R.string.candidate_waiting), openState())

        api.decide(id, "confirmed", driverId = "d42")
        // A confirmed candidate's text carries the driver id "d42".
        assertEquals(app.getString(R.string.candidate_confirmed, "d42"), openState())

        // Once the server no longer knows the id, the screen reports the deletion, and the saved
        // state and token are cleared.
        api.delete(id)
        assertEquals(app.getString(R.string.candidate_is_deleted), openState())
        assertEquals(app.getString(R.string.candidate_is_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals("", Candidate.loadCandidateState())
        assertEquals("", Candidate.candidate.token)
    }

    @Test
    fun savedCandidateIsRestoredOnlyWithATokenOrStopped() {
        val saved = DriverCandidate().apply { id = 5; state = "rejected"; fullName = "Saved" }
        Candidate.saveCandidateInfo(saved)
        // A saved candidate without a token is not restored: the state reads empty.
        assertEquals("", Candidate.loadCandidateState())
        saved.token = "t1"
        Candidate.saveCandidateInfo(saved)
        // With a token the state and id come back, but the full name does not.
        assertEquals("rejected", Candidate.loadCandidateState())
        assertEquals(5, Candidate.candidate.id)
        assertEquals("", Candidate.candidate.fullName)

        Candidate.reCreateCandidate()
        Candidate.saveCandidateInfo(DriverCandidate().apply { state = "stopped" })
        // A stopped candidate is restored even without a token.
        assertEquals("stopped", Candidate.loadCandidateState())

        File(app.filesDir, "candidate.txt").writeText("not a candidate")
        // An unreadable file gives the state "error" and leaves the candidate empty.
        assertEquals("error", Candidate.loadCandidateState())
        assertEquals("", Candidate.candidate.password)
    }

    private fun useApi(url: String) {
        // commit writes synchronously, so the next step reads the new URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_url", url).commit()
    }

    /** Runs the main looper and its clock until [done], while the stand-in answers on its own threads. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The check comes after at least one idle step, so even a condition that is already true
        // runs the looper once.
        do {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (!done())
    }

    /** A candidate the stand-in already holds, with the app's saved file naming it, as a later start finds it. */
    private fun savedCandidate(vararg fields: Pair<String, Any>): Int {
        // Int values are added as numbers and all others as strings; a value of any other type
        // fails the cast.
        val driver = JsonObject().apply { fields.forEach { (key, value) -> if (value is Int) addProperty(key, value) else addProperty(key, value as String) } }
        val attrs = CandidateAttrs().apply { driverAttrs = Data<ArrayList<Attribute>>().apply { data = ArrayList() } }
        // Created synchronously on the test thread through the app's TMApiService with an empty
        // attribute list; the body must be present.
        val created = TMApiService.create().createCandidate(Data<NewCandidate>().apply { data = NewCandidate().apply { newDriver = driver; this.attrs = attrs } })
                .execute().body()!!.data!!
        // Only the token and the id are saved, as the app keeps them after creating a candidate.
        Candidate.saveCandidateInfo(DriverCandidate().apply { token = created.newDriver!!["token"].asString; id = created.id })
        return created.id
    }

    /** A complete application the operator rejected, as a later start finds it. */
    private fun rejectedCandidate() = savedCandidate("city" to "Samara", "name" to "Anna Orlova", "birthday" to "1991-04-02",
            "gender" to "female", "phone" to "+79001112233", "driver_license" to "1234", "driver_license_type" to "C",
            "driver_license_expire_date" to "2031-01-01", "brand" to "Kia", "model" to "Rio", "color" to "White",
            "plate" to "B777OP116", "production_year" to 2019).also { api.decide(it, "rejected", "The photos are blurred") }

    /** Opens "become a driver" and gives the application screen it goes on to, once the settings have all arrived. */
    private fun openApplication(start: Intent = Intent(app, ConditionOfAdmissionAct::class.java)): CandidateInfoAct {
        // The default intent and the one recorded from the menu must both name
        // ConditionOfAdmissionAct.
        assertEquals(ConditionOfAdmissionAct::class.java.name, start.component!!.className)
        Robolectric.buildActivity(ConditionOfAdmissionAct::class.java, start).setup()
        // Waits until the photo views and car colours have both loaded; only then does the screen
        // start CandidateInfoAct.
        waitFor { Candidate.photoViewSubject.value == true && Candidate.carColors != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CandidateInfoAct::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(CandidateInfoAct::class.java, intent).setup()
        screens += controller
        // The returned screen has a navigation destination, so at() is no longer 0.
        return controller.get().also { waitFor { it.at() != 0 } }
    }

    /** Opens "become a driver" for a candidate it does not send on, and gives the state it shows. */
    private fun openState(): String {
        val act = Robolectric.buildActivity(ConditionOfAdmissionAct::class.java).setup().get()
        val state = act.findViewById<TextView>(R.id.textState)
        // The state text is filled only after the server answers.
        waitFor { state.text.isNotEmpty() }
        return state.text.toString()
    }

    /**
     * Gives 0 while the navigation graph has no destination yet.
     */
    private fun CandidateInfoAct.at() = Navigation.findNavController(this, R.id.nav_candidate_fragment).currentDestination?.id ?: 0

    private fun Activity.pickDate(id: Int, year: Int, month: Int, day: Int) {
        findViewById<View>(id).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The month is zero-based, as in Calendar.
            updateDate(year, month, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    /** Takes each photo of the report through PhotoDialogAct, the camera app answering with a picture. */
    private fun CandidateInfoAct.takePhotos() {
        val rows = findViewById<RecyclerView>(R.id.recyclerPhotoView)
        waitFor { rows.childCount == 2 }
        for (row in 0 until rows.childCount) {
            rows.getChildAt(row).performClick()
            // The row click started PhotoDialogAct, which is built from that intent and asks the
            // camera for a result.
            val dialog = Robolectric.buildActivity(PhotoDialogAct::class.java, shadowOf(app).nextStartedActivity).setup().get()
            val camera = shadowOf(dialog).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            // Answers as the camera would, with a 64 by 48 bitmap in the "data" extra.
            shadowOf(dialog).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
            assertTrue(dialog.isFinishing)
        }
        // Both photos of the report are now ready to send.
        assertEquals(2, tasks.readyPhotoCount)
    }
}
