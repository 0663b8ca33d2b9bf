package ru.zenrenix.www.Storage.Photo

/** One angle of a photo plan. */
class CameraAngle(val id: Int, val name: String)

/** The angles of a photo plan, in the order they are shot. */
class CameraAngleList(capacity: Int) : ArrayList<CameraAngle>(capacity)

/** A photo plan: its angles, whether photos are still wanted, the longest side of a photo in pixels (0 for any). */
class PhotoExams {
    var needPlan = false
    var planTasks: CameraAngleList? = null
    var maxPhotoSize = 0
}

/**
 * The photo of one angle: waiting to be taken, taken and ready to send (isNeedSend), sent and waiting for the
 * service's confirmation, or failed to send (isException).
 */
class PhotoTask(val angle: CameraAngle, var isWaitingExecution: Boolean, var isNeedSend: Boolean) {
    val id: Int get() = angle.id
    var isException = false
    /**
     * Derived, not stored: a photo awaits confirmation only when it is neither still to be taken,
     * nor ready to send, nor failed.
     */
    val isWaitingConfirm: Boolean get() = !isWaitingExecution && !isNeedSend && !isException

    /** The send failed: the photo goes again on the next send. */
    fun setException() {
        isException = true
        // Clearing isNeedSend keeps a failed photo out of readyPhotoCount.
        isNeedSend = false
    }
}

class PhotoTaskList : ArrayList<PhotoTask>() {
    /** Photos taken and not sent yet. */
    val readyPhotoCount: Int get() = count { it.isNeedSend }
}
