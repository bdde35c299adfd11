/*
 * Declares how a user id and password are supplied.
 */
package net.caldenor.app.activities;

public interface getFragmentInfo {
    String getUserid();
    String getPassword();
}
