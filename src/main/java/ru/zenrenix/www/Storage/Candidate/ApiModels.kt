package ru.zenrenix.www.Storage.Candidate

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import ru.zenrenix.www.Storage.Photo.PhotoTaskList

// The bodies of the registration API (TMApiService): JSON:API envelopes whose resources carry an id, a type,
// "attributes" and "relationships".

class Data<T> {
    /**
     * Null when the reply has no "data".
     */
    @SerializedName("data") var data: T? = null
}

/** A candidate as created and read back: its driver fields (DriverCandidate's keys) and its attributes. */
class NewCandidate {
    /**
     * 0 until the service answers with one; Gson keeps a field's initial value when the reply
     * lacks its key.
     */
    @SerializedName("id") var id = 0
    @SerializedName("attributes") var newDriver: JsonObject? = null
    @SerializedName("relationships") var attrs: CandidateAttrs? = null
}

class CandidateAttrs {
    /** The photo report's tasks; the app's own, not sent. */
    @Transient var photoTasks: PhotoTaskList? = null
    /**
     * A plain list, unlike the two below, which come wrapped in a Data envelope.
     */
    @SerializedName("photo_views") var photoViews: ArrayList<Attribute>? = null
    @SerializedName("driver_attributes") var driverAttrs: Data<ArrayList<Attribute>>? = null
    @SerializedName("car_attributes") var carAttrs: Data<ArrayList<Attribute>>? = null
    /** The driver form's attribute choice: -1 none yet, 0 "select my attributes", 1 "no attributes". Not sent. */
    @Transient var selectedDriverItemId = -1
    @SerializedName("crew_group") var crewGroup: Data<CandidateCrewGroup>? = null
}

class CandidateCrewGroup(@SerializedName("id") val id: Int)

class TaxiSettings {
    /** JSON keys of the fields (and "driver_attributes", "car_attributes") the service requires; the forms show only these. */
    @SerializedName("candidate_required_fields") var candidateRequiredFields: ArrayList<String> = ArrayList()
    @SerializedName("disp_phone") var dispPhone = ""
    /**
     * Null when the reply has none.
     */
    @SerializedName("cities") var cities: List<String>? = null
    @SerializedName("use_referral_system") var useReferralSystem = false
    /** The longest side of a photo in pixels, 0 for any. */
    @SerializedName("max_photo_size") var maxPhotoSize = 0
}

/** Identifiers of the photo views and of the driver and car attributes the service offers. */
class TaxiAttrs {
    @SerializedName("photo_views") var photoViews: Data<ArrayList<Attribute>>? = null
    @SerializedName("driver_attributes") var driverAttrs: Data<ArrayList<Attribute>>? = null
    @SerializedName("car_attributes") var carAttrs: Data<ArrayList<Attribute>>? = null
}

class CarColors {
    @SerializedName("colors") var colors: List<String>? = null
}

/** An attribute or a photo view: identified by id and type, its record arrives with the full lists. */
class Attribute {
    /**
     * 0 and "" when the reply lacks them.
     */
    @SerializedName("id") var id = 0
    @SerializedName("type") var attrType = ""
    @SerializedName("attributes") var attrRecord: AttrRecord? = null
}

class AttrRecord {
    @SerializedName("name") var name = ""
    /** Where an attribute applies: "driver", "car". */
    @SerializedName("scopes") var scopes: List<String>? = null
}

/** One photo of the photo report: the picture (Base64 JPEG) and its photo view. */
class CandidatePhotoViews {
    /**
     * The JSON shape is {"relationships": {"photo_view": {"data": {"id": 3, "type": ...}}},
     * "attributes": {"photo": ...}}.
     */
    @SerializedName("relationships") var relationships: PhotoView? = null
    @SerializedName("attributes") var attrPhoto: Photo? = null
}

class PhotoView {
    @SerializedName("photo_view") var attributes: PhotoViewData? = null
}

class PhotoViewData {
    @SerializedName("data") var view: Attribute? = null
}

class Photo {
    @SerializedName("photo") var photo: String? = null
}

class ReferralCodeResponse {
    @SerializedName("attributes") var attributes: ReferralCodeMessage? = null
}

class ReferralCodeMessage {
    /**
     * Empty when the reply has no message.
     */
    @SerializedName("message") var message = ""
}
