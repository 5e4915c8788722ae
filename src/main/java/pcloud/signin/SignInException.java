/*
 * Checked exception that carries a sign-in failure message, created only through create.
 */
package pcloud.signin;

/**
 * <b>로그인에서 발생하는 예외를 통지</b>
 */
public final class SignInException extends Exception {
  private SignInException(String message) {
    super(message);
  }

  public static SignInException create(String message) {
    return new SignInException(message);
  }

}
