/*
 * Shows the main account's balance in the menu, read from the shared accounts storage on each
 * update call.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.utils.Utils;

/**
 * The balance line of the menu's profile block; hidden while the server gave no account.
 */
public class MenuProfilePanel extends AppCompatTextView {
    public MenuProfilePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update(Activity activity) {
        AccountsStorage.Account account = AccountsStorage.INSTANCE.getMainAccount();
        setVisibility(account == null ? GONE : VISIBLE);
        // amnt2Str always gives two decimals with a dot, so 12.5 becomes "12.50" before it goes
        // into the s_balance string.
        if (account != null) setText(getContext().getString(R.string.s_balance, Utils.amnt2Str(account.getAmount())));
    }
}
