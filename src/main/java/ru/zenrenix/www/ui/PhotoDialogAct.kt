package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Photo.PhotoStorage

/**
 * Takes the photo of one task with the camera app and hands it to PhotoStorage.
 */
class PhotoDialogAct : AppCompatActivity() {

    companion object {
        private const val EXTRA_TASK_ID = "taskId"
        private const val EXTRA_EXAM = "exam"
        private const val REQUEST_PHOTO = 1

        /** [exam]: the task is one of the taxi server's photo exam rather than of the registration's photo report. */
        @JvmStatic
        @JvmOverloads
        fun show(context: Context, taskId: Int, exam: Boolean = false) {
            context.startActivity(Intent(context, PhotoDialogAct::class.java)
                    .putExtra(EXTRA_TASK_ID, taskId).putExtra(EXTRA_EXAM, exam))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the camera is already open, and launching again
        // would ask for a second photo.
        if (savedInstanceState == null) {
            try {
                // Without EXTRA_OUTPUT the camera returns only a small thumbnail bitmap in the
                // data extra.
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO)
            } catch (e: ActivityNotFoundException) {
                Core.showToast(R.string.no_camera)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // null when cancelled or when the camera app gives no bitmap.
        val photo = data?.extras?.get("data") as? Bitmap
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && photo != null) {
            // The task id is 0 when the extra is missing.
            PhotoStorage.getInstance().setPhoto(intent.getIntExtra(EXTRA_TASK_ID, 0), photo, intent.getBooleanExtra(EXTRA_EXAM, false))
        }
        // Closes in every case, as this screen has no view of its own.
        finish()
    }
}
