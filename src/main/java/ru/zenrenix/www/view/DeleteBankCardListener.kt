package ru.zenrenix.www.view

import ru.zenrenix.www.Storage.BankCard.BankCard
import ru.zenrenix.www.Storage.BankCard.BankCardStorage
import ru.zenrenix.www.utils.DialogMsg

/**
 * Deletes the card when the confirm dialog is answered with OK.
 */
class DeleteBankCardListener(private val bankCard: BankCard) : DialogMsg.IDialogQuestionListener {
    override fun onResult(result: Boolean) {
        // A false answer, whether from cancel or dismiss, leaves the card untouched.
        if (result) BankCardStorage.getInstance().deleteBankCard(bankCard)
    }
}
