/*
 * Holds the login state of one user: setAuthorised records name, id and role and marks the user
 * authorised, and setUnauthorised restores the defaults. isUserAdmin compares the role exactly, so
 * "admin" in lower case does not count.
 */
package global.util;

public class Authentication {
   protected int authorised = 0;
   protected String user = "unauthorised";
   protected String userID = "-1";
   protected String userRole = "none";
   
   public boolean isAuthorised() {
      return (this.authorised>0);
   }
   
   public boolean isUserAdmin() {
      return userRole.equals("ADMIN");
   }
   
   public String getUser() {
      return user;
   }
   
   public void setAuthorised(String user, String userID, String userRole) {
      authorised = 1; this.user = user; this.userID = userID;
      this.userRole = userRole;
   }
   
   public void setUnauthorised() {
      this.authorised = 0; this.user = "unauthorised"; this.userID = "-1";
      this.userRole = "none";
   }
}
