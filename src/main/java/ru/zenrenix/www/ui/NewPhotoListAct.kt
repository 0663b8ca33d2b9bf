package ru.zenrenix.www.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.interfaces.UpdateListener

/**
 * The angles of the taxi server's photo exam; a tap takes that angle's photo, which goes to the server. A sent one is
 * ticked, and the screen closes once the exam wants no more photos.
 */
class NewPhotoListAct : AppCompatActivity(), UpdateListener {

    companion object {
        @JvmStatic
        fun show(context: Context) {
            context.startActivity(Intent(context, NewPhotoListAct::class.java))
        }
    }

    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.menu_photo_inspection)
        list = ListView(this)
        setContentView(list)
        // position matches examTasks because the adapter is built from that list in the same
        // order.
        list.setOnItemClickListener { _, _, position, _ ->
            PhotoDialogAct.show(this, PhotoStorage.getInstance().examTasks[position].id, true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Listens only while in front; onPause removes it so a hidden screen is not redrawn.
        PhotoStorage.getInstance().setListener(null, this)
        update()
    }

    override fun onPause() {
        PhotoStorage.getInstance().setListener(null, null)
        super.onPause()
    }

    override fun update() {
        // Also runs on first show, so the screen closes at once when no photo is needed.
        if (!PhotoStorage.getInstance().isNeedPlanOrExpress()) {
            finish()
            return
        }
        // A tick marks a photo sent and waiting for confirmation.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                PhotoStorage.getInstance().examTasks.map { it.angle.name + if (it.isWaitingConfirm) " \u2713" else "" })
    }
}
