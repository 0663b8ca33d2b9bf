package ru.zenrenix.www.Storage.Photo;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.ui.fragments.CommonFragment;

/**
 * The photos of the two photo plans: the registration's photo report (the candidate plan, whose photos wait here
 * until Candidate sends them) and the photo exam the taxi server asks of a driver (the exam plan, whose photos go to
 * the server at once).
 */
public class PhotoStorage {
    /**
     * Quality on Bitmap.compress's 0–100 scale.
     */
    private static final int JPEG_QUALITY = 90;
    private static PhotoStorage instance;

    private PhotoExams candidatePlan = new PhotoExams();
    private PhotoExams examPlan = new PhotoExams();
    private PhotoTaskList candidateTasks = new PhotoTaskList();
    private PhotoTaskList examTasks = new PhotoTaskList();
    /**
     * Candidate JPEGs keyed by task id. A new photo for a task replaces its old one, and they stay
     * until clearCandidatePhotos.
     */
    private final Map<Integer, byte[]> candidatePhotos = new HashMap<>();
    private CommonFragment fragment;
    private UpdateListener listener;

    public static synchronized PhotoStorage getInstance() {
        if (instance == null) instance = new PhotoStorage();
        return instance;
    }

    /**
     * A new plan: the candidate's (true) from the photo report, or the taxi server's exam (false). Exam angles
     * already shot keep their tasks, and the listeners hear of the change.
     */
    public void setData(PhotoExams exams, boolean candidate) {
        if (candidate) {
            // Here the candidate plan only supplies the size limit. Its tasks come through
            // refreshCandidateTaskList, and no listener is told.
            candidatePlan = exams;
            return;
        }
        examPlan = exams;
        PhotoTaskList tasks = new PhotoTaskList();
        // A plan with no tasks empties the exam list.
        if (exams.getPlanTasks() != null) {
            for (CameraAngle angle : exams.getPlanTasks()) {
                // Matched by angle id: an angle already shot keeps its task and flags, while
                // angles the new plan drops lose theirs.
                PhotoTask task = findTask(examTasks, angle.getId());
                tasks.add(task != null ? task : new PhotoTask(angle, true, false));
            }
        }
        examTasks = tasks;
        // The fragment is told first, then the other listener; each is skipped while null.
        if (fragment != null) fragment.update();
        if (listener != null) listener.update();
    }

    public void refreshCandidateTaskList(PhotoTaskList tasks) {
        candidateTasks = tasks;
    }

    /**
     * The candidate's tasks, as the photo report shows them.
     */
    public PhotoTaskList getTasksList() {
        return candidateTasks;
    }

    public PhotoTaskList getExamTasks() {
        return examTasks;
    }

    /**
     * The taxi server's photo exam still wants photos.
     */
    public boolean isNeedPlanOrExpress() {
        return examPlan.getNeedPlan();
    }

    /**
     * Told of exam changes while registered: the home screen and one other screen; null stops them.
     */
    public void setListener(CommonFragment fragment, UpdateListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    /**
     * The JPEG Candidate sends next: that of the first task ready to send or failed, the order Candidate sends in.
     */
    public byte[] getCandidatePhotos() {
        for (PhotoTask task : candidateTasks) {
            if (task.isNeedSend() || task.isException()) {
                byte[] photo = candidatePhotos.get(task.getId());
                // A task with no photo yet gives an empty array, as does having no task waiting,
                // so callers check the length.
                return photo != null ? photo : new byte[0];
            }
        }
        return new byte[0];
    }

    /**
     * A photo taken for a task, scaled down to its plan's size limit: a candidate photo waits to be sent, an exam
     * photo goes to the taxi server.
     */
    public void setPhoto(int taskId, Bitmap photo, boolean exam) {
        PhotoTask task = findTask(exam ? examTasks : candidateTasks, taskId);
        // A task id not in the plan drops the photo: nothing is stored or sent.
        if (task == null) return;
        int max = (exam ? examPlan : candidatePlan).getMaxPhotoSize();
        int side = Math.max(photo.getWidth(), photo.getHeight());
        if (max > 0 && side > max) {
            // Scales the longer side to max and keeps the ratio: 4000×3000 with max 1600 becomes
            // 1600×1200. Integer division truncates, so 1000×333 with max 500 gives 500×166.
            photo = Bitmap.createScaledBitmap(photo, photo.getWidth() * max / side, photo.getHeight() * max / side, true);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        // A new photo clears a waiting or failed state in either plan.
        task.setWaitingExecution(false);
        task.setException(false);
        if (exam) {
            Network.getInstance().sendExamPhoto(taskId, jpeg.toByteArray());
            // Marked as not needing a send as soon as sendExamPhoto returns.
            task.setNeedSend(false);
        } else {
            candidatePhotos.put(taskId, jpeg.toByteArray());
            // Flags the task so that getCandidatePhotos returns this photo.
            task.setNeedSend(true);
        }
    }

    public void clearCandidatePhotos() {
        // Task flags stay, so a task still marked to send then yields an empty array from
        // getCandidatePhotos.
        candidatePhotos.clear();
    }

    private static PhotoTask findTask(PhotoTaskList tasks, int id) {
        for (PhotoTask task : tasks) {
            if (task.getId() == id) return task;
        }
        return null;
    }
}
