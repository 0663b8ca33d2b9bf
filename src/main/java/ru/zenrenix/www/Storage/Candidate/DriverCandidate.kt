package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The candidate as the registration API knows it (the serialised names are its JSON keys) and as candidate.txt keeps
 * it. CandidateInfoAct pairs the keys of the default candidate's JSON with the declared fields by position, so the
 * fields come in key order, none of them null, and the app's own helpers (transient, never sent or saved) come last.
 */
class DriverCandidate : Serializable {
    /**
     * Field order is a rule here: add, move or drop a field only together with the default
     * candidate's JSON key at the same position.
     */
    @SerializedName("token") var token = ""
    @SerializedName("id") var id = 0
    @SerializedName("state") var state = ""
    @SerializedName("city") var city = ""
    @SerializedName("name") var fullName = ""
    /** yyyy-MM-dd */
    @SerializedName("birthday") var birthdate = ""
    /** "male" or "female" */
    @SerializedName("gender") var gender = ""
    @SerializedName("passport") var passport = ""
    @SerializedName("driver_license") var driver_license = ""
    @SerializedName("driver_license_type") var driver_license_type = ""
    /** yyyy-MM-dd */
    @SerializedName("driver_license_expire_date") var driver_license_expire_date = ""
    @SerializedName("address") var address = ""
    @SerializedName("phone") var phone = ""
    @SerializedName("brand") var carMark = ""
    @SerializedName("color") var carColor = ""
    @SerializedName("model") var carModel = ""
    @SerializedName("plate") var gosNumber = ""
    /** 0 while no year is chosen */
    @SerializedName("production_year") var productionYear = 0
    @SerializedName("rejection_reason") var rejectionReason = ""
    /** The driver's login once the candidate is confirmed. */
    @SerializedName("driver_id") var driverId = ""
    @SerializedName("password") var password = ""
    @SerializedName("taxi_phone") var taxiPhone = ""
    /** "true" once the service has deleted the candidate. */
    @SerializedName("is_deleted") var isDeleted = ""
    @SerializedName("referral_code") var referralCode = ""

    // The passport's parts as the driver form shows them; passport joins them.
    @Transient var passDate = ""
    @Transient var passNumber = ""
    @Transient var passCode = ""
    @Transient var passIssue = ""
    /** The code last sent to the referral check. */
    @Transient var referralCodeInput = ""
    @Transient var isMasterReferralCode = false
    /** The answer of the last referral check, null while none counts. */
    @Transient var referralCodeResponse: ReferralCode? = null

    /** The last referral check was answered with a 2xx code. */
    fun isCorrectReferralCode(): Boolean = (referralCodeResponse?.code ?: 0) - 200 in 0..99

    fun setCorrectReferralCode(correct: Boolean) {
        // true stores a 200 with no text, which isCorrectReferralCode accepts (200 - 200 = 0).
        // false clears the answer, and a null answer reads as code 0, which fails (0 - 200 =
        // -200).
        referralCodeResponse = if (correct) ReferralCode(200, "") else null
    }
}

/** The picked dates of the driver form in epoch seconds, 0 while none. */
class CandidateDates {
    var birthDateInt = 0
    var licenseExpireInt = 0
}

/**
 * The candidate's state: the service's (new, rejected, confirmed), the app's own kept in candidate.txt (stopped,
 * error, wait_confirm) and the outcomes of a create request (fail, unknown).
 */
enum class CandidateState(val state: String) {
    /**
     * Unknown breaks the upper-case naming; renaming it changes its name() and valueOf() text.
     */
    NEW("new"), REJECTED("rejected"), CONFIRMED("confirmed"), STOPPED("stopped"), ERROR("error"),
    WAIT_CONFIRM("wait_confirm"), FAIL("fail"), Unknown("unknown");

    companion object {
        /** The outcome of a create request from its HTTP code, or Candidate.CANDIDATE_ERROR when it never got one. */
        operator fun invoke(code: Int): CandidateState = when (code) {
            // Only 200 gives NEW; 201 or 204 give Unknown, as do 1xx and 3xx codes.
            200 -> NEW
            // Every 4xx and 5xx code is FAIL.
            Candidate.CANDIDATE_ERROR, in 400..599 -> FAIL
            else -> Unknown
        }
    }
}

enum class SendingPhotoState { Sended, AllPhotoSended, NotSended }

/**
 * One outcome of the photo upload. [number] is the position reached (the last photo's is [total], 0 for none);
 * a send that failed, or left failed photos behind, is NotSended.
 */
class CandidatePhoto(total: Int, val number: Int, hasException: Boolean) {
    /**
     * With total 5: number 0 gives NotSended, 3 gives Sended, and 5 or more gives AllPhotoSended.
     * hasException overrides all of these.
     */
    val state = when {
        // Checked first, so total 0 with number 0 is NotSended, not AllPhotoSended.
        hasException || number == 0 -> SendingPhotoState.NotSended
        number >= total -> SendingPhotoState.AllPhotoSended
        else -> SendingPhotoState.Sended
    }
}

/** The answer to a referral check: its HTTP code and the service's message. */
class ReferralCode(val code: Int, var text: String)

/** JSON keys of the driver form's fields. */
val driverFields = listOf("city", "name", "birthday", "gender", "passport", "driver_license", "driver_license_type",
        "driver_license_expire_date", "address", "phone")

/** JSON keys of the car form's fields. */
val carFields = listOf("brand", "model", "color", "plate", "production_year")

/** Driving licence categories; the second, B, is the usual one. */
fun getLicenseTypeList(): List<String> = listOf("A", "B", "C", "D", "E")
