package me.welretor.model;

public interface ErrorCode {

    /*** Generic errors ***/
    
    public static final int INVALID_OAUTH_SIGNATURE = 1400;
    public static final int USER_EXISTS_WRONG_PASSWORD = 1401;
    /**
     * Shares 1405 with USER_DOESNT_EXIST_NOT_OPEN_REG, so a code of 1405 cannot tell the two
     * apart. Both constants cannot appear as case labels in one switch.
     */
    public static final int LINK_USER_SIGNUP_DISABLED = 1405;
    public static final int USER_DOESNT_EXIST_NOT_OPEN_REG = 1405;

    /*** Existing User Error Codes ***/
    
    public static final int USER_EXISTS_NO_PASSWORD = 1404;

    /*** Sign up error codes ***/
    
    public static final int EMAIL_ADDRESS_ALREADY_EXISTS = 316;


    /*** Link User errors ***/
    
    public static final int LINK_USER_APP_DOESNT_EXIST = 1403;
    
    /*** Reset Password error codes ***/
    
    public static final int RESET_PASSWORD_BAD_EMAIL_ADDRESS = 1106;

    /*** Guest Mode error codes ***/
    
    public static final int ACTION_NOT_ALLOWED_FOR_GUEST_MODE = 2000;
    public static final int GUEST_MODE_CLOSED_REGISTRATION = 2001;
    
    /**
     * Codes are compared by numeric value against server responses, so each value must stay
     * exactly as defined.
     */
    public static final int RESULT_SET_TOO_LARGE = 3000;
}
