/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant.
 */
package it.rentadex.ediary;

public final class Manifest {
  public static final class permission {
    /**
     * Broadcasters must hold this permission for the Activity superclass's sync receiver to get
     * their intents.
     */
    public static final String C2D_MESSAGE = "it.rentadex.ediary.permission.C2D_MESSAGE";
  }
}
