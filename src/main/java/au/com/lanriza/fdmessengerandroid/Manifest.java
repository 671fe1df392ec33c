/*
 * Declares the app's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package au.com.lanriza.fdmessengerandroid;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="au.com.lanriza.fdmessengerandroid.permission.C2D_MESSAGE";
  }
}
