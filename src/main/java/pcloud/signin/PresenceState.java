/*
 * Four presence states for sign-in; the constants carry no data or behavior.
 */
package pcloud.signin;

enum PresenceState {
  NOT_INITIALIZED,
  NOT_SAME_SERVER,
  NOT_JOINED,
  SAME_CONFIG;
}
