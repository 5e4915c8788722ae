/*
 * Checked exception with a fixed message for a user who is not signed in, created only through
 * create.
 */
package pcloud.signin;

/**
 * <b>로그인되지 않은 사용자를 통지하는 예외</b>
 */
public final class NotSignedInException extends Exception {
  private NotSignedInException()
  {
    super("Not-signed-in user");
    
  }
  
  public static NotSignedInException create() {
    return new NotSignedInException();
  }
}
