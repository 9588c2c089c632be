/*
 * Mutable holder for credentials passed between the screens and AccountManager. Account and
 * password serve registration and account login; phone and verify code serve phone login.
 * AccountManager.login takes the phone route whenever telNum is non-null, so telNum must stay null
 * for account login.
 */
package com.oblalio.core.common.bean;

public class UserInfo {
    private String userAccount;
    private String password;
    private String telNum;
    private String verifyCode;

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTelNum() {
        return telNum;
    }

    public void setTelNum(String telNum) {
        this.telNum = telNum;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
