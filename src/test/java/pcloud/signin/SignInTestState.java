/*
 * Sets the sign-in manager's shared static current group id, so a test can choose the current
 * group.
 */
package pcloud.signin;

public class SignInTestState {
	public static void setCurrentGroupId(String groupId) {
		SignInManager.currentGroupId = groupId;
	}
}
