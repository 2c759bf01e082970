package account;

/**
 * Holds the voicemail account that the last OMTP STATUS message described.
 */
public class AccountManager2 {

    private AccountDetails accountDetails;

    public synchronized AccountDetails getAccountDetails() {
        return accountDetails;
    }

    public synchronized void setAccountDetails(AccountDetails accountDetails) {
        this.accountDetails = accountDetails;
    }
}
