package com.tortelix.permissions;

import com.tortelix.common.Base64Encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Credentials {

	private static final String DELIMITER = ";";
	private static final long NEVER_LOGGED_IN = 0;
	// How early before the credentials expire (before the last offline usage)
	// will we start going into limited use mode?
	private static final int EXPIRE_PADDING = 10;
	
	private long lastLoginDate;
	private int numberOfOfflineUsesAvailable;
	private int numberOfOfflineUsesUsed;
	private boolean isUpdateOptional;

	public Credentials() {
		setLastLoginDate(NEVER_LOGGED_IN);
		setNumberOfOfflineUsesAvailable(0);
		setNumberOfOfflineUsesUsed(0);
	}

	/**
	 * Reads state from the first line of the file, Base64-decoded, and only when the file is
	 * writable. A failed read or a wrong field count leaves the fields at zero and false.
	 */
	public Credentials(String credentialsPath) {
		// Read credentials from disk
		BufferedReader reader = null;

		File credentialsFile = new File(credentialsPath);
		if(credentialsFile.canWrite()) {
			try {
				reader = new BufferedReader(new FileReader(credentialsFile));
				String encodedLine = reader.readLine();

				byte[] bytes = Base64Encoder.decode(encodedLine);
				if(bytes != null && bytes.length > 0) {
					parse(new String(bytes));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InvalidCredentialsException e) {
				e.printStackTrace();
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public long getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(long lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public int getNumberOfOfflineUsesAvailable() {
		return numberOfOfflineUsesAvailable;
	}

	public void setNumberOfOfflineUsesAvailable(
			int numberOfOfflineUsesAvailable) {
		this.numberOfOfflineUsesAvailable = numberOfOfflineUsesAvailable;
	}

	public int getNumberOfOfflineUsesUsed() {
		return numberOfOfflineUsesUsed;
	}

	public void setNumberOfOfflineUsesUsed(int numberOfOfflineUsesUsed) {
		this.numberOfOfflineUsesUsed = numberOfOfflineUsesUsed;
	}

	/**
	 * The field order must match parse: login date, uses used, uses available, update flag. For
	 * example "1000;3;50;true".
	 */
	@Override
	/**
	 * Return the string that represents us. We'll use the DELIMITER to
	 * separate each subsection.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(getLastLoginDate());
		sb.append(DELIMITER);
		sb.append(getNumberOfOfflineUsesUsed());
		sb.append(DELIMITER);
		sb.append(getNumberOfOfflineUsesAvailable());
		sb.append(DELIMITER);
		sb.append(isUpdateOptional());

		return sb.toString();
	}

	/**
	 * Break the inputString up into parts, and go forth and unmarshal.
	 * 
	 * @param inputString
	 * @throws InvalidCredentialsException 
	 */
	public void parse(String inputString) throws InvalidCredentialsException {
		// split drops trailing empty strings, so "1;2;3;" gives three parts and is read as the
		// older format.
		String[] parts = inputString.split(DELIMITER);

		if(parts.length == 4) {
			// new format
			setLastLoginDate(Long.parseLong(parts[0]));
			setNumberOfOfflineUsesUsed(Integer.parseInt(parts[1]));
			setNumberOfOfflineUsesAvailable(Integer.parseInt(parts[2]));
			isUpdateOptional(Boolean.parseBoolean(parts[3]));
		} else if(parts.length == 3) {
			// old format (backwards compatibility)
			setLastLoginDate(Long.parseLong(parts[0]));
			setNumberOfOfflineUsesUsed(Integer.parseInt(parts[1]));
			setNumberOfOfflineUsesAvailable(Integer.parseInt(parts[2]));
			// Three-field records have no update flag, so it defaults to false.
			isUpdateOptional(false);
		} else {
			// verboten
			throw new InvalidCredentialsException("Missing field");
		}
	}

	/**
	 * Returns whether or not these credentials have expired (not allowed to continue using
	 * offline).
	 * @return
	 */
	public boolean isExpired() {
		// If equal, we're expired as well
		return getNumberOfOfflineUsesAvailable() <= getNumberOfOfflineUsesUsed();
	}
	
	/**
	 * Stops at the available count, so this method never pushes used above available.
	 */
	public void incrementUsage() {
		if(numberOfOfflineUsesUsed < getNumberOfOfflineUsesAvailable()) {
			numberOfOfflineUsesUsed++;
		}
	}

	/**
	 * Returns whether or not it is time to flag the UI with a message to update their server.
	 * 
	 * @return
	 */
	public boolean readyToExpire() {
		// Example: 50 available and 40 used leaves 10, which is already within the padding.
		// Expired credentials also count as ready.
		return (getOfflineUsesLeft() <= EXPIRE_PADDING);
	}

	/**
	 * Negative when the used count was set above the available count through the setter.
	 */
	public int getOfflineUsesLeft() {
		return getNumberOfOfflineUsesAvailable() - getNumberOfOfflineUsesUsed();
	}

	/**
	 * @return the isUpdateOptional
	 */
	public boolean isUpdateOptional() {
		return isUpdateOptional;
	}

	/**
	 * @param lawEnforcement the isUpdateOptional to set
	 */
	public void isUpdateOptional(boolean lawEnforcement) {
		this.isUpdateOptional = lawEnforcement;
	}
}
