package ru.zenrenix.www.Storage.BankCard;

/**
 * A bank card saved for the driver; the server gives its number masked.
 */
public class BankCard {
    /**
     * The id that deleteBankCard sends and that a "bankCardDeleted" answer names.
     */
    public final int id;
    public final String number;

    public BankCard(int id, String number) {
        this.id = id;
        this.number = number;
    }
}
