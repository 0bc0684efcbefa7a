/*
 * Plain holder for one form's values, with active defaulting to true.
 */
package app.ui;

import java.util.List;

class UserForm {
    String login;
    String fullName;
    String password;
    boolean active = true;
    List<Integer> groupIds;
}
