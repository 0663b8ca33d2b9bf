/*
 * Shows one row per candidate photo view, colours each row by the state of its matching PhotoTask
 * in PhotoStorage, and lets the activity's next button send the photos. Nothing is built until
 * Candidate.photoViewSubject reports that photo views were received. init then rebuilds the shared
 * tasks list, registers it with PhotoStorage, binds the adapter and takes over the activity's
 * header and next button. The next button validates the tasks, copies them into
 * Candidate.candidateAttrs, and then starts the send. If validation fails, it scrolls to the first
 * task that is not ready instead.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Photo.CameraAngle
import ru.zenrenix.www.Storage.Photo.CameraAngleList
import ru.zenrenix.www.Storage.Photo.PhotoExams
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.Storage.Photo.PhotoTask
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.core.presentation.extensions.setThrottleClickListener
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.ui.PhotoDialogAct
import ru.zenrenix.www.view.SimpleButton

class CandidatePhotoFragment : Fragment() {
    /**
     * Created only in init when photo views exist; confirmInput reads it, so the next button
     * relies on init having run with photo views present.
     */
    lateinit var adapter: PhotoAdapter
    val compositeDisposable = CompositeDisposable()
    var attributes = ArrayList<Attribute>()
    /**
     * Last value seen from Candidate.photoViewSubject; it outlives the view, so a recreated view
     * can call init without waiting for a new emission.
     */
    var photoViewReceived = false

    /**
     * Each row gets its state by scanning PhotoStorage's tasksList for the task whose id equals
     * the row Attribute's id.
     */
    open class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {
        var list: ArrayList<Attribute> = ArrayList()

        class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(photoView: Attribute, position: Int) {
                itemView.findViewById<SimpleButton>(R.id.btnPhotoView).text = (position + 1).toString()
                itemView.findViewById<AppCompatImageView>(R.id.imagePhotoEdit).setImageResource(R.drawable.ic_candidate_photo2)
                // With no photo views, the row keeps only its number and default image, but the
                // click listener below is still attached.
                if (Candidate.taxiPhotoViews != null) {
                    itemView.findViewById<TextView>(R.id.textPhotoView).text = photoView.attrRecord!!.name
                    for (task in PhotoStorage.getInstance().tasksList) {
                        if (task.id == photoView.id) {
                            val btnPhotoBackground: Int
                            val btnNoPhotoTextColor: Int
                            val textNoPhotoText: Int
                            // Ready or waiting tasks get a blue button with white text and no
                            // label; waiting-confirm tasks also tint the whole card green.
                            if (task.isNeedSend || task.isWaitingConfirm) {
                                btnPhotoBackground = R.drawable.sel_round_button_blue
                                itemView.findViewById<SimpleButton>(R.id.btnPhotoView)
                                        .setTextColor(ContextCompat.getColor(itemView.context, R.color.white_background))
                                itemView.findViewById<TextView>(R.id.textBadAngle).visibility = View.GONE
                                if (task.isWaitingConfirm) {
                                    itemView.findViewById<RelativeLayout>(R.id.cardPhoto).
                                        setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.c_translucent_green))
                                }
                            } else {
                                // Here the task is neither ready nor waiting confirm; an exception
                                // gives a blue button, white text and the send-error label,
                                // otherwise a white button, gray text and the unknown-angle label.
                                btnPhotoBackground = if (task.isException) {
                                    R.drawable.sel_round_button_blue
                                } else {
                                    R.drawable.sel_rounding_button_white
                                }
                                textNoPhotoText = if (task.isException) {
                                    R.string.s_photo_send_error
                                } else {
                                    R.string.s_unknown_angle
                                }
                                btnNoPhotoTextColor = if (task.isException) R.color.white_background else R.color.gray
                                itemView.findViewById<SimpleButton>(R.id.btnPhotoView)
                                        .setTextColor(ContextCompat.getColor(itemView.context, btnNoPhotoTextColor))
                                // && binds before ||, so an exception always shows the label;
                                // otherwise it shows only when showWarning is set and the task is
                                // waiting execution, since isNeedSend is false here. INVISIBLE
                                // keeps the label's space, unlike GONE above.
                                if (showWarning && (task.isNeedSend || task.isWaitingExecution) || task.isException) {
                                    itemView.findViewById<TextView>(R.id.textBadAngle).visibility = View.VISIBLE
                                } else {
                                    itemView.findViewById<TextView>(R.id.textBadAngle).visibility = View.INVISIBLE
                                }
                                itemView.findViewById<TextView>(R.id.textBadAngle).text = itemView.context.getString(textNoPhotoText)
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                itemView.findViewById<SimpleButton>(R.id.btnPhotoView).background = ContextCompat.getDrawable(itemView.context, btnPhotoBackground)
                            } else {
                                itemView.findViewById<SimpleButton>(R.id.btnPhotoView).setBackgroundResource(btnPhotoBackground)
                            }
                            // With the button not clickable, taps on it fall through to the row
                            // listener set below.
                            itemView.findViewById<SimpleButton>(R.id.btnPhotoView).isClickable = false
                        }
                    }
                }
                // tasks[position] relies on init building tasks in the same order as the photo
                // views that fill the adapter list.
                itemView.setThrottleClickListener {
                    val task = tasks[position]
                    PhotoDialogAct.show(itemView.context, task.id)
                }
            }
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            holder.bind(list[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            return PhotoViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.photo_report_item, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        // Returns the index of the matching item; when no item matches, the last index is returned.
        fun getPositionById(id: Int): Int {
            // When id is -1 or the list is empty, -1 comes back, which scrollToBadPhotoView treats
            // as nothing to scroll to.
            var res = -1
            if (id != -1) {
                for (c in list) {
                    res++
                    if (c.id == id) {
                        break
                    }
                }
            }
            return res
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_photoreport, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers a view recreated after photo views already arrived, since the subscription below
        // calls init only on a false-to-true change.
        if (photoViewReceived) {
            init()
        }
        compositeDisposable.add(Candidate.photoViewSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { received ->
                    if (received && !photoViewReceived) {
                        init()
                    }
                    photoViewReceived = received
                })
    }

    /**
     * Scans PhotoStorage's tasksList, not the fragment's tasks, and returns the first id whose
     * isNeedSend is false, or -1 when every task is ready or there are none.
     */
    private fun getFirstBadTaskId(): Int {
        for (task in PhotoStorage.getInstance().tasksList) {
            if (!task.isNeedSend) return task.id
        }
        return -1
    }

    fun init() {
        // Cleared so rows hide not-ready labels until a failed confirmInput sets it again.
        showWarning = false
        // Rebuild the task list unless it already matches the photo views
        if (tasks.isEmpty() || Candidate.taxiPhotoViews == null || tasks.size != Candidate.taxiPhotoViews!!.size) {
            tasks = PhotoTaskList()
            Candidate.taxiPhotoViews?.let { photoViews ->
                val list = CameraAngleList(photoViews.size)
                // Each photo view becomes one CameraAngle, added both to the plan list and to a
                // new PhotoTask, so tasks and planTasks follow taxiPhotoViews order.
                photoViews.forEach { angle ->
                    val cameraAngle = CameraAngle(angle.id, angle.attrRecord!!.name)
                    list.add(cameraAngle)
                    tasks.add(PhotoTask(cameraAngle, true, false))
                }
                with (PhotoExams()) exams@{
                    maxPhotoSize = Candidate.taxiSettings().maxPhotoSize
                    needPlan = true
                    planTasks = list

                    // setData receives the exams before refreshCandidateTaskList receives the new
                    // tasks.
                    with(PhotoStorage.getInstance()) {
                        setData(this@exams, true)
                        refreshCandidateTaskList(tasks)
                    }
                }
            }
        }
        if (Candidate.taxiPhotoViews != null) {
            // A fresh adapter is made on every init and attached after its list is set, so the
            // first layout already sees all photo views.
            adapter = PhotoAdapter()
            with(requireView().findViewById<RecyclerView>(R.id.recyclerPhotoView)) {
                layoutManager = LinearLayoutManager(this@CandidatePhotoFragment.activity, LinearLayoutManager.VERTICAL, false)
            }
            attributes = Candidate.taxiPhotoViews!!
            adapter.list = attributes
            with(requireView().findViewById<RecyclerView>(R.id.recyclerPhotoView)) {
                adapter = this@CandidatePhotoFragment.adapter
            }
            adapter.notifyDataSetChanged()
        }
        val act = requireActivity()
        // The send path copies tasks into candidateAttrs and disables the button against repeated
        // sends. The progress bar starts from the count of tasks already waiting confirm.
        // sendPhoto gets true only when no task has an exception.
        act.findViewById<Button>(ru.taxi.id358.R.id.btnNext)?.run {
            setThrottleClickListener {
                if (confirmInput()) {
                    fillPhotoViews()
                    isEnabled = false
                    act.findViewById<TextView>(R.id.textProgress).visibility = View.VISIBLE
                    (act as CandidateInfoAct).startProgressBar(getSendedPhotoCount(), true)
                    Candidate.sendPhoto(!readyPhotosHasException())
                } else {
                    scrollToBadPhotoView()
                }
            }
            text = getString(R.string.btn_send)
            isEnabled = true
        }
        act.findViewById<TextView>(ru.taxi.id358.R.id.textTop)?.text = getString(R.string.menu_photo_inspection)
        act.findViewById<TextView>(ru.taxi.id358.R.id.textRejected)?.isVisible = false
        act.findViewById<ImageView>(ru.taxi.id358.R.id.imageViewBack)?.setOnClickListener { act.onBackPressed() }
    }

    internal fun confirmInput(): Boolean {
        // Example: 5 photo views with 3 ready tasks sets showWarning and redraws the rows; it
        // returns false unless some task has an exception, because any exception lets the send go
        // ahead.
        if (readyPhotosCount() != Candidate.photoViewsSize()) {
            showWarning = true
            adapter.notifyDataSetChanged()
        }
        return readyPhotosCount() == Candidate.photoViewsSize() || readyPhotosHasException()
    }

    internal fun scrollToBadPhotoView() {
        with(requireView()) {
            findViewById<RecyclerView>(R.id.recyclerPhotoView)?.let { recyclerView ->
                if (recyclerView.adapter != null) {
                    val childPosition = findViewById<RecyclerView>(R.id.recyclerPhotoView)
                            .adapter.let { it as? PhotoAdapter }?.getPositionById(getFirstBadTaskId()) ?: 0
                    // The adapter position is used directly as the RecyclerView child index, and
                    // that child's top becomes the scroll target in the activity's
                    // NestedScrollView.
                    if (childPosition >= 0) {
                        val act = requireActivity()
                        act.findViewById<NestedScrollView>(R.id.scrollFragment).smoothScrollTo(0,
                                findViewById<RecyclerView>(R.id.recyclerPhotoView).getChildAt(childPosition).top)
                    }
                }
            }
        }
    }

    /**
     * Counts tasks marked isNeedSend; confirmInput compares this with Candidate.photoViewsSize().
     */
    private fun readyPhotosCount(): Int {
        var count = 0
        for (task in tasks) {
            if (task.isNeedSend) ++count
        }
        return count
    }

    internal fun readyPhotosHasException(): Boolean {
        for (task in tasks) {
            if (task.isException) return true
        }
        return false
    }

    /**
     * Tasks waiting confirm are those already sent, and their count seeds the progress bar.
     */
    internal fun getSendedPhotoCount(): Int {
        var count = 0
        for (task in tasks) {
            if (task.isWaitingConfirm) ++count
        }
        return count
    }

    /**
     * Marks every task from index lastNumber to the end; with 5 tasks and lastNumber 3, indexes 3
     * and 4 are marked, and a lastNumber at or past the size marks none.
     */
    fun setExceptionPhotos(lastNumber: Int) {
        for (i in lastNumber until tasks.size) {
            tasks[i].setException()
        }
    }

    internal fun fillPhotoViews() {
        // With no tasks, candidateAttrs keeps its earlier photoTasks and photoViews. Otherwise
        // photoViews is replaced by one "photo_views" Attribute per task, carrying only the task
        // id.
        if (tasks.size > 0) {
            Candidate.candidateAttrs.photoTasks = tasks
            Candidate.candidateAttrs.photoViews = ArrayList()
            for (task in tasks) {
                val photoView = Attribute()
                photoView.attrType = "photo_views"
                photoView.id = task.id
                Candidate.candidateAttrs.photoViews?.add(photoView)
            }
        }
    }

    /**
     * Rebinding makes each row re-read its task state from PhotoStorage when the fragment returns
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        with(requireView()) {
            findViewById<RecyclerView>(R.id.recyclerPhotoView)?.let {
                it.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onPause() {
        // Saves the current tasks into candidateAttrs whenever the fragment leaves the foreground,
        // not only on send.
        fillPhotoViews()
        super.onPause()
    }

    override fun onDestroyView() {
        // The subscription made for this view ends with it; the next view subscribes again, and
        // onViewCreated re-checks photoViewReceived for what was received before.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // dispose, unlike clear, leaves the container unusable, which fits because the fragment
        // instance ends here.
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
