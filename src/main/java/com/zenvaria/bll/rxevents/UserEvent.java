/*
 * Serializable event carrying a user and an optional class simple name. The one-argument
 * constructor delegates with a null name, so getClassSimpleName returns null unless the
 * two-argument form was used. No setter changes the name later.
 */
package com.zenvaria.bll.rxevents;

import android.support.annotation.NonNull;

import com.zenvaria.dal.db.pojo.User;

import java.io.Serializable;

public class UserEvent implements Serializable {

  private User user;

  private String classSimpleName;

  public UserEvent(@NonNull User user) {
    this(user, null);
  }


  public String getClassSimpleName() {
    return classSimpleName;
  }

  @NonNull
  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public UserEvent(@NonNull User user, String classSimpleName) {
    this.user = user;
    this.classSimpleName = classSimpleName;
  }

}
