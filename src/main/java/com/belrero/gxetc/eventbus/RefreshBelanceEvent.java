/*
 * Event object carrying an account balance as display text, plus whether the user is a card
 * account user.
 */
package com.belrero.gxetc.eventbus;

public class RefreshBelanceEvent {
    private String accountBalance;
    private boolean isCardAccountUser = false;
    /**
     * The balance stays a String, so subscribers show it as is, and any arithmetic on it needs
     * parsing first.
     */
    public RefreshBelanceEvent(String accountBalance,boolean isCardAccountUser) {
        this.accountBalance = accountBalance;
        this.isCardAccountUser = isCardAccountUser;
    }
    public String getAccountBelance(){
        return accountBalance;
    }
    public boolean getIsCardAccountUser(){
        return isCardAccountUser;
    }
}
