package ru.zenrenix.www.interfaces;

/**
 * ConditionOfAdmissionAct takes code as the candidate state and ignores value.
 */
public interface ResultListener {
    void onResult(int code, int value);
}
