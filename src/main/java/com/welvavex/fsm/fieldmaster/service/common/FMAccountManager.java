/*
 * Stores and looks up the app's user accounts in Android's AccountManager, all under one fixed
 * account type, and keeps per-account string flags as account user data. getSyncAccount combines
 * getAccount and createAccount to reuse or create an account by name. updateUserData and
 * getUserData read and write single keys on a named account. updateAccountAsActive and
 * getActiveAccount share the USER_ACTIVE_KEY flag, so at most one account holds ACTIVE_USER after
 * each activation call.
 */
package com.welvavex.fsm.fieldmaster.service.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

public class FMAccountManager {
	
	/**
	 * Every lookup filters on this type, so accounts of any other type are never seen or changed
	 * here.
	 */
	public static final String AccountType = "com.welvavex.mrm.gm.android";
	public static final String USER_ACTIVE_KEY = "USER_ACTIVE";
	public static final String COPILOT_LOGIN = "COPILOT_LOGIN";
	public static final String TECH_LOGIN = "TECH_LOGIN";
	public static final String FML_LOGIN = "FML_LOGIN";
	public static final String ACTIVE_USER = "ACTIVE_USER";
	public static final String INACTIVE_USER = "INACTIVE_USER";
	
	/**
	 * The userdata bundle and password are stored only when a new account is created; an existing
	 * account keeps its stored data and password. The password is passed through
	 * ObscuredSharedPreferences.encrypt before storage.
	 */
	public static Account getSyncAccount(String account, String password, Bundle userdata) {
		System.out.println("FMAccountManager :: getSyncAccount account - " + account);
		Account acc = getAccount(account);
		System.out.println("FMAccountManager :: getSyncAccount account already available - " + account);
		if (acc == null) {
			System.out.println("FMAccountManager :: getSyncAccount account not available, Creating new account - " + account);
			acc = createAccount(account, ObscuredSharedPreferences.encrypt(password), userdata);
		} 
		return acc;
	}
	
	/**
	 * Scans all accounts of this type and keeps the last one whose name matches, returning null if
	 * none do. A null username throws inside the try, which is caught and printed, so the result
	 * is null.
	 */
	public static Account getAccount(String username) {
		Account[] accounts = AccountManager.get(ApplicationContextProvider.getContext())
				.getAccountsByType(AccountType);
		Account account = null;
		try {
			for(Account acc : accounts) {
				System.out.println("FMAccountManager :: getAccount account - " + acc);
				if(AccountType.equals(acc.type) && username.equals(acc.name)) {
					System.out.println("FMAccountManager :: getAccount Account already found");
					account = acc;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return account;
	}
	
	/**
	 * The Account is returned whether or not addAccountExplicitly succeeded; the outcome shows
	 * only in the log.
	 */
	public static Account createAccount(String username, String encrypt, Bundle userData) {
		System.out.println("FMAccountManager :: createAccount - " + username);
		AccountManager accountManager = AccountManager.get(
				ApplicationContextProvider.getContext());
		
		Account acc = new Account(username, AccountType);
		boolean account_added = accountManager.addAccountExplicitly(acc, encrypt, userData);
		if (account_added) {
			System.out.println("account created successfully");
		} else {
			System.out.println("Error when creating account");
		}
		
		return acc;
	}
	
	/**
	 * Logs, for each account, its FML, tech, copilot and active flags, printing null for keys
	 * never set.
	 */
	public static void displayAccounts() {
		AccountManager accountManager = AccountManager.get(
				ApplicationContextProvider.getContext());
		Account[] accounts = accountManager.getAccountsByType(AccountType);
		for(Account acc : accounts) {
			System.out.println(" FMAccountManager :: displayAccounts :: account - " +
					acc + ", " + accountManager.getUserData(acc, FML_LOGIN) +
					", " + accountManager.getUserData(acc, TECH_LOGIN) +
					", " + accountManager.getUserData(acc, COPILOT_LOGIN) +
					", " + accountManager.getUserData(acc, USER_ACTIVE_KEY));
		}
	}
	
	public static Account[] getConfiguredAccounts() {
		AccountManager accountManager = AccountManager.get(
				ApplicationContextProvider.getContext());
		Account[] accounts = accountManager.getAccountsByType(AccountType);
		for (Account account : accounts) {
			System.out.println("FMAccountManager :: getConfiguredAccounts account - " + account);
		}
		return accounts;
	}
	
	/**
	 * Removes every account with a matching name. Removal runs asynchronously, and with a null
	 * handler AccountManager runs the callback on the main thread.
	 */
	public static void removeAccount(String username, AccountManagerCallback callback) {
		System.out.println("FMAccountManager :: removeAccount :: " + username);
		AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
		Account[] accounts = accountManager.getAccountsByType(FMAccountManager.AccountType);
		for (Account acc : accounts) {
			System.out.println("FMAccountManager :: removeAccount ::  account - " + acc);
			if (username.equals(acc.name)) {
				System.out.println(username + " removed");
				accountManager.removeAccount(acc, callback, null);
			}
		}
		
	}
	
	/**
	 * Returns false only when no account has this name; otherwise the value is written as given.
	 */
	public static boolean updateUserData(String account, String key, String value) {
		boolean success = false;
		Account acc = getAccount(account);
		AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
		if(acc != null) {
			accountManager.setUserData(acc, key, value);
			success = true;
			System.out.println("updateUserData for account - " + account + ", key - " 
					+ key  + ", value - " + value);
		}
		return success;
	}
	
	
	
	/**
	 * Returns null both when the account is missing and when the key was never set.
	 */
	public static String getUserData(String account, String key) {
		String value = null;
		Account acc = getAccount(account);
		AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
		if(acc != null) {
			value = accountManager.getUserData(acc, key);
		}
		System.out.println("gettingUSerData for account - " + account + ", key - " 
				+ key  + ", value - " + value);
		return value;
	}
	
	/**
	 * Example: with A active and B inactive, activating B leaves A INACTIVE_USER and B
	 * ACTIVE_USER. Activating an unknown name still marks every account inactive and returns
	 * false.
	 */
	public static boolean updateAccountAsActive(String username) {
		boolean success = false;
		Account acc = getAccount(username);
		AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
		Account[] accounts = accountManager.getAccountsByType(FMAccountManager.AccountType);
		// Only one account may be active: mark every account inactive first
		for (Account account : accounts) {
			accountManager.setUserData(account, USER_ACTIVE_KEY, INACTIVE_USER);
		}
		
		if(acc != null) {
			accountManager.setUserData(acc, USER_ACTIVE_KEY, ACTIVE_USER);
			success = true;
		}
		System.out.println(" updating User account to Active - " + username +
				", success - " + success);
		return success;
	}
	
	/**
	 * Returns the first account flagged ACTIVE_USER, or null when none is, as after activating an
	 * unknown name.
	 */
	public static Account getActiveAccount() {
		AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
		Account[] accounts = accountManager.getAccountsByType(FMAccountManager.AccountType);
		for (Account account : accounts) {
			if (FMAccountManager.ACTIVE_USER.equals(accountManager.getUserData(account,
					FMAccountManager.USER_ACTIVE_KEY))) {
				return account;
			}
		}
		return null;
	}
}
