/*
 * A singleton cache of the driver's bank cards, filled by handle() from taxi server messages. The
 * request methods only ask Network, and the answers come back through handle, which rewrites the
 * list and lastError. After the list arrives or an addition is refused or succeeds, handle
 * notifies bankCardListener. A deletion is announced on deletedBankCardsSubject instead.
 */
package ru.zenrenix.www.Storage.BankCard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * The driver's bank cards as the taxi server lists them, and the last error of the card requests.
 */
public class BankCardStorage {
    /**
     * lastError takes these codes as well as whatever error number the server sends; NO_ERROR
     * marks none.
     */
    public static final int ERROR_PAY_SYSTEM = 0;
    public static final int ERROR_EMPTY_LIST = 1;
    private static final int NO_ERROR = -1;

    /**
     * Set by the cards screen before it closes; the main screen starts adding a card when it resumes.
     */
    public static boolean needAddCard = false;
    /**
     * Emits true after each card deletion the server reports.
     */
    public static final PublishSubject<Boolean> deletedBankCardsSubject = PublishSubject.create();

    private static BankCardStorage instance;

    private final ArrayList<BankCard> bankCards = new ArrayList<>();
    private int lastError = NO_ERROR;
    private UpdateListener bankCardListener;

    /**
     * Synchronized, so concurrent first calls still create one instance.
     */
    public static synchronized BankCardStorage getInstance() {
        if (instance == null) instance = new BankCardStorage();
        return instance;
    }

    public ArrayList<BankCard> getAuthBankCardList() {
        // Returns a copy, so callers cannot change the cache; the BankCard objects themselves are
        // shared.
        return new ArrayList<>(bankCards);
    }

    public boolean isCanAddCard() {
        // For example, 2 cards with a limit of 3 gives true, while the default limit of 0 always
        // gives false.
        return bankCards.size() < ServerSettings.getMaxBankCards();
    }

    public int getLastError() {
        return lastError;
    }

    public void resetLastError() {
        lastError = NO_ERROR;
    }

    public void setBankCardListener(UpdateListener listener) {
        bankCardListener = listener;
    }

    public void requestBankCards() {
        Network.getInstance().requestBankCards();
    }

    public void deleteBankCard(BankCard bankCard) {
        Network.getInstance().deleteBankCard(bankCard.id);
    }

    public void addBankCard() {
        Network.getInstance().addBankCard();
    }

    /**
     * The server's answers: the card list or its error, a deleted card, a refused or done addition.
     */
    public void handle(JsonObject message) {
        // A message without "cmd" throws. An unknown command changes nothing but still reaches the
        // listener.
        switch (message.get("cmd").getAsString()) {
            case "bankCards":
                // The list is cleared before the error check, so an error answer leaves it empty.
                bankCards.clear();
                if (message.has("error")) {
                    lastError = message.get("error").getAsInt();
                } else {
                    for (JsonElement element : message.getAsJsonArray("cards")) {
                        JsonObject card = element.getAsJsonObject();
                        bankCards.add(new BankCard(card.get("id").getAsInt(), card.get("number").getAsString()));
                    }
                    // An empty but error-free list is reported as ERROR_EMPTY_LIST.
                    lastError = bankCards.isEmpty() ? ERROR_EMPTY_LIST : NO_ERROR;
                }
                break;
            case "bankCardDeleted":
                int id = message.get("id").getAsInt();
                // Walking backwards keeps indices valid while removing, and every card with that
                // id goes.
                for (int i = bankCards.size() - 1; i >= 0; i--) {
                    if (bankCards.get(i).id == id) bankCards.remove(i);
                }
                // A non-empty remainder leaves lastError as it was.
                if (bankCards.isEmpty()) lastError = ERROR_EMPTY_LIST;
                deletedBankCardsSubject.onNext(true);
                // Returns early, so bankCardListener is not called for deletions.
                return;
            case "addBankCard":
                if (message.get("ok").getAsBoolean()) {
                    // The listener hears now with the old list, and again when the new "bankCards"
                    // answer arrives.
                    requestBankCards();
                } else {
                    lastError = message.get("error").getAsInt();
                    Core.showToast(R.string.s_pay_system_error);
                }
                break;
        }
        if (bankCardListener != null) bankCardListener.update();
    }
}
