/*
 * Reasons a session can be ended, each carried as a short code; from turns a code back into its
 * reason.
 */
package net.jalrotro.enums;

public enum RemoveReason{
	UNSPECIFIED(-1),
	INVALID_CREDENTIALS(0),
	INVALID_LOGIN_VALUES(1),
	INVALID_LOGIN_SIZE(2),
	GENERAL_VALIDATION_ERROR(3),
	TIMED_OUT(4),
	CLIENT_FORCED_DISCONNECT(5),
	ACCOUNT_ALREADY_CONNECTED(6),
	SESSION_TOKEN_EXPIRED(7),
	INVALID_SESSION_TOKEN(8),
	FREE_ACCOUNT(9),
	TOO_MANY_REQUESTS(12),
	NO_START_DATE(13),
  LOGIN_TIMED_OUT(14),
	SERVER_RESTARTING(15),
	SESSION_TOKEN_NOT_FOUND(16),
	SERVER_USER_DOES_NOT_EXIST(17),
  INVALID_CREDENTIALS_NULL_USER(18);

	private final short code;
	
	RemoveReason(int code){
		this.code = (short) code;
	}
	
	public String toString() {
		return this.name();
	}
	
	public short code(){
		return code;
	}
	
	/**
	 * Compares by code and dereferences other, so a null argument throws NullPointerException.
	 * Being an overload, it applies only when the argument's static type is RemoveReason.
	 */
	public boolean equals(RemoveReason other) {
		return other.code == this.code;
	}

	/**
	 * Returns null for codes with no constant, such as 10 or 11.
	 */
	public static RemoveReason from(short code){
		for(RemoveReason r : values()){
			if(code == r.code){
				return r;
			}
		}
		return null;
	}
}
