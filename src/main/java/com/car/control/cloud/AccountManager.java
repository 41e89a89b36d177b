package com.car.control.cloud;

/**
 * The signed-in cloud account.
 */
public class AccountManager {
	private static final AccountManager instance = new AccountManager();
	/** The signed-in account's id; a Facebook account's starts with "FB:". */
	String account;

	public static AccountManager getInstance() {
		return instance;
	}

	/** Facebook and YouTube sharing is offered to an account signed in through Facebook. */
	public boolean isGlobalShareEnabled() {
		return account != null && account.startsWith("FB:");
	}
}
