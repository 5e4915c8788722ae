/*
 * Holds the account user id parsed from the user-info response.
 */
package pcloud.baidu;

public final class BaiduUserInfo {

    private String userId;

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getUserId() {
        return userId;
    }
}
